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
 * Specialized handler to process the arrays returned by the GET followed_list request.
 * 
 */
public class FollowedListHandler extends JSONHandler {

    private static final String FOLLOWED_LIST = "followed_list";


    /**
     * Constructor.
     */
    public FollowedListHandler() {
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
            throws IOException, JSONException, XmlPullParserException {
        super.parse(json, resolver);

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        
        if (json != null) {
            JSONObject response = json.optJSONObject("response");

            if (response != null) {
                JSONObject data = response.optJSONObject("data");

                if (data != null) {
                    JSONArray followedList = data.optJSONArray(FOLLOWED_LIST);

                    if (followedList != null) {
                        parseFollowedList(resolver, batch, followedList);
                    }
                }
            }
        }
        
        // An empty batch is returned when response, data or followed_list is missing.
        return batch;
    }

    
    /**
     * Parses the followed_list array of user items.
     * 
     * @param resolver
     *            ContentResolver (will be used for query requests)
     * @param batch
     *            List of ContentProviderOperations
     * @param list
     *            Array of user items
     */
    private void parseFollowedList(ContentResolver resolver, ArrayList<ContentProviderOperation> batch,
            JSONArray list) {

        int len = list.length();

        for (int j = 0; j < len; j++) {

            // Array items that are not JSON objects are skipped.
            JSONObject user = list.optJSONObject(j);

            if (user != null) {
                // Each user gets a fresh UserHandler, and the same batch is handed to it, so the
                // users' operations end up in the list that parse returns.
                new UserHandler().parseUserItem(resolver, batch, user, false);
            }
        }

    }
}
