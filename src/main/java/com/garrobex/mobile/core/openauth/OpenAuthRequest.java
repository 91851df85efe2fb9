// Client of the AOL OpenAuth sign-in service; the service is not rebuilt, and tests answer LOGIN_URL with a stand-in.
package com.garrobex.mobile.core.openauth;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.mobile.core.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Signs a user in with username and password. login runs in the background and the answer goes
 * to the response handler on the main thread; an answer that arrives while no handler is set is
 * kept and given to the next one set.
 */
public class OpenAuthRequest {

	/**
	 * Takes a form POST of devId, f=json, s (username) and pwd (password) and answers
	 * {"response":{"statusCode":200,"statusText":"OK","data":{"sessionKey":"...","authToken":"...","hostTime":...}}}.
	 */
	public static final String LOGIN_URL = "https://api.screenname.aol.com/auth/clientLogin";

	/**
	 * Start of the failure text when no answer arrives, as the app's other network failures.
	 */
	private static final String NETWORK_ERROR = "Network Error";

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final String mDevId;
	private IOpenAuthResponseHandler mHandler;
	private OpenAuthResponse mPending;

	public OpenAuthRequest(String devId) {
		mDevId = devId;
	}

	/**
	 * Sets the handler for answers (main thread); null detaches it.
	 */
	public void setResponseHandler(IOpenAuthResponseHandler handler) {
		mHandler = handler;
		final OpenAuthResponse pending = mPending;
		if (handler != null && pending != null) {
			mPending = null;
			// Posted, so an activity setting its handler in onCreate gets the answer once it is set up.
			sMainHandler.post(new Runnable() {
				public void run() {
					deliver(pending);
				}
			});
		}
	}

	public void login(final String username, final String password) {
		new Thread(new Runnable() {
			public void run() {
				final OpenAuthResponse response = post(username, password);
				sMainHandler.post(new Runnable() {
					public void run() {
						deliver(response);
					}
				});
			}
		}, "OpenAuthRequest").start();
	}

	private void deliver(OpenAuthResponse response) {
		if (mHandler == null) {
			mPending = response;
		} else {
			mHandler.onResponseCompleted(response);
		}
	}

	private OpenAuthResponse post(String username, String password) {
		OpenAuthResponse response = new OpenAuthResponse();
		HttpURLConnection connection = null;
		try {
			String form = "devId=" + encode(mDevId) + "&f=json&s=" + encode(username) + "&pwd=" + encode(password);
			connection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (HttpRequest.getUserAgent() != null) {
				connection.setRequestProperty("User-Agent", HttpRequest.getUserAgent());
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}

			response.httpStatusCode = connection.getResponseCode();
			response.httpStatusText = connection.getResponseMessage();
			if (response.httpStatusCode == 200) {
				String body;
				try (InputStream in = connection.getInputStream()) {
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				JSONObject answer = new JSONObject(body).getJSONObject("response");
				response.statusCode = answer.getInt("statusCode");
				response.statusText = answer.optString("statusText", null);
				if (response.statusCode == 200) {
					JSONObject data = answer.getJSONObject("data");
					response.sessionKey = data.getString("sessionKey");
					response.authToken = data.getString("authToken");
					response.hostTime = data.getLong("hostTime");
				}
			}
		} catch (IOException e) {
			response.httpStatusText = NETWORK_ERROR + ": " + e;
		} catch (JSONException e) {
			response.statusCode = 0;
			response.statusText = "Unreadable answer: " + e.getMessage();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
