/*
 * Checks the notification and privacy settings screens opened from the profile tab, with the
 * PlayApi stub holding the saved settings. fromProfileTab clicks the tab and a row, checks which
 * activity the row started, and builds that activity with Robolectric from the started intent. It
 * returns the ActivityController, so the tests drive the screen's lifecycle themselves and then
 * read what reached the server. settings and user from PeopleSteps read that server state back.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.PeopleSteps.settings;
import static com.garrobex.mobile.playMusic.ui.OwnProfileTest.signIn;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.text;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/** Opens the profile tab and taps one of its rows; returns the screen that the tap starts. */
	private static <T extends Activity> ActivityController<T> fromProfileTab(Activity main, int rowId, Class<T> type) {
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		main.findViewById(rowId).performClick();
		Host.settle();
		// getNextStartedActivity only yields the recorded intent. The activity runs only once
		// buildActivity(...).setup() creates, starts and resumes it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, started).setup();
		Host.settle();
		return screen;
	}

	private static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	@Test
	public void notificationSettingsShowTheServersAndSaveChangesOnLeaving() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		// One setting is turned off on the server before sign-in, so the screen has to show server
		// values: the like row shows unchecked while the e-mail-on-follow row shows checked.
		PlayApi.as("mia", "/users/updateSettings", "settings", "[{\"key\":\"statusBarNotifyOnLike\",\"value\":\"0\"}]");
		Activity main = Start.launch();
		signIn("mia", "secret");

		ActivityController<NotificationsActivity> controller = fromProfileTab(main, R.id.my_notifications, NotificationsActivity.class);
		NotificationsActivity screen = controller.get();
		assertTrue(checked(screen, R.id.email_someone_follows_me));
		assertFalse(checked(screen, R.id.status_bar_someone_likes_my_post));

		// Clicking a row's container toggles its checkbox, and this click turns e-mail on follow
		// off.
		screen.findViewById(R.id.email_someone_follows_me_container).performClick();
		// This click turns status bar notifications off, which greys out the status bar follow
		// row.
		screen.findViewById(R.id.play_notifications_subscriptions_container).performClick();
		assertFalse(screen.findViewById(R.id.status_bar_someone_follows_me).isEnabled());
		// A greyed-out row does not change.
		screen.findViewById(R.id.status_bar_someone_follows_me_container).performClick();
		assertTrue(checked(screen, R.id.status_bar_someone_follows_me));

		// The settings are read only after pause, stop and destroy have all run, so the check does
		// not tell which of the three steps saves them.
		controller.pause().stop().destroy();
		Host.settle();
		// Each key matches a step above: the two toggled rows are 0, the greyed row keeps 1, the
		// like setting keeps the server's 0, and e-mail notifications, untouched, stay 1.
		assertEquals("0", settings("mia").getString("emailOnFollow"));
		assertEquals("0", settings("mia").getString("statusBarNotifications"));
		assertEquals("1", settings("mia").getString("statusBarNotifyOnFollow"));
		assertEquals("0", settings("mia").getString("statusBarNotifyOnLike"));
		assertEquals("1", settings("mia").getString("emailNotifications"));
	}

	@Test
	public void privacySettingsListBlockedUsersUnblockOneAndMakeTheProfilePrivate() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		String ann = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		// mia blocks ann and then bob. The later checks show that row 0 is ann.
		PlayApi.as("mia", "/users/block", "user_to_block", ann);
		PlayApi.as("mia", "/users/block", "user_to_block", bob);
		Activity main = Start.launch();
		signIn("mia", "secret");

		ActivityController<PrivacyActivity> controller = fromProfileTab(main, R.id.privacy, PrivacyActivity.class);
		PrivacyActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The list wraps its cursor adapter with header support, so counts come from the wrapped
		// adapter and leave header rows out.
		CursorAdapter rows = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(2, rows.getCount());
		assertFalse(checked(screen, R.id.privacy_check));

		rows.getView(0, null, list).findViewById(R.id.unblock_toggle_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The unblock goes through once the positive button of the confirmation dialog is clicked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The cursor now holds only bob, and the server agrees: ann is unblocked and bob is still
		// blocked.
		assertEquals(1, rows.getCount());
		assertEquals("bob", text(rows.getView(0, null, list), R.id.blocked_user_name));
		assertFalse(user("mia", ann).getBoolean("_user_is_blocked"));
		assertTrue(user("mia", bob).getBoolean("_user_is_blocked"));

		screen.findViewById(R.id.privacy_check).performClick();
		// Here pause alone is enough for the private profile choice to reach the server.
		// hide_location, untouched, stays 0.
		controller.pause();
		Host.settle();
		assertEquals("1", settings("mia").getString("private_profile"));
		assertEquals("0", settings("mia").getString("hide_location"));
	}
}
