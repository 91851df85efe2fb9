/*
 * Exercises the push path from device registration to the screen each notification opens, and
 * shares its helpers with PushMessagesTest. push hands an Intent straight to PlayC2DMReceiver.
 * notifications reads what the shadow NotificationManager holds, and opens pulls the Intent out of
 * a notification's PendingIntent. signIn walks main, welcome and login screens, then passes each
 * result back to the screen that started it.
 */
package com.garrobex.mobile.playMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.ui.AlertsListActivity;
import com.garrobex.mobile.playMusic.ui.FeedDetailActivity;
import com.garrobex.mobile.playMusic.ui.LoginActivity;
import com.garrobex.mobile.playMusic.ui.UserProfileActivity;
import com.garrobex.mobile.playMusic.ui.WelcomeToPlay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** What the push service would deliver to the app. */
	static void push(String key, String message) {
		// Calls the receiver directly rather than broadcasting, and callers read notifications as
		// soon as it returns.
		new PlayC2DMReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, message));
	}

	static List<Notification> notifications() {
		Application app = RuntimeEnvironment.getApplication();
		// Lists only notifications still posted, so one cancelled by the app no longer appears.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Intent opens(Notification notification) {
		// The Intent the notification's PendingIntent wraps, which is what a tap would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** Signs in from the main screen's feed tab, as a new user would. */
	static void signIn(Activity main, String username) {
		// Signed out, the feed tab starts the welcome screen, which the next line reads back.
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		Intent welcomeIntent = Host.nextStarted(main);
		WelcomeToPlay welcome = Host.launch(WelcomeToPlay.class, welcomeIntent);
		welcome.findViewById(R.id.playLogin).performClick();
		Intent loginIntent = Host.nextStarted(welcome);
		LoginActivity login = Host.launch(LoginActivity.class, loginIntent);
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText("pw");
		// The View argument is not needed to submit the form, so null is passed.
		login.handleLogin(null);
		Host.settle();
		// Results go back innermost first: login to welcome, then welcome to main, because welcome
		// finishes only after it has the login result.
		shadowOf(welcome).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(main).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
		// Lets the work set off by the sign-in result, such as device registration, finish before
		// the asserts.
		Host.settle();
	}

	@Test
	public void registrationReachesTheServerAndMessagesBecomeNotificationsThatOpenTheirScreen() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		String item = new JSONObject(PlayApi.as("ann", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Blue", "artist", "Art"))
				.getJSONObject("response").getJSONObject("data").getJSONObject("feed_item").getString("id");
		signIn(Start.launch(), "ann");
		// The push service made the id for this app and the sender id that the Play API gave.
		String registration = "com.garrobex.mobile.playMusic:" + Integer.toHexString("com.garrobex.mobile.playMusic/push@tunes-service.example".hashCode());
		// Exactly one device is expected to be registered for ann.
		assertEquals(Arrays.asList(registration), new ArrayList<String>(PlayApi.devices("ann")));

		PlayApi.as("bob", "/feed/toggleLike", "feed_id", item);
		// Bob's like comes in as user:timestamp:item:song. This is the only unseen message, so it
		// opens that item's detail.
		push("like", "bob:1300000000:" + item + ":Blue");
		assertEquals(1, notifications().size());
		Notification like = notifications().get(0);
		assertEquals("bob liked Blue.", like.tickerText.toString());
		Intent open = opens(like);
		assertEquals(FeedDetailActivity.class.getName(), open.getComponent().getClassName());
		FeedDetailActivity detail = Host.launch(FeedDetailActivity.class, open);
		assertEquals("Blue", ((TextView) detail.findViewById(R.id.song_name)).getText().toString());
		// Opening the detail screen clears the notification.
		assertTrue(notifications().isEmpty());

		// A follow carries the follower's user id as its third field and opens that profile.
		push("being_followed", "bob:1300000001:" + bob);
		Intent profile = opens(notifications().get(0));
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob, profile.getStringExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId"));

		// A second message before the first is seen opens the alerts list.
		push("comment", "bob:1300000002:" + item + ":Blue");
		assertEquals("bob commented on Blue.", notifications().get(0).tickerText.toString());
		assertEquals(AlertsListActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
	}
}
