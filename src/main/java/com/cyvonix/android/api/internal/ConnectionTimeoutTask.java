package com.cyvonix.android.api.internal;

import android.util.Log;

/** Runnable to interrupt the stream thread if the connection dies */
final class ConnectionTimeoutTask implements Runnable {
	private RdioStreamThread stream;

	ConnectionTimeoutTask(RdioStreamThread parent) {
		this.stream = parent;
	}

	@Override
	public final void run() {
		Log.i("RdioAPI", "checkConnectionTimeout for song " + this.stream.songId);
		try {
			this.stream.stallCount++;
			if (this.stream.stallCount >= 4) {
				this.stream.thread.interrupt();
				// Prevent firing again until next buffer cycle
				this.stream.stallCount = 0;
			}
		} catch (Exception e) {
			Log.w("RdioAPI", "Exception trying to interrupt dead connection");
		}
	}
}
