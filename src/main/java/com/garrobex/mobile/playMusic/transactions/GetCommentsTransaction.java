/*
 * Fetches comments on one feed item, with optional timestamp bounds and a limit.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetCommentsTransaction extends Transaction {

	private static final String GET_COMMENTS_URL = "https://" + Globals.sPlayUrlBase + "/feed/getComments";

	/***
	 * Constructor
	 * @param context
	 * @param jsonHandler
	 */
	public GetCommentsTransaction(Context context, JSONHandler jsonHandler, String feedId, long since_timestamp, long before_timestamp, int limit) {
		super(context, jsonHandler, GET_COMMENTS_URL);
		
		// feed_id is always appended, whatever value feedId has.
		appendString("feed_id", feedId);

		// Zero or negative values are omitted; for example, since 0, before 900 and limit 25 sends
		// before_timestamp "900" and limit "25".
		if (since_timestamp > 0)
			appendString("since_timestamp", Long.valueOf(since_timestamp).toString());
		if (before_timestamp > 0)
			appendString("before_timestamp", Long.valueOf(before_timestamp).toString());
		if (limit > 0)
			appendString("limit", Integer.valueOf(limit).toString());
	}

}
