/*
 * Robolectric tests of the feed page of the main screen, run against the PlayApi stub backend. The
 * static helpers seed users and shares through PlayApi, sign in through LoginActivity, switch tabs
 * and find rows in the feed list, and LikeTest reuses them. Host.settle follows every tap or
 * sign-in so that pending work finishes before anything is asserted. Each test seeds from a reset
 * backend, so tests share no data.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/** Two users who follow each other; returns their ids. */
	static String[] friends(String a, String b) {
		// The reset comes before seeding, so callers add any further users after this call, as
		// LikeTest does.
		PlayApi.reset();
		String[] ids = { PlayApi.addUser(a, "pw", a, "Lee", a + "@mail.example"), PlayApi.addUser(b, "pw", b, "Ray", b + "@mail.example") };
		// PlayApi.as takes the acting username, a path, then alternating key and value strings.
		// Mutual follows let each user see the other's shares.
		PlayApi.as(a, "/users/follow", "user_to_follow", ids[1]);
		PlayApi.as(b, "/users/follow", "user_to_follow", ids[0]);
		return ids;
	}

	/** Shares a song as username and returns the share's id. */
	static String share(String username, String song) {
		// The new share's id is read from response.data.feed_item.id of the answer.
		return data(PlayApi.as(username, "/feed/postFeedItem", "feed_type", "checkin", "song_name", song, "artist", "Artist"))
				.optJSONObject("feed_item").optString("id");
	}

	static JSONObject data(String answer) {
		try {
			// Any missing key or malformed answer becomes an IllegalStateException that carries
			// the raw answer text.
			return new JSONObject(answer).getJSONObject("response").getJSONObject("data");
		} catch (JSONException e) {
			throw new IllegalStateException(answer, e);
		}
	}

	/** Starts the app as a touch-screen user, signs in and opens the feed page. */
	static Activity openFeed(String username) {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		Activity main = Start.launch();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText("pw");
		// The sign-in handler is called directly with a null view, and settling lets sign-in
		// finish before the feed tab is tapped.
		login.handleLogin(null);
		Host.settle();
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		return main;
	}

	static View feedPage(Activity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_play_main);
		// The pager holds several pages, so the feed page is found as the parent of its alert
		// notification bar, and feedList searches only inside it.
		return (View) pager.findViewById(R.id.alertnotificationbar).getParent();
	}

	static ListView feedList(Activity main) {
		return (ListView) feedPage(main).findViewById(android.R.id.list);
	}

	/** The list row at position, scrolled into view. */
	static View row(ListView list, int position) {
		// A ListView keeps child views only for visible rows, so after scrolling the child index
		// is the position minus the first visible position.
		list.setSelection(position);
		Host.settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String texts(ViewGroup group) {
		StringBuilder all = new StringBuilder();
		// Each child must be a TextView or the cast fails. Each text ends in a newline, so three
		// comments read "a\nb\nc\n".
		for (int i = 0; i < group.getChildCount(); i++) all.append(((TextView) group.getChildAt(i)).getText()).append('\n');
		return all.toString();
	}

	/** Leaves the feed page for another and comes back, which reloads it. */
	static void reselectFeed(Activity main) {
		main.findViewById(R.id.tabPlayGrid).performClick();
		Host.settle();
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
	}

	@Test
	public void feedShowsFriendsSharesPagesBackRefreshesAndOpensDetailsWithComments() {
		friends("ann", "bob");
		String newest = null;
		// Song 25 is the newest share, and its id receives the comment.
		for (int i = 1; i <= 25; i++) newest = share("bob", "Song " + i);
		PlayApi.as("ann", "/feed/postComment", "feed_id", newest, "comment", "nice one");

		Activity main = openFeed("ann");
		ListView list = feedList(main);
		// The newest page of 20 and the loading footer.
		assertEquals(21, list.getCount());
		View first = row(list, 0);
		assertEquals("bob", text(first, R.id.feed_username));
		assertEquals("Song 25", text(first, R.id.song_data));
		assertTrue(texts((ViewGroup) first.findViewById(R.id.feed_comment_preview_container)).contains("nice one"));

		// Scrolling to the end loads the older page; at the end again nothing older is left.
		row(list, list.getCount() - 1);
		assertEquals(26, list.getCount());
		// Position 24 is the 25th and oldest row.
		assertEquals("Song 1", text(row(list, 24), R.id.song_data));
		row(list, list.getCount() - 1);
		assertEquals(26, list.getCount());

		share("bob", "Song 26");
		reselectFeed(main);
		// After the reload Song 26 leads, which moves Song 25 to row 1 for the detail check below.
		assertEquals("Song 26", text(row(list, 0), R.id.song_data));

		row(list, 1).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity detail = Host.next();
		assertEquals("Song 25", text(detail.getWindow().getDecorView(), R.id.song_name));
		assertTrue(texts((ViewGroup) detail.findViewById(R.id.feed_comment_container)).contains("nice one"));
	}

	@Test
	public void newUserIsAskedToShareAndALongThreadShowsThreeCommentsThenALinkToAll() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		Activity main = openFeed("ann");
		// Ann follows nobody yet, so the share prompt is shown.
		assertEquals(View.VISIBLE, feedPage(main).findViewById(R.id.prompt_to_share).getVisibility());

		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.as("ann", "/users/follow", "user_to_follow", bob);
		String item = share("bob", "Blue");
		for (int i = 1; i <= 5; i++) PlayApi.as("ann", "/feed/postComment", "feed_id", item, "comment", "note " + i);
		reselectFeed(main);
		assertEquals(View.GONE, feedPage(main).findViewById(R.id.prompt_to_share).getVisibility());
		ViewGroup thread = (ViewGroup) row(feedList(main), 0).findViewById(R.id.feed_comment_preview_container);
		// The preview holds the first three of five comments, then a link as child 3 that opens
		// all of them.
		assertEquals("ann note 1\nann note 2\nann note 3\nView all 5 comments\n", texts(thread));
		thread.getChildAt(3).performClick();
		FeedDetailActivity detail = Host.next();
		assertEquals(5, ((ViewGroup) detail.findViewById(R.id.feed_comment_container)).getChildCount());
	}
}
