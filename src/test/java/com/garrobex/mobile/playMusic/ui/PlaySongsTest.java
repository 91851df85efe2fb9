/*
 * Plays songs from the MediaStand sample library through the app's players and checks what each
 * player shows and what the PlayApi stub counts. playFromAlbum resets the server, adds ann and
 * signs her in, then walks My Music from artist to album to song and taps one. It keeps ann's id
 * in sAnn for playCount. The tests drive playback from the song list's banner, the sliding drawer,
 * the notification and NowPlayingActivity, and move the clock with Host.advance. The timings rest
 * on the sample songs' lengths: Polar Night has ended within 187 s, and Aurora lasts 201 s, shown
 * as 3:21.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.MusicSteps.list;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.notification;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.openMyMusic;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.tap;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.garrobex.mobile.playMusic.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.MediaStand;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PlaySongsTest {
	/**
	 * Set by playFromAlbum and read by playCount, so playFromAlbum has to run first in any test
	 * that counts plays.
	 */
	private static String sAnn;

	/** Signs ann in, opens Ada Vale's "Northern Lights" (Aurora, Polar Night) and taps a song of it. */
	private static SongListActivity playFromAlbum(String song) {
		PlayApi.reset();
		sAnn = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		MediaStand.sample();
		Activity main = Start.launch();
		MusicSteps.signIn("ann", "pw");
		MyMusicViewPagerActivity myMusic = openMyMusic(main);
		// Each tap in this path starts the next screen, which Host.next picks up before the
		// following tap.
		tap(list(myMusic, ArtistListAdapter.class), R.id.artist_name, "Ada Vale");
		AlbumListActivity albums = Host.next();
		tap(list(albums, AlbumListAdapter.class), R.id.album_name, "Northern Lights");
		SongListActivity album = Host.next();
		tap(list(album, AlbumSongAdapter.class), R.id.cdlp_song_name, song);
		return album;
	}

	private static int playCount() throws Exception {
		// The count is read back from the stats in ann's profile on the server, so it reflects
		// what the app reported, not what any screen shows.
		return new JSONObject(PlayApi.as("ann", "/users/getUserProfile", "user_id", sAnn)).getJSONObject("response")
				.getJSONObject("data").getJSONObject("user_data").getJSONObject("stats").getInt("play_count");
	}

	private static NowPlayingActivity openNowPlayingFromNotification() {
		// The notification's content intent is a PendingIntent. The Intent saved in it is
		// launched, as the screen a tap on the notification would open.
		return Host.launch(NowPlayingActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
	}

	@Test
	public void playSongsOfAnAlbumWithBannerDrawerNotificationAndNowPlayingScreen() throws Exception {
		SongListActivity album = playFromAlbum("Aurora");

		MediaBannerView banner = (MediaBannerView) album.findViewById(R.id.song_list_media_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Aurora by Ada Vale", text(banner, R.id.track_name));
		assertEquals("Aurora", text(notification(), R.id.trackname));
		assertEquals("Ada Vale - Northern Lights", text(notification(), R.id.artistalbum));

		// The play is counted once the song has played for 10 s.
		assertEquals(0, playCount());
		Host.advance(10000);
		assertEquals(1, playCount());

		// The banner opens the drawer, whose next button plays the album's next song.
		banner.findViewById(R.id.media_link).performClick();
		NowPlayingSlidingDrawer drawer = (NowPlayingSlidingDrawer) album.findViewById(R.id.media_drawer);
		assertTrue(drawer.isOpened());
		assertEquals("Aurora", text(drawer, R.id.playing_song_name));
		// ffwd moves to Polar Night, the album's next song. Host.settle runs before both the
		// drawer and the notification are read.
		drawer.findViewById(R.id.ffwd).performClick();
		Host.settle();
		assertEquals("Polar Night", text(drawer, R.id.playing_song_name));
		assertEquals("Polar Night", text(notification(), R.id.trackname));

		// The notification leads to the now-playing screen: previous, seek, pause.
		NowPlayingActivity nowPlaying = openNowPlayingFromNotification();
		assertEquals("Polar Night", text(nowPlaying.getWindow().getDecorView(), R.id.playing_song_name));
		// rew goes back from Polar Night to Aurora, so the seek below acts on Aurora's 201 s.
		nowPlaying.findViewById(R.id.rew).performClick();
		Host.settle();
		assertEquals("Aurora", text(nowPlaying.getWindow().getDecorView(), R.id.playing_song_name));
		SeekBar seek = (SeekBar) nowPlaying.findViewById(R.id.mediacontroller_progress);
		// The listener is called directly, as if the user had dragged the bar to 500. The expected
		// 1:40 is half of 201 s, 100.5 s, shown in whole seconds.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		assertEquals("1:40", text(nowPlaying.getWindow().getDecorView(), R.id.playing_current_time));
		// Releasing the bar applies the seek, and one more second of play then shows 1:41.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Host.advance(1000);
		assertEquals("1:41", text(nowPlaying.getWindow().getDecorView(), R.id.playing_current_time));
		assertEquals("3:21", text(nowPlaying.getWindow().getDecorView(), R.id.playing_end_time));
		// Pausing here unchecks the toggle and also removes the playback notification.
		nowPlaying.findViewById(R.id.pause).performClick();
		Host.settle();
		assertFalse(((ToggleButton) nowPlaying.findViewById(R.id.pause)).isChecked());
		assertNull(notification());
	}

	@Test
	public void shufflePlaysEachSongOnceAndRepeatWrapsOrReplays() {
		playFromAlbum("Polar Night");
		NowPlayingActivity nowPlaying = openNowPlayingFromNotification();
		View screen = nowPlaying.getWindow().getDecorView();
		ToggleButton playPause = (ToggleButton) nowPlaying.findViewById(R.id.pause);

		// Shuffle is turned on while Polar Night plays, so after its 187 s the only other song,
		// Aurora, comes next.
		nowPlaying.findViewById(R.id.shuffle_toggle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.advance(187000);
		assertEquals("Aurora", text(screen, R.id.playing_song_name));
		// Both songs have played: at the end of the second, playback stops.
		Host.advance(201000);
		assertNull(notification());
		assertFalse(playPause.isChecked());

		nowPlaying.findViewById(R.id.shuffle_toggle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		nowPlaying.findViewById(R.id.repeat_toggle).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Next while stopped loads the next song and keeps it paused, until play.
		nowPlaying.findViewById(R.id.ffwd).performClick();
		Host.settle();
		assertEquals("Polar Night", text(screen, R.id.playing_song_name));
		assertFalse(playPause.isChecked());
		playPause.performClick();
		Host.settle();
		assertTrue(playPause.isChecked());
		// Polar Night is the album's last song, so with repeat-all on, reaching its end wraps
		// round to Aurora, the first song.
		Host.advance(187000);
		assertEquals("Aurora", text(screen, R.id.playing_song_name));

		nowPlaying.findViewById(R.id.repeat_toggle).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// With the current song repeating, the end of Aurora's 201 s starts Aurora again, and
		// playback goes on instead of stopping.
		Host.advance(201000);
		assertEquals("Aurora", text(screen, R.id.playing_song_name));
		assertTrue(playPause.isChecked());
		assertEquals("Aurora", text(notification(), R.id.trackname));
	}

	@Test
	public void onlyTenSecondsOfTheSameSongPlayingCountAsAPlay() throws Exception {
		SongListActivity album = playFromAlbum("Aurora");
		MediaBannerView banner = (MediaBannerView) album.findViewById(R.id.song_list_media_banner);

		// Paused before 10 s: no play.
		Host.advance(5000);
		// Aurora is paused 5 s in. The 10 s advanced while paused would reach the threshold if
		// paused time counted.
		banner.findViewById(R.id.playPause).performClick();
		Host.advance(10000);
		assertEquals(0, playCount());

		// Skipped before 10 s: no play for Aurora, one for Polar Night.
		banner.findViewById(R.id.playPause).performClick();
		// Aurora resumes for 4 s, 9 s of play in all, one second short of a play.
		Host.advance(4000);
		NowPlayingActivity nowPlaying = openNowPlayingFromNotification();
		nowPlaying.findViewById(R.id.ffwd).performClick();
		Host.settle();
		// Polar Night's time starts from zero at the skip: 9 s is not enough, and the tenth second
		// makes the one play.
		Host.advance(9000);
		assertEquals(0, playCount());
		Host.advance(1000);
		assertEquals(1, playCount());
	}
}

