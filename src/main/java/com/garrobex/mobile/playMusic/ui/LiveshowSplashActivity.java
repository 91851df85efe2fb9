/*
 * Shows a splash layout, then opens the URL passed in EXTRA_START_SHOW_URL with an ACTION_VIEW
 * intent. The launch happens after DELAY_MS through a posted runnable, or at once when handleClick
 * runs. onDestroy removes pending callbacks so the delayed launch cannot fire after the activity
 * is gone.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.R;

public class LiveshowSplashActivity extends MetricsActivity {

    /**
     * Five seconds before the automatic launch.
     */
    private static final int DELAY_MS = 5000;

    public static final String EXTRA_START_SHOW_URL = "startShowUrl";

    private Uri mUri;

    /**
     * Set on tap so the delayed runnable, which stays posted until the activity is destroyed, does
     * not launch a second time.
     */
    private boolean mRunnableCancelled;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveshow_splash);

        final Intent intent = getIntent();
        // With no intent no Handler is made, so nothing is posted and onDestroy's null check skips
        // the cleanup.
        if (intent != null) {
            String urlString = intent.getStringExtra(EXTRA_START_SHOW_URL);
            if (urlString != null) {
                mUri = Uri.parse(urlString);
            }
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mRunnableCancelled) {
                        launchUri();
                    }
                }
            }, DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Launches at once; the flag stops the still-posted runnable from launching again if the
     * activity is still alive when it fires.
     */
    public void handleClick(View view) {
        mRunnableCancelled = true;
        launchUri();
    }

    private void launchUri() {
        // finish() runs only after a launch, so with no URL the splash stays on screen until the
        // user leaves it.
        if (mUri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, mUri));
            finish();
        }
    }

}
