/*
 * Posted by notifyReady to the main-looper handler so onRdioReady reaches the listener on that
 * thread.
 */
package com.cyvonix.android.api.internal;

final class RdioReadyNotifier implements java.lang.Runnable {
	private RdioApi api;

	@SuppressWarnings("UnusedDeclaration")
	RdioReadyNotifier(RdioApi parent) {
		this.api = parent;
	}

	@Override
	public final void run() {
		api.listener.onRdioReady();
	}
}
