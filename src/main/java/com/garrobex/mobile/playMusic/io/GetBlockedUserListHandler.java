/*
 * Turns the blocked-users part of a JSON response into content-provider operations. parse walks
 * response, data and blocked_list, then hands each user object to a fresh UserHandler that appends
 * its operations to one shared batch. A null object or any missing level yields an empty batch.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class GetBlockedUserListHandler extends JSONHandler {

	private static final String BLOCKED_LIST = "blocked_list";

	public GetBlockedUserListHandler() {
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
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					JSONArray blockedList = data.optJSONArray(BLOCKED_LIST);
					// Skipped when blocked_list is absent or not an array, which leaves the batch
					// empty.
					if(blockedList!=null){
						parseBlockedList(resolver, batch, blockedList);
					}
				}
			}
		}

		return batch;
	}

	private void parseBlockedList(ContentResolver resolver,
			ArrayList<ContentProviderOperation> batch, JSONArray list) {
		int len = list.length();
		for (int j = 0; j < len; j++) {
			JSONObject user = list.optJSONObject(j);
			// Elements that are not objects come back null from optJSONObject and are skipped, so
			// one bad element does not fail the whole list.
			if(user!=null){
				UserHandler handler = new UserHandler();
				handler.parseUserItem(resolver, batch, user, true);
			}
			
		}
	}

}
