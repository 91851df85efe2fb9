/*
 * Checks the song lists of the MP3 of the Day and SXSW sources, and holds helpers that other tests
 * import: opening a source by name, finding a screen's list, reading a row's text and tapping a
 * row. A tapped song is checked through Host.player(). The feed tests change FeedSites between
 * opens of the same source to show what the screen keeps.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.FeedSites;
import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class Mp3OfTheDayTest {
	@Before
	public void feeds() {
		FeedSites.reset();
	}

	/** Taps the source of that name on the music sources page and follows to the screen it opens. */
	static <T extends Activity> T openSource(Activity main, String name) {
		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		ListView sources = (ListView) ((ViewPager) main.findViewById(R.id.viewpager_play_main)).findViewById(android.R.id.list);
		// The search starts at position 1, so the row at position 0 is never matched. A name found
		// nowhere ends in an AssertionError.
		for (int i = 1; i < sources.getAdapter().getCount(); i++)
			if (((MusicSource) sources.getAdapter().getItem(i)).getDisplayName().equals(name)) {
				// The position is passed as the item id too.
				sources.performItemClick(null, i, i);
				return Host.next();
			}
		throw new AssertionError("no source " + name);
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The text of view id in row position of list. */
	static String row(ListView list, int position, int id) {
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter build a fresh row, so the text is read as the
		// adapter would show it at that position.
		View row = adapter.getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(ListView list, int position) {
		// populateItems lays out the shadow list's rows first so that performItemClick has a row
		// view to click at that position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		Host.settle();
	}

	@Test
	public void mp3OfTheDayAndSxswListTheirSongsAndPlayTheTappedOne() {
		Activity main = Start.launch();
		SongListActivity mp3 = openSource(main, "MP3 of the Day");
		ListView songs = list(mp3);
		assertEquals(2, songs.getAdapter().getCount());
		assertEquals("Ada Reyes", row(songs, 0, R.id.primary_name));
		// Row 0 shows the artist in primary_name and the title in tertiary_name. Tapping row 1
		// then plays Glass House by The Fenwicks.
		assertEquals("Quiet Storm", row(songs, 0, R.id.tertiary_name));
		assertEquals("Glass House", row(songs, 1, R.id.tertiary_name));

		tap(songs, 1);
		assertTrue(Host.player().isPlaying());
		assertEquals("http://www.spinner.com/mp3/glass-house.mp3", Host.player().getPath());
		assertEquals("Glass House", Host.player().getTrackName());
		assertEquals("The Fenwicks", Host.player().getArtistName());

		SongListActivity sxsw = openSource(main, "SXSW MP3s");
		songs = list(sxsw);
		assertEquals(3, songs.getAdapter().getCount());
		// SXSW songs are listed by artist.
		assertEquals("Amber Fields", row(songs, 0, R.id.primary_name));
		assertEquals("Cactus Flower", row(songs, 2, R.id.primary_name));
		tap(songs, 0);
		assertEquals("http://www.spinner.com/mp3/dust.mp3", Host.player().getPath());
		assertEquals("Dust", Host.player().getTrackName());
	}

	@Test
	public void emptyFeedListsNothingAndIsAskedAgainNextTimeWhileAFilledOneIsKeptForAnHour() {
		FeedSites.empty(FeedSites.MP3OTD);
		Activity main = Start.launch();
		// With the feed empty the list has no rows, and that empty result is not kept: after the
		// reset the next open fetches the two songs.
		assertEquals(0, list(openSource(main, "MP3 of the Day")).getAdapter().getCount());

		FeedSites.reset();
		assertEquals(2, list(openSource(main, "MP3 of the Day")).getAdapter().getCount());

		// The songs fetched a moment ago stay, whatever the feed says now.
		FeedSites.empty(FeedSites.MP3OTD);
		assertEquals(2, list(openSource(main, "MP3 of the Day")).getAdapter().getCount());
	}

	@Test
	public void mp3OfTheDayStillListsItsSongsAfterTheScreenTurns() {
		// The intent comes from a screen opened the normal way, so the rebuilt screen gets the
		// same source. recreate then checks that the rows survive a configuration change.
		Intent intent = openSource(Start.launch(), "MP3 of the Day").getIntent();
		ActivityController<SongListActivity> mp3 = Robolectric.buildActivity(SongListActivity.class, intent).setup();
		Host.settle();
		assertEquals(2, list(mp3.get()).getAdapter().getCount());

		mp3.recreate();
		Host.settle();
		assertEquals(2, list(mp3.get()).getAdapter().getCount());
	}
}
