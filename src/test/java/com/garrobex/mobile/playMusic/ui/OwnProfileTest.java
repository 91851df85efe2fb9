/*
 * Drives the app's own-profile screens under Robolectric against the PlayApi stub server. Each
 * test first rebuilds the server state with PlayApi.reset and addUser, and has users act through
 * PlayApi.as. It then signs in through the login screen with signIn, which SearchPeopleTest and
 * SettingsScreensTest reuse. The first test checks the counts on the profile tab and the list that
 * each count opens. The second checks that the follower list pages in twenty at a time. Most
 * actions are followed by Host.settle before their results are read.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.PeopleSteps.row;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
	/** Signs in through the login screen. */
	static void signIn(String username, String password) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText(password);
		// handleLogin is called directly, with null as its view argument, instead of clicking a
		// button. The Host.settle after it runs before any caller reads signed-in state.
		login.handleLogin(null);
		Host.settle();
	}

	@Test
	public void profileTabShowsCountsAndOpensFollowersFollowingAndShares() {
		PlayApi.reset();
		// me and bob hold the ids that addUser returns, and the follow calls take those ids as
		// user_to_follow. PlayApi.as acts under the usernames instead.
		String me = PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		// These calls fix the expected counts: ann follows mia (1 follower), mia follows bob (1
		// following), and mia posts two checkins (2 shares).
		PlayApi.as("ann", "/users/follow", "user_to_follow", me);
		PlayApi.as("mia", "/users/follow", "user_to_follow", bob);
		PlayApi.as("mia", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Song One", "artist", "Artist A");
		PlayApi.as("mia", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Song Two", "artist", "Artist B");

		Activity main = Start.launch();
		signIn("mia", "secret");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		// getRootView widens the search to the whole window, so text finds each profile field
		// wherever the tab put it.
		View page = main.findViewById(R.id.profile_user_name).getRootView();
		assertEquals("mia", text(page, R.id.profile_user_name));
		assertEquals("Mia Moss", text(page, R.id.profile_fullname));
		assertEquals("1", text(page, R.id.profile_num_followers));
		assertEquals("1", text(page, R.id.profile_num_following));
		assertEquals("2", text(page, R.id.profile_num_shares));

		// Each container click below opens a people or share list, and Host.next hands over the
		// screen that the click started.
		main.findViewById(R.id.profile_followers_container).performClick();
		PeopleListActivity followers = Host.next();
		ListView list = (ListView) followers.findViewById(R.id.list_people);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("ann", text(row(list, 0), R.id.people_user_name));
		assertEquals("Ann Lee", text(row(list, 0), R.id.people_full_name));
		// ann follows mia but mia does not follow ann, so ann's row still offers Follow. bob's row
		// in the next list shows Following.
		assertEquals("Follow", text(row(list, 0), R.id.people_follow_button));

		main.findViewById(R.id.profile_following_container).performClick();
		list = (ListView) ((Activity) Host.next()).findViewById(R.id.list_people);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("bob", text(row(list, 0), R.id.people_user_name));
		assertEquals("Following", text(row(list, 0), R.id.people_follow_button));

		main.findViewById(R.id.profile_shares_container).performClick();
		ShareListActivity shares = Host.next();
		list = (ListView) shares.findViewById(android.R.id.list);
		// Footer views are subtracted so only the two share rows count. Row 0 is Song Two, the
		// later of the two checkins, so the list shows the newest first.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Song Two", text(row(list, 0), R.id.song_data));

		// The profile screen of its own shows the same counts.
		ProfileActivity profile = Host.launch(ProfileActivity.class, new Intent());
		// The decor view is searched because this profile is its own activity, not the tab's page.
		assertEquals("mia", text(profile.getWindow().getDecorView(), R.id.profile_user_name));
		assertEquals("2", text(profile.getWindow().getDecorView(), R.id.profile_num_shares));
	}

	@Test
	public void followerListLoadsTwentyAtATimeUntilAPageComesBackEmpty() {
		PlayApi.reset();
		// Twenty-five followers make the list need two pages: 20 rows, then 5.
		String me = PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		for (int i = 1; i <= 25; i++) {
			PlayApi.addUser("fan" + i, "pw", "Fan", "No" + i, "fan" + i + "@mail.example");
			PlayApi.as("fan" + i, "/users/follow", "user_to_follow", me);
		}
		Host.boot();
		signIn("mia", "secret");

		// The list is opened directly with its three extras: the followers type, mia's id as the
		// user whose followers to list, and the full name shown with them.
		PeopleListActivity followers = Host.launch(PeopleListActivity.class, new Intent()
				.putExtra(PeopleListActivity.PEOPLE_LIST_TITLE_TYPE, PeopleListActivity.TYPE_FOLLOWERS)
				.putExtra(PeopleListActivity.PEOPLE_LIST_USER_ID, me)
				.putExtra(PeopleListActivity.PEOPLE_LIST_FULL_NAME, "Mia Moss"));
		ListView list = (ListView) followers.findViewById(R.id.list_people);
		// Footer views are not data rows, so they are left out of the count.
		int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		assertEquals(20, rows);
		// Bound twice before the next page comes, the last row asks for it once.
		row(list, rows - 1);
		row(list, rows - 1);
		Host.settle();
		rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		assertEquals(25, rows);
		assertEquals("fan25", text(row(list, 24), R.id.people_user_name));
		Host.settle();
		// Binding the last row again asks for a third page. That page comes back empty, so the
		// footer is removed and the count stays at 25, which ends the paging.
		row(list, 24);
		Host.settle();
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(25, list.getAdapter().getCount());
	}
}
