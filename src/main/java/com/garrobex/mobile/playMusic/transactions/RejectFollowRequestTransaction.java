package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that rejects a follow request.
 * ----------------------------------------------------------------------------------------------------
 * Property                 Description
 * ----------------------------------------------------------------------------------------------------
 * user_id                  The id of the user whose request is rejected
 * 
 */

public class RejectFollowRequestTransaction extends Transaction {

	private static final String REJECT_FOLLOW_URL = HTTPS + Globals.sPlayUrlBase + "/users/rejectFollowRequest";
    public RejectFollowRequestTransaction(Context context,JSONHandler handler, String user_to_reject_id){
        // The session and auth fields are set first. The id is stored as passed, and a null or
        // empty one is dropped when the request is posted.
        super(context,handler,REJECT_FOLLOW_URL);
        appendString("user_id", user_to_reject_id);
    }

}
