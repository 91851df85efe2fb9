/*
 * Reads response.data.success from a username check into a boolean field and the inherited result
 * bundle. It produces no provider operations.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateUsernameHandler extends JSONHandler {

	private boolean mIsSuccess;
	public static final String SUCCESS = "success";

	public ValidateUsernameHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject jsonObject, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException {
		super.parse(jsonObject, resolver);

		if (jsonObject != null) {
			final JSONObject jResponse = jsonObject.optJSONObject("response");
			if (jResponse != null) {
				final JSONObject jData = jResponse.optJSONObject("data");
				if (jData != null) {
					// Missing or non-boolean values give false, and the field keeps that value
					// until another parse sets it.
					mIsSuccess = jData.optBoolean(SUCCESS);
					mResultBundle.putBoolean(SUCCESS, mIsSuccess);
				}
			}
		}

		// Callers get null here, not an empty batch, and the result is only in the bundle and
		// isSuccess.
		return null;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

}
