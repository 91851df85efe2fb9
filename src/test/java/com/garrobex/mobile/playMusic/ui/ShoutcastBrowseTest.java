package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastBrowseTest {
	/** Opens the SHOUTcast explorer from the music sources page, as a user would. */
	static ShoutcastExplorerActivity openExplorer() {
		Activity main = Start.launch();
		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		ListView sources = (ListView) main.findViewById(R.id.viewpager_play_main).findViewById(android.R.id.list);
		shadowOf(sources).populateItems();
		shadowOf(sources).performItemClick(2); // the header row, My Music, then SHOUTcast Radio
		return Host.next();
	}

	/** The text that view id shows in each row of the screen's list. */
	static List<String> rows(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return rows;
	}

	/** Taps row position of the screen's list and follows to the screen it opens. */
	static <T extends Activity> T tap(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		return Host.next();
	}

	static ShoutcastStationActivity search(ShoutcastExplorerActivity explorer, String words) {
		((EditText) explorer.findViewById(R.id.line1)).setText(words);
		explorer.findViewById(R.id.search).performClick();
		return Host.next();
	}

	@Test
	public void browseFeaturedTop500GenresSubgenresAndSearch() {
		ShoutcastExplorerActivity explorer = openExplorer();
		assertEquals(Arrays.asList("Featured Stations", "Top 500 Stations", "Browse by Genre", "Favorite Stations",
				"Recent Stations"), rows(explorer, R.id.source_name));

		Activity featured = tap(explorer, 0);
		assertEquals(Arrays.asList("Rock Planet", "Blue Lounge", "City Talk"), rows(featured, R.id.primary_name));
		assertEquals("The Movers - Long Road", rows(featured, R.id.secondary_name).get(0));
		assertEquals("420 listeners, 128 kbps, MP3", rows(featured, R.id.tertiary_name).get(0));

		Activity top = tap(explorer, 1);
		assertEquals(Arrays.asList("Rock Planet", "Blue Lounge", "City Talk", "Iron Hall", "Swing Street"),
				rows(top, R.id.primary_name));

		Activity genres = tap(explorer, 2);
		assertEquals(Arrays.asList("Rock", "Jazz", "Talk"), rows(genres, R.id.source_name));
		Activity rock = tap(genres, 0);
		assertEquals(Arrays.asList("All", "Classic Rock", "Metal"), rows(rock, R.id.source_name));
		assertEquals(Arrays.asList("Rock Planet", "Iron Hall"), rows(tap(rock, 0), R.id.primary_name));
		assertEquals(Arrays.asList("Iron Hall"), rows(tap(rock, 2), R.id.primary_name));
		assertEquals(Arrays.asList("City Talk"), rows(tap(genres, 2), R.id.primary_name));

		// Search looks in names, genres and the songs playing now.
		assertEquals(Arrays.asList("Blue Lounge"), rows(search(explorer, "jazz"), R.id.primary_name));
		assertEquals(Arrays.asList("City Talk"), rows(search(explorer, "call-in"), R.id.primary_name));
	}

	@Test
	public void searchThatFindsNothingSaysSo() {
		ShoutcastStationActivity found = search(openExplorer(), "polka");
		assertEquals(0, rows(found, R.id.primary_name).size());
		// Robolectric runs the list's query at once, inside the result that asks for it, and the result
		// then hides the empty view that the query showed; on a device the query answers afterwards.
		assertEquals("No stations found.", ((TextView) found.findViewById(R.id.progress_view_label)).getText().toString());
	}
}
