/*
 * Turns a JSON reply to a reject-follow request into at most one content-provider update. When
 * `response.data` exists, holds no `error` object and has `approval_status` equal to REJECTED in
 * any case, the user row for the id given at construction gets `_pending_request_to_follow_me` set
 * to 0. The base `parse` runs first. In every other case the returned batch is empty.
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

public class RejectFollowRequestHandler extends JSONHandler{

	private String mUserId;
	
	private final static String APPROVAL_STATUS = "approval_status";
	private final static String REJECTED = "REJECTED";
	
	public RejectFollowRequestHandler(String userId){
		super("com.garrobex.mobile.playMusic");
		mUserId = userId;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException {
		super.parse(json, resolver);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		
		if (json != null) {
			JSONObject response = json.optJSONObject("response");
			if (response != null) {
				JSONObject data = response.optJSONObject("data");
				if (data != null && data.optJSONObject("error") == null) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(Contract.User.buildUri(mUserId));
					

					// `optString` gives an empty string for a missing key, so a reply without a
					// status never matches, and the builder made above is dropped without being
					// added.
					if (data.optString(APPROVAL_STATUS).equalsIgnoreCase(REJECTED)){
						builder.withValue("_pending_request_to_follow_me", (short) 0);
						batch.add(builder.build());
					}					
				}
			}
		}
		
		return batch;
	}	
}
