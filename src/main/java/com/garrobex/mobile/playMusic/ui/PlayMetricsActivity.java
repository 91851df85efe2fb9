/*
 * Base activity that receives background service results and reacts to error data for every screen
 * that extends it. onReceiveResult handles only result code 3: it parses ErrorData, logs its code,
 * severity and message, and on error code 2004 logs the user out first. Activities that are
 * NoAuthMetricsActivity skip this handling entirely. handleLogout invalidates the auth tokens,
 * finishes the screen, clears and unregisters push notifications, resets the selected tab to the
 * play grid and opens the welcome signup screen. onDestroy releases the shared title bar only when
 * this screen set it.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

/**
 * Extend base MetricsActivity
 * 
 * This will handle communication problems globally in this app
 */
public class PlayMetricsActivity extends MetricsActivity implements
    DetachableResultReceiver.Receiver {
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    	switch (resultCode) { 
    	  // The instanceof check also covers subclasses of NoAuthMetricsActivity, which neither
    	  // log out nor log the error.
    	  case 3: if (resultData != null && !(this instanceof NoAuthMetricsActivity)) {
    	  	ErrorData err = ErrorData.createFromBundle(resultData);

    	  	if (err != null) {
    	  		switch (err.getCode()) {
    	  		  case 2004:
    	  			  // With no break after the last case, logout is followed by the same log line
    	  			  // as any other error.
    	  			  handleLogout();
    	  		}

    	  		Log.e("AM", "Error code: " + err.getCode() + " severity: " + err.getSeverity() + " message: "
    	  			+ err.getMessage());
    	  	}
    	  }
    	}
    }

    /**
     * A screen that set the shared title bar releases it when destroyed, so the static field no
     * longer keeps the screen alive.
     */
    @Override
    protected void onDestroy() {
        // The context check ensures only the screen that owns the title bar clears it; a newer
        // owner's bar is kept.
        if (Globals.sTitleBarView != null && Globals.sTitleBarView.getContext() == this) {
            Globals.sTitleBarView = null;
        }
        super.onDestroy();
    }
    
    private void handleLogout() {
    	ProfileManager.get(this).invalidateAuthTokens();
    	this.finish();
    	C2DMUtils.clearNotifications();
    	C2DMUtils.unregisterWithC2DM(this);
      Globals.setSelectedTab(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);		 
			Intent welcome = new Intent(this, WelcomeSelectSignupActivity.class);
			// REORDER_TO_FRONT brings an existing welcome screen forward instead of stacking a
			// second one.
			welcome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(welcome);
    }
}
