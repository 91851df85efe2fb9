/*
 * Connects and disconnects two social network accounts from the social networks screen on the
 * profile tab. The test seeds a user and one network account per network in PlayApi, signs in and
 * opens the screen. Each connect-label click is followed through connect, which walks an
 * AuthActivity and its NetworkLoginActivity page and then backs out to the screen. The labels
 * switching between Connect and Disconnect are checked against the facebook_connected and
 * twitter_connected flags in the user's profile as PlayApi reports it.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.NetworkSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {
	@Test
	public void facebookAndTwitterAreConnectedThroughTheirSignInPagesAndDisconnected() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.addNetworkAccount("fb", "100", "Ann Lee");
		PlayApi.addNetworkAccount("tw", "annlee", "Ann Lee");
		Activity main = Start.launch();
		NetworkSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		main.findViewById(R.id.my_social_network).performClick();
		SocialNetworksActivity social = Host.next();
		View screen = social.getWindow().getDecorView();
		assertEquals("Connect to Facebook", text(screen, R.id.social_networks_connect_fb_label));
		assertEquals("Connect to Twitter", text(screen, R.id.social_networks_connect_tw_label));

		social.findViewById(R.id.social_networks_connect_fb_label).performClick();
		connect(social, "100");
		social.findViewById(R.id.social_networks_connect_tw_label).performClick();
		connect(social, "annlee");
		assertEquals("Disconnect from Facebook", text(screen, R.id.social_networks_connect_fb_label));
		assertEquals("Disconnect from Twitter", text(screen, R.id.social_networks_connect_tw_label));
		assertTrue(profile().contains("\"facebook_connected\":1"));
		assertTrue(profile().contains("\"twitter_connected\":1"));

		// Clicking a label that is already connected disconnects at once, with no sign-in pages,
		// and leaves the other network connected.
		social.findViewById(R.id.social_networks_connect_fb_label).performClick();
		Host.settle();
		assertEquals("Connect to Facebook", text(screen, R.id.social_networks_connect_fb_label));
		assertEquals("Disconnect from Twitter", text(screen, R.id.social_networks_connect_tw_label));
		assertTrue(profile().contains("\"facebook_connected\":0"));
		assertTrue(profile().contains("\"twitter_connected\":1"));
	}

	/** Signs the account in on the network's page that connecting opens, and returns to the screen. */
	private static void connect(SocialNetworksActivity social, String accountId) {
		// The pages are closed in reverse order of opening: first back from the page to auth, then
		// from auth to the social screen.
		AuthActivity auth = NetworkSteps.open(social);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		NetworkSteps.signInOnPage(page, accountId);
		NetworkSteps.back(auth, page);
		NetworkSteps.back(social, auth);
	}

	/**
	 * Reads the profile as ann with the user id held by the running player's ProfileManager, so it
	 * reflects the account that is signed in.
	 */
	private static String profile() {
		return PlayApi.as("ann", "/users/getUserProfile", "user_id", ProfileManager.get(Host.player()).getUserId());
	}
}
