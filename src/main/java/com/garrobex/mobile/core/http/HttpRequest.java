package com.garrobex.mobile.core.http;

/**
 * HTTP settings shared by the core library's requests.
 */
public class HttpRequest {

	private static String sUserAgent;

	/**
	 * Sets the User-Agent header value the core library's requests send.
	 */
	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	public static String getUserAgent() {
		return sUserAgent;
	}
}
