/*
 * Robolectric tests of inviting friends through Facebook, email, text message and Twitter from the
 * profile tab. openInvite taps the invite row and returns the new InviteFriendsActivity. The first
 * test reopens it for each channel because email finishes the screen. Network posts are read back
 * from the stub with networkPosts.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.NetworkSteps.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garrobex.mobile.playMusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
	/**
	 * The expected invite body for ann.
	 */
	private static final String INVITE = "ann invites you to share the music you love on Play.";

	@Before
	public void signedOut() {
		NetworkSteps.signOut();
	}

	private static InviteFriendsActivity openInvite(Activity main) {
		main.findViewById(R.id.my_invite_friend).performClick();
		return Host.next();
	}

	@Test
	public void invitesGoToFacebookOnceConnectedAndByEmailAndTextMessage() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		// Account 100 exists but is not linked to ann, so the first Facebook tap goes through the
		// network login.
		PlayApi.addNetworkAccount("fb", "100", "Ann Lee");
		Activity main = Start.launch();
		NetworkSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();

		InviteFriendsActivity invite = openInvite(main);
		invite.findViewById(R.id.invite_friends_facebook).performClick();
		Host.settle();
		AuthActivity auth = NetworkSteps.open(invite);
		NetworkLoginActivity page = NetworkSteps.open(auth);
		NetworkSteps.signInOnPage(page, "100");
		NetworkSteps.back(auth, page);
		NetworkSteps.back(invite, auth);
		PostFacebookInviteActivity post = Host.next();
		assertEquals(INVITE, text(post.getWindow().getDecorView(), R.id.txt_facebook_invite_body));
		post.onPost(null);
		Host.settle();
		assertTrue(post.isFinishing());
		// The posted invite is the body plus a space and a link.
		assertEquals(asList(INVITE + " http://tunes.example"), PlayApi.networkPosts("fb", "100"));

		invite = openInvite(main);
		invite.findViewById(R.id.invite_friends_email).performClick();
		Intent email = Host.nextStarted(invite);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Check out this app: Play", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith(INVITE));
		// Email finishes the invite screen, so the next channel needs a reopen.
		assertTrue(invite.isFinishing());

		invite = openInvite(main);
		invite.findViewById(R.id.invite_friends_text_message).performClick();
		Intent sms = Host.nextStarted(invite);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The text message adds a download line with its own link.
		assertEquals(INVITE + "\n\nDownload it here: http://musicapp.example", sms.getStringExtra("sms_body"));
	}

	@Test
	public void inviteWhoseProfileCannotBeFetchedTakesTheSpinnerAway() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		Activity main = Start.launch();
		NetworkSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		// Signed out everywhere from another device: the profile request fails.
		PlayApi.as("ann", "/users/logout", "global", "true");

		InviteFriendsActivity invite = openInvite(main);
		invite.findViewById(R.id.invite_friends_facebook).performClick();
		// The spinner's dialog id is captured before settling. After the failed request the dialog
		// is gone and the screen stays open.
		Integer spinner = shadowOf(invite).getLastShownDialogId();
		assertNotNull(shadowOf(invite).getDialogById(spinner));
		Host.settle();
		assertNull(shadowOf(invite).getDialogById(spinner));
		assertFalse(invite.isFinishing());
	}

	@Test
	public void twitterInviteOfAConnectedAccountIsCutToFitTheLinkIn140Characters() {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.addNetworkAccount("tw", "annlee", "Ann Lee");
		PlayApi.linkNetworkAccount("tw", "annlee", "ann");
		Activity main = Start.launch();
		NetworkSteps.signIn("ann", "pw");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();

		InviteFriendsActivity invite = openInvite(main);
		invite.findViewById(R.id.invite_friends_twitter).performClick();
		Host.settle();
		PostTwitterInviteActivity post = Host.next();
		EditText body = (EditText) post.findViewById(R.id.txt_twitter_invite_body);
		assertEquals("ann invites you to join Play.", body.getText().toString());
		assertEquals("90 characters remaining", text(post.getWindow().getDecorView(), R.id.label_post_tweeter_chars_count));
		// 200 x characters are appended. The body caps at 119: the 29-character default plus 90
		// allowed.
		body.append(new String(new char[200]).replace('\0', 'x'));
		assertEquals(119, body.length());
		assertEquals("0 characters remaining", text(post.getWindow().getDecorView(), R.id.label_post_tweeter_chars_count));
		post.onPost(null);
		Host.settle();
		String tweet = PlayApi.networkPosts("tw", "annlee").get(0);
		assertEquals(140, tweet.length());
		assertTrue(tweet.endsWith(" http://tunes.example"));
	}
}
