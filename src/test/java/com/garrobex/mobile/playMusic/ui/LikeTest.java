/*
 * Robolectric tests of likes on feed shares. They reuse FeedTest's helpers to seed friends and
 * shares and to open the feed. Likes from other users are seeded through the /feed/toggleLike
 * path, and results are checked both on screen and through the backend's /feed/getLikes.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.FeedTest.feedList;
import static com.garrobex.mobile.playMusic.ui.FeedTest.friends;
import static com.garrobex.mobile.playMusic.ui.FeedTest.openFeed;
import static com.garrobex.mobile.playMusic.ui.FeedTest.row;
import static com.garrobex.mobile.playMusic.ui.FeedTest.share;
import static com.garrobex.mobile.playMusic.ui.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {
	@Test
	public void likeOnTheFeedCountsItAndShowsWhoLiked() {
		friends("ann", "bob");
		String item = share("bob", "Blue");

		Activity main = openFeed("ann");
		ListView list = feedList(main);
		row(list, 0).findViewById(R.id.like_container).performClick();
		Host.settle();
		assertEquals(1, FeedTest.data(PlayApi.as("bob", "/feed/getLikes", "feed_id", item)).optJSONArray("likes").length());
		// The row is fetched again after settling, so the assertions read the list's current view.
		View liked = row(list, 0);
		assertEquals(View.VISIBLE, liked.findViewById(R.id.feed_like_count).getVisibility());
		assertEquals("1 Like", text(liked, R.id.feed_like_count));

		liked.findViewById(R.id.feed_like_count).performClick();
		BrowseLikeActivity likes = Host.next();
		ListView who = (ListView) likes.findViewById(android.R.id.list);
		// The song header, then one row per user who liked the share.
		assertEquals(2, who.getCount());
		// The header joins song and artist with "by". share always uses "Artist".
		assertEquals("Blue by Artist", text(who.getChildAt(0), R.id.like_song_info));
		assertEquals("ann", text(who.getChildAt(1), R.id.like_user_name));
	}

	@Test
	public void detailsNameWhoLikedAndLikeAgainTakesItBackButNotOnOwnShare() {
		String[] ids = friends("ann", "bob");
		PlayApi.addUser("cat", "pw", "Cat", "Poe", "cat@mail.example");
		String item = share("bob", "Blue");
		// Cat is no friend of ann but likes bob's share.
		PlayApi.as("cat", "/feed/toggleLike", "feed_id", item);
		// Ann's own share is newest, so it is row 0 and bob's Blue is row 1.
		share("ann", "Mine");

		Activity main = openFeed("ann");
		ListView list = feedList(main);
		row(list, 1).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity detail = Host.next();
		assertEquals("cat likes this.", text(detail.getWindow().getDecorView(), R.id.feed_like_count));
		// The first tap likes and the second takes it back, leaving only cat's like.
		detail.findViewById(R.id.detail_like_container).performClick();
		Host.settle();
		assertEquals("Liked", text(detail.getWindow().getDecorView(), R.id.detail_feed_like_text));
		assertEquals("ann and cat like this.", text(detail.getWindow().getDecorView(), R.id.feed_like_count));
		detail.findViewById(R.id.detail_like_container).performClick();
		Host.settle();
		assertEquals("Like", text(detail.getWindow().getDecorView(), R.id.detail_feed_like_text));
		assertEquals(1, FeedTest.data(PlayApi.as("bob", "/feed/getLikes", "feed_id", item)).optJSONArray("likes").length());

		row(list, 0).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity own = Host.next();
		assertEquals("Mine", text(own.getWindow().getDecorView(), R.id.song_name));
		// The like control is hidden on the user's own share.
		assertEquals(View.GONE, own.findViewById(R.id.detail_like_container).getVisibility());
	}

	@Test
	public void detailsOfAShareWithElevenLikesNameNineAndCountTheOthers() {
		friends("ann", "bob");
		String item = share("bob", "Blue");
		// Letters a to k make 11 users, and each likes the share once.
		for (char c = 'a'; c <= 'k'; c++) {
			PlayApi.addUser("" + c, "pw", "" + c, "Lee", c + "@mail.example");
			PlayApi.as("" + c, "/feed/toggleLike", "feed_id", item);
		}
		row(feedList(openFeed("ann")), 0).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity detail = Host.next();
		String names = text(detail.getWindow().getDecorView(), R.id.feed_like_count);
		assertTrue(names, names.endsWith(" and 2 others like this."));
		// Nine names are listed, and the remaining 2 of 11 are counted.
		assertEquals(9, names.split(", ").length);
	}

	@Test
	public void detailsLikeTheShareTheyShowAfterAnotherShareIsOpened() {
		friends("ann", "bob");
		String blue = share("bob", "Blue");
		String green = share("bob", "Green");

		ListView list = feedList(openFeed("ann"));
		// Blue's detail opens first, then Green's on top. The like from the first screen must
		// still go to Blue.
		row(list, 1).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity first = Host.next();
		row(list, 0).findViewById(R.id.song_name_container).performClick();
		Host.next();
		first.findViewById(R.id.detail_like_container).performClick();
		Host.settle();
		assertEquals(1, FeedTest.data(PlayApi.as("bob", "/feed/getLikes", "feed_id", blue)).optJSONArray("likes").length());
		assertEquals(0, FeedTest.data(PlayApi.as("bob", "/feed/getLikes", "feed_id", green)).optJSONArray("likes").length());
	}
}
