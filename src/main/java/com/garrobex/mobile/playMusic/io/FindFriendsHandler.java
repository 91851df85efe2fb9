/*
 * Reads the users array of a find friends response into a FindFriendsData parcelable and stores it
 * in the result bundle under "data" for the caller. No database operations are produced, so parse
 * always returns an empty list.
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
 * Handler for find friends requests
 * 
 */
public class FindFriendsHandler extends JSONHandler {

    // Response keys
    private static final String USERS = "users";
    /**
     * Used both to look up the response's data object and as the key in the result bundle.
     */
    private static final String USERS_DATA = "data";
    private static final String STATS = "stats";


    /**
     * Constructor
     * 
     */
    public FindFriendsHandler(String network) {
        super("com.garrobex.mobile.playMusic");
    }


    /**
     * Parses JSON response and returns database operations.
     * 
     * @param json
     *            The JSON string contents
     * @param resolver
     *            ContentResolver (will be used for query requests)
     * @return List of ContentProviderOperations
     * @throws IOException
     * @throws JSONException
     */
    @Override
    public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver)
            throws XmlPullParserException, IOException, JSONException {
        super.parse(json, resolver);

        if (json != null) {
            JSONObject response = json.optJSONObject("response");

            if (response != null) {
                JSONObject data = response.optJSONObject(USERS_DATA);

                FindFriendsData resultData = new FindFriendsData();

                // The result is stored only when data holds a users key. An empty users array, or
                // a users value that is not an array, still stores an empty FindFriendsData.
                if (data != null && data.has(USERS)) {

                    JSONArray array = data.optJSONArray(USERS);

                    if (array != null) {
                        int len = array.length();

                        for (int i = 0; i < len; i++) {
                            JSONObject entry = array.optJSONObject(i);
                            parseUserItem(resultData, entry);
                        }

                    }



                    mResultBundle.putParcelable(USERS_DATA, resultData);

                }
            }
        }

        // Returned empty because this request writes nothing to the database.
        return Lists.newArrayList();
    }


    /**
     * Null entries are skipped. play_count is read from the nested stats object and is 0 when
     * stats or the count is missing.
     */
    public void parseUserItem(FindFriendsData resultData, JSONObject entry) {

        if (entry != null) {
            int playCount = 0;
            if (entry.optJSONObject(STATS) != null) {
                playCount = entry.optJSONObject(STATS).optInt("play_count", 0);
            }
            // Each network flag is an int turned into a boolean by a greater-than-zero test:
            // facebook_connected 2 gives true, while 0 or missing gives false.
            resultData.addUser(new SearchUsersData.UserData(entry.optString("id"), entry
                    .optString("username"), entry.optString("firstname"), entry
                    .optString("lastname"), entry.optBoolean("_i_am_following"), entry
                    .optBoolean("_i_have_pending_request_to_follow_this_user"), entry.optBoolean("_profile_is_private"), entry
                    .optBoolean("_i_can_view_profile"), entry.optBoolean("_i_am_blocked"), entry
                    .optBoolean("_user_is_blocked"), entry.optString("image"), entry
                    .optInt("facebook_connected") > 0, entry.optInt("twitter_connected") > 0,
                    entry.optInt("aol_connected") > 0, playCount));
        }

    }

}
