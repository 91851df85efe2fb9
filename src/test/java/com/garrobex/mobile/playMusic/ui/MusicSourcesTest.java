/*
 * Checks where the list of music sources comes from: the config bundled with the app, or the
 * config the Play API serves, which is kept in a private file. It also checks the time rule that
 * decides whether the kept config is fetched again. PreferenceStore holds the address and time of
 * the last fetch. Globals holds the sources already loaded, and each test clears it first.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.MusicSteps.rows;
import static com.garrobex.mobile.playMusic.ui.MusicSteps.sources;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Host;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MusicSourcesTest {
	/**
	 * Two sources, Phone and Radio, with a refresh rate of 60 minutes. While fresh, the file must
	 * stay exactly as written.
	 */
	private static final String STORED = "{\"refreshRateMinutes\":60,\"musicSources\":["
			+ "{\"id\":\"local\",\"displayName\":\"Phone\",\"description\":\"Your songs\"},"
			+ "{\"id\":\"shoutcast\",\"displayName\":\"Radio\",\"description\":\"Stations\"}]}";

	private static File stored() {
		// The file the app keeps its fetched config in, under its private files directory.
		return RuntimeEnvironment.getApplication().getFileStreamPath("android_play_config_v2.json");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Each test is a new start of the app, with no sources in its memory yet. */
	@Before
	public void newStart() {
		Globals.setMusicSources(null);
	}

	@Test
	public void sourcesListTheBundledConfigAndTheRemoteConfigIsKept() throws Exception {
		Activity main = Start.launch();
		assertEquals(Arrays.asList("My Music", "SHOUTcast Radio", "MP3 of the Day", "SXSW MP3s", "Full CD Listening Party",
				"Live Shows", "Identify a Song"), rows(sources(main), R.id.source_name));
		assertEquals(Arrays.asList("Music on your phone", "Thousands of radio stations"),
				rows(sources(main), R.id.source_desc).subList(0, 2));

		// The config the Play API serves is kept for the next start.
		assertTrue(read(stored()).contains("\"displayName\":\"Identify a Song\""));
		assertEquals(Globals.getConfigFileUrl(), PreferenceStore.getConfigLastUrl(main));
	}

	@Test
	public void keptConfigIsShownAndFetchedAgainOnlyOnceOlderThanItsRefreshRate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Files.write(stored().toPath(), STORED.getBytes(StandardCharsets.UTF_8));
		PreferenceStore.setConfigLastUrl(app, Globals.getConfigFileUrl());
		// 30 * 60000 ms dates the fetch 30 minutes back, inside the 60-minute rate, so the launch
		// shows the kept sources without fetching.
		PreferenceStore.setConfigRefreshedOn(app, System.currentTimeMillis() - 30 * 60000L);

		Activity main = Start.launch();
		assertEquals(Arrays.asList("Phone", "Radio"), rows(sources(main), R.id.source_name));
		assertEquals(STORED, read(stored()));

		// 61 minutes is past the rate, so the next tab change fetches again, replacing the list
		// and rewriting the file.
		PreferenceStore.setConfigRefreshedOn(app, System.currentTimeMillis() - 61 * 60000L);
		main.findViewById(R.id.tabNews).performClick();
		Host.settle();
		assertEquals("My Music", rows(sources(main), R.id.source_name).get(0));
		assertTrue(read(stored()).contains("\"displayName\":\"Identify a Song\""));
	}
}
