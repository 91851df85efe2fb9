package com.garrobex.mobile.core.openauth;

/**
 * The answer to a sign-in: the HTTP status, the service's own status and, on success, the
 * session it opened.
 */
public class OpenAuthResponse {

	/**
	 * HTTP status code, 0 when no answer arrived.
	 */
	public int httpStatusCode;

	/**
	 * HTTP status text, or the failure text (starting "Network Error") when no answer arrived.
	 */
	public String httpStatusText;

	/**
	 * The service's status code, 200 on success.
	 */
	public int statusCode;

	/**
	 * The service's status text, e.g. why a sign-in was refused.
	 */
	public String statusText;

	public String sessionKey;

	public String authToken;

	/**
	 * The service's clock, in seconds.
	 */
	public long hostTime;
}
