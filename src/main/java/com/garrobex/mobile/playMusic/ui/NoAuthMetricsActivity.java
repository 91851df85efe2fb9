package com.garrobex.mobile.playMusic.ui;

/**
 * Base of the screens that need no sign-in. PlayMetricsActivity skips its server error handling
 * (error 2004 logs the user out) for these screens.
 */
public class NoAuthMetricsActivity extends PlayMetricsActivity {
}
