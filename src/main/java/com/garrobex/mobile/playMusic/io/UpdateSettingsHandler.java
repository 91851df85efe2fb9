/*
 * Reads the status of a settings update from response.data.status and copies it into the inherited
 * result bundle. It never adds provider operations, so the returned batch is always empty.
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

public class UpdateSettingsHandler extends JSONHandler {

	private String mStatus;
	private static final String FAIL = "fail";
	

	public UpdateSettingsHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject jsonObject, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException {
		super.parse(jsonObject, resolver);
		
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (jsonObject != null) {
			final JSONObject jResponse = jsonObject.getJSONObject("response");
			if (jResponse != null) {
				final JSONObject jData = jResponse.optJSONObject("data");
				if (jData != null) {
					// A missing status key and a missing data object both give "fail", so the
					// bundle value is never null once the response is present.
					mStatus = jData.optString("status", FAIL);
				} else {
					mStatus = FAIL;
				}

				mResultBundle.putString("status", mStatus);

			}
		}

		return batch;
	}

	public String getStatus() {
		return mStatus;
	}

}
