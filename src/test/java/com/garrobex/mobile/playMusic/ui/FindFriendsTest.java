/*
 * Robolectric tests of finding Play users through social network friend lists. The stub backend is
 * seeded with network accounts whose friends are linked to Play users. NetworkSteps drives the
 * network screens: open returns the screen started from the one given, and back returns from one
 * screen to another. A follow is checked both on screen and through the backend's search flags.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.NetworkSteps.row;
import static com.garrobex.mobile.playMusic.ui.NetworkSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
	/**
	 * Runs before each test so that every test starts from NetworkSteps.signOut.
	 */
	@Before
	public void signedOut() {
		NetworkSteps.signOut();
	}

	@Test
	public void facebookFriendsAreFoundOnceConnectedAndFollowedOneThenAll() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.addUser("cat", "pw", "Cat", "Day", "cat@mail.example");
		// The arguments are network, account id and display name, then the friends' account ids.
		// Ann's account 100 lists 200 and 300, which are linked to bob and cat.
		PlayApi.addNetworkAccount("fb", "200", "Bob Ray");
		PlayApi.addNetworkAccount("fb", "300", "Cat Day");
		PlayApi.linkNetworkAccount("fb", "200", "bob");
		PlayApi.linkNetworkAccount("fb", "300", "cat");
		PlayApi.addNetworkAccount("fb", "100", "Ann Lee", "200", "300");
		Activity main = Start.launch();
		NetworkSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		main.findViewById(R.id.my_find_friend).performClick();
		FindFriendsActivity find = Host.next();

		// Facebook is not connected yet: its sign-in page comes first.
		find.findViewById(R.id.find_facebook_friends_container).performClick();
		// Account 100 is not linked to ann, so the tap leads through AuthActivity to the network's
		// login page. The back calls then hand the result up to the find screen.
		AuthActivity auth = NetworkSteps.open(find);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		NetworkSteps.signInOnPage(page, "100");
		NetworkSteps.back(auth, page);
		NetworkSteps.back(find, auth);

		FollowFriendsActivity follow = Host.next();
		ListView list = (ListView) follow.findViewById(R.id.follow_friends_list);
		// Footer rows are subtracted, so 2 counts only bob and cat.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Bob Ray", text(row(list, 0), R.id.row_text));
		assertEquals("cat", text(row(list, 1), R.id.row_secondary_text));
		assertEquals("Follow", text(row(list, 0), R.id.follow_button));

		// One follow goes to bob first. Follow all must then reach cat, and the list keeps both
		// rows with Following on each.
		row(list, 0).findViewById(R.id.follow_button).performClick();
		Host.settle();
		assertTrue(PlayApi.as("ann", "/users/search", "query", "bob").contains("\"_i_am_following\":true"));
		follow.findViewById(R.id.follow_all_button).performClick();
		Host.settle();
		assertTrue(PlayApi.as("ann", "/users/search", "query", "cat").contains("\"_i_am_following\":true"));
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Following", text(row(list, 0), R.id.follow_button));
		assertEquals("Following", text(row(list, 1), R.id.follow_button));

		// Friends by name are searched on the people search screen.
		find.findViewById(R.id.find_names_friends_container).performClick();
		// nextStarted yields the started intent, not an activity.
		Intent search = Host.nextStarted(find);
		assertEquals(SearchPeopleActivity.class.getName(), search.getComponent().getClassName());
	}

	@Test
	public void newMemberWelcomedFindsTwitterFriendsWithoutSigningInAgainAndAsksToFollowAPrivateOne() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.addUser("dee", "pw", "Dee", "Fox", "dee@mail.example");
		// Dee's profile is made private, so a follow becomes a request.
		PlayApi.as("dee", "/users/updateSettings", "settings", "[{\"key\":\"private_profile\",\"value\":\"1\"}]");
		PlayApi.addNetworkAccount("tw", "deefox", "Dee Fox");
		PlayApi.linkNetworkAccount("tw", "deefox", "dee");
		PlayApi.addNetworkAccount("tw", "annlee", "Ann Lee", "deefox");
		// Ann's Twitter account is already linked, so no login page opens and the auth screen
		// returns at once.
		PlayApi.linkNetworkAccount("tw", "annlee", "ann");
		Host.boot();
		NetworkSteps.signIn("ann", "pw");

		// The welcome screen that follows a sign-up.
		WelcomeActivity welcome = Host.launch(WelcomeActivity.class, new Intent().putExtra(WelcomeActivity.EXTRA_USERNAME, "ann"));
		assertEquals(String.format(welcome.getString(R.string.welcome_prompt), "ann"), text(welcome.getWindow().getDecorView(), R.id.welcome_prompt));
		welcome.handleFindFriends(null);
		FindFriendsActivity find = Host.next();
		// The title button reads Skip until a network is picked, then Next.
		assertEquals("Skip", text(find.getWindow().getDecorView(), R.id.view_title_button));

		find.findViewById(R.id.find_twitter_friends_container).performClick();
		assertEquals("Next", text(find.getWindow().getDecorView(), R.id.view_title_button));
		AuthActivity auth = NetworkSteps.open(find);
		NetworkSteps.back(find, auth);
		FollowFriendsActivity follow = Host.next();
		ListView list = (ListView) follow.findViewById(R.id.follow_friends_list);
		assertEquals("Dee Fox", text(row(list, 0), R.id.row_text));
		row(list, 0).findViewById(R.id.follow_button).performClick();
		Host.settle();
		// Following the private account leaves it Pending, and dee's side sees the pending
		// request.
		assertEquals("Pending", text(row(list, 0), R.id.follow_button));
		assertTrue(PlayApi.as("dee", "/users/search", "query", "ann").contains("\"_pending_request_to_follow_me\":true"));
	}
}
