/*
 * Checks commenting on a shared song: from a feed row, from the feed details screen, with empty or
 * blank text, and while the comment screen is recreated. FeedTest helpers make users friends,
 * share a song as a user, open the feed signed in as another user and find its rows. comments()
 * counts the comments the Play API stores for an item, so the tests check the server and not only
 * the screen.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.FeedTest.feedList;
import static com.garrobex.mobile.playMusic.ui.FeedTest.friends;
import static com.garrobex.mobile.playMusic.ui.FeedTest.openFeed;
import static com.garrobex.mobile.playMusic.ui.FeedTest.row;
import static com.garrobex.mobile.playMusic.ui.FeedTest.share;
import static com.garrobex.mobile.playMusic.ui.FeedTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	static int comments(String item) {
		// The reply must carry a "comments" array; optJSONArray gives null when it is missing, and
		// length would then throw.
		return FeedTest.data(PlayApi.as("bob", "/feed/getComments", "feed_id", item)).optJSONArray("comments").length();
	}

	@Test
	public void commentFromTheFeedIsPostedAndShownOnTheShare() {
		friends("ann", "bob");
		String item = share("bob", "Blue");

		Activity main = openFeed("ann");
		ListView list = feedList(main);
		// The comment area of the first row opens CommentActivity, which Host.next returns.
		row(list, 0).findViewById(R.id.comment_container).performClick();
		CommentActivity comment = Host.next();
		((EditText) comment.findViewById(R.id.comment_edit_text)).setText("great tune");
		comment.findViewById(R.id.comment_post_button).performClick();
		Host.settle();
		assertTrue(comment.isFinishing());
		// RESULT_OK is what tells the opener that a comment was posted.
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		assertTrue(PlayApi.as("bob", "/feed/getComments", "feed_id", item).contains("great tune"));

		// Back on the main screen the feed reloads and shows the comment under the share.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// The pause and resume pair gives the main screen the chance to reload the feed before the
		// row is read again.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Host.settle();
		assertTrue(texts((ViewGroup) row(list, 0).findViewById(R.id.feed_comment_preview_container)).contains("great tune"));
	}

	@Test
	public void emptyCommentIsNotSentAndBlankOneIsRefused() {
		friends("ann", "bob");
		String item = share("bob", "Blue");

		Activity main = openFeed("ann");
		row(feedList(main), 0).findViewById(R.id.comment_container).performClick();
		CommentActivity comment = Host.next();
		// Posting with nothing typed keeps the screen open, and no comment reaches the server.
		comment.findViewById(R.id.comment_post_button).performClick();
		Host.settle();
		assertFalse(comment.isFinishing());
		assertEquals(0, comments(item));

		((EditText) comment.findViewById(R.id.comment_edit_text)).setText("   ");
		comment.findViewById(R.id.comment_post_button).performClick();
		Host.settle();
		assertFalse(comment.isFinishing());
		assertEquals(0, comments(item));
		assertEquals("Could not post: Please write a comment", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentFromTheDetailsShowsThereOnceItIsPosted() {
		friends("ann", "bob");
		share("bob", "Blue");

		Activity main = openFeed("ann");
		row(feedList(main), 0).findViewById(R.id.song_name_container).performClick();
		FeedDetailActivity detail = Host.next();
		detail.findViewById(R.id.feed_detail_comment_container).performClick();
		CommentActivity comment = Host.next();
		((EditText) comment.findViewById(R.id.comment_edit_text)).setText("from the details");
		comment.findViewById(R.id.comment_post_button).performClick();
		Host.settle();
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		// Robolectric does not pass results between activities built separately, so the details
		// screen's request is taken and the comment screen's result code is handed back by hand.
		shadowOf(detail).receiveResult(asked.intent, shadowOf(comment).getResultCode(), null);
		// Advancing the clock by 3000 ms lets the details screen finish loading its comments
		// before the check.
		Host.advance(3000);
		assertTrue(texts((ViewGroup) detail.findViewById(R.id.feed_comment_container)).contains("from the details"));
	}

	@Test
	public void commentPostedWhileTheScreenTurnsStillClosesTheScreen() {
		friends("ann", "bob");
		String item = share("bob", "Blue");

		Activity main = openFeed("ann");
		row(feedList(main), 0).findViewById(R.id.comment_container).performClick();
		// Taking the intent the row click started lets the comment screen be built through a
		// controller, which can recreate it.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<CommentActivity> screen = Robolectric.buildActivity(CommentActivity.class, open).setup();
		((EditText) screen.get().findViewById(R.id.comment_edit_text)).setText("while turning");
		screen.get().findViewById(R.id.comment_post_button).performClick();
		// Recreating right after the post click must neither lose the comment nor post it twice,
		// and must still close the new instance with RESULT_OK.
		screen.recreate();
		Host.settle();
		assertEquals(1, comments(item));
		assertTrue(screen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
	}
}
