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

/**
 * Handler for following requests. Essentially just updates the Followed state for the user. For
 * requests that are not successful the pending request flag is set.
 * 
 */
public class FollowHandler extends JSONHandler {

    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String PENDING = "pending";

    private String mUserId;
    private String mStatus;

    /**
     * Constructor
     */
    public FollowHandler(String userId) {
        super("com.garrobex.mobile.playMusic");
        mUserId = userId;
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

        // The user id is returned even when the response carries no data.
        mResultBundle.putString("id", mUserId);

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        if (json != null) {
            // Unlike the other handlers, this throws JSONException when 'response' is missing or
            // is not an object.
            JSONObject response = json.getJSONObject("response");

            if (response != null) {
                JSONObject data = response.optJSONObject("data");

                if (data != null) {
                    // A missing data object or a missing follow_status is treated as "fail".
                    mStatus = data.optString("follow_status", FAIL);
                } else {
                    mStatus = FAIL;
                }
                mResultBundle.putString("follow_status", mStatus);


                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(Contract.User.buildUri(mUserId));
                if (mStatus.equalsIgnoreCase(PENDING)) {
                    builder.withValue("_i_have_pending_request_to_follow_this_user", (short) 1);
                }

                // Comparisons ignore case. Any status other than success, pending included, sets
                // followed to 0 and the pending flag to 1. Success sets followed to 1 and leaves
                // the pending flag as it was.
                if (mStatus.equalsIgnoreCase(SUCCESS)) {
                    builder.withValue("followed", (short) 1);
                } else {
                    builder.withValue("followed", (short) 0);
                    builder.withValue("_i_have_pending_request_to_follow_this_user", (short) 1);
                }

                batch.add(builder.build());

            }
        }

        return batch;
    }


    public String getStatus() {
        return mStatus;
    }
}
