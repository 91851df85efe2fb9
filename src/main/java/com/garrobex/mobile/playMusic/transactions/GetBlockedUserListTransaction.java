/*
 * Fetches the list of users the current account has blocked.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetBlockedUserListTransaction extends Transaction {

	private static final String GET_BLOCKED_LIST_URL = "https://" + Globals.sPlayUrlBase + "/users/getBlockList";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     */
    public GetBlockedUserListTransaction(Context context, JSONHandler jsonHandler) {
        // Adds no parameters of its own; only the fixed endpoint distinguishes this request.
        super(context, jsonHandler, GET_BLOCKED_LIST_URL);
    }

}
