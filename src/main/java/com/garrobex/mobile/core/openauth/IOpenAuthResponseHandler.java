package com.garrobex.mobile.core.openauth;

/**
 * Receives the answer to an OpenAuthRequest, on the main thread.
 */
public interface IOpenAuthResponseHandler {

	void onResponseCompleted(OpenAuthResponse response);
}
