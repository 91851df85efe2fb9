/*
 * Checks browsing the music stored on the device through the My Music pager. The artist list leads
 * to albums, and albums lead to songs. Tabs switch the pager to album, song, genre and playlist
 * lists, and the sort menu moves between those views. MediaStand fills the media store before
 * Start.launch, so every list reads these tracks. The MusicSteps helpers find a list by its
 * adapter class, read one column of row texts and tap a row by its text. Host.next returns the
 * activity that a tap started.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.MusicSteps.list;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.openMyMusic;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.rows;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.Host;
import stubs.MediaStand;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class BrowseMusicTest {
	@Test
	public void browsePhoneMusicByArtistAlbumSongGenreAndPlaylist() {
		// The sample holds two artists, three albums, five songs, the genres Jazz and Pop and one
		// playlist, as the assertions below spell out.
		MediaStand.sample();
		MyMusicViewPagerActivity myMusic = openMyMusic(Start.launch());

		ListView artists = list(myMusic, ArtistListAdapter.class);
		// Artist, album, song and genre lists come back in alphabetical order.
		assertEquals(Arrays.asList("Ada Vale", "Ben Okoro"), rows(artists, R.id.artist_name));
		tap(artists, R.id.artist_name, "Ada Vale");
		AlbumListActivity albums = Host.next();
		assertEquals(Arrays.asList("Harbour", "Northern Lights"), rows(list(albums, AlbumListAdapter.class), R.id.album_name));
		tap(list(albums, AlbumListAdapter.class), R.id.album_name, "Northern Lights");
		SongListActivity album = Host.next();
		assertEquals(Arrays.asList("Aurora", "Polar Night"), rows(list(album, AlbumSongAdapter.class), R.id.cdlp_song_name));
		// The album header counts the album's tracks and sums their length into whole minutes.
		assertEquals("2 tracks, 6 min", ((TextView) album.findViewById(R.id.cdlp_info)).getText().toString());

		// A tab click switches the pager page; settling lets that page's list load before its rows
		// are read.
		myMusic.findViewById(R.id.tabAlbum).performClick();
		Host.settle();
		assertEquals(Arrays.asList("City Blocks", "Harbour", "Northern Lights"),
				rows(list(myMusic, AlbumListAdapter.class), R.id.album_name));
		myMusic.findViewById(R.id.tabSong).performClick();
		Host.settle();
		assertEquals(Arrays.asList("Aurora", "Downtown", "Late Train", "Polar Night", "Tidewater"),
				rows(list(myMusic, SongListAdapter.class), R.id.primary_name));

		myMusic.findViewById(R.id.tabGenre).performClick();
		Host.settle();
		ListView genres = list(myMusic, GenresListAdapter.class);
		assertEquals(Arrays.asList("Jazz", "Pop"), rows(genres, R.id.genres_name));
		tap(genres, R.id.genres_name, "Jazz");
		ArtistListActivity jazz = Host.next();
		// Inside a genre, only the artists with tracks in that genre are listed, and choosing one
		// shows only that artist's albums.
		assertEquals(Arrays.asList("Ben Okoro"), rows(list(jazz, ArtistListAdapter.class), R.id.artist_name));
		tap(list(jazz, ArtistListAdapter.class), R.id.artist_name, "Ben Okoro");
		AlbumListActivity bensAlbums = Host.next();
		assertEquals(Arrays.asList("City Blocks"), rows(list(bensAlbums, AlbumListAdapter.class), R.id.album_name));

		myMusic.findViewById(R.id.tabPlayList).performClick();
		Host.settle();
		ListView playlists = list(myMusic, PlayListListAdapter.class);
		assertEquals(Arrays.asList("Road Trip"), rows(playlists, R.id.playList_name));
		tap(playlists, R.id.playList_name, "Road Trip");
		SongListActivity trip = Host.next();
		// Playlist rows keep the playlist's own order rather than the alphabetical order of the
		// song tab.
		assertEquals(Arrays.asList("Downtown", "Polar Night", "Aurora"), rows(list(trip, SongListAdapter.class), R.id.primary_name));
	}

	@Test
	public void sortMenuTurnsAnArtistsAlbumsIntoAllSongsOrAllAlbums() {
		MediaStand.sample();
		MyMusicViewPagerActivity myMusic = openMyMusic(Start.launch());
		tap(list(myMusic, ArtistListAdapter.class), R.id.artist_name, "Ben Okoro");
		AlbumListActivity albums = Host.next();
		assertEquals(Arrays.asList("City Blocks"), rows(list(albums, AlbumListAdapter.class), R.id.album_name));

		// Sorting by album reloads the same AlbumListActivity with every album, so the test
		// settles instead of taking a new activity.
		shadowOf(albums).clickMenuItem(R.id.sort_by_album);
		Host.settle();
		assertEquals(Arrays.asList("City Blocks", "Harbour", "Northern Lights"),
				rows(list(albums, AlbumListAdapter.class), R.id.album_name));

		// Sorting by song, and then by artist, each start a new activity showing every song or
		// every artist.
		shadowOf(albums).clickMenuItem(R.id.sort_by_song);
		SongListActivity songs = Host.next();
		assertEquals(Arrays.asList("Aurora", "Downtown", "Late Train", "Polar Night", "Tidewater"),
				rows(list(songs, SongListAdapter.class), R.id.primary_name));
		shadowOf(songs).clickMenuItem(R.id.sort_by_artist);
		ArtistListActivity artists = Host.next();
		assertEquals(Arrays.asList("Ada Vale", "Ben Okoro"), rows(list(artists, ArtistListAdapter.class), R.id.artist_name));
	}

	@Test
	public void tracksWithoutArtistGoStraightToTheirSongs() {
		// MediaStore.UNKNOWN_STRING marks tracks with no artist; the last argument is the length
		// in milliseconds.
		MediaStand.addTrack(MediaStore.UNKNOWN_STRING, "Voice Memos", "Memo 1", null, 30000);
		MediaStand.addTrack(MediaStore.UNKNOWN_STRING, "Demos", "Sketch", null, 60000);
		MediaStand.addTrack("Ada Vale", "Harbour", "Tidewater", null, 224000);
		MyMusicViewPagerActivity myMusic = openMyMusic(Start.launch());

		tap(list(myMusic, ArtistListAdapter.class), R.id.artist_name, MediaStore.UNKNOWN_STRING);
		Activity next = Host.next();
		// The unknown artist skips the album list and opens the songs directly, gathering tracks
		// from both of its albums.
		assertEquals(SongListActivity.class, next.getClass());
		assertEquals(Arrays.asList("Memo 1", "Sketch"), rows(list(next, SongListAdapter.class), R.id.primary_name));
	}

	@Test
	public void tracksWithoutArtistInAGenreGoStraightToTheirSongs() {
		MediaStand.addTrack("Ada Vale", "Harbour", "Tidewater", "Pop", 224000);
		// Aurora has no genre, so it appears under neither Jazz nor Pop.
		MediaStand.addTrack("Ada Vale", "Northern Lights", "Aurora", null, 201000);
		MediaStand.addTrack(MediaStore.UNKNOWN_STRING, "Voice Memos", "Memo 1", "Jazz", 30000);
		MediaStand.addTrack(MediaStore.UNKNOWN_STRING, "Demos", "Sketch", "Jazz", 60000);
		MyMusicViewPagerActivity myMusic = openMyMusic(Start.launch());

		myMusic.findViewById(R.id.tabGenre).performClick();
		Host.settle();
		tap(list(myMusic, GenresListAdapter.class), R.id.genres_name, "Jazz");
		ArtistListActivity jazz = Host.next();
		// The same shortcut to songs holds for the unknown artist when it is reached through a
		// genre.
		tap(list(jazz, ArtistListAdapter.class), R.id.artist_name, MediaStore.UNKNOWN_STRING);
		Activity songs = Host.next();
		assertEquals(Arrays.asList("Memo 1", "Sketch"), rows(list(songs, SongListAdapter.class), R.id.primary_name));
	}
}
