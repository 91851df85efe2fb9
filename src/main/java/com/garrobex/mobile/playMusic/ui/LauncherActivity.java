/*
 * Entry screen that shows the splash screen if Globals reports it has not been shown yet, then
 * opens the main pager screen in a fresh task and finishes itself.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.utils.Utils;

public class LauncherActivity extends NoAuthMetricsActivity {
    private final static String TAG = "PLAY:LauncherActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Utils.logAppBuildInfo(this);
        
        if (!Globals.wasSplashScreenShown()) {
            Log.i(TAG, "Launching SplashActivity");
            // The splash result is not checked; any return leads to proceed.
            startActivityForResult(new Intent(LauncherActivity.this, SplashActivity.class), 0);
        } else {
            proceed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        proceed();
    }

    private void proceed() {
        finish();
        Log.i(TAG, "proceed - Launching MusicActivity");

        Intent testIntent = new Intent(this, PlayMainViewPagerActivity.class);
        // These flags clear the existing task, so the main screen starts as the only screen in it.
        testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // turn on music view, and clear anything else

        startActivity(testIntent);
    }
}
