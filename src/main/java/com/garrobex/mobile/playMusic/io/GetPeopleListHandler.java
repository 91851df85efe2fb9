/*
 * Parses a following or follower list from a JSON response into a SearchUsersData object, which is
 * returned through mResultBundle under the key data rather than through the content provider. The
 * constructor picks which array key to read, and parse walks response and data to that array.
 * parseUserItem turns each user object into a UserData entry. The returned operation list is
 * always empty.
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

/**
 * 
 * Handler for people list following and follower.
 * 
 */
public class GetPeopleListHandler extends JSONHandler {

	private static final String FOLLOWING_LIST = "followed_list";
	private static final String FOLLOWER_LIST = "follower_list";
	private static final String USERS_DATA = "data";
	private static final String STATS = "stats";
	/**
	 * Set once in the constructor: followed_list when isFollowing is true, otherwise
	 * follower_list.
	 */
	private String mDataTag;

	public GetPeopleListHandler(boolean isFollowing) {
		super("com.garrobex.mobile.playMusic");
		mDataTag = FOLLOWING_LIST;
		if (!isFollowing)
			mDataTag = FOLLOWER_LIST;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object,
			ContentResolver resolver) throws XmlPullParserException,
			IOException, JSONException {

		super.parse(object, resolver);

		if (object != null) {
			JSONObject response = object.optJSONObject("response");

			if (response != null) {
				JSONObject data = response.optJSONObject(USERS_DATA);

				SearchUsersData resultData = new SearchUsersData();

				// The bundle entry is set only when the chosen key exists, and it is then set even
				// if the value is not an array, which gives an empty result.
				if (data != null && data.has(mDataTag)) {
					JSONArray array = data.optJSONArray(mDataTag);
					if (array != null) {
						int len = array.length();
						for (int i = 0; i < len; i++) {
							JSONObject entry = array.optJSONObject(i);
							parseUserItem(resultData, entry);
						}
					}
					mResultBundle.putParcelable("data", resultData);
				}

			}
		}
		return Lists.newArrayList();

	}

	public void parseUserItem(final SearchUsersData resultData,
			JSONObject userItem) {
		if (userItem != null) {
			// The play count stays 0 when stats is missing or has no play_count.
			int plays = 0;
			if (userItem.optJSONObject(STATS) != null)
				plays = userItem.optJSONObject(STATS).optInt("play_count", 0);

			// Missing string keys become empty strings and missing flags become false. A connected
			// flag is true only for a positive integer, so 1 gives true while 0 or an absent key
			// gives false.
			SearchUsersData.UserData userData = new SearchUsersData.UserData(
					userItem.optString("id"),
					userItem.optString("username"),
					userItem.optString("firstname"),
					userItem.optString("lastname"),
					userItem.optBoolean("_i_am_following"),
					userItem.optBoolean("_i_have_pending_request_to_follow_this_user"),
					userItem.optBoolean("_profile_is_private"),
					userItem.optBoolean("_i_can_view_profile"),
					userItem.optBoolean("_i_am_blocked"),
					userItem.optBoolean("_user_is_blocked"),
					userItem.optString("image"),
					userItem.optInt("facebook_connected") > 0,
					userItem.optInt("twitter_connected") > 0,
					userItem.optInt("aol_connected") > 0,
					plays);

			resultData.addUser(userData);
		}
	}
}
