/*
 * Follows a single user, identified by the id passed in.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class FollowUserTransaction extends Transaction {

    private static final String FOLLOW_USER_URL = "https://" + Globals.sPlayUrlBase + "/users/follow";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     * @param userId
     */
    public FollowUserTransaction(Context context, JSONHandler jsonHandler, String userId) {
        super(context, jsonHandler, FOLLOW_USER_URL);

        // The parameter name is user_to_follow, and userId is appended without any check.
        appendString("user_to_follow", userId);
    }

}
