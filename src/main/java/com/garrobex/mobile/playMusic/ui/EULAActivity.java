/*
 * Shows the license agreement screen. Tapping accept stores true under the "configEULAAccepted"
 * preference and closes the screen. Tapping decline closes it with RESULT_CANCELED and leaves the
 * preference as it was. Links inside the agreement text can be tapped.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

public class EULAActivity extends NoAuthMetricsActivity
{

	
	Button mButtonYay;
	Button mButtonNay;
	TextView mTextEULA;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		
		super.onCreate(icicle);
		
		// setup view
		this.setContentView(R.layout.activity_eula);
		
		((ViewTitle)this.findViewById(R.id.eula_title)).setText(this.getString(R.string.end_user_license_agreement));
		
		mButtonYay = (Button)findViewById(R.id.yay_button);
		mButtonNay = (Button)findViewById(R.id.nay_button);
		
		// The flag is written before finish(), so acceptance is already saved when the screen
		// closes.
		mButtonYay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setEULAAccepted(true);
				finish();
			}
		});
		
		// Declining only reports RESULT_CANCELED to the caller and writes no preference.
		mButtonNay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mTextEULA = (TextView)findViewById(R.id.eula_text);
		// Without LinkMovementMethod, links in the agreement text would not respond to taps.
		mTextEULA.setMovementMethod(LinkMovementMethod.getInstance());
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * The argument is stored as given under the key "configEULAAccepted". Accept is the only
	 * caller, and it passes true.
	 */
	private void setEULAAccepted(boolean bLoggedIn)
	{
		PreferenceStore.savePrefBoolean(this, "configEULAAccepted", bLoggedIn);
	}
	

}
