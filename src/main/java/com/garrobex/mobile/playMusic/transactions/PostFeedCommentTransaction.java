/*
 * Posts a comment on one feed item to feed/postComment, attaching the comment text and a latitude
 * and longitude supplied as strings.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class PostFeedCommentTransaction extends Transaction
{
	private static final String LIKE_FEED_URL =  "https://" + Globals.sPlayUrlBase + "/feed/postComment";

	public PostFeedCommentTransaction(Context context, JSONHandler handler, String aFeedId,String aComment,String aLat,String aLong)
	{
		super(context, handler, LIKE_FEED_URL);
		appendString( "feed_id", aFeedId );
		appendString( "comment", aComment );
		// Coordinates are passed through as strings with no parsing or range check, so formatting
		// them is up to the caller.
		appendString( "lat", aLat );
		appendString( "long", aLong );
	}
}
