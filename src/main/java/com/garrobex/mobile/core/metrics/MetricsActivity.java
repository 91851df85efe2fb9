package com.garrobex.mobile.core.metrics;

import android.app.Activity;

/**
 * Activity whose visible time is reported as a metrics session.
 */
public class MetricsActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		MetricsApplication.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MetricsApplication.stop(this);
	}
}
