/*
 * Fetches a station list from a URL the caller supplies and hands the XML reply to the given
 * handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.XmlHandler;

public class GetShoutcastStationListTransaction extends Transaction 
{
    public GetShoutcastStationListTransaction(Context context, String url, XmlHandler handler)
	{
		super(context, handler, url);
	}
}
