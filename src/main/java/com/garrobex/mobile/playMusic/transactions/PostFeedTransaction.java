package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class PostFeedTransaction extends Transaction
{
	private static final String POST_FEED_URL =  "https://" + Globals.sPlayUrlBase + "/feed/postFeedItem";

	/**
	 * Post a Feed Item with the given parameters
	 * @param anExtras - Bundle containing the request parameters
	 */
	public PostFeedTransaction(Context context, JSONHandler jsonHandler, Bundle anExtras )
	{
		super(context, jsonHandler, POST_FEED_URL);

		// Every bundle entry becomes a request parameter. putAll overwrites any key already set
		// under the same name.
		mParams.putAll( anExtras );
	}
}
