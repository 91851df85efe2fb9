/*
 * Checks signing in with an AOL account from the sign-in wall, first with a wrong password and
 * then with the right one, and the step where a Play username is picked for that account. Each
 * test resets the Play API, adds an AOL account and boots the host. It then opens the screens in
 * order: wall, AuthActivity, AOLLoginActivity, PickUsernameActivity. NetworkSteps.back hands each
 * finished screen's result to the screen that opened it. The tests end by checking that the wall
 * finished and that the server profile of the new user reports aol_connected.
 */
package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AolSignIn;
import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class AolSignInTest {
	@Before
	public void signedOut() {
		// With no session left over, the isAuthenticated check at the end can only pass through
		// this test's own sign-in.
		NetworkSteps.signOut();
	}

	@Test
	public void aimAccountIsRefusedAWrongPasswordThenSignsUpUnderItsScreenName() {
		PlayApi.reset();
		AolSignIn.addAccount("aimfan", "secret");
		Host.boot();
		// The sign-in wall, as the app opens it when a session has expired.
		WelcomeSelectSignupActivity wall = Host.launch(WelcomeSelectSignupActivity.class, new Intent());
		// The handler is called directly, so a null view is enough; NetworkSteps.open then picks
		// up the AuthActivity that the wall started.
		wall.handlerAOLConnect(null);
		AuthActivity auth = NetworkSteps.open(wall);
		AOLLoginActivity aol = NetworkSteps.open(auth);

		((EditText) aol.findViewById(R.id.signin_username)).setText("aimfan");
		((EditText) aol.findViewById(R.id.signin_password)).setText("wrong");
		aol.handleLogin(null);
		// The login answer arrives asynchronously, so the test settles until a toast exists
		// instead of settling a fixed number of times.
		NetworkSteps.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refused login must keep the login screen open so the user can retry.
		assertFalse(aol.isFinishing());
		assertEquals(String.format(aol.getString(R.string.signin_auth_error), "Incorrect screen name or password"),
				ShadowToast.getTextOfLatestToast());

		((EditText) aol.findViewById(R.id.signin_password)).setText("secret");
		aol.handleLogin(null);
		// Only once the login screen finishes is there a result for back to hand to the auth
		// screen.
		NetworkSteps.settleUntil(aol::isFinishing);
		NetworkSteps.back(auth, aol);

		PickUsernameActivity pick = NetworkSteps.open(auth);
		// The screen name is free on Play here, so the picker explains why it is shown and
		// prefills the AOL screen name.
		assertEquals(pick.getString(R.string.msg_need_username_aol), ((TextView) pick.findViewById(R.id.pick_username_msg)).getText().toString());
		assertEquals("aimfan", ((EditText) pick.findViewById(R.id.signup_username)).getText().toString());
		// Accepting the prefilled name creates the Play user; the results are then passed back
		// from picker to auth and from auth to wall.
		pick.handleNext(null);
		Host.settle();
		NetworkSteps.back(auth, pick);
		NetworkSteps.back(wall, auth);

		assertTrue(wall.isFinishing());
		ProfileManager session = ProfileManager.get(wall);
		assertTrue(session.isAuthenticated());
		// The profile is read as the new user "aimfan"; aol_connected of 1 shows the AOL account
		// was linked to it.
		assertTrue(PlayApi.as("aimfan", "/users/getUserProfile", "user_id", session.getUserId()).contains("\"aol_connected\":1"));
	}

	@Test
	public void aimScreenNameTakenOnPlayMustPickAnotherUsername() {
		PlayApi.reset();
		PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		AolSignIn.addAccount("bob", "aimpw");
		Host.boot();
		WelcomeSelectSignupActivity wall = Host.launch(WelcomeSelectSignupActivity.class, new Intent());
		wall.handlerAOLConnect(null);
		AuthActivity auth = NetworkSteps.open(wall);
		AOLLoginActivity aol = NetworkSteps.open(auth);
		((EditText) aol.findViewById(R.id.signin_username)).setText("bob");
		((EditText) aol.findViewById(R.id.signin_password)).setText("aimpw");
		aol.handleLogin(null);
		NetworkSteps.settleUntil(aol::isFinishing);
		NetworkSteps.back(auth, aol);

		// The screen name is taken on Play: the picker asks for another.
		PickUsernameActivity pick = NetworkSteps.open(auth);

		EditText name = (EditText) pick.findViewById(R.id.signup_username);
		// When the screen name is already a Play user, the picker starts empty instead of
		// prefilled.
		assertEquals("", name.getText().toString());
		name.setText("bob");
		pick.handleNext(null);
		Host.settle();
		// Retyping the taken name "bob" is refused on the field itself, and the screen stays open
		// for another try.
		assertEquals("The username bob is taken", String.valueOf(name.getError()));
		name.setText("bobby");
		pick.handleNext(null);
		Host.settle();
		NetworkSteps.back(auth, pick);
		NetworkSteps.back(wall, auth);

		assertTrue(wall.isFinishing());
		ProfileManager session = ProfileManager.get(wall);
		// The account is created under the second choice "bobby", and it is still linked to AOL.
		assertTrue(PlayApi.as("bobby", "/users/getUserProfile", "user_id", session.getUserId()).contains("\"aol_connected\":1"));
	}
}
