/*
 * Posted to the main-looper handler so the listener hears that the user is playing elsewhere.
 */
package com.cyvonix.android.api.internal;

final class PlayingElsewhereNotifier implements java.lang.Runnable {
	private RdioApi api;

	PlayingElsewhereNotifier(RdioApi parent) {
		this.api = parent;
	}

	@Override
	public final void run() {
		api.listener.onRdioUserPlayingElsewhere();
	}
}
