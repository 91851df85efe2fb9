/*
 * Exercises another user's profile screen as seen by the signed-in user: following, blocking,
 * private profiles and approving follow requests. Each test resets PlayApi and seeds accounts,
 * shares, follows or settings through PlayApi.as. It then boots the host and signs in as mia
 * before opening a profile by user id. Actions go through the header's option button, its approval
 * buttons or the options menu, each followed by a settle. Their effect is checked on the button's
 * label and in the relationship flags that PeopleSteps.user reads from PlayApi.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.OwnProfileTest.signIn;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.text;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	private static UserProfileActivity open(String userId) {
		// The screen takes the user id returned by PlayApi.addUser in the PROFILE_USER_ID extra.
		return Host.launch(UserProfileActivity.class, new Intent().putExtra(UserProfileActivity.PROFILE_USER_ID, userId));
	}

	private static View header(UserProfileActivity screen) {
		// Returns the root view above the option button; the tests look up the header's texts and
		// buttons from it.
		return screen.findViewById(R.id.profile_option_button).getRootView();
	}

	private static void menu(UserProfileActivity screen, int itemId) {
		Menu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		// Fails if the item is hidden for this profile, so a test cannot select an item the user
		// could not see.
		assertTrue(menu.findItem(itemId).isVisible());
		screen.onOptionsItemSelected(menu.findItem(itemId));
		Host.settle();
	}

	@Test
	public void followUnfollowBlockAndUnblockAnotherUser() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		String ann = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.as("ann", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Ann's Song", "artist", "A");
		Host.boot();
		signIn("mia", "secret");

		UserProfileActivity profile = open(ann);
		View header = header(profile);
		assertEquals("ann", text(header, R.id.profile_user_name));
		assertEquals("Ann Lee", text(header, R.id.profile_fullname));
		assertEquals("1", text(header, R.id.profile_num_shares));
		ListView list = (ListView) profile.findViewById(android.R.id.list);
		// Counts only real rows: header and footer views are subtracted from the adapter's count,
		// so ann's one share counts as 1.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		assertEquals("Follow", text(header, R.id.profile_option_button));
		// The same button toggles: a click on Follow follows and the label becomes Following, and
		// a second click unfollows.
		header.findViewById(R.id.profile_option_button).performClick();
		Host.settle();
		assertTrue(user("mia", ann).getBoolean("_i_am_following"));
		assertEquals("Following", text(header, R.id.profile_option_button));

		header.findViewById(R.id.profile_option_button).performClick();
		Host.settle();
		assertFalse(user("mia", ann).getBoolean("_i_am_following"));
		assertEquals("Follow", text(header, R.id.profile_option_button));

		// Blocking goes through the options menu, and the dialog that follows shows the
		// blocked_successful string.
		menu(profile, R.id.menu_block);
		assertTrue(user("mia", ann).getBoolean("_user_is_blocked"));
		assertEquals(profile.getString(R.string.blocked_successful), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

		// A fresh screen is opened so that the header is built from the blocked state. Its option
		// button then unblocks and offers Follow again.
		profile = open(ann);
		header = header(profile);
		assertEquals("Unblock", text(header, R.id.profile_option_button));
		header.findViewById(R.id.profile_option_button).performClick();
		Host.settle();
		assertFalse(user("mia", ann).getBoolean("_user_is_blocked"));
		assertEquals("Follow", text(header, R.id.profile_option_button));
	}

	@Test
	public void privateProfileHidesItsSharesAndTakesAFollowRequest() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		String pat = PlayApi.addUser("pat", "pw", "Pat", "Kim", "pat@mail.example");
		// With private_profile set to 1, the share container is hidden and the list has no rows,
		// even though pat posted one.
		PlayApi.as("pat", "/users/updateSettings", "settings", "[{\"key\":\"private_profile\",\"value\":\"1\"}]");
		PlayApi.as("pat", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Hidden", "artist", "A");
		Host.boot();
		signIn("mia", "secret");

		UserProfileActivity profile = open(pat);
		View header = header(profile);
		assertEquals(View.VISIBLE, header.findViewById(R.id.private_profile_label_text).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.profile_info_container_a).getVisibility());
		ListView list = (ListView) profile.findViewById(android.R.id.list);
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// Following a private profile sends a request instead: the pending flag is set, and the
		// button reads Pending and is disabled.
		header.findViewById(R.id.profile_option_button).performClick();
		Host.settle();
		assertTrue(user("mia", pat).getBoolean("_i_have_pending_request_to_follow_this_user"));
		assertEquals("Pending", text(header, R.id.profile_option_button));
		assertFalse(header.findViewById(R.id.profile_option_button).isEnabled());
	}

	@Test
	public void approveAndRejectFollowRequests() throws Exception {
		PlayApi.reset();
		String me = PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		String ann = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		// Mia's private profile turns the two follows into pending requests, and her screen for
		// each follower offers to approve or reject them.
		PlayApi.as("mia", "/users/updateSettings", "settings", "[{\"key\":\"private_profile\",\"value\":\"1\"}]");
		PlayApi.as("ann", "/users/follow", "user_to_follow", me);
		PlayApi.as("bob", "/users/follow", "user_to_follow", me);
		Host.boot();
		signIn("mia", "secret");

		UserProfileActivity profile = open(ann);
		View header = header(profile);
		assertEquals(View.VISIBLE, header.findViewById(R.id.approval_container).getVisibility());
		// Approving makes ann a follower of mia; the flags are read as the follower, ann, looking
		// at mia.
		header.findViewById(R.id.approve_button).performClick();
		Host.settle();
		assertTrue(user("ann", me).getBoolean("_i_am_following"));
		assertEquals(View.GONE, header.findViewById(R.id.approval_container).getVisibility());

		profile = open(bob);
		header = header(profile);
		// Rejecting leaves bob neither following nor pending, and it hides the approval buttons
		// too.
		header.findViewById(R.id.reject_button).performClick();
		Host.settle();
		assertFalse(user("bob", me).getBoolean("_i_am_following"));
		assertFalse(user("bob", me).getBoolean("_i_have_pending_request_to_follow_this_user"));
		assertEquals(View.GONE, header.findViewById(R.id.approval_container).getVisibility());
	}
}
