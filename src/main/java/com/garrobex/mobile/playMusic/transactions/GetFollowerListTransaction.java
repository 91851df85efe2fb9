/*
 * Builds a request for one user's follower list at users/getFollowerList, with optional paging
 * values; sending it and parsing the reply are left to the Transaction base class.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetFollowerListTransaction extends Transaction
{
	private static final String GET_FOLLOWER_LIST_URL =  "https://" + Globals.sPlayUrlBase + "/users/getFollowerList";
	public GetFollowerListTransaction(Context context, JSONHandler handler, String aUserId, int limit, int page)
	{
		super(context, handler, GET_FOLLOWER_LIST_URL);
		appendString( "user_id", aUserId);
		// A zero limit or page is left out of the request, but negative values are still sent.
		if(limit != 0)
		{
			appendString( "limit", String.valueOf( limit ) );
		}
		if(page != 0)
		{
			appendString("page", String.valueOf( page ) );
		}
	}
}
