/*
 * Checks editing a signed-in user's profile and password. Before each test the Play API is reset,
 * stored tokens are cleared, ann and bob are added, ann signs in and EditUserActivity is opened
 * from the profile tab. server() reads ann's stored user_data back from the API, so each test
 * checks what the server holds. The password screen is opened from the edit screen, and
 * AccountSteps.back returns its result there.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.AccountSteps.error;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.text;
import static com.garrobex.mobile.playMusic.ui.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class EditUserTest {
	/**
	 * Ann's user id from addUser, used to fetch her profile from the server.
	 */
	private String mId;
	private EditUserActivity mEdit;

	@Before
	public void openEditProfileFromTheProfilePage() {
		PlayApi.reset();
		// Clearing the tokens ensures no session from an earlier test survives, so the sign-in
		// below is ann's.
		ProfileManager.get(RuntimeEnvironment.getApplication()).invalidateAuthTokens();
		mId = PlayApi.addUser("ann", "secret1", "Ann", "Lee", "ann@mail.org");
		PlayApi.addUser("bob", "secret2", "Bob", "Ray", "bob@mail.org");
		Activity main = Start.launch();
		AccountSteps.signIn("ann", "secret1");
		main.findViewById(R.id.tabProfile).performClick();
		Host.settle();
		main.findViewById(R.id.my_edit_profile).performClick();
		// The edit screen is launched with the intent that the profile button started.
		mEdit = Host.launch(EditUserActivity.class, Host.nextStarted(main));
	}

	private JSONObject server() throws Exception {
		// Walks response, data and user_data; a missing level throws JSONException and fails the
		// test.
		return new JSONObject(PlayApi.as("ann", "/users/getUserProfile", "user_id", mId))
				.getJSONObject("response").getJSONObject("data").getJSONObject("user_data");
	}

	@Test
	public void userEditsNamesEmailAndPicture() throws Exception {
		assertEquals("Ann", text(mEdit, R.id.edit_first_name));
		assertEquals("Lee", text(mEdit, R.id.edit_last_name));
		assertEquals("ann@mail.org", text(mEdit, R.id.edit_email));

		type(mEdit, R.id.edit_first_name, "Anna");
		type(mEdit, R.id.edit_last_name, "Park");
		type(mEdit, R.id.edit_email, "anna@mail.org");
		AccountSteps.pickPicture(mEdit, R.id.edit_profile_picture_button);
		mEdit.findViewById(R.id.edit_profile_save).performClick();
		Host.settle();

		assertTrue(mEdit.isFinishing());
		JSONObject user = server();
		assertEquals("Anna", user.getString("firstname"));
		assertEquals("Park", user.getString("lastname"));
		assertEquals("anna@mail.org", user.getString("email"));
		// Picking a picture must leave a non-empty image value on the server.
		assertFalse(user.getString("image").isEmpty());
		// The password is left as it was.
		assertTrue(PlayApi.as("ann", "/users/login", "login_name", "ann", "password", Crypto.SHA1("secret1")).contains("user_auth_hash"));
	}

	@Test
	public void userChangesThePassword() throws Exception {
		mEdit.findViewById(R.id.edit_profile_change_password_container).performClick();
		Intent changeIntent = Host.nextStarted(mEdit);
		EditPasswordActivity change = Host.launch(EditPasswordActivity.class, changeIntent);
		type(change, R.id.edit_password, "better1");
		type(change, R.id.edit_confirm_password, "better1");
		change.findViewById(R.id.edit_profile_save).performClick();
		Host.settle();

		assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());
		// Handing back the password screen's result closes the edit screen as well.
		AccountSteps.back(mEdit, changeIntent, change);
		assertTrue(mEdit.isFinishing());
		// Login takes the SHA-1 of the password, and a user_auth_hash in the reply marks success:
		// the new password must work and the old one must not.
		assertTrue(PlayApi.as("ann", "/users/login", "login_name", "ann", "password", Crypto.SHA1("better1")).contains("user_auth_hash"));
		assertFalse(PlayApi.as("ann", "/users/login", "login_name", "ann", "password", Crypto.SHA1("secret1")).contains("user_auth_hash"));
	}

	@Test
	public void badEntriesAreRefusedAndNothingChanges() throws Exception {
		type(mEdit, R.id.edit_last_name, "");
		// An empty last name disables the save button instead of showing an error.
		assertFalse(mEdit.findViewById(R.id.edit_profile_save).isEnabled());
		type(mEdit, R.id.edit_last_name, "Lee");
		type(mEdit, R.id.edit_email, "ann@mail");
		mEdit.findViewById(R.id.edit_profile_save).performClick();
		assertEquals("Please enter a valid e-mail address.", error(mEdit, R.id.edit_email));
		// The refused e-mail starts no service, so no update is sent to the server.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		type(mEdit, R.id.edit_email, "bob@mail.org");
		mEdit.findViewById(R.id.edit_profile_save).performClick();
		Host.settle();
		// Bob's address passes the field check but is refused by the server; the screen stays open
		// and the stored address keeps its old value.
		assertEquals("Could not update the account: That e-mail address is already registered", ShadowToast.getTextOfLatestToast());
		assertFalse(mEdit.isFinishing());
		assertEquals("ann@mail.org", server().getString("email"));

		mEdit.findViewById(R.id.edit_profile_change_password_container).performClick();
		EditPasswordActivity change = Host.launch(EditPasswordActivity.class, Host.nextStarted(mEdit));
		type(change, R.id.edit_password, "abc");
		type(change, R.id.edit_confirm_password, "abc");
		change.findViewById(R.id.edit_profile_save).performClick();
		// "abc" is three characters, one short of the four required.
		assertEquals("The password must be at least 4 characters.", error(change, R.id.edit_password));
		type(change, R.id.edit_password, "better1");
		type(change, R.id.edit_confirm_password, "better2");
		change.findViewById(R.id.edit_profile_save).performClick();
		// A mismatch is reported on the first password field, not on the confirmation.
		assertEquals("The passwords do not match.", error(change, R.id.edit_password));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertFalse(change.isFinishing());
	}
}
