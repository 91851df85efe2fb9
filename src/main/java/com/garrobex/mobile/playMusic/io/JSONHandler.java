package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parent of the JSON response handlers. A handler turns a response into content provider
 * operations, which parseAndApply applies, and into a result Bundle for the screens. An error
 * reported by the server ends up in that Bundle as ErrorData.
 */
public abstract class JSONHandler {

	private final String mAuthority;

	/**
	 * Values for the screens, returned by getResultBundle.
	 */
	protected Bundle mResultBundle = new Bundle();

	/**
	 * The server error of the response, or null when there is none.
	 */
	protected ErrorData mErrorData;

	public JSONHandler(String authority) {
		mAuthority = authority;
	}

	/**
	 * Records the server error of the response in mErrorData. The error is either an "error"
	 * object under response.data, or a "fail" or "error" status of the response itself, whose
	 * code, severity and msg sit beside the status. Objects without a "response" wrapper, such as
	 * the user objects other handlers pass in, never carry an error. Subclasses call this first
	 * and return their operations.
	 *
	 * @param json
	 *            The response, may be null
	 * @param resolver
	 *            ContentResolver (will be used for query requests), may be null
	 * @return no operations
	 */
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver)
			throws IOException, JSONException, XmlPullParserException {
		if (json != null) {
			JSONObject response = json.optJSONObject("response");
			if (response != null) {
				JSONObject data = response.optJSONObject("data");
				JSONObject error = (data != null) ? data.optJSONObject("error") : null;
				String status = response.optString("status");
				if (error != null) {
					mErrorData = ErrorData.parseJSON(error);
				} else if (status.equals("fail") || status.equals("error")) {
					mErrorData = ErrorData.parseJSON(response);
				}
			}
		}
		return new ArrayList<ContentProviderOperation>();
	}

	/**
	 * Parses the response and applies the resulting operations to the content provider.
	 */
	public void parseAndApply(JSONObject json, ContentResolver resolver)
			throws HandlerException, JSONException, IOException {
		try {
			ArrayList<ContentProviderOperation> batch = parse(json, resolver);
			resolver.applyBatch(mAuthority, batch);
		} catch (XmlPullParserException e) {
			throw new HandlerException("Malformed response", e);
		} catch (RemoteException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		}
	}

	/**
	 * Parses the response for the result Bundle only; nothing is applied.
	 */
	public void parseSimple(JSONObject json) throws HandlerException, JSONException, IOException {
		try {
			parse(json, null);
		} catch (XmlPullParserException e) {
			throw new HandlerException("Malformed response", e);
		}
	}

	/**
	 * @return the values parsed for the screens, with the ErrorData fields when the server
	 *         reported an error
	 */
	public Bundle getResultBundle() {
		ErrorData.writeToBundle(mErrorData, mResultBundle);
		return mResultBundle;
	}

	/**
	 * A failed transaction. The message is what callers test (for example "Network Error"), and
	 * toString starts with it, as the screens match the text they are sent by its start.
	 */
	public static class HandlerException extends Exception {

		public HandlerException(String message) {
			super(message);
		}

		public HandlerException(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public String toString() {
			if (getCause() != null) {
				return getMessage() + ": " + getCause();
			}
			return getMessage();
		}
	}
}
