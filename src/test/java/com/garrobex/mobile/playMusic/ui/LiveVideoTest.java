/*
 * Drives the Live Shows source end to end: opening it from the music sources loads a web view on
 * the live video start page, and the web view client hides the view while a page loads. A tapped
 * show link is sent to a splash screen, which later hands the show's address to a viewing app. The
 * splash tests cover the three ways it ends: its delay running out, a tap, or Back.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.openSource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.FeedSites;
import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	@Before
	public void feeds() {
		FeedSites.reset();
	}

	/** The address of the first show that the page at url links to, as the web view would show it. */
	private static String firstShow(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			// The pattern takes the first double-quoted href in the body, read whole as UTF-8: for
			// <a href="/shows/a.mp4"> group 1 is /shows/a.mp4, and a page with no href gives null.
			Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return link.find() ? link.group(1) : null;
		}
	}

	@Test
	public void liveShowsPageOpensATappedShowAfterItsSplash() throws IOException {
		BrowseLiveVideosActivity live = openSource(Start.launch(), "Live Shows");
		WebView web = (WebView) live.findViewById(R.id.web_view);
		String start = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://livevideo.stream-host.example", start);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The test calls the client's page callbacks itself, and the view must stay GONE between
		// the start and the finish of the page.
		client.onPageStarted(web, start, null);
		assertEquals(View.GONE, web.getVisibility());
		client.onPageFinished(web, start);
		assertEquals(View.VISIBLE, web.getVisibility());

		// The start page itself stays in the web view; a show opens its splash.
		assertFalse(client.shouldOverrideUrlLoading(web, start + "/"));
		String show = firstShow(start);
		assertEquals("http://livevideo.stream-host.example/shows/loft-lanterns.mp4", show);
		// True means the web view does not load the show itself; the activity starts the splash
		// instead, and the splash's later intent carries this same address.
		assertTrue(client.shouldOverrideUrlLoading(web, show));
		LiveshowSplashActivity splash = Host.launch(LiveshowSplashActivity.class, Host.nextStarted(live));
		// The splash must still be open at 4000 ms and have moved on by 5000 ms, so its delay lies
		// between the two.
		Host.advance(4000);
		assertFalse(splash.isFinishing());
		Host.advance(1000);
		Intent play = Host.nextStarted(splash);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(show, play.getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tappedSplashOpensTheShowAtOnceAndOnlyOnce() {
		Intent intent = new Intent().putExtra(LiveshowSplashActivity.EXTRA_START_SHOW_URL,
				"http://livevideo.stream-host.example/shows/acoustic-mira.mp4");
		LiveshowSplashActivity splash = Host.launch(LiveshowSplashActivity.class, intent);
		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals("http://livevideo.stream-host.example/shows/acoustic-mira.mp4", Host.nextStarted(splash).getDataString());
		Host.advance(5000);
		assertNull(Host.nextStarted(splash));
	}

	@Test
	public void splashLeftWithBackOpensNothing() {
		Intent intent = new Intent().putExtra(LiveshowSplashActivity.EXTRA_START_SHOW_URL,
				"http://livevideo.stream-host.example/shows/acoustic-mira.mp4");
		ActivityController<LiveshowSplashActivity> screen = Robolectric.buildActivity(LiveshowSplashActivity.class, intent).setup();
		screen.get().onBackPressed();
		// After Back the screen goes through pause, stop and destroy, and the delay then runs out
		// without any show being started.
		screen.pause().stop().destroy();
		Host.advance(5000);
		assertNull(Host.nextStarted(screen.get()));
	}
}
