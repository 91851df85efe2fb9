package com.garrobex.mobile.core.logging;

import android.util.Log;

/**
 * Application-wide logging over android.util.Log. Debug lines are written only while D is set;
 * errors always are.
 */
public final class Logger {

	/**
	 * Debug logging on or off; callers test it before building a debug message.
	 */
	public static boolean D = false;

	private static String sAppTag;

	private Logger() {
	}

	/**
	 * Sets the application tag put in front of every caller's tag, e.g. "Play/PLAY:Globals".
	 */
	public static void init(String appTag) {
		sAppTag = appTag;
	}

	public static void enableLogging(boolean enable) {
		D = enable;
	}

	public static void d(String tag, String msg) {
		if (D) {
			Log.d(tag(tag), msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag(tag), msg, t);
	}

	private static String tag(String tag) {
		return sAppTag == null ? tag : sAppTag + "/" + tag;
	}
}
