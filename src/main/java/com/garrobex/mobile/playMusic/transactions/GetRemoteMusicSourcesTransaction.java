/*
 * Fetches the music-source configuration from a remote URL and passes the reply to a JSON handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetRemoteMusicSourcesTransaction  extends Transaction 
{
	/**
	 * Computed once when the class loads, so later changes to the Globals value are not picked up.
	 */
	private static final String URL = "https://" + Globals.getConfigFileUrl();
	
	public GetRemoteMusicSourcesTransaction( Context context  , JSONHandler handler)
	{
		super( context, handler, URL,false,false);
	}
}
