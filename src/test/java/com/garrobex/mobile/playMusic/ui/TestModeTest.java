/*
 * Checks the hidden test-mode entry on the sign-in welcome screen and the settings it unlocks.
 * Before each test, openTheSignInWelcome resets PlayApi, drops auth tokens, seeds ann, turns test
 * mode off and sets the API base, so every test starts without the settings item. enterCode
 * long-presses the logo and submits a code in the prompt. menu rebuilds the options menu on each
 * call, so it reflects the current test-mode state. openSettings selects the settings item and
 * hosts the SettingsActivity it started.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.AccountSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
	private WelcomeToPlay mWelcome;

	@Before
	public void openTheSignInWelcome() {
		PlayApi.reset();
		ProfileManager.get(RuntimeEnvironment.getApplication()).invalidateAuthTokens();
		PlayApi.addUser("ann", "secret1", "Ann", "Lee", "ann@mail.org");
		Start.launch();
		// These settings run after Start.launch, so whatever start-up set them to is replaced
		// before the welcome screen opens.
		Globals.setTestModeEnabled(false);
		Globals.setPlayUrlBase("api.tunes-service.example");
		mWelcome = Host.launch(WelcomeToPlay.class, new Intent());
	}

	/** Long-presses the logo and enters code in the prompt. */
	private void enterCode(String code) {
		mWelcome.findViewById(R.id.play_logo).performLongClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.testModeCode)).setText(code);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The menu the user sees on the welcome screen. */
	private Menu menu() {
		Menu menu = new RoboMenu(mWelcome);
		mWelcome.onPrepareOptionsMenu(menu);
		return menu;
	}

	private SettingsActivity openSettings() {
		mWelcome.onOptionsItemSelected(menu().findItem(R.id.settings));
		// The settings screen is launched from the intent the menu item started.
		return Host.launch(SettingsActivity.class, Host.nextStarted(mWelcome));
	}

	@Test
	public void testCodeOpensSettingsThatSwitchTheApiServer() {
		enterCode("play567");
		AccountSteps.signIn("ann", "secret1");
		assertTrue(ProfileManager.get(mWelcome).isAuthenticated());

		SettingsActivity settings = openSettings();
		assertEquals("api.tunes-service.example", text(settings, R.id.currentServer));
		((RadioButton) settings.findViewById(R.id.prodServer)).setChecked(true);
		settings.findViewById(R.id.settings_save).performClick();
		// Saving closes the screen and switches both the getter and the sPlayUrlBase field to the
		// chosen server.
		assertTrue(settings.isFinishing());
		assertEquals("api.music-service.example", Globals.getPlayUrlBase());
		assertEquals("api.music-service.example", Globals.sPlayUrlBase);
		// A new server means a new sign-in.
		assertFalse(ProfileManager.get(mWelcome).isAuthenticated());

		// When reopened, the screen shows the saved server and has its radio button checked.
		settings = openSettings();
		assertEquals("api.music-service.example", text(settings, R.id.currentServer));
		assertTrue(((RadioButton) settings.findViewById(R.id.prodServer)).isChecked());
		((RadioButton) settings.findViewById(R.id.qaServer)).setChecked(true);
		settings.findViewById(R.id.settings_save).performClick();
		assertEquals("api.qa.music-service.example", Globals.getPlayUrlBase());
	}

	@Test
	public void wrongCodeOffersNoSettings() {
		// A wrong code leaves the settings item out of the menu. The right code with spaces around
		// it still unlocks the item, so those spaces are ignored.
		enterCode("play568");
		assertNull(menu().findItem(R.id.settings));
		enterCode("  play567 ");
		assertTrue(menu().findItem(R.id.settings) != null);
	}
}
