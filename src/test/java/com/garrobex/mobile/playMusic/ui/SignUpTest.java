/*
 * Drives the sign-up flow through the UI. Each test starts from the welcome screen's sign-up
 * button and launches the sign-up form from the intent that button fired. The form is filled
 * through fill and pickBirthday and submitted with next. Results are checked on screen (field
 * errors, toasts, finishing state) and against PlayApi, which holds the accounts the form creates.
 * openSignUp resets PlayApi and drops any saved auth tokens before each test, so the authenticated
 * checks start from a signed-out profile.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.AccountSteps.error;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.text;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	private WelcomeSelectSignupActivity mWelcome;
	/**
	 * The intent the sign-up button started. fill launches a fresh SignUpActivity from it each
	 * time, and the first test passes it to AccountSteps.back to return to mWelcome.
	 */
	private Intent mSignUpIntent;

	@Before
	public void openSignUp() {
		PlayApi.reset();
		ProfileManager.get(RuntimeEnvironment.getApplication()).invalidateAuthTokens();
		Start.launch();
		mWelcome = Host.launch(WelcomeSelectSignupActivity.class, new Intent());
		mWelcome.findViewById(R.id.btn_sign_up).performClick();
		// Only the started intent is captured here, not a running form, because each test hosts
		// the form later through fill.
		mSignUpIntent = Host.nextStarted(mWelcome);
	}

	/**
	 * Launches the form and types every field; the first and last names are fixed and the rest
	 * come from the caller. An empty username is typed as it is, which is how the second test
	 * reaches the username error.
	 */
	private SignUpActivity fill(String username, String email, String password, int birthYear) {
		SignUpActivity signUp = Host.launch(SignUpActivity.class, mSignUpIntent);
		type(signUp, R.id.signup_username, username);
		type(signUp, R.id.signup_first_name, "Ann");
		type(signUp, R.id.signup_last_name, "Lee");
		type(signUp, R.id.signup_email, email);
		type(signUp, R.id.signup_password, password);
		pickBirthday(signUp, birthYear);
		return signUp;
	}

	/**
	 * The date picker counts months from zero, so month 4 with day 17 and year 1990 makes the form
	 * show 5/17/1990, as the first test asserts.
	 */
	private static void pickBirthday(SignUpActivity signUp, int year) {
		signUp.findViewById(R.id.signup_date_picker).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/**
	 * Submits the form, then settles so that validation and any server call finish before the test
	 * reads errors, toasts or the finishing state.
	 */
	private static void next(SignUpActivity signUp) {
		signUp.findViewById(R.id.btn_next).performClick();
		Host.settle();
	}

	@Test
	public void newUserSignsUpWithUsernameDetailsAndPicture() throws Exception {
		SignUpActivity signUp = fill("ann", "ann@mail.org", "secret1", 1990);
		assertEquals("5/17/1990", text(signUp, R.id.signup_birth_date));
		AccountSteps.pickPicture(signUp, R.id.signup_profile_picture);
		Bitmap shown = ((BitmapDrawable) ((ImageButton) signUp.findViewById(R.id.signup_profile_picture)).getDrawable()).getBitmap();
		// The picked picture is shown on the button scaled to 72 by 72 pixels.
		assertEquals(72, shown.getWidth());
		assertEquals(72, shown.getHeight());

		next(signUp);

		// On success the form finishes, the profile is signed in, and the next started intent is
		// the greeting screen.
		assertTrue(signUp.isFinishing());
		assertTrue(ProfileManager.get(signUp).isAuthenticated());
		WelcomeActivity greeting = Host.launch(WelcomeActivity.class, Host.nextStarted(signUp));
		assertTrue(text(greeting, R.id.welcome_prompt).contains("ann"));
		AccountSteps.back(mWelcome, mSignUpIntent, signUp);
		assertTrue(mWelcome.isFinishing());

		// Reads the new account back from PlayApi as ann; the profile JSON nests the fields under
		// response, data and user_data.
		JSONObject user = new JSONObject(PlayApi.as("ann", "/users/getUserProfile", "user_id",
				ProfileManager.get(signUp).getUserId())).getJSONObject("response").getJSONObject("data").getJSONObject("user_data");
		assertEquals("Ann", user.getString("firstname"));
		assertEquals("Lee", user.getString("lastname"));
		assertEquals("ann@mail.org", user.getString("email"));
		assertEquals("5/17/1990", user.getString("birthday"));
		assertFalse(user.getString("image").isEmpty());
		// The password reached the server as its SHA1.
		assertTrue(PlayApi.as("ann", "/users/login", "login_name", "ann", "password", Crypto.SHA1("secret1")).contains("user_auth_hash"));
	}

	@Test
	public void takenUsernameUnderageOrBadDetailsKeepTheUserOnTheForm() throws Exception {
		PlayApi.addUser("ann", "secret1", "Ann", "Lee", "ann@mail.org");
		// A birth year 12 years before the current one is invalid, but the form reports one error
		// at a time. The empty username comes first, then the taken name, and only once the name
		// is free does the birthday error appear; the null birthday error after the taken-name
		// step shows this.
		SignUpActivity signUp = fill("", "bob@mail.org", "secret2", Calendar.getInstance().get(Calendar.YEAR) - 12);
		next(signUp);
		assertEquals("Please choose a username.", error(signUp, R.id.signup_username));

		type(signUp, R.id.signup_username, "ann");
		next(signUp);
		assertEquals("The username ann is taken", error(signUp, R.id.signup_username));
		assertNull(error(signUp, R.id.signup_birth_date));

		type(signUp, R.id.signup_username, "bob");
		next(signUp);
		assertEquals("Please enter a valid birthday.", error(signUp, R.id.signup_birth_date));

		// Each correction moves validation on to the next field: a valid birthday lets the e-mail
		// check run, and bob@mail fails it.
		pickBirthday(signUp, 1990);
		type(signUp, R.id.signup_email, "bob@mail");
		next(signUp);
		assertEquals("Please enter a valid e-mail address.", error(signUp, R.id.signup_email));

		// An address already held by ann passes the form's own checks, but the server refuses it.
		// The refusal surfaces as a toast, and the form stays open and signed out.
		type(signUp, R.id.signup_email, "ann@mail.org");
		next(signUp);
		assertEquals("Could not create the account: That e-mail address is already registered", ShadowToast.getTextOfLatestToast());
		assertFalse(signUp.isFinishing());
		assertFalse(ProfileManager.get(signUp).isAuthenticated());
		// Nothing was registered: the name is still free.
		assertTrue(AccountSteps.api("api.tunes-service.example", "/users/validateUsername?username=bob").contains("\"ok\""));
	}
}
