package com.garrobex.mobile.playMusic.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.PlayApi;

/** Steps through the screens that one screen starts for a result, and through the network sign-in page. */
final class NetworkSteps {
	private NetworkSteps() {
	}

	/** Starts signed out: the session a test before left in the app's memory is dropped. */
	static void signOut() {
		ProfileManager.get(RuntimeEnvironment.getApplication()).invalidateAuthTokens();
	}

	/** Signs in through the login screen. */
	static void signIn(String username, String password) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText(password);
		login.handleLogin(null);
		Host.settle();
	}

	/** The view of a list's row at position, as the list would show it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Settles until done holds (work on other threads, such as a first https call, can take longer than one settle). */
	static void settleUntil(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Host.settle();
	}

	/** Opens the screen last started for a result. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no screen was started for a result", next);
		try {
			return Host.launch((Class<T>) Class.forName(next.intent.getComponent().getClassName()), next.intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the finished screen's result to the screen that started it. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.settle();
	}

	/** Signs the network account in on the sign-in page that the login screen shows. */
	static void signInOnPage(NetworkLoginActivity page, String accountId) {
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String url = PlayApi.signIn(shadowOf(web).getLastLoadedUrl(), accountId);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		Host.settle();
	}
}
