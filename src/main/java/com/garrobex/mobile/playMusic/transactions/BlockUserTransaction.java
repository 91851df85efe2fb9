/*
 * Asks the server to block one user, identified by the id passed in.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class BlockUserTransaction extends Transaction {

	private static final String BLOCK_USER_URL = "https://" + Globals.sPlayUrlBase + "/users/block";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     * @param userId
     */
    public BlockUserTransaction(Context context, JSONHandler jsonHandler, String userId) {
        super(context, jsonHandler, BLOCK_USER_URL);

        // The server parameter is user_to_block, not user_id as in the other user endpoints.
        appendString("user_to_block", userId);
    }

}
