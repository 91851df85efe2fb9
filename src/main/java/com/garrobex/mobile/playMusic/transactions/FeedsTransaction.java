/*
 * Requests the activity feed, optionally narrowed to one user, with optional timestamp bounds and
 * a limit.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class FeedsTransaction extends Transaction {

	private static final String GET_FEED_URL = "https://" + Globals.sPlayUrlBase + "/feed/getFeed";

	/***
	 * Constructor
	 * @param context
	 * @param jsonHandler
	 */
	public FeedsTransaction(Context context, JSONHandler jsonHandler, String filterUserId, long since_timestamp, long before_timestamp, int limit) {
		super(context, jsonHandler, GET_FEED_URL);

		// Each bound and the limit is sent only when positive. For example, since 100, before 0
		// and limit 0 sends just since_timestamp "100".
		if (since_timestamp > 0)
			appendString("since_timestamp", Long.valueOf(since_timestamp).toString());
		if (before_timestamp > 0)
			appendString("before_timestamp", Long.valueOf(before_timestamp).toString());
		if (limit > 0)
			appendString("limit", Integer.valueOf(limit).toString());

        // Without filter_user_id the request carries no user filter.
        if(!StringUtil.isNullOrEmpty(filterUserId))
            appendString("filter_user_id", filterUserId);

	}

}
