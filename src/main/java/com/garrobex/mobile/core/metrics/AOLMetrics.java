package com.garrobex.mobile.core.metrics;

import android.content.Context;

/**
 * Metrics types shared by MetricsApplication and its agents.
 */
public final class AOLMetrics {

	private AOLMetrics() {
	}

	/**
	 * One analytics service that MetricsApplication reports to.
	 */
	public interface AOLMetricsAgent {

		/**
		 * Starts the agent; logging says whether it logs what it is given.
		 */
		void init(boolean logging);

		void pageview(String name);

		/**
		 * Opens a session for an activity.
		 */
		void start(Context context);

		/**
		 * Closes the session opened by start.
		 */
		void stop(Context context);
	}
}
