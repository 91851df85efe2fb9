/*
 * Fetches one page of the users followed by the given user.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetFollowedListTransaction extends Transaction {

	private static final String GET_FOLLOWED_LIST_URL = "https://" + Globals.sPlayUrlBase + "/users/getFollowedList";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     */
    public GetFollowedListTransaction(Context context, JSONHandler jsonHandler, String userId, int limit, int page) {
        super(context, jsonHandler, GET_FOLLOWED_LIST_URL);
        appendString("user_id", userId);

        // Unlike the timestamp checks in the other requests, this test sends any non-zero value,
        // so a negative limit is still sent.
        if(limit != 0)
            appendString("limit", String.valueOf(limit));

        // A page of 0 is omitted, leaving the page number to the server.
        if(page != 0)
            appendString("page", String.valueOf(page));
    }

}
