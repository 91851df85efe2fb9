package com.cyvonix.android.api.services;

/** Service of the Rdio app that hands a playback token to apps using the Rdio API */
interface IRdioService {
	/** A playback token for the app with this OAuth key and secret, or null */
	String getPlaybackToken(String key, String secret);

	/** 0 none, 1 in trial, 2 web only, 3 unlimited */
	int getUserSubscriptionType();
}
