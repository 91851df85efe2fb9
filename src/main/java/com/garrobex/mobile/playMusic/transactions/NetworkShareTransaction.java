/*
 * Posts a message and a network code to networks/share, sending both exactly as given without
 * checking for null or empty text, and hands the JSON reply to the handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class NetworkShareTransaction extends Transaction {
	private static final String NETWORK_SHARE = "https://" + Globals.sPlayUrlBase + "/networks/share";

	public NetworkShareTransaction(Context context, JSONHandler handler, String aMessage, String aNetwork)
	{
		super(context, handler, NETWORK_SHARE);
		appendString( "message", aMessage );
		appendString( "network", aNetwork );
	}

}
