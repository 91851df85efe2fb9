/*
 * Fetches a single feed item by its id.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class FeedItemTransaction extends Transaction {

    private static final String GET_FEED_ITEM_URL = "https://" + Globals.sPlayUrlBase + "/feed/getFeedItem";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     */
    public FeedItemTransaction(Context context, JSONHandler jsonHandler, String id) {
        super(context, jsonHandler, GET_FEED_ITEM_URL);

        // feed_id is added only when StringUtil.isNullOrEmpty returns false, so a null or empty id
        // produces a request with no feed_id.
        if(!StringUtil.isNullOrEmpty(id))
            appendString("feed_id", id);

    }

}
