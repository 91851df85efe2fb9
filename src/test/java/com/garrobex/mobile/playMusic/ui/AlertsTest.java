/*
 * Checks the alerts list and the unseen-alerts bar on the feed page. The FeedTest helpers set up
 * two friends, a share and an open feed, and the Play API stub adds likes and comments as other
 * users. The list shows the newest alerts first and loads older ones when its footer row is built.
 * The bar counts new alerts until the list is opened.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.FeedTest.feedPage;
import static com.garrobex.mobile.playMusic.ui.FeedTest.friends;
import static com.garrobex.mobile.playMusic.ui.FeedTest.openFeed;
import static com.garrobex.mobile.playMusic.ui.FeedTest.reselectFeed;
import static com.garrobex.mobile.playMusic.ui.FeedTest.row;
import static com.garrobex.mobile.playMusic.ui.FeedTest.share;
import static com.garrobex.mobile.playMusic.ui.FeedTest.text;
import static com.garrobex.mobile.playMusic.ui.FeedTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * Each round likes and then unlikes, so the item ends up unliked. Each round still adds one
	 * like alert: 25 rounds give the 25 likes counted below.
	 */
	static void likeTimes(String username, String item, int times) {
		for (int i = 0; i < times; i++) {
			PlayApi.as(username, "/feed/toggleLike", "feed_id", item);
			PlayApi.as(username, "/feed/toggleLike", "feed_id", item);
		}
	}

	@Test
	public void alertsListPagesRefreshesAndOpensWhatEachIsAbout() {
		// Makes ann and bob friends, which adds the two follow alerts.
		String[] ids = friends("ann", "bob");
		String ann = ids[0], bob = ids[1];
		String item = share("ann", "Blue");
		likeTimes("bob", item, 25);
		PlayApi.as("bob", "/feed/postComment", "feed_id", item, "comment", "wow");

		Activity main = openFeed("ann");
		AlertsListActivity alerts = Host.launch(AlertsListActivity.class, new Intent());
		ListView list = (ListView) alerts.findViewById(android.R.id.list);
		// The newest 20 alerts and the loading footer; the end of the list loads the rest.
		assertEquals(21, list.getCount());
		assertEquals("bob commented on \"Blue\"", text(row(list, 0), R.id.alert_user_action_text));
		// Building the last row, the loading footer, is what fetches the next page.
		row(list, list.getCount() - 1);
		// The two follows, 25 likes and the comment.
		assertEquals(29, list.getCount());
		// Newest first: the comment at 0, likes at 1 to 25, then bob's follow at 26.
		assertEquals("bob is now following you", text(row(list, 26), R.id.alert_user_action_text));
		row(list, 26).performClick();
		Intent profile = shadowOf(alerts).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob, profile.getStringExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId"));

		PlayApi.addUser("cat", "pw", "Cat", "Poe", "cat@mail.example");
		PlayApi.as("cat", "/users/follow", "user_to_follow", ann);
		alerts.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Host.settle();
		// Refresh reloads only the first page: 20 alerts plus the footer, with cat's new follow on
		// top.
		assertEquals(21, list.getCount());
		assertEquals("cat is now following you", text(row(list, 0), R.id.alert_user_action_text));

		// Cat's follow moved bob's comment from row 0 to row 1. Tapping it opens the item,
		// comments included.
		row(list, 1).performClick();
		FeedDetailActivity detail = Host.next();
		assertEquals("Blue", text(detail.getWindow().getDecorView(), R.id.song_name));
		assertTrue(texts((ViewGroup) detail.findViewById(R.id.feed_comment_container)).contains("wow"));
	}

	@Test
	public void unseenAlertsBarCountsNewAlertsUntilTheListIsOpened() {
		friends("ann", "bob");
		String item = share("ann", "Blue");
		likeTimes("bob", item, 1);

		Activity main = openFeed("ann");
		View bar = feedPage(main).findViewById(R.id.alertnotificationbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The two follows and bob's like, the newest
		assertEquals("bob likes \"Blue\"", text(bar, R.id.alert_notification_text));
		// Two follows plus one like make 3.
		assertEquals("3", text(bar, R.id.alert_notification_count));

		bar.performClick();
		assertEquals(AlertsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening the list marks every alert seen, and reselecting the tab with nothing new keeps
		// the bar hidden.
		assertEquals(View.GONE, bar.getVisibility());
		reselectFeed(main);
		assertEquals(View.GONE, bar.getVisibility());

		PlayApi.as("bob", "/feed/postComment", "feed_id", item, "comment", "wow");
		reselectFeed(main);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("bob commented on \"Blue\"", text(bar, R.id.alert_notification_text));
		// With a single new alert, the count part of the bar is hidden.
		assertEquals(View.GONE, bar.findViewById(R.id.alert_notification_amount_container).getVisibility());
	}
}
