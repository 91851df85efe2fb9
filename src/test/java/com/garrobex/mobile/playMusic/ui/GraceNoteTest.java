/*
 * Robolectric tests of identifying a nearby song through the GNOperations stub, then sharing the
 * result. The setup blocks binding to the Rdio service action, resets both stub backends and adds
 * ann. identify goes through the music sources tab to the "Identify a Song" row, and share
 * completes ShareActivity and reads ann's newest feed item back from the backend. Each test sets
 * the heard track before the result screen opens.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.gracenote.mmid.MobileSDK.GNOperations;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import stubs.Host;
import stubs.PlayApi;
import stubs.RdioSite;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class GraceNoteTest {
	@Before
	public void device() {
		// Robolectric makes a bindService call for this action fail.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.cyvonix.android.api.services.IRdioService");
		PlayApi.reset();
		RdioSite.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
	}

	/** Opens "Identify a Song" among the music sources, signed in; it listens at once. */
	private static GraceNoteActivity identify() {
		Activity main = Start.launch();
		FeedPlayTest.signIn("ann", "pw");
		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		ListView sources = (ListView) ((ViewPager) main.findViewById(R.id.viewpager_play_main)).findViewById(android.R.id.list);
		// Rows are built with getView and a null convertView because off-screen rows have no child
		// views. Rows without a source_name view, such as a header, are skipped by the null check.
		for (int i = 0; i < sources.getAdapter().getCount(); i++) {
			TextView name = (TextView) sources.getAdapter().getView(i, null, sources).findViewById(R.id.source_name);
			if (name != null && name.getText().toString().equals("Identify a Song")) {
				sources.performItemClick(null, i, sources.getItemIdAtPosition(i));
				return Host.next();
			}
		}
		// No row matched the name.
		throw new AssertionError("no Identify a Song source");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.getWindow().getDecorView().findViewById(id)).getText().toString();
	}

	private static int shown(Activity screen, int id) {
		return screen.getWindow().getDecorView().findViewById(id).getVisibility();
	}

	/** Shares what the result screen shows with that comment; returns the user's newest feed item. */
	private static JSONObject share(GraceNoteActivity result, String comment) throws Exception {
		result.getWindow().getDecorView().findViewById(R.id.gn_share_button).performClick();
		ShareActivity share = Host.next();
		((EditText) share.findViewById(R.id.comment_box)).setText(comment);
		share.findViewById(R.id.share_button).performClick();
		Host.settle();
		assertTrue(share.isFinishing());
		// Item 0 of the feed is taken to be the newest, and its feed_data is returned.
		return new JSONObject(PlayApi.as("ann", "/feed/getFeed")).getJSONObject("response").getJSONObject("data")
				.getJSONArray("feed").getJSONObject(0).getJSONObject("feed_data");
	}

	@Test
	public void identifiesTheSongPlayingNearbyAndSharesItWithItsRdioTrack() throws Exception {
		// A 120 by 120 solid blue PNG serves as the cover bytes. The stub takes artist, album,
		// song and cover in that order.
		Bitmap cover = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		cover.compress(Bitmap.CompressFormat.PNG, 100, png);
		GNOperations.setHeardTrack("The Tidewater", "Low Country", "Harbor Lights", png.toByteArray());

		GraceNoteActivity result = identify();
		assertEquals(View.VISIBLE, shown(result, R.id.gn_has_result_container));
		assertEquals("Harbor Lights", text(result, R.id.gn_song_name));
		assertEquals("The Tidewater", text(result, R.id.gn_artist_name));
		assertEquals("Low Country", text(result, R.id.gn_album_name));

		JSONObject shared = share(result, "heard it in a cafe");
		assertEquals("Harbor Lights", shared.getString("song_name"));
		assertEquals("The Tidewater", shared.getString("artist"));
		assertEquals("heard it in a cafe", shared.getString("user_comment"));
		// The share carries an rdio_id, and the cover is uploaded under an images path.
		assertEquals("t1001", shared.getString("rdio_id"));
		assertTrue(shared.getString("image").contains("/images/"));
	}

	@Test
	public void hearingNothingOffersRetryAndARetryFindsASongWithoutCoverArt() throws Exception {
		// All nulls mean nothing was heard.
		GNOperations.setHeardTrack(null, null, null, null);
		GraceNoteActivity result = identify();
		assertEquals(View.VISIBLE, shown(result, R.id.gn_has_no_result_container));
		assertEquals(View.GONE, shown(result, R.id.gn_has_result_container));
		// isShown is false when the button or any parent is hidden.
		assertFalse(result.getWindow().getDecorView().findViewById(R.id.gn_share_button).isShown());

		// The song starts; a retry listens again and finds it. Its album has no cover art.
		GNOperations.setHeardTrack("Mara Quill", "City Sleepers", "Night Bus", null);
		result.getWindow().getDecorView().findViewById(R.id.gn_result_retry).performClick();
		Host.settle();
		assertEquals(View.VISIBLE, shown(result, R.id.gn_has_result_container));
		assertEquals("Night Bus", text(result, R.id.gn_song_name));

		JSONObject shared = share(result, "");
		assertEquals("Night Bus", shared.getString("song_name"));
		assertEquals("t1003", shared.getString("rdio_id"));
		// A track without cover art shares an empty image field.
		assertEquals("", shared.getString("image"));
	}
}
