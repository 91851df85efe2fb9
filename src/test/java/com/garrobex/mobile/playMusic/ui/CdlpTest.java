/*
 * Checks the Full CD Listening Party source. It covers the album list, one album's header and
 * tracks, and playback of a tapped track. It also checks the list when the feed has no albums, how
 * playback stops at an album's last track, and the error shown for a withdrawn album. FeedSites is
 * reset before each test. Helpers from Mp3OfTheDayTest open a source from the main screen, find
 * its list, read a row's text and tap a row.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.list;
import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.openSource;
import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.row;
import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedSites;
import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class CdlpTest {
	@Before
	public void feeds() {
		FeedSites.reset();
	}

	/**
	 * Throws if id names no view on the screen or a view that is not a TextView, which fails the
	 * test.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void albumsListOpensAnAlbumsTracksAndPlaysOne() {
		Activity main = Start.launch();
		AlbumListActivity albums = openSource(main, "Full CD Listening Party");
		ListView rows = list(albums);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Night Drive", row(rows, 0, R.id.album_name));
		assertEquals("The Lanterns", row(rows, 0, R.id.artist_name));
		assertEquals("Paper Boats", row(rows, 1, R.id.album_name));

		tap(rows, 0);
		SongListActivity album = Host.next();
		// The tracks last 635 seconds in all, about 10.6 minutes, and the header shows "10 min",
		// so the fraction of a minute is dropped.
		assertEquals("Night Drive", text(album, R.id.cdlp_album_name));
		assertEquals("The Lanterns", text(album, R.id.cdlp_album_artist));
		// 184 + 211 + 240 seconds
		assertEquals("3 tracks, 10 min", text(album, R.id.cdlp_info));
		assertEquals("Ten songs for the road after dark.", text(album, R.id.album_desc));
		ListView tracks = list(album);
		assertEquals(3, tracks.getAdapter().getCount());
		assertEquals("Headlights", row(tracks, 0, R.id.cdlp_song_name));
		// The second track's 211 seconds show as 3:31.
		assertEquals("3:31", row(tracks, 1, R.id.cdlp_song_duration));

		tap(tracks, 1);
		// Tapping a track plays its own address, with the track and album names passed to the
		// player.
		assertTrue(Host.player().isPlaying());
		assertEquals("http://api.castfire.com/cdlp/night-drive/tracks/overpass.mp3", Host.player().getPath());
		assertEquals("Overpass", Host.player().getTrackName());
		assertEquals("Night Drive", Host.player().getAlbumName());
	}

	@Test
	public void albumsOfAnEarlierFetchGoWhenTheSetHasNone() {
		// The main screen's grid has fetched the two albums.
		Activity main = Start.launch();
		// The main screen fetched two albums before the feed was emptied; the list must come back
		// empty rather than keep them.
		FeedSites.empty(FeedSites.CDLP);
		AlbumListActivity albums = openSource(main, "Full CD Listening Party");
		assertEquals(0, list(albums).getAdapter().getCount());
	}

	@Test
	public void whenAnAlbumsLastTrackEndsNoTrackOfAnotherAlbumFollows() {
		AlbumListActivity albums = openSource(Start.launch(), "Full CD Listening Party");
		tap(list(albums), 0);
		SongListActivity nightDrive = Host.next();
		// A second album is opened after Night Drive; playing from Night Drive's list checks that
		// its queue holds only its own tracks.
		tap(list(albums), 1);
		Host.next();

		tap(list(nightDrive), 1);
		// Advancing by Overpass's 211000 ms moves on to Last Exit; advancing by Last Exit's 240000
		// ms then ends playback instead of starting Paper Boats.
		Host.advance(211000);
		assertEquals("Last Exit", Host.player().getTrackName());
		// Playback ends with the album.
		Host.advance(240000);
		assertFalse(Host.player().isPlaying());
	}

	@Test
	public void anAlbumGoneFromTheServerShowsAnErrorInsteadOfLoadingForever() {
		AlbumListActivity albums = openSource(Start.launch(), "Full CD Listening Party");
		// The album is withdrawn after the list was fetched, so its tracks address answers 404.
		FeedSites.empty(FeedSites.CDLP);
		tap(list(albums), 0);
		Host.next();
		// The toast is the check that the tracks screen gave up instead of loading without end.
		assertTrue(ShadowToast.showedToast("Could not complete the action. Please try again."));
	}
}
