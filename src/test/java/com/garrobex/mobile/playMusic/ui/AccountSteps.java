package com.garrobex.mobile.playMusic.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.Host;
import stubs.Servers;

/** What the account tests do on several screens: typing, picking a picture, reading the Play API. */
final class AccountSteps {
	private AccountSteps() {
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The error a field shows, or null. */
	static String error(Activity screen, int id) {
		CharSequence error = ((TextView) screen.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	/** Signs in on the login screen. */
	static void signIn(String username, String password) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		type(login, R.id.signin_username, username);
		type(login, R.id.signin_password, password);
		login.handleLogin(null);
		Host.settle();
	}

	/** Hands the result the child screen finished with to the screen that started it for one. */
	static void back(Activity parent, Intent started, Activity child) {
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.settle();
	}

	/**
	 * Clicks the picture button, picks a 300x200 photo from the gallery in PickImageActivity and
	 * hands its result back to the screen.
	 */
	static void pickPicture(Activity screen, int buttonId) throws Exception {
		screen.findViewById(buttonId).performClick();
		Intent pickIntent = Host.nextStarted(screen);
		PickImageActivity pick = Host.launch(PickImageActivity.class, pickIntent);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PickImageActivity.IMAGE_GALLERY);
		Intent gallery = Host.nextStarted(pick);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(pick.getContentResolver()).registerInputStreamSupplier(photo,
				() -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		back(screen, pickIntent, pick);
	}

	/** Calls the Play API over the wire, as another device would, and returns its answer. */
	static String api(String host, String pathAndQuery) throws Exception {
		try (InputStream in = new URL("https://" + host + pathAndQuery).openStream()) {
			return new String(Servers.readAll(in), StandardCharsets.UTF_8);
		}
	}
}
