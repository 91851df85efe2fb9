/*
 * Shows the installed version name and opens the EULA screen when the EULA text is tapped.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.R;

public class AboutActivity extends MetricsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Kept as the shown version only when the package lookup throws.
		String appVersion = "1";
		try {appVersion = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

		TextView eula = (TextView)findViewById(R.id.about_eula);
		TextView version = (TextView)findViewById(R.id.about_version);

		version.setText("Version " + appVersion);

		eula.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					// Started on top of this screen, so going back returns here.
					startActivity(new Intent(AboutActivity.this, EULAActivity.class));
				}
			});
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Uses the same 32-bit window format as the sign-in screen.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
