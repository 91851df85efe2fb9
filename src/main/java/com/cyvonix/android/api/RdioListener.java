package com.cyvonix.android.api;

/** Receives Rdio API status events, always on the main thread */
public interface RdioListener {
	/** A playback token has been obtained; songs can be played from now on */
	void onRdioReady();

	/** The user started playing Rdio on another client, so playback here should pause */
	void onRdioUserPlayingElsewhere();
}
