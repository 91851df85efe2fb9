/*
 * Asks the server to find friends on one external network, named by the caller.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class FindFriendsTransaction extends Transaction {

    private static final String FIND_FRIENDS_URL = "https://"+Globals.sPlayUrlBase + "/networks/findFriends";


	/**
	 * Constructor
	 * @param context
	 * @param jsonHandler
	 */

	public FindFriendsTransaction(Context context, JSONHandler jsonHandler, String network) {
		super(context, jsonHandler, FIND_FRIENDS_URL);

		// network is appended as given, without a null check.
		appendString("network", network);
	}



}
