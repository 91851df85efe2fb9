/*
 * Sends a single network code to networks/disconnect and passes the JSON reply to the handler; the
 * code is not checked for null or emptiness here.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class NetworkDisconnectTransaction extends Transaction
{
	private static final String NETWORK_DISCONNECT = "https://" + Globals.sPlayUrlBase + "/networks/disconnect";

	public NetworkDisconnectTransaction(Context context, JSONHandler handler, String networkCode) 
	{
		super(context, handler, NETWORK_DISCONNECT);
		appendString( "network", networkCode );
	}
}
