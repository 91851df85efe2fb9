/*
 * Sets up process-wide services when the application is created: logging, the HTTP user agent,
 * metrics agents, Globals, and then the display parameters for ads. Order matters here: agents are
 * registered before MetricsApplication.init, and Globals.init runs before initAds. The ad
 * parameter callbacks read one DisplayMetrics that initAds fills once at startup.
 */
package com.garrobex.mobile.playMusic;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.garrobex.mobile.core.ads.AdFactory;
import com.garrobex.mobile.core.ads.IRequestAllParameters;
import com.garrobex.mobile.core.ads.LatLng;
import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.AOLMetrics;
import com.garrobex.mobile.core.metrics.FlurryMetricsAgent;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlayApplication extends MetricsApplication
{
	private final static String TAG = "PLAY:PlayApplication";
	private DisplayMetrics mDisplayMetrics;

	// Debug for test ad service
	private final String DEBUG_MANIFEST = "{" +
			"    \"placementID\":\"8420\"," +
			"    \"debug\":true," +
			"    \"enabled\":true," +
			"    \"services\" : {" +
			"        \"admarvel\": {" +
			"            \"partnerID\": \"YOUR_ADMARVEL_PARTNER_ID\" " +
			"        }," +
			"        \"madmen\": {" +
			"            \"baseURL\": \"http://mads.dev.ads-host.example/mads\" " +
			"        } " +
			"    }," +
			"    \"identifiers\": {" +
			"        \"play_grid_view\" : {" +
			"            \"Top\" : {" +
			"                \"service\":\"madmen\"," +
			"                \"placementIDPortrait\":\"10000018\"," +
			"\"orientations\" : [\"portrait\"]," +
			"                \"pageViewStart\":1," +
			"                \"pageViewFrequency\":1," +
			"                \"backgroundColor\":\"#000000ff\"," +
			"                \"duration\":0," +
			"                \"refresh\":30," +
			"                \"minSizePortrait\" : \"300x48\", " +
			"                \"sizePortrait\" : \"320x50\" " +
			"            }" +
			"        }}}";

	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.init("Play");
		Logger.enableLogging(true);
		HttpRequest.setUserAgent(Utils.getUserAgent(this));

		// The Logger.D guard skips building the message string when debug output is off.
		if(Logger.D)
			Logger.d(TAG, "onCreate()");

		// Current agents
		List<AOLMetrics.AOLMetricsAgent> agents = new ArrayList<AOLMetrics.AOLMetricsAgent>();

		/* Android Centralized Metrics */
		agents.add(new FlurryMetricsAgent(this, "YOUR_FLURRY_API_KEY" ));

		// Init
		MetricsApplication.setAgents( agents );
		MetricsApplication.enableLogging(true);
		// The agent list is handed over before init, so keep new agents above this call.
		MetricsApplication.init();

		// Globals.init checks its own sInitialized flag, so any later call does nothing.
		Globals.init(this);
		initAds();
	}

	private void initAds() {
		// The callbacks below read only this object, so they report the display size measured here
		// at startup.
		this.mDisplayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Any exception from registering the parameters is printed and swallowed, so a failure in
        // ad setup does not stop onCreate.
        try {
            this.initIRequestParameters();
        }catch ( Exception e ){
            e.printStackTrace();
        }
	}

	private void initIRequestParameters() {
		// Width and height come back in pixels and density as the scale factor, while username and
		// location are always null.
		AdFactory.INSTANCE.setNetworkParameters(new IRequestAllParameters() {
			@Override public String getUsername() { return null; }
			@Override public LatLng getGeo() { return null; }
			@Override
			public int getDisplayWidth() {
				Log.d("AdStuff", "width : " + mDisplayMetrics.widthPixels );
				return mDisplayMetrics.widthPixels; }
			@Override
			public int getDisplayHeight() {
				Log.d("AdStuff", "height : " + mDisplayMetrics.heightPixels );
				return mDisplayMetrics.heightPixels; }
			@Override
			public float getDisplayDensity() { return mDisplayMetrics.density; }
		});
	}
}
