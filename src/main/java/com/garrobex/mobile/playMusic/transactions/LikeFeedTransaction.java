/*
 * Posts one feed item's id to the feed/toggleLike endpoint and passes the JSON reply to the
 * handler; no other parameters are added.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class LikeFeedTransaction extends Transaction {
	
	private static final String LIKE_FEED_URL =  "https://" + Globals.sPlayUrlBase + "/feed/toggleLike";

	public LikeFeedTransaction(Context context, JSONHandler handler, String aFeedId)
	{
		super(context, handler, LIKE_FEED_URL);
		appendString( "feed_id", aFeedId );
	}
}
