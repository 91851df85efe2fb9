package com.cyvonix.android.api.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.services.RdioCommonAPI;

import java.io.IOException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public final class RdioApi {
	private static RdioApi instance;

	private Handler handler;

	Object tokenLock = new Object();
	boolean initializing = false;
	String oauthKey;
	String oauthSecret;
	RdioListener listener;
	RdioServiceConnector serviceConnector;
	RdioApiClient apiClient;
	Rdio.SubscriptionType subscriptionType;

	/**
	 * @param key       Your oAuth key for signing requests.
	 * @param secret    Your oAuth secret for signing requests.
	 * @param context   An Android app context that allows us to get access to the
	 *                  resources
	 * @param listener  A listener implementation to receive notification of API status
	 *                  events
	 */
	public RdioApi(String key, String secret, Context context, RdioListener listener) {

		// Ensure the developer has supplied the required keys, context and listener
		if (key == null || secret == null || context == null || listener == null) {
			throw new IllegalArgumentException("You must specify an OAuth key and secret, application context, and callback listener. See developer.cyvonix.com for details.");
		}
		if (instance != null) {
			Log.e("RdioAPI", "Attempted to instantiate more than one Rdio API object");
			throw new IllegalStateException("Attempted to instantiate more than one Rdio API object");
		}

		instance = this;
		this.oauthKey = key;
		this.oauthSecret = secret;
		this.listener = listener;

		this.handler = new Handler(context.getMainLooper());

		// append Rdio API to the user agent string
		RdioCommonAPI.userAgent = "Rdio API v2 " + RdioCommonAPI.userAgent;

		serviceConnector = new RdioServiceConnector(context);
		apiClient = RdioApiClient.getInstance();
		ApiSetup.initialize();
		subscriptionType = Rdio.SubscriptionType.ANONYMOUS;

		// re-init when the user signs in to the Rdio app
		IntentFilter rdioApp = new IntentFilter();
		rdioApp.addAction("com.cyvonix.android.intent.broadcast.UserSignedIn");
		context.registerReceiver(new RdioRunningReceiver(this), rdioApp);

		startInit();
	}

	/**
	 * Notify the Rdio API listener that the user is playing Rdio music via another client
	 * and playback has ended pending resume by the user.
	 */
	protected static void notifyUserPlayingElsewhere() {
		if (instance != null) {
			instance.handler.post(new PlayingElsewhereNotifier(instance));
		}
	}

	/**
	 * Asynchronously obtain a playback token from the Rdio app or server and signal
	 * to any waiting threads that it's been obtained.
	 */
	final void startInit() {
		initializing = true;
		Log.i("RdioAPI", "Preparing to init.");
		handler.post(new InitRunnable(this));
	}

	/**
	 * Prepare playback of a song for the Android song playback system.
	 *
	 * @param uri  The URI of the song to play.
	 * @param type Not used.
	 * @return an Android MediaPlayer object for the song
	 * @throws InterruptedException Broadcast if the current thread is interrupted while waiting for a playback token.
	 */
	public final MediaPlayer createMediaPlayer(String uri, String type, boolean doPrevFetch) throws IOException, InterruptedException {
		// ensure the playbackToken is initialized first
		synchronized (tokenLock) {
			while (RdioApiClient.playbackToken == null) {
				tokenLock.wait();
			}
		}

		RdioMediaPlayer player = new RdioMediaPlayer(uri, doPrevFetch);
		return player;
	}

	/**
	 * Sign a request object with the app's OAuth key and secret.
	 *
	 * @param spec The request object to sign.
	 * @throws OAuthCommunicationException
	 * @throws OAuthExpectationFailedException
	 * @throws OAuthMessageSignerException
	 */
	public final void signRequest(Object spec) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
		apiClient.sign(spec, oauthKey, oauthSecret);
	}

	/**
	 * Determine whether or not the user has full access to the Rdio API.
	 *
	 * @return true if a playback token exists and the user is in trial or has an unlimited subscription
	 */
	public final boolean hasFullAccess() {
		// Requires a token and a trial or unlimited subscription type
		return RdioApiClient.playbackToken != null && ((this.subscriptionType == Rdio.SubscriptionType.IN_TRIAL) || (this.subscriptionType == Rdio.SubscriptionType.UNLIMITED));
	}

	/**
	 * Determine level of API access available to the authenticated user.
	 *
	 * @return The subscription tier that the user's account maps to
	 */
	public final Rdio.SubscriptionType getSubscriptionType() {
		return this.subscriptionType;
	}

	/**
	 * Emit a message to the callback to indicate that the instance is ready to play music.
	 */
	protected final void notifyReady() {
		Log.i("RdioAPI", "Rdio API initialized");
		// Notify on the main thread
		handler.post(new RdioReadyNotifier(this));
	}

}
