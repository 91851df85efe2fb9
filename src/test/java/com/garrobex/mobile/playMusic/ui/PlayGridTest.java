/*
 * Checks the play tile grid on the main screen, whose tiles come from the FeedSites stub feeds:
 * album tiles by title first, then song tiles. FeedSites.reset runs before each test so that a
 * feed emptied by one test does not carry into the next. The song lists that the tiles open are
 * read with the list and row helpers of Mp3OfTheDayTest.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.PlayTileSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedSites;
import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PlayGridTest {
	@Before
	public void feeds() {
		FeedSites.reset();
	}

	/**
	 * The adapter's items are PlayTileSource objects: album tiles fill mAlbumName and song tiles
	 * fill mSongName.
	 */
	private static PlayTileSource tile(GridView grid, int position) {
		return (PlayTileSource) grid.getAdapter().getItem(position);
	}

	@Test
	public void gridShowsAlbumAndSongTilesWithPicturesThatOpenTheirTracks() {
		Activity main = Start.launch();
		GridView grid = (GridView) main.findViewById(R.id.play_tile_grid);
		// The albums by title, then the songs of the day.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Night Drive", tile(grid, 0).mAlbumName);
		assertEquals("Paper Boats", tile(grid, 1).mAlbumName);
		assertEquals("Quiet Storm", tile(grid, 2).mSongName);
		// The drawable is checked only after Host.settle, which follows the binding of tile 0.
		View first = grid.getAdapter().getView(0, null, grid);
		Host.settle();
		assertNotNull(((ImageView) first.findViewById(R.id.play_tile_image)).getDrawable());

		// populateItems makes the grid create its child views, so getChildAt below returns the
		// tiles to click.
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		SongListActivity album = Host.next();
		assertEquals(2, list(album).getAdapter().getCount());
		assertEquals("Harbour", Mp3OfTheDayTest.row(list(album), 0, R.id.cdlp_song_name));

		// Tile 3, a song tile, only starts an intent carrying the song's source URL. The test then
		// launches SongListActivity from that intent itself.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		Intent song = Host.nextStarted(main);
		assertEquals("http://www.spinner.com/mp3/glass-house.mp3", song.getStringExtra(SongListActivity.SOURCE_URL));
		SongListActivity songs = Host.launch(SongListActivity.class, song);
		assertEquals(2, list(songs).getAdapter().getCount());
	}

	@Test
	public void albumTilesShowWhenTheSongFeedIsEmpty() {
		FeedSites.empty(FeedSites.MP3OTD);
		GridView grid = (GridView) Start.launch().findViewById(R.id.play_tile_grid);
		// With the song feed emptied, only the two album tiles remain, still in title order.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Night Drive", tile(grid, 0).mAlbumName);
	}
}
