/*
 * Checks signing in with a username and password. One path goes from the feed tab through the
 * welcome and login screens. Another covers the field checks, a wrong password and an e-mail
 * login. The last backs out of the welcome screen. Each test starts signed out, with one user,
 * ann, known to the stubbed Play API. The result of each finished screen is handed back with
 * AccountSteps.back.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.AccountSteps.error;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Activity mMain;

	@Before
	public void start() {
		PlayApi.reset();
		// Sessions kept by ProfileManager from an earlier test are dropped, so the feed tab asks
		// for sign-in again.
		ProfileManager.get(RuntimeEnvironment.getApplication()).invalidateAuthTokens();
		PlayApi.addUser("ann", "secret1", "Ann", "Lee", "ann@mail.org");
		mMain = Start.launch();
	}

	@Test
	public void userLogsInFromTheFeedTabAndLogsOutFromTheProfilePage() throws Exception {
		ViewPager pager = (ViewPager) mMain.findViewById(R.id.viewpager_play_main);
		// While signed out, a tap on the feed tab starts the welcome screen instead of showing the
		// feed.
		mMain.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		Intent welcomeIntent = Host.nextStarted(mMain);
		WelcomeToPlay welcome = Host.launch(WelcomeToPlay.class, welcomeIntent);
		welcome.findViewById(R.id.playLogin).performClick();
		Intent loginIntent = Host.nextStarted(welcome);
		LoginActivity login = Host.launch(LoginActivity.class, loginIntent);
		type(login, R.id.signin_username, "ann");
		type(login, R.id.signin_password, "secret1");
		login.handleLogin(null);
		Host.settle();

		assertTrue(login.isFinishing());
		// Results go back innermost first, login to welcome and then welcome to the main screen,
		// which must then show the feed tab.
		AccountSteps.back(welcome, loginIntent, login);
		assertTrue(welcome.isFinishing());
		AccountSteps.back(mMain, welcomeIntent, welcome);
		assertEquals(PlayMainPagerAdapter.TAB_INDEX_FEED, pager.getCurrentItem());
		// The token is read before signing out so the server can be asked about it afterwards.
		String session = ProfileManager.get(mMain).getAuthToken();

		mMain.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		assertEquals("ann", ((TextView) mMain.findViewById(R.id.profile_user_name)).getText().toString());
		// The profile page's option button signs the user out, and the pager then moves to the
		// play grid.
		mMain.findViewById(R.id.profile_option_button).performClick();
		Host.settle();

		assertFalse(ProfileManager.get(mMain).isAuthenticated());
		assertEquals(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID, pager.getCurrentItem());
		// The server ended the session.
		assertTrue(AccountSteps.api("api.tunes-service.example", "/users/getSettings?user_auth_hash=" + session).contains("\"code\":2004"));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordDoNotSignIn() {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		type(login, R.id.signin_password, "secret1");
		// The username is checked first: with it empty, its error shows even though a password was
		// typed. No service is started, so no sign-in is attempted.
		login.handleLogin(null);
		assertEquals("Please enter your username.", error(login, R.id.signin_username));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		type(login, R.id.signin_username, "ann");
		type(login, R.id.signin_password, "");
		login.handleLogin(null);
		assertEquals("Please enter your password.", error(login, R.id.signin_password));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		type(login, R.id.signin_password, "secret2");
		login.handleLogin(null);
		Host.settle();
		// A wrong password keeps the login screen open and signed out, with the server's reason in
		// a toast.
		assertEquals("Could not sign in: Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(ProfileManager.get(login).isAuthenticated());

		// The e-mail address is a login name too.
		type(login, R.id.signin_username, "ann@mail.org");
		type(login, R.id.signin_password, "secret1");
		login.handleLogin(null);
		Host.settle();
		assertTrue(login.isFinishing());
		// Success finishes the screen with RESULT_OK, the code the starting screen receives.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(ProfileManager.get(login).isAuthenticated());
	}

	@Test
	public void cancellingTheSignInThatAFeedLinkAsksForShowsThePlayGrid() {
		// Opening the main screen on the feed tab while signed out starts the welcome screen
		// straight away.
		Activity main = Host.launch(PlayMainViewPagerActivity.class, new Intent()
				.putExtra(PlayMainViewPagerActivity.EXTRAS_DEFAULT_TAB, PlayMainPagerAdapter.TAB_INDEX_FEED));
		Intent welcomeIntent = Host.nextStarted(main);
		assertEquals(WelcomeToPlay.class.getName(), welcomeIntent.getComponent().getClassName());
		WelcomeToPlay welcome = Host.launch(WelcomeToPlay.class, welcomeIntent);
		// Backing out instead of signing in must leave the user signed out and on the play grid,
		// not on the feed.
		welcome.onBackPressed();
		AccountSteps.back(main, welcomeIntent, welcome);

		assertFalse(ProfileManager.get(main).isAuthenticated());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_play_main);
		assertEquals(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID, pager.getCurrentItem());
	}
}
