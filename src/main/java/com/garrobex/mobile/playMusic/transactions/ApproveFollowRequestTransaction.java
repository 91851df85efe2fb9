/*
 * Approves a pending follow request from the given user by posting their id to the approve
 * endpoint.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class ApproveFollowRequestTransaction extends Transaction {

    private static final String APPROVE_FOLLOW_URL = "https://" + Globals.sPlayUrlBase + "/users/approveFollowRequest";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     * @param userId
     */
    public ApproveFollowRequestTransaction(Context context, JSONHandler jsonHandler, String userId) {
        super(context, jsonHandler, APPROVE_FOLLOW_URL);

        // user_id is appended unconditionally, with no null or empty check on userId.
        appendString("user_id", userId);
    }

}
