package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

/**
 * Placeholder shown while a list is empty: a label, with a spinner beside it while loading. It
 * inflates the progress_view layout into itself.
 */
public class ProgressView extends LinearLayout {

    private ProgressBar mIndicator;
    private TextView mLabel;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.progress_view, this);
        mIndicator = (ProgressBar) findViewById(R.id.progress_view_indicator);
        mLabel = (TextView) findViewById(R.id.progress_view_label);
    }

    public void setTitle(String title) {
        mLabel.setText(title);
    }

    public void showProgress() {
        mIndicator.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mIndicator.setVisibility(View.GONE);
    }
}
