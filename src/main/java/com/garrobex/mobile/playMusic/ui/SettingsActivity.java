/*
 * Switches the API host between two fixed hosts tied to the prod and QA radio buttons. onCreate
 * reads the current host from Globals, shows it, and checks the matching button. handleSave writes
 * the chosen host only if it differs from the current one. After a real switch it invalidates auth
 * tokens and unregisters from C2DM, then closes the screen either way.
 */
package com.garrobex.mobile.playMusic.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class SettingsActivity extends MetricsActivity {
	Button mSaveButton;
	TextView mCurrentServerView;
	RadioButton mProdRadioButton;
	RadioButton mQaRadioButton;
	private String mServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);


		mServer = Globals.getPlayUrlBase();
		createView();
		setupView();
	}

	private void createView() {
		mCurrentServerView = (TextView) findViewById(R.id.currentServer);
		mProdRadioButton = (RadioButton) findViewById(R.id.prodServer);
		mQaRadioButton = (RadioButton) findViewById(R.id.qaServer);
		mSaveButton = (Button) findViewById(R.id.settings_save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleSave(v);
			}
		});
	}	
		
	private void setupView() {
		mCurrentServerView.setText(mServer);
			// Any host other than the one tied to the prod button is shown as QA.
			if (mServer.equalsIgnoreCase("api.music-service.example")) {
				mProdRadioButton.setChecked(true);
				mQaRadioButton.setChecked(false);
			} else {
				mProdRadioButton.setChecked(false);
				mQaRadioButton.setChecked(true);
				
			}
	}

	public void handleSave(View view) {
		boolean isServerChanged = false;
		if (mProdRadioButton.isChecked()) {
			// The comparison ignores case, so re-saving the current host changes nothing.
			if (!mServer.equalsIgnoreCase("api.music-service.example")) {
				Globals.setPlayUrlBase("api.music-service.example");
				isServerChanged = true;
			}
		} else if (mQaRadioButton.isChecked()) {
			if (!mServer.equalsIgnoreCase("api.qa.music-service.example")) {
				Globals.setPlayUrlBase("api.qa.music-service.example");
				isServerChanged = true;
			}
		}
		
		// Tokens are invalidated and the C2DM registration removed only after an actual host
		// change; saving the same host leaves both as they were.
		if (isServerChanged) {
			ProfileManager.get(this).invalidateAuthTokens();
			C2DMUtils.unregisterWithC2DM(this);
		}
	
		finish();
	}
	
	/**
	 * Closes the screen without writing anything.
	 */
	public void onCancelClick(View view) {
		finish();
	}	
}
