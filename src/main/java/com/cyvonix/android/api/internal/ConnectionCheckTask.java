package com.cyvonix.android.api.internal;

import java.util.TimerTask;

/** Timer task that runs the stall check of a stream thread on each tick */
final class ConnectionCheckTask extends TimerTask {
	private ConnectionTimeoutTask check;

	ConnectionCheckTask(RdioStreamThread parent) {
		this.check = new ConnectionTimeoutTask(parent);
	}

	@Override
	public final void run() {
		check.run();
	}
}
