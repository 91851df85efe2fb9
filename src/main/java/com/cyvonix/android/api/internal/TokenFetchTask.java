/*
 * Obtains the playback token in the background and publishes it to RdioApi. Each pass binds to the
 * Rdio app and asks for the subscription tier, and for a non-anonymous user it also asks for a
 * token. If that yields nothing, it asks the server; if the server fails too, it sleeps 30 seconds
 * and repeats the whole pass. The token is stored in RdioApiClient.playbackToken under tokenLock,
 * which wakes a thread waiting in createMediaPlayer, and notifyReady then signals the listener.
 */
package com.cyvonix.android.api.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvonix.android.api.Rdio;

import java.util.Date;

import org.json.JSONObject;

final class TokenFetchTask extends AsyncTask<Object, Object, Object> {
	private InitRunnable owner;

	TokenFetchTask(InitRunnable parent) {
		this.owner = parent;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		long initTimer = (new Date()).getTime();
		try {
			// Reset first so the tier stays ANONYMOUS if the app query throws before assigning it.
			this.owner.api.subscriptionType = Rdio.SubscriptionType.ANONYMOUS;
			String playbackToken = null;
			// Try the Rdio app first, then the server, until a token is obtained
			while (playbackToken == null) {
				// --- Attempt to query using the service ---
				Log.i("RdioAPI", "Initializing");
				try {
					Log.i("RdioAPI", "Connecting to Rdio app");
					this.owner.api.serviceConnector.bind();

					this.owner.api.subscriptionType = this.owner.api.serviceConnector.getSubscriptionType();
					Log.i("RdioAPI", "Got Rdio subscription type: " + this.owner.api.subscriptionType);
					if (this.owner.api.subscriptionType != Rdio.SubscriptionType.ANONYMOUS) {
						playbackToken = this.owner.api.serviceConnector.getPlaybackToken(this.owner.api.oauthKey, this.owner.api.oauthSecret);
					}
					this.owner.api.serviceConnector.unbind();
					Log.i("RdioAPI", "Finished app connection");
				} catch (Exception e) {
					Log.e("RdioAPI", "Error connecting to Rdio App: " + e);
				}

				// --- Attempt to query using the server ---
				if (playbackToken == null) {
					try {
						Log.i("RdioAPI", "Could not get token from Rdio app. Connecting to server.");
						JSONObject response = this.owner.api.apiClient.getPlaybackToken(this.owner.api.oauthKey, this.owner.api.oauthSecret);

						// Get the response
						playbackToken = response.optString("result", null);
						Log.i("RdioAPI", "Got token from server.");

						if (!"ok".equals(response.get("status")) || playbackToken == null) {
							throw new Exception("Rdio could not get a playback token. Playback will fail.");
						}
					} catch (Exception reason) {
						// This may just be a problem connecting now, wait a while and try again
						playbackToken = null;
						Log.e("RdioAPI", "Error initializing Rdio API. Delaying 30 seconds");
						// An interrupt during this sleep escapes to the outer catch and ends the
						// task without publishing a token.
						Thread.sleep(30000);
					}
				}
			}

			Log.i("RdioAPI", "Notifying token ready.");
			synchronized (this.owner.api.tokenLock) {
				RdioApiClient.playbackToken = playbackToken;
				this.owner.api.tokenLock.notify();
			}

			long initTimer2 = (new Date()).getTime();
			Log.i("RdioAPI", "Rdio API ready. Time:" + (initTimer2 - initTimer));
			this.owner.api.notifyReady();
		} catch (Exception e) {
			// something went wrong
			Log.e("RdioAPI", "Error initializing Rdio API. " + e);
		}
		// Cleared on success and on failure, so a later UserSignedIn broadcast can start a new
		// init.
		this.owner.api.initializing = false;
		return null;
	}
}
