// Stand-in for the Flurry analytics agent: the Flurry service is not rebuilt; this only logs what it is given.
package com.garrobex.mobile.core.metrics;

import android.content.Context;

import com.garrobex.mobile.core.logging.Logger;

public class FlurryMetricsAgent implements AOLMetrics.AOLMetricsAgent {

	private static final String TAG = "FlurryMetricsAgent";

	private final String mApiKey;
	private boolean mLogging;

	public FlurryMetricsAgent(Context context, String apiKey) {
		mApiKey = apiKey;
	}

	public void init(boolean logging) {
		mLogging = logging;
		log("init, key " + mApiKey);
	}

	public void pageview(String name) {
		log("page view: " + name);
	}

	public void start(Context context) {
		log("session start: " + context.getClass().getName());
	}

	public void stop(Context context) {
		log("session end: " + context.getClass().getName());
	}

	private void log(String msg) {
		if (mLogging) {
			Logger.d(TAG, msg);
		}
	}
}
