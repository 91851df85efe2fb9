/*
 * Follows a batch of users in one request, sending the caller's string as users_to_follow.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class FollowAllUsers extends Transaction {

    private static final String FOLLOW_ALL_USER_URL = "https://"+Globals.sPlayUrlBase + "/users/followBatch";

    public FollowAllUsers(Context context, JSONHandler jsonHandler, String username) {
        super(context, jsonHandler, FOLLOW_ALL_USER_URL);

        // The string is passed through unchanged; any list formatting is the caller's job.
        appendString("users_to_follow", username);
    }
}
