/*
 * Checks the push messages that must yield no notification, and the notification that a tag
 * message yields. Messages are colon-separated as user, timestamp, feed item id and song name. The
 * test reuses the helpers in PushTest. It signs in only after the first message, so that message
 * arrives with no user signed in.
 */
package com.garrobex.mobile.playMusic;

import static com.garrobex.mobile.playMusic.PushTest.notifications;
import static com.garrobex.mobile.playMusic.PushTest.opens;
import static com.garrobex.mobile.playMusic.PushTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.mobile.playMusic.ui.FeedDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	@Test
	public void messagesForNoSignedInUserOrWithoutTimeAreDroppedAndTagOpensTheShare() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		Activity main = Start.launch();
		// Well formed, but nobody is signed in yet, so nothing is shown.
		push("tag", "bob:1300000000:f9:Blue");
		assertTrue(notifications().isEmpty());

		PushTest.signIn(main, "ann");
		// Only a user name and no timestamp, so it is dropped.
		push("tag", "bob");
		// Has a timestamp but stops before the item id and song name, and is expected to show
		// nothing as well.
		push("like", "bob:1300000000");
		assertTrue(notifications().isEmpty());

		// The song name runs to the end, colons and all.
		push("tag", "bob:1300000000:f9:Blue: Live");
		assertEquals("bob tagged you in Blue: Live.", notifications().get(0).tickerText.toString());
		Intent open = opens(notifications().get(0));
		// A tag opens the feed item it names, taken from the third field, "f9".
		assertEquals(FeedDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("f9", open.getStringExtra("com.garrobex.mobile.playMusic.ui.feed_id"));
	}
}
