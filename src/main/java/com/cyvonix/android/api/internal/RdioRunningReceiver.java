/*
 * Restarts token initialization when the UserSignedIn broadcast registered by RdioApi arrives, but
 * skips it while initializing is set; TokenFetchTask clears that flag when it finishes.
 */
package com.cyvonix.android.api.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class RdioRunningReceiver extends BroadcastReceiver {
	private RdioApi api;

	RdioRunningReceiver(RdioApi parent) {
		this.api = parent;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Start a fresh init unless one is already running
		Log.i("RdioAPI", "Received broadcast indicating that Rdio is running");
		if (!this.api.initializing) {
			this.api.startInit();
		}
	}
}
