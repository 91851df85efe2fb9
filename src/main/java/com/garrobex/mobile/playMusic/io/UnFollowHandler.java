/*
 * Reads a server reply to an unfollow request and returns one update that sets the user row's
 * followed flag. The flag becomes 0 only on a success status and is 1 otherwise. The status and
 * the user id are also written to the inherited result bundle.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class UnFollowHandler extends JSONHandler {

	private String mUserId;
	private String mStatus;
	private static final String SUCCESS = "success";
	private static final String FAIL = "fail";

	public UnFollowHandler(String userId) {
		super("com.garrobex.mobile.playMusic");
		mUserId = userId;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject jsonObject, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException {
		super.parse(jsonObject, resolver);

		// The id is put into the bundle before any JSON checks, so it is there even when the
		// object is null and the batch comes back empty.
		mResultBundle.putString("id", mUserId);

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (jsonObject != null) {
			// getJSONObject throws JSONException when "response" is missing instead of returning
			// null.
			final JSONObject jResponse = jsonObject.getJSONObject("response");
			if (jResponse != null) {
				final JSONObject jData = jResponse.optJSONObject("data");
				if (jData != null) {
					mStatus = jData.optString("unfollow_status", FAIL);
				} else {
					mStatus = FAIL;
				}

				final ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(Contract.User.buildUri(mUserId));

				// The match is case-insensitive. Any other value, including the FAIL default used
				// when data is missing, leaves the user marked as followed.
				if (mStatus.equalsIgnoreCase(SUCCESS)) {
					updateBuilder.withValue("followed", (short) 0);//unfollow user in user table
				} else {
					updateBuilder.withValue("followed", (short) 1);//couldnt unfollow on server - remain followed
				}
				batch.add(updateBuilder.build());

				mResultBundle.putString("unfollow_status", mStatus);

			}
		}

		return batch;
	}

	public String getStatus() {
		return mStatus;
	}

}
