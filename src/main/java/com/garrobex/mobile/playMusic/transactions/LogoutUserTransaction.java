/*
 * Sends a logout request to users/logout with global fixed to the string true, and hands the reply
 * to a LogoutHandler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.LogoutHandler;

public class LogoutUserTransaction extends Transaction
{
	private static final String USERS_LOGOUT_URL =  "https://" + Globals.sPlayUrlBase + "/users/logout";
	
	public LogoutUserTransaction(Context context, LogoutHandler jsonHandler)
	{
		super(context, jsonHandler, USERS_LOGOUT_URL);
		appendString( "global", "true" );
	}
	
}
