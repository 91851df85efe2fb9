/*
 * Checks the password reset screen, reached through the login screen's link, against the PlayApi
 * stub. The @Before step signs no one in: it adds ann and opens the reset screen as a user would.
 * Each test then submits a name and reads the dialog, toast or field error that follows.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.AccountSteps.error;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
	private ResetPasswordActivity mReset;

	@Before
	public void openResetFromTheLoginScreen() {
		PlayApi.reset();
		PlayApi.addUser("ann", "secret1", "Ann", "Lee", "ann@mail.org");
		Start.launch();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		TextView forgot = (TextView) login.findViewById(R.id.signin_reset_password_text);
		assertEquals("Forgot your password?", forgot.getText().toString());
		Spanned text = (Spanned) forgot.getText();
		// The link is a ClickableSpan in the label's text, so the first span is clicked directly.
		// The intent it starts is then used to launch the reset screen.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(forgot);
		mReset = Host.launch(ResetPasswordActivity.class, Host.nextStarted(login));
	}

	@Test
	public void forgottenPasswordIsResetByEmail() {
		type(mReset, R.id.reset_password_username, "ann");
		mReset.handleSubmit(null);
		Host.settle();

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We have sent you an e-mail with instructions to reset your password.",
				shadowOf(done).getMessage().toString());
		// The reset goes to the e-mail address stored for ann, although the username was what was
		// typed.
		assertEquals(Arrays.asList("ann@mail.org"), PlayApi.passwordResets());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Confirming the dialog closes the reset screen.
		assertTrue(mReset.isFinishing());
	}

	@Test
	public void blankOrUnknownNameSendsNoReset() {
		mReset.handleSubmit(null);
		assertEquals("Please enter your username or e-mail.", error(mReset, R.id.reset_password_username));
		// A blank name fails on the field itself, before any service is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		type(mReset, R.id.reset_password_username, "nobody");
		mReset.handleSubmit(null);
		Host.settle();
		assertEquals("Error: No user with that username or e-mail address", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), PlayApi.passwordResets());
		// An unknown name gets the server's error as a toast, and the screen stays open for
		// another try.
		assertFalse(mReset.isFinishing());
	}
}
