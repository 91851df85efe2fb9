/*
 * Sends a request with no parameters to users/getSettings and passes the JSON reply to the given
 * handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetSettingsTransaction extends Transaction
{
	/**
	 * Built once at class load from sPlayUrlBase, so later changes to that value are not seen.
	 */
	private static final String GET_SETTINGS = "https://" + Globals.sPlayUrlBase + "/users/getSettings";
	
	public GetSettingsTransaction(Context context, JSONHandler jsonHandler) 
	{
		super(context, jsonHandler,GET_SETTINGS);
	}

}
