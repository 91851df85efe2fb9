/*
 * Plays SHOUTcast stations from the explorer's lists and checks the player, its notification, and
 * the favorite and recent station lists. openExplorer seeds a user in PlayApi and opens the
 * explorer, then either signs in or clears the auth tokens. tapRow taps a station row and settles,
 * so the loading toasts and playback state can be read. ShoutcastSite holds the stations' servers
 * and what they play. One test takes station 1001 off air, and backOnAir puts it back after every
 * test so later tests find it playing.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.PlayApi;
import stubs.ShoutcastSite;

@RunWith(RobolectricTestRunner.class)
public class StationPlayTest {
	/** Opens the explorer, signed in as user, or signed out when user is null. */
	private ShoutcastExplorerActivity openExplorer(String user) {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		ShoutcastExplorerActivity explorer = ShoutcastBrowseTest.openExplorer();
		if (user != null) OwnProfileTest.signIn(user, "secret");
		else ProfileManager.get(explorer).invalidateAuthTokens(); // signed out, whatever an earlier test left
		return explorer;
	}

	@After
	public void backOnAir() {
		ShoutcastSite.onAir(1001, true);
	}

	/**
	 * Unlike ShoutcastBrowseTest.tap, this does not follow to a new screen, because playing a
	 * station keeps the list open; it only settles.
	 */
	private static void tapRow(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		Host.settle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playStationFallsBackToNextServerShowsNowPlayingAndKeepsFavoriteAndRecentStations() {
		ShoutcastExplorerActivity explorer = openExplorer("mia");
		// Station 1001's server list is read before playing so the test can check which server the
		// player ended on.
		List<String> servers = ShoutcastSite.servers(1001);
		Activity featured = ShoutcastBrowseTest.tap(explorer, 0);
		// Its first server refuses the connection, so the player moves on to the second.
		tapRow(featured, 0);
		// The toast counts tries: (1/2) for the first of two servers, then (2/2) after the first
		// refuses. showedToast finds the earlier toast, while the latest one is the second.
		assertTrue(ShadowToast.showedToast("Loading Rock Planet… (1/2)"));
		assertEquals("Loading Rock Planet… (2/2)", ShadowToast.getTextOfLatestToast());
		assertEquals(servers.get(1), Host.player().getPath());
		assertTrue(Host.player().isPlaying());

		// The station moves on to the next song; the player reads it from the stream.
		ShoutcastSite.play(1001, "The Movers - Open Sky");
		// Advancing the host clock 2000 ms lets the player pick up the new title from the stream
		// before the screen reads it.
		Host.advance(2000);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The now-playing screen is opened from the intent saved in the playback notification's
		// content intent, as tapping the notification would do.
		NowPlayingStationActivity player = Host.launch(NowPlayingStationActivity.class, shadowOf(shadowOf(notifications)
				.getNotification(MediaPlaybackService.PLAYBACKSERVICE_STATUS).contentIntent).getSavedIntent());
		assertEquals("Rock Planet", text(player, R.id.playing_station_name));
		assertEquals("The Movers - Open Sky", text(player, R.id.playing_radio_song_name));
		assertEquals("128 kbps, MP3", text(player, R.id.bitrate_media_type));
		assertEquals(View.VISIBLE, player.findViewById(R.id.share_radio_button).getVisibility());

		player.findViewById(R.id.fav_unfav).performClick();
		Host.settle();
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		// After a favorite is added the toggle reads unchecked, whereas the signed-out refusal in
		// the other test leaves it checked.
		assertFalse(((ToggleButton) player.findViewById(R.id.fav_unfav)).isChecked());

		Activity favorites = ShoutcastBrowseTest.tap(explorer, 3);
		assertEquals(Arrays.asList("Rock Planet"), ShoutcastBrowseTest.rows(favorites, R.id.primary_name));
		Activity recents = ShoutcastBrowseTest.tap(explorer, 4);
		assertEquals(Arrays.asList("Rock Planet"), ShoutcastBrowseTest.rows(recents, R.id.primary_name));

		// Clearing favorites leaves the list's empty label. Clearing recents empties the list, and
		// it stays empty when the explorer opens it again.
		clearAll(favorites);
		assertEquals("No favorite stations found.", text(favorites, R.id.progress_view_label));
		clearAll(recents);
		assertEquals(0, ShoutcastBrowseTest.rows(ShoutcastBrowseTest.tap(explorer, 4), R.id.primary_name).size());
	}

	@Test
	public void playingStationIsNotRestartedAStationWhoseServersAllFailCannotStartAndSignedOutUsersCannotKeepFavorites() {
		ShoutcastExplorerActivity explorer = openExplorer(null);
		Activity featured = ShoutcastBrowseTest.tap(explorer, 0);
		// Blue Lounge has a single server, so it loads at (1/1).
		tapRow(featured, 1);
		assertEquals("Loading Blue Lounge… (1/1)", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.player().isPlaying());
		int toasts = ShadowToast.shownToastCount();
		// Tapping the station that is already playing shows no new toast, so the station is not
		// loaded again.
		tapRow(featured, 1);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// With station 1001 off air, all its servers fail and the player gives up with a toast.
		ShoutcastSite.onAir(1001, false);
		tapRow(featured, 0);
		assertEquals("Could not start the station. Please try another one.", ShadowToast.getTextOfLatestToast());

		NowPlayingStationActivity player = Host.launch(NowPlayingStationActivity.class, new Intent());
		player.findViewById(R.id.fav_unfav).performClick();
		Host.settle();
		// While signed out, the favorite click is refused with a prompt to sign in.
		assertEquals("Sign in to keep your favorite stations.", ShadowToast.getTextOfLatestToast());
		assertTrue(((ToggleButton) player.findViewById(R.id.fav_unfav)).isChecked());
	}

	/** Picks "Clear all" from the list's options menu. */
	private static void clearAll(Activity list) {
		// onPrepareOptionsMenu fills the menu so the clear_all item can be found and passed to
		// onOptionsItemSelected; the assertion afterwards checks that the list is empty.
		RoboMenu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.clear_all));
		Host.settle();
		assertEquals(0, ShoutcastBrowseTest.rows(list, R.id.primary_name).size());
	}
}
