/*
 * Checks the More apps screen reached from the profile page. It covers the app names, descriptions
 * and icons in its rows, the store page a tapped row opens, and that apps from an earlier fetch
 * are not kept once the apps feed comes back empty. The user mia is added to the stubbed Play API
 * so the helper can sign in.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.list;
import static com.garrobex.mobile.playMusic.ui.Mp3OfTheDayTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedSites;
import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
	@Before
	public void feeds() {
		FeedSites.reset();
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
	}

	/** Signs in and taps More apps on the profile page. */
	private static MoreAppsActivity openMoreApps() {
		Activity main = Start.launch();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText("mia");
		((EditText) login.findViewById(R.id.signin_password)).setText("secret");
		// Signing in comes before the profile tab is tapped, so the profile page has the More apps
		// button to tap.
		login.handleLogin(null);
		Host.settle();
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		main.findViewById(R.id.more_apps).performClick();
		return Host.next();
	}

	@Test
	public void moreAppsListsAppsWithIconsAndOpensOnesStorePage() {
		MoreAppsActivity apps = openMoreApps();
		ListView rows = list(apps);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Radio Dial", row(rows, 0, R.id.app_title));
		assertEquals("Tune in to stations near you.", row(rows, 0, R.id.app_desc));
		assertEquals("Write & keep your song lyrics.", row(rows, 1, R.id.app_desc));
		// The icon is set only after a settle, so the row view is made first and checked
		// afterwards.
		View first = rows.getAdapter().getView(0, null, rows);
		Host.settle();
		assertNotNull(((ImageView) first.findViewById(R.id.app_image)).getDrawable());

		// populateItems gives the shadow list its row views so performItemClick can click row 1,
		// whose store id follows.
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(1);
		Intent store = Host.nextStarted(apps);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=example.lyricpad", store.getDataString());
	}

	@Test
	public void appsOfAnEarlierFetchGoWhenTheFeedHasNone() {
		MoreAppsActivity apps = openMoreApps();
		assertEquals(2, list(apps).getAdapter().getCount());
		FeedSites.empty(FeedSites.APPS);
		// A fresh launch after the feed goes empty lists nothing, so the earlier rows are not
		// reused.
		apps = Host.launch(MoreAppsActivity.class, new Intent());
		assertEquals(0, list(apps).getAdapter().getCount());
	}
}
