package com.garrobex.mobile.playMusic.ui;

import android.os.Bundle;
import android.os.Handler;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;

/**
 * Splash screen shown once per run from LauncherActivity. It finishes after DELAY_MS, and its
 * return lets LauncherActivity go on to the main screen.
 */
public class SplashActivity extends MetricsActivity {

    private static final int DELAY_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Globals.setWasSplashScreenShown();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DELAY_MS);
    }
}
