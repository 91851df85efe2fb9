/*
 * Extracts the settings object at response.data.value of a JSON reply, converts it with
 * GetSettingsData.parseJSON and returns it through mResultBundle under the key data. No
 * content-provider operations are produced, so the returned batch is always empty.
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
 * A {@link JSONHandler} that parses the get-settings response into
 * {@link GetSettingsData}.
 */
public class GetSettingsHandler extends JSONHandler {

	private static final String VALUE = "value";
	private static final String DATA = "data";

	public GetSettingsHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object,
			ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException {
		super.parse(object, resolver);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (object != null) {
			JSONObject response = object.optJSONObject("response");
			if (response != null) {
				JSONObject data = response.optJSONObject(DATA);

				if (data != null) {
					JSONObject value = data.optJSONObject(VALUE);

					// parseJSON returns null when value is missing or not an object, and in that
					// case nothing is put in the bundle.
					GetSettingsData resultData = GetSettingsData
							.parseJSON(value);

					if (resultData != null) {
						mResultBundle.putParcelable("data", resultData);
					}

				}
			}

		}

		return batch;
	}
}
