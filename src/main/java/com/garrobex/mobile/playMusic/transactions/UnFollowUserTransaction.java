package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that unfollows a user.
 * ----------------------------------------------------------------------------------------------------
 * Property                 Description
 * ----------------------------------------------------------------------------------------------------
 * user_to_unfollow         The id of the user to unfollow
 * 
 */

public class UnFollowUserTransaction extends Transaction {

	private static final String UNFOLLOW_USER_URL = HTTPS + Globals.sPlayUrlBase + "/users/unfollow";

    public UnFollowUserTransaction(Context context,JSONHandler handler, String user_to_unfollow_id){
        super(context,handler,UNFOLLOW_USER_URL);
        // Added after the inherited session and auth fields. A null or empty id leaves this part
        // out when the request is posted.
        appendString("user_to_unfollow", user_to_unfollow_id);
    }

}
