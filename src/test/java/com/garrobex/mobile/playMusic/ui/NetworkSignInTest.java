/*
 * Checks signing in through a Facebook or Twitter account. The welcome screen starts an auth
 * screen, which opens a web sign-in page. A new account then goes to the username picker before it
 * returns. Each screen is started for a result, opened with NetworkSteps.open and handed back with
 * NetworkSteps.back, innermost first. Each test fills the stubbed Play API with users, network
 * accounts, their links and friends.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class NetworkSignInTest {
	@Before
	public void signedOut() {
		// Drops any session an earlier test left, so each test starts signed out.
		NetworkSteps.signOut();
	}

	@Test
	public void newFacebookAccountPicksAFreeUsernameAndFollowsItsFriends() {
		PlayApi.reset();
		PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.addNetworkAccount("fb", "200", "Bob Ray");
		// Account 200 belongs to bob, and account 100, Ann Lee, lists 200 as a friend. Signing in
		// as 100 makes a new Play account that can follow bob.
		PlayApi.linkNetworkAccount("fb", "200", "bob");
		PlayApi.addNetworkAccount("fb", "100", "Ann Lee", "200");
		Activity main = Start.launch();

		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		WelcomeToPlay welcome = NetworkSteps.open(main);
		welcome.findViewById(R.id.fbLogin).performClick();
		AuthActivity auth = NetworkSteps.open(welcome);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		// signInOnPage answers the sign-in page as account 100, and the auth screen then receives
		// the page's result.
		NetworkSteps.signInOnPage(page, "100");
		NetworkSteps.back(auth, page);

		PickUsernameActivity pick = NetworkSteps.open(auth);
		EditText name = (EditText) pick.findViewById(R.id.signup_username);
		name.setText("bob");
		pick.handleNext(null);
		Host.settle();
		// bob is taken, so the picker shows an error on the field and stays open.
		assertNotNull("a taken username is refused", name.getError());
		assertFalse(pick.isFinishing());

		name.setText("ann");
		((CheckBox) pick.findViewById(R.id.chkbox_autofollow_friends)).setChecked(true);
		pick.handleNext(null);
		Host.settle();
		NetworkSteps.back(auth, pick);
		NetworkSteps.back(welcome, auth);
		NetworkSteps.back(main, welcome);

		assertTrue(ProfileManager.get(main).isAuthenticated());
		// The search is run as ann, and the following flag in its result shows the follow.
		assertTrue(PlayApi.as("ann", "/users/search", "query", "bob").contains("\"_i_am_following\":true"));
	}

	@Test
	public void newTwitterAccountRenamedOnThePickerStillFollowsItsFriends() {
		PlayApi.reset();
		PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.addNetworkAccount("tw", "bobray", "Bob Ray");
		PlayApi.linkNetworkAccount("tw", "bobray", "bob");
		PlayApi.addNetworkAccount("tw", "carlmoe", "Carl Moe", "bobray");
		Activity main = Start.launch();

		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		WelcomeToPlay welcome = NetworkSteps.open(main);
		welcome.findViewById(R.id.twitterLogin).performClick();
		AuthActivity auth = NetworkSteps.open(welcome);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		NetworkSteps.signInOnPage(page, "carlmoe");
		NetworkSteps.back(auth, page);

		// The account is signed up under a name made from its own; the picker offers to change it.
		PickUsernameActivity pick = NetworkSteps.open(auth);
		EditText name = (EditText) pick.findViewById(R.id.signup_username);
		assertEquals("CarlMoe", name.getText().toString());
		// Renaming the picked name to carl still keeps the follow of bob that the friend link
		// gives.
		name.setText("carl");
		((CheckBox) pick.findViewById(R.id.chkbox_autofollow_friends)).setChecked(true);
		pick.handleNext(null);
		Host.settle();
		NetworkSteps.back(auth, pick);
		NetworkSteps.back(welcome, auth);
		NetworkSteps.back(main, welcome);

		assertTrue(PlayApi.as("carl", "/users/search", "query", "bob").contains("\"_i_am_following\":true"));
	}

	@Test
	public void refusedFacebookSignInLeavesTheUserSignedOutWhereTheyWere() {
		PlayApi.reset();
		Activity main = Start.launch();
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		WelcomeToPlay welcome = NetworkSteps.open(main);
		welcome.findViewById(R.id.fbLogin).performClick();
		AuthActivity auth = NetworkSteps.open(welcome);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		// After a reset no network account exists, so account nobody is refused. The results go
		// back unchanged, and the main screen falls back to the play grid.
		NetworkSteps.signInOnPage(page, "nobody");
		NetworkSteps.back(auth, page);
		NetworkSteps.back(welcome, auth);
		NetworkSteps.back(main, welcome);

		assertFalse(ProfileManager.get(main).isAuthenticated());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_play_main);
		assertEquals(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID, pager.getCurrentItem());
	}
}
