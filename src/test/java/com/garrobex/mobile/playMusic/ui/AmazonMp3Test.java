/*
 * Checks how the music screens send the user to Amazon MP3 or Winamp. It uses a shadow package
 * manager with a browser for http links and, only when a test installs it, the Amazon MP3 app.
 * With the app missing, the Amazon button opens its store page in the browser. Once it is
 * installed, the button goes straight to the app with a search event. A song shared in the feed is
 * looked up in Amazon MP3 by its song name and artist.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.MusicSteps.list;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.openMyMusic;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class AmazonMp3Test {
	private static final ComponentName AMAZON_MP3 = new ComponentName("com.amazon.mp3",
			"com.amazon.mp3.activity.IntentProxyActivity");

	/** The phone has a browser for web pages; the Amazon MP3 app only once it is installed. */
	private static Application phone() {
		Application app = RuntimeEnvironment.getApplication();
		// With activity checks on, starting an Intent no activity resolves fails, so each Intent
		// the app starts must match an activity registered here.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// Lets http VIEW Intents resolve to the browser, which store links need.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		return app;
	}

	private static void installAmazonMp3(Application app) {
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(AMAZON_MP3);
		IntentFilter events = new IntentFilter("com.amazon.mp3.action.EXTERNAL_EVENT");
		events.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers the app with a filter for its external-event action, so the app can tell
		// whether it is installed.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(AMAZON_MP3, events);
	}

	@Test
	public void phoneWithoutMusicOffersAmazonMp3OrItsInstallAndWinamp() {
		Application app = phone();
		MyMusicViewPagerActivity myMusic = openMyMusic(Start.launch());
		View artists = page(list(myMusic, ArtistListAdapter.class));
		// No local music, so the empty-state panel with its download buttons is shown.
		assertEquals(View.VISIBLE, artists.findViewById(R.id.no_music_text_container).getVisibility());

		artists.findViewById(R.id.btn_amazon_mp3).performClick();
		Intent install = Host.nextStarted(myMusic);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// Amazon MP3 is not installed yet, so the button opens its store page instead.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.amazon.mp3", install.getDataString());

		installAmazonMp3(app);
		artists.findViewById(R.id.btn_amazon_mp3).performClick();
		Intent store = Host.nextStarted(myMusic);
		assertEquals(AMAZON_MP3, store.getComponent());
		assertEquals("com.amazon.mp3.action.EXTERNAL_EVENT", store.getAction());
		assertEquals("com.amazon.mp3.type.SEARCH", store.getStringExtra("com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE"));
		// Search type 1 with an empty search string, unlike the song search below, which uses type
		// 0.
		assertEquals(1, store.getIntExtra("com.amazon.mp3.extra.SEARCH_TYPE", -1));
		assertEquals("", store.getStringExtra("com.amazon.mp3.extra.SEARCH_STRING"));

		artists.findViewById(R.id.btn_winamp_download).performClick();
		Intent winamp = Host.nextStarted(myMusic);
		assertEquals(Intent.ACTION_VIEW, winamp.getAction());
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp", winamp.getDataString());
		// The Winamp store link is opened with FLAG_ACTIVITY_NO_HISTORY set.
		assertTrue((winamp.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
	}

	@Test
	public void sharedSongIsLookedUpInAmazonMp3() {
		Application app = phone();
		installAmazonMp3(app);
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		PlayApi.as("ann", "/users/follow", "user_to_follow", bob);
		PlayApi.as("bob", "/feed/postFeedItem", "feed_type", "checkin", "song_name", "Downtown", "artist", "Ben Okoro",
				"album", "City Blocks");
		Activity main = Start.launch();
		MusicSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();

		ListView feed = list(main, FeedAdapter.class);
		// The first feed item sits just after the list's header views.
		MusicSteps.row(feed, feed.getHeaderViewsCount()).findViewById(R.id.amazon_container).performClick();
		Intent search = Host.nextStarted(main);
		assertEquals(AMAZON_MP3, search.getComponent());
		assertEquals(0, search.getIntExtra("com.amazon.mp3.extra.SEARCH_TYPE", -1));
		// The search string is the song name and artist joined by a space; the album is left out.
		assertEquals("Downtown Ben Okoro", search.getStringExtra("com.amazon.mp3.extra.SEARCH_STRING"));
	}
}
