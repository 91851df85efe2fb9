package com.cyvonix.android.api.internal;

import android.os.AsyncTask;

/** Starts the playback token fetch; posted to the main thread, where an AsyncTask must start */
final class InitRunnable implements java.lang.Runnable {
	RdioApi api;

	InitRunnable(RdioApi parent) {
		this.api = parent;
	}

	@Override
	public final void run() {
		// The fetch retries until it gets a token, so it gets a pool thread rather than the
		// serial executor that the app's own tasks queue on.
		new TokenFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
