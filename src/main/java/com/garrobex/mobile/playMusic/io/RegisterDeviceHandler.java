/*
 * Parses a device-registration reply by wrapping response.data in RegisterDeviceData and storing
 * it in the result bundle under "data". It never adds operations and returns an empty batch.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for RegisterDevice API.
 *
 */
public class RegisterDeviceHandler extends JSONHandler {
	
	private static final String DATA = "data";

	public RegisterDeviceHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json,
		ContentResolver resolver) throws IOException, JSONException,
		XmlPullParserException {

		super.parse(json, resolver);
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();


		if (json != null) {
			final JSONObject response = json.optJSONObject("response");
			if( response != null){
				final JSONObject data = response.optJSONObject(DATA);
				// parseJSON returns null when the data object is absent, and that is the only case
				// the check below skips; a data object with no sender id is still stored, with an
				// empty id.
				final RegisterDeviceData resultData = RegisterDeviceData.parseJSON(data);
				if( resultData != null) {
					mResultBundle.putParcelable(DATA, resultData);
				}
			}
		}
		return batch;
	}

}
