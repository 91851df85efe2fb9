/*
 * Checks sharing from the players to the user's feed. Stubs stand in for the PlayApi server, the
 * phone's media library (MediaStand), a track lookup site (RdioSite) and a station site. Each test
 * starts from a reset server holding ann and a reset RdioSite. The song tests play a track from My
 * Music with play and open ShareActivity from the song list. The station test plays a station from
 * a feed item and shares it from the station player. newest then reads back what reached ann's
 * feed on the server, and image loads posted art over its URL.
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
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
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

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.Host;
import stubs.MediaStand;
import stubs.PlayApi;
import stubs.RdioSite;
import stubs.ShoutcastSite;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Before
	public void device() {
		// declareActionUnbindable makes binding to a service for this action fail under
		// Robolectric, so the app runs without that service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.cyvonix.android.api.services.IRdioService");
		PlayApi.reset();
		RdioSite.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
	}

	/** Plays that phone song from its album in My Music, signed in; returns the album's song list. */
	private static SongListActivity play(String artist, String album, String title) {
		// This signs ann in, so she must already exist from the @Before step.
		Activity main = Start.launch();
		FeedPlayTest.signIn("ann", "pw");
		MyMusicViewPagerActivity myMusic = MusicSteps.openMyMusic(main);
		MusicSteps.tap(MusicSteps.list(myMusic, ArtistListAdapter.class), R.id.artist_name, artist);
		AlbumListActivity albums = Host.next();
		MusicSteps.tap(MusicSteps.list(albums, AlbumListAdapter.class), R.id.album_name, album);
		SongListActivity songs = Host.next();
		MusicSteps.tap(MusicSteps.list(songs, AlbumSongAdapter.class), R.id.cdlp_song_name, title);
		return songs;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The newest item of the user's feed on the server. */
	private static JSONObject newest(String user) throws Exception {
		// Taking item 0 as the newest relies on the server listing the feed newest first.
		return new JSONObject(PlayApi.as(user, "/feed/getFeed")).getJSONObject("response").getJSONObject("data")
				.getJSONArray("feed").getJSONObject(0);
	}

	private static BufferedImage image(String url) throws Exception {
		// try-with-resources closes the stream even if ImageIO.read throws. read returns null for
		// data it cannot decode.
		try (InputStream in = new URL(url).openStream()) {
			return ImageIO.read(in);
		}
	}

	@Test
	public void sharesThePlayingSongWithACommentItsOwnArtAndAFacebookPost() throws Exception {
		// An fb account is created and linked to ann, so the Facebook toggle has an account to
		// post to.
		PlayApi.addNetworkAccount("fb", "fb-ann", "Ann Lee");
		PlayApi.linkNetworkAccount("fb", "fb-ann", "ann");
		MediaStand.addTrack("The Tidewater", "Low Country", "Harbor Lights", null, 214000);
		SongListActivity songs = play("The Tidewater", "Low Country", "Harbor Lights");

		songs.findViewById(R.id.share_link).performClick();
		ShareActivity share = Host.next();
		assertEquals("Harbor Lights", text(share, R.id.song_name));
		assertEquals("The Tidewater - Low Country", text(share, R.id.artist_album_name));
		// pickPicture supplies a picture through the replace art button. After that, the button's
		// label offers to remove the custom art.
		AccountSteps.pickPicture(share, R.id.replace_art_button);
		assertEquals("Remove custom art", text(share, R.id.replace_art_button));
		((EditText) share.findViewById(R.id.comment_box)).setText("on repeat");
		((ToggleButton) share.findViewById(R.id.facebook_button)).setChecked(true);
		share.findViewById(R.id.share_button).performClick();
		Host.settle();

		assertTrue(share.isFinishing());
		// After sharing, the share screen finishes and starts the main pager screen.
		assertEquals(PlayMainViewPagerActivity.class.getName(), Host.nextStarted(share).getComponent().getClassName());
		JSONObject shared = newest("ann").getJSONObject("feed_data");
		assertEquals("Harbor Lights", shared.getString("song_name"));
		assertEquals("Low Country", shared.getString("album"));
		assertEquals("on repeat", shared.getString("user_comment"));
		// The app found the song's Rdio track before posting.
		assertEquals("t1001", shared.getString("rdio_id"));
		BufferedImage art = image(shared.getString("image"));
		// The art posted is the red photo picked, not the grey placeholder.
		java.awt.Color middle = new java.awt.Color(art.getRGB(art.getWidth() / 2, art.getHeight() / 2));
		assertTrue(middle.getRed() > 200 && middle.getGreen() < 50 && middle.getBlue() < 50);
		// The network post joins the comment, the title and the artist: "on repeat" plus a space
		// plus "Harbor Lights - The Tidewater".
		assertEquals(Arrays.asList("on repeat Harbor Lights - The Tidewater"), PlayApi.networkPosts("fb", "fb-ann"));
	}

	@Test
	public void sharesThePlayingStation() throws Exception {
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.as("ann", "/users/follow", "user_to_follow", bob);
		// share posts as bob and returns the feed item's id, which the detail screen below takes
		// as its feed_id extra.
		String station = FeedPlayTest.share("bob", "feed_type", "station", "station_name", "Blue Lounge", "station_id", "1003",
				"bitrate", "128", "mimetype", "audio/mpeg", "server_urls", String.join(",", ShoutcastSite.servers(1003)));
		Start.launch();
		FeedPlayTest.signIn("ann", "pw");
		FeedDetailActivity detail = Host.launch(FeedDetailActivity.class, new Intent().putExtra("com.garrobex.mobile.playMusic.ui.feed_id", station));
		detail.findViewById(R.id.shoutcast_button).performClick();
		Host.settle();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The station player is reached through the playback notification's content intent, as a
		// user would open it.
		NowPlayingStationActivity player = Host.launch(NowPlayingStationActivity.class, shadowOf(shadowOf(notifications)
				.getNotification(MediaPlaybackService.PLAYBACKSERVICE_STATUS).contentIntent).getSavedIntent());

		player.findViewById(R.id.share_radio_button).performClick();
		ShareActivity share = Host.next();
		assertEquals("Blue Lounge", text(share, R.id.station_name));
		// bitrate 128 and mimetype audio/mpeg from the shared item show as 128 kbps, MP3.
		assertEquals("128 kbps, MP3", text(share, R.id.bitrate_media_type));
		// A station share hides the song fields.
		assertEquals(View.GONE, share.findViewById(R.id.song_data_container).getVisibility());
		((EditText) share.findViewById(R.id.comment_box)).setText("late night jazz");
		share.findViewById(R.id.share_button).performClick();
		Host.settle();

		JSONObject shared = newest("ann");
		assertEquals("station", shared.getString("feed_type"));
		assertEquals("Blue Lounge", shared.getJSONObject("feed_data").getString("station_name"));
		assertEquals("1003", shared.getJSONObject("feed_data").getString("station_id"));
		assertEquals("late night jazz", shared.getJSONObject("feed_data").getString("user_comment"));
		// The server list is posted as given, joined by commas.
		assertEquals(String.join(",", ShoutcastSite.servers(1003)), shared.getJSONObject("feed_data").getString("server_urls"));
	}

	@Test
	public void aSongIsPostedWithoutAnRdioTrackUnlessArtistAlbumAndTitleAllMatch() throws Exception {
		// The artist and title match the first test but the album differs, so artist, album and
		// title do not all match.
		MediaStand.addTrack("The Tidewater", "Live at Home", "Harbor Lights", null, 230000);
		SongListActivity songs = play("The Tidewater", "Live at Home", "Harbor Lights");
		songs.findViewById(R.id.share_link).performClick();
		ShareActivity share = Host.next();
		share.findViewById(R.id.share_button).performClick();
		Host.settle();

		JSONObject shared = newest("ann").getJSONObject("feed_data");
		assertEquals("Harbor Lights", shared.getString("song_name"));
		// No rdio_id key is written at all, not even an empty one.
		assertFalse(shared.has("rdio_id"));
		// Without a track, the post points at the song's file instead.
		assertEquals(Host.player().getPath(), shared.getString("song_url"));
	}
}
