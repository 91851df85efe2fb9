package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.R;

/**
 * Tells how songs play through Rdio, with a button that opens the market page of the Rdio app to
 * subscribe.
 */
public class AboutRdioActivity extends MetricsActivity {

    private static final String RDIO_MARKET_URL = "market://details?id=com.cyvonix.android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rdio_about);

        ((ViewTitle) findViewById(R.id.rdio_about_title)).setText(getString(R.string.about_rdio));

        findViewById(R.id.about_rdio_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RDIO_MARKET_URL)));
            }
        });
    }
}
