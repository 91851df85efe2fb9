/*
 * Checks playing feed items: a song from its URL, an Rdio track from its stream and a Shoutcast
 * station from its servers. It also checks a track that cannot stream and a switch between two
 * Rdio tracks from two details screens. Each test resets the Play API and the Rdio site and shares
 * items through the API. It then signs in with LoginActivity and presses play in the feed, on a
 * profile or on a details screen. Streams start on threads of their own, so settleUntil repeats
 * Host.settle until a condition holds. row and feedList find rows by their text and lists by their
 * adapter.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.PlayApi;
import stubs.RdioSite;
import stubs.ShoutcastSite;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class FeedPlayTest {
	/** A song that the MP3 of the Day site serves, and an address there that answers with no audio. */
	private static final String SONG_URL = "http://www.spinner.com/mp3/glass-house.mp3", NO_AUDIO_URL = "http://www.spinner.com/mp3-of-the-day.xml";

	/** The device: no Rdio app is installed. */
	@Before
	public void device() {
		// Making the service action unbindable is how the device is given no Rdio app: binding to
		// that service fails under Robolectric.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.cyvonix.android.api.services.IRdioService");
		PlayApi.reset();
		RdioSite.reset();
	}

	static void signIn(String username, String password) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText(password);
		login.handleLogin(null);
		// Settling lets the login answer arrive before the test goes on.
		Host.settle();
	}

	/** Settles until done holds: a stream plays from threads of its own. */
	static void settleUntil(BooleanSupplier done) {
		// The loop stops once done holds or after 10000 ms of wall time; a timeout does not fail
		// by itself, so the assertions that follow catch it.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Host.settle();
	}

	/** Shares as that user through the Play API; returns the feed item's id. */
	static String share(String user, String... keyValues) throws Exception {
		// keyValues alternate key and value; the id is read from response, data and feed_item.
		return new JSONObject(PlayApi.as(user, "/feed/postFeedItem", keyValues)).getJSONObject("response")
				.getJSONObject("data").getJSONObject("feed_item").getString("id");
	}

	/** The row of a feed list that shows text, as the list shows it. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A new row view is built from the adapter on each call, so the row reflects the
			// adapter's current state.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.song_data, R.id.station_data })
				if (row.findViewById(id) != null && ((TextView) row.findViewById(id)).getText().toString().contains(text)) return row;
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The list on screen whose rows a FeedAdapter makes. */
	static ListView feedList(View root) {
		if (root instanceof ListView) {
			ListAdapter adapter = ((ListView) root).getAdapter();
			// The adapter is unwrapped from HeaderViewListAdapter so that a list with headers or
			// footers is still recognised.
			if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			if (adapter instanceof FeedAdapter) return (ListView) root;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Searches depth-first through child views and returns null when no list uses a
				// FeedAdapter.
				ListView found = feedList(((ViewGroup) root).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	private static FeedDetailActivity detail(String feedId) {
		return Host.launch(FeedDetailActivity.class, new Intent().putExtra("com.garrobex.mobile.playMusic.ui.feed_id", feedId));
	}

	private static boolean checked(Activity screen, int id) {
		return ((ToggleButton) screen.findViewById(id)).isChecked();
	}

	private static boolean notified() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The playback service's status notification is present only while it announces playback.
		return shadowOf(manager).getNotification(MediaPlaybackService.PLAYBACKSERVICE_STATUS) != null;
	}

	@Test
	public void feedItemsPlayTheirSongByUrlTheirRdioTrackAndTheirStation() throws Exception {
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.as("ann", "/users/follow", "user_to_follow", bob);
		List<String> servers = ShoutcastSite.servers(1003);
		share("bob", "feed_type", "station", "station_name", "Blue Lounge", "station_id", "1003", "bitrate", "128",
				"mimetype", "audio/mpeg", "server_urls", String.join(",", servers));
		share("bob", "feed_type", "checkin", "song_name", "Night Bus", "artist", "Mara Quill", "album", "City Sleepers", "rdio_id", "t1003");
		share("bob", "feed_type", "checkin", "song_name", "Glass House", "artist", "The Fenwicks", "song_url", SONG_URL);
		share("bob", "feed_type", "checkin", "song_name", "Daybreak", "artist", "Sun Choir", "song_url", NO_AUDIO_URL);
		Activity main = Start.launch();
		signIn("ann", "pw");
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		ListView feed = feedList(main.getWindow().getDecorView());

		// A song with a URL plays from it, when what the URL gives is audio.
		row(feed, "Daybreak").findViewById(R.id.feed_play_button).performClick();
		Host.settle();
		// The URL answers with no audio, so pressing play starts nothing.
		assertFalse(Host.player().isPlaying());
		row(feed, "Glass House").findViewById(R.id.feed_play_button).performClick();
		Host.settle();
		assertEquals(SONG_URL, Host.player().getPath());
		assertTrue(Host.player().isPlaying());
		assertEquals("Glass House by The Fenwicks", ((TextView) main.findViewById(R.id.play_main_banner).findViewById(R.id.track_name)).getText().toString());

		// A song with an Rdio track plays its stream, and its row shows it playing.
		View rdio = row(feed, "Night Bus");
		// A row with an Rdio track hides the ordinary play controls and offers its own toggle.
		assertEquals(View.GONE, rdio.findViewById(R.id.play_button_container).getVisibility());
		rdio.findViewById(R.id.feed_rdio_play_button).performClick();
		// Waits until the player knows the length and holds "t1003" as its path, the Rdio track
		// id.
		settleUntil(() -> Host.player().duration() > 0 && "t1003".equals(Host.player().getPath()));
		assertEquals(Arrays.asList("t1003"), RdioSite.streamed());
		assertEquals("Night Bus", Host.player().getTrackName());
		// 242000 ms, the stream's length as the player reports it.
		assertEquals(242000, Host.player().duration());
		// The row is built again so that its toggle shows the current playing state.
		assertTrue(((ToggleButton) row(feed, "Night Bus").findViewById(R.id.feed_rdio_play_button)).isChecked());

		// A station, here on its sharer's profile, plays from the first of the item's servers.
		UserProfileActivity profile = Host.launch(UserProfileActivity.class, new Intent().putExtra(UserProfileActivity.PROFILE_USER_ID, bob));
		row(feedList(profile.getWindow().getDecorView()), "Blue Lounge").findViewById(R.id.shoutcast_button).performClick();
		Host.settle();
		// "(1/1)" in the toast counts the first try out of one server.
		assertEquals("Loading Blue Lounge… (1/1)", ShadowToast.getTextOfLatestToast());
		assertEquals(servers.get(0), Host.player().getPath());
		assertTrue(Host.player().isPlaying());
	}

	@Test
	public void aTrackTheCatalogueCannotStreamDoesNotPlay() throws Exception {
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String vault = share("ann", "feed_type", "checkin", "song_name", "Vault Session", "artist", "Mara Quill",
				"album", "Archive Tapes", "rdio_id", RdioSite.UNSTREAMABLE);
		Start.launch();
		signIn("ann", "pw");
		FeedDetailActivity detail = detail(vault);
		// An item with an rdio_id shows the Rdio controls on its details screen.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rdio_button_container).getVisibility());

		detail.findViewById(R.id.feed_rdio_play_button).performClick();
		settleUntil(() -> !Host.player().isPlaying());
		// One more settle after playback stops lets the screen update before it is checked.
		Host.settle();
		assertEquals(Arrays.asList(RdioSite.UNSTREAMABLE), RdioSite.playbackInfoAsked());
		assertTrue(RdioSite.streamed().isEmpty());
		assertFalse(Host.player().isPlaying());
		assertFalse(checked(detail, R.id.feed_rdio_play_button));
		// Playback info was asked for but nothing was streamed, the toggle is off and no playback
		// notification is shown.
		assertFalse(notified());
	}

	@Test
	public void anotherItemsDetailsOfferPlayWhileAnRdioTrackPlays() throws Exception {
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String nightBus = share("ann", "feed_type", "checkin", "song_name", "Night Bus", "artist", "Mara Quill", "rdio_id", "t1003");
		String harbor = share("ann", "feed_type", "checkin", "song_name", "Harbor Lights", "artist", "The Tidewater", "rdio_id", "t1001");
		Start.launch();
		signIn("ann", "pw");
		detail(nightBus).findViewById(R.id.feed_rdio_play_button).performClick();
		// The first track must be streaming before the second item's details are opened.
		settleUntil(() -> Host.player().duration() > 0);

		FeedDetailActivity other = detail(harbor);
		// The toggle is off because a different track is the one playing.
		assertFalse(checked(other, R.id.feed_rdio_play_button));
		other.findViewById(R.id.feed_rdio_play_button).performClick();
		settleUntil(() -> RdioSite.streamed().contains("t1001") && "t1001".equals(Host.player().getPath()));
		// Both tracks are streamed in the order pressed, and the second replaces the first in the
		// player.
		assertEquals(Arrays.asList("t1003", "t1001"), RdioSite.streamed());
		assertEquals("Harbor Lights", Host.player().getTrackName());
		assertTrue(Host.player().isPlaying());
	}
}
