/*
 * A Robolectric test of launch: the first start ends on PlayMainViewPagerActivity showing the play
 * grid tab, and the sources tab lists a header plus seven sources. The feed tab, opened while
 * signed out, starts WelcomeToPlay instead of showing a feed. A second LauncherActivity start goes
 * straight to the main screen.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsSplashOnceThenMainScreenWithSourcesAndAsksSignedOutUserToSignIn() {
		Activity main = Start.launch();
		assertTrue(main instanceof PlayMainViewPagerActivity);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_play_main);
		assertEquals(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID, pager.getCurrentItem());

		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		ListView sources = (ListView) pager.findViewById(android.R.id.list);
		// The header row, then the seven sources of the bundled config.
		assertEquals(8, sources.getAdapter().getCount());

		main.findViewById(R.id.tabFeed).performClick();
		Host.settle();
		// With no one signed in, the feed tab starts the welcome screen instead of showing a feed.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeToPlay.class.getName(), next.getComponent().getClassName());

		// A second start goes straight to the main screen.
		LauncherActivity again = Host.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(PlayMainViewPagerActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
