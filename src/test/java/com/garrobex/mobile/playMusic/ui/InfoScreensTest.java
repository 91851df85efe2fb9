/*
 * A Robolectric walk through the info screens opened from ProfileActivity: about and the EULA,
 * about Rdio, the tutorial and feedback. Each screen is opened by tapping a profile row, and
 * Host.next returns the new activity. Intents that leave the app are read from Robolectric's
 * shadows instead of being run.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.OwnProfileTest.signIn;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	/**
	 * The text is looked up from the window's decor view.
	 */
	private static String shown(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void aboutEulaAboutRdioTutorialAndFeedbackFromTheProfileScreen() {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		Host.boot();
		signIn("mia", "secret");
		ProfileActivity profile = Host.launch(ProfileActivity.class, new Intent());

		profile.findViewById(R.id.my_about).performClick();
		AboutActivity about = Host.next();
		assertEquals("Version 1.0", shown(about, R.id.about_version));
		about.findViewById(R.id.about_eula).performClick();
		EULAActivity declined = Host.next();
		// The decline is checked before the accept. The preference persists, so the reverse order
		// would leave it true.
		declined.findViewById(R.id.nay_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
		assertFalse(PreferenceStore.getPrefBoolean(declined, "configEULAAccepted"));
		about.findViewById(R.id.about_eula).performClick();
		EULAActivity eula = Host.next();
		assertEquals(eula.getString(R.string.eula_text), shown(eula, R.id.eula_text));
		eula.findViewById(R.id.yay_button).performClick();
		assertTrue(eula.isFinishing());
		assertTrue(PreferenceStore.getPrefBoolean(eula, "configEULAAccepted"));

		profile.findViewById(R.id.my_rdio).performClick();
		AboutRdioActivity rdio = Host.next();
		rdio.findViewById(R.id.about_rdio_button).performClick();
		// The store intent is only recorded, never resolved.
		Intent market = shadowOf(rdio).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.cyvonix.android"), market.getData());

		profile.findViewById(R.id.my_tutorial).performClick();
		TutorialActivity tutorial = Host.next();
		tutorial.findViewById(R.id.intro_overlay_image).performClick();
		assertTrue(tutorial.isFinishing());

		profile.findViewById(R.id.my_feedback).performClick();
		// Feedback wraps an ACTION_SEND mail inside a chooser, and the mail is taken from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// endsWith is used because the subject has a prefix before the user's full name.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Feedback from Mia Moss"));
	}
}
