package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
A network transaction that unblocks a user.
            
* ----------------------------------------------------------------------------------------------------
* Property                 Description
* ----------------------------------------------------------------------------------------------------
* user_to_unblock		 The id of the user to unblock	
*
*/

public class UnblockUserTransaction extends Transaction{

	private static final String UNBLOCK_USER_URL = HTTPS + Globals.sPlayUrlBase + "/users/unblock";

    public UnblockUserTransaction(Context context,JSONHandler handler, String user_to_unblock_id) {
            super(context,handler,UNBLOCK_USER_URL);
        // Added after the inherited session and auth fields. A null or empty id leaves this part
        // out when the request is posted.
        appendString("user_to_unblock", user_to_unblock_id);

    }

}
