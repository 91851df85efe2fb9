/*
 * Copies the data object of an auth URL response into a GetAuthUrlData and places it in the result
 * bundle under "data". The returned operation list is always empty.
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
 * Handler for returning oAuth URL requests. Unlike other requests this one doesn't return values to
 * store in the database - only returning the results is required.
 * 
 */
public class GetAuthUrlHandler extends JSONHandler {

    private static final String DATA = "data";

    public GetAuthUrlHandler() {
        super("com.garrobex.mobile.playMusic");
    }


    @Override
    public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver)
            throws IOException, JSONException, XmlPullParserException {
        super.parse(json, resolver);

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        if (json != null) {
            JSONObject response = json.optJSONObject("response");

            if (response != null) {
                JSONObject data = response.optJSONObject(DATA);

                // When the data object is missing, parseJSON returns null and nothing is put in
                // the bundle.
                GetAuthUrlData resultData = GetAuthUrlData.parseJSON(data);

                if (resultData != null) {
                    mResultBundle.putParcelable(DATA, resultData);
                }
            }
        }

        return batch;
    }


    /**
     * Builds a SearchUsersData.UserData from a user entry, with the following, pending-request and
     * user-blocked flags fixed to false. play_count is read directly from the entry and defaults
     * to 0.
     */
    public void parseUserItem(SearchUsersData resultData, JSONObject entry) {

        if (entry != null) {
            resultData.addUser(new SearchUsersData.UserData(entry.optString("id"), entry
                    .optString("username"), entry.optString("firstname"), entry
                    .optString("lastname"), false, false, entry.optBoolean("_profile_is_private"), entry
                    .optBoolean("_i_can_view_profile"), entry.optBoolean("_i_am_blocked"), false, entry
                    .optString("image"), entry.optInt("facebook_connected") > 0, entry
                    .optInt("twitter_connected") > 0, entry.optInt("aol_connected") > 0, entry
                    .optInt("play_count", 0)));
        }

    }
}
