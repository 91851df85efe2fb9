package com.cyvonix.android.api.services;

import android.os.Build;

/** Settings shared by the Rdio API and the Rdio app */
public final class RdioCommonAPI {
	/** User-Agent sent with every request to the Rdio web API */
	public static String userAgent = "Android/" + Build.VERSION.RELEASE;
}
