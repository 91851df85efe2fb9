/*
 * Sends a request to users/incrementPlayCount; the constructor adds no parameters, so only what
 * the Transaction base class itself attaches goes with it.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class IncrementPlayCountTransaction extends Transaction
{
	private static final String INCREMENT_PLAY_COUNT_URL =  "https://" + Globals.sPlayUrlBase + "/users/incrementPlayCount";
	public IncrementPlayCountTransaction(Context context, JSONHandler handler)
	{
		super(context, handler, INCREMENT_PLAY_COUNT_URL);
	}
}
