/*
 * Builds a request for the likes on one feed item at feed/getLikes, adding the time-window and
 * limit parameters only when they are given.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetLikesTransaction extends Transaction
{
	private static final String GET_COMMENTS_URL =  "https://" + Globals.sPlayUrlBase + "/feed/getLikes";
	public GetLikesTransaction(Context context, JSONHandler handler, String feedId, long sinceTimeStamp, long beforeTimeStamp, int limit )
	{
		super(context, handler, GET_COMMENTS_URL);
		appendString( "feed_id", feedId );
		// Each optional value is sent only when positive; since=0, before=1500, limit=20 sends
		// only before_timestamp and limit.
		if(sinceTimeStamp > 0)
			appendString( "since_timestamp", Long.valueOf( sinceTimeStamp ).toString() );

		if(beforeTimeStamp > 0)
			appendString( "before_timestamp", Long.valueOf( beforeTimeStamp ).toString() );

		if(limit > 0)
			appendString( "limit", Integer.valueOf( limit ).toString() );
	}
}
