/*
 * Parses a user-search reply into a `SearchUsersData` stored in the result bundle under "data".
 * The returned batch is always empty, so no database rows change. The requested text and page come
 * from the constructor, the totals from `response.data`, and each object in the `data` array
 * inside it becomes one `UserData` through `parseUserItem`.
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

public class SearchUsersHandler extends JSONHandler {

	private static final String USERS_DATA = "data";	
	private int mLimit;
	private int mPage;
	private String mText;
	private final static String STATS = "stats";
	
	public SearchUsersHandler(String text,int limit, int page)
	{				
		super("com.garrobex.mobile.playMusic");
		mText =text;
		mLimit = limit;
		mPage = page;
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
									
				if (data != null) {
					SearchUsersData resultData = new SearchUsersData();
					resultData.setRequestedPage(mPage);
					resultData.setRequestedSearchText(mText);
					// `optInt` yields 0 for a missing or non-numeric key, so an incomplete reply
					// reports zero counts rather than failing.
					resultData.setTotalCount(data.optInt("total_count"));
					resultData.setThisPageCount(data.optInt("this_page_count"));
					
					if (data != null) {
						
                        JSONArray usersData = data.optJSONArray(USERS_DATA);

						if (usersData != null) {
							int len = usersData.length();
							JSONObject usersDataItem = null;

							for (int i = 0; i < len; i++) {
								// `optJSONObject` returns null for an element that is not an
								// object; `parseUserItem` skips null, so the user list can be
								// shorter than `len`.
								usersDataItem = usersData.optJSONObject(i);
								parseUserItem(resultData, usersDataItem);
							}
						}	
					}
					
					// Only reached when `response.data` exists; otherwise the bundle has no "data"
					// entry, and callers must allow for that.
					mResultBundle.putParcelable("data", resultData);		
				}
			}
		}

		return batch;
	}
	
	/**
	 * Relationship flags default to false when absent. Connection flags are read as ints, so
	 * `"facebook_connected": 1` gives true and 0 or a missing key gives false. The play count
	 * comes from a nested stats object and is 0 when that object or its `play_count` is missing.
	 */
	public void parseUserItem(SearchUsersData resultData, JSONObject user)
	{
		if (user != null){

			int playCount = 0;
			
			if (user.optJSONObject(STATS) != null)
			{
				playCount = user.optJSONObject(STATS).optInt("play_count", 0);
			}
			
			resultData.addUser(new SearchUsersData.UserData(
					user.optString("id"),
					user.optString("username"),
					user.optString("firstname"),
					user.optString("lastname"),
					user.optBoolean("_i_am_following"),
					user.optBoolean("_i_have_pending_request_to_follow_this_user"),
					user.optBoolean("_profile_is_private"),
					user.optBoolean("_i_can_view_profile"),
					user.optBoolean("_i_am_blocked"),					
					user.optBoolean("_user_is_blocked"),	
					user.optString("image"),	
					user.optInt("facebook_connected") > 0,
					user.optInt("twitter_connected") > 0,
					user.optInt("aol_connected") > 0,
					playCount
					));	
				
		}						
	}
}
