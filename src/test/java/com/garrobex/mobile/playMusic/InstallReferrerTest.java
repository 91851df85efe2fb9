/*
 * Checks which install referrers reach the InfoSites stub as events once the app is booted. Each
 * referrer goes out as the Play Store install broadcast. Of the three sent, only the two that
 * begin with "z" are expected, in the order they were sent.
 */
package com.garrobex.mobile.playMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import stubs.Host;
import stubs.InfoSites;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	/**
	 * Sends one referrer as an install broadcast and returns only after the receivers have run.
	 */
	private static void install(String referrer) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Robolectric queues broadcast delivery on the main looper, so without idling it the
		// events would not be recorded yet.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerIsReportedOnlyWhenItStartsWithZ() {
		Host.boot();
		// Does not begin with "z", so it is expected to leave no event.
		install("utm_source=ads");
		install("z%3Dcampaign7");
		install("z=spring&x=1");

		List<Map<String, String>> events = InfoSites.events();
		assertEquals(2, events.size());
		assertEquals("OPEN", events.get(0).get("eventType"));
		assertEquals("com.garrobex.mobile.playMusic", events.get(0).get("package"));
		// The referrer is stored as it arrived, still URL-encoded, not decoded.
		assertEquals("z%3Dcampaign7", events.get(0).get("referrer"));
		assertEquals("z=spring&x=1", events.get(1).get("referrer"));
		assertTrue(Long.parseLong(events.get(1).get("eventTimestamp")) > 0);
	}
}
