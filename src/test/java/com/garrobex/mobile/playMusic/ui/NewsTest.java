/*
 * Checks the news page of the main screen: its stories, one date header per day, pictures loaded
 * after a settle, and the link a tapped story opens. It also checks that stories from an earlier
 * fetch are dropped when the news feed comes back empty.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedSites;
import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Before
	public void feeds() {
		FeedSites.reset();
	}

	/** Selects the news page of the main screen and returns its list. */
	private static ListView openNews(Activity main) {
		// Tapping another tab before news makes every call a change of page, including a second
		// call while news already shows.
		main.findViewById(R.id.tabMusicSources).performClick();
		main.findViewById(R.id.tabNews).performClick();
		Host.settle();
		// The list is found beside the no_news view, under their shared parent.
		return (ListView) ((ViewGroup) main.findViewById(R.id.no_news).getParent()).findViewById(android.R.id.list);
	}

	@Test
	public void newsPageShowsTodaysStoriesWithTheirPicturesAndOpensOne() {
		Activity main = Start.launch();
		ListView news = openNews(main);
		assertEquals(3, news.getAdapter().getCount());
		assertEquals("The band takes Night Drive on the road in twelve cities.", row(news, 0, R.id.news_description));
		// One date header for the stories of one day.
		assertEquals(View.VISIBLE, news.getAdapter().getView(0, null, news).findViewById(R.id.news_date_header).getVisibility());
		// Row 1 falls on the same day as row 0, so its header is hidden.
		assertEquals(View.GONE, news.getAdapter().getView(1, null, news).findViewById(R.id.news_date_header).getVisibility());
		View first = news.getAdapter().getView(0, null, news);
		Host.settle();
		assertNotNull(((ImageView) first.findViewById(R.id.news_photo)).getDrawable());
		// Row 2 has no picture, so its photo view is hidden.
		assertEquals(View.GONE, news.getAdapter().getView(2, null, news).findViewById(R.id.news_photo).getVisibility());

		shadowOf(news).populateItems();
		shadowOf(news).performItemClick(1);
		Intent open = Host.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.theboot.com/news/mira-vale-duet", open.getDataString());
	}

	@Test
	public void storiesOfAnEarlierFetchGoWhenTheFeedHasNone() {
		Activity main = Start.launch();
		assertEquals(3, openNews(main).getAdapter().getCount());
		FeedSites.empty(FeedSites.NEWS);
		ListView news = openNews(main);
		// An empty feed empties the list and shows no_news instead.
		assertEquals(0, news.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_news).getVisibility());
	}
}
