/*
 * Requests the user's alerts, adding paging bounds and a limit only when they are positive.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class AlertsTransaction extends Transaction {

	/**
	 * Built once when the class is initialized, so the host in Globals.sPlayUrlBase is fixed from
	 * then on.
	 */
	private static final String GET_ALERT_URL = "https://" + Globals.sPlayUrlBase + "/alerts/getAlerts";

	/***
	 * Constructor
	 * @param context
	 * @param jsonHandler
	 */
	public AlertsTransaction(Context context, JSONHandler jsonHandler, long since_timestamp, long before_timestamp, int limit) {
		super(context, jsonHandler, GET_ALERT_URL);

		// Zero or negative values are omitted; for example, since 0, before 1500 and limit 20
		// sends only before_timestamp "1500" and limit "20".
		if (since_timestamp > 0)
			appendString("since_timestamp", Long.valueOf(since_timestamp).toString());
		if (before_timestamp > 0)
			appendString("before_timestamp", Long.valueOf(before_timestamp).toString());
		if (limit > 0)
			appendString("limit", Integer.valueOf(limit).toString());
	}



}
