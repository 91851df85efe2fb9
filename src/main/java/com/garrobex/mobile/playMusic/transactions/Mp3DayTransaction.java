/*
 * Fetches a URL the caller supplies and parses the XML reply with the given handler, adding no
 * parameters.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.XmlHandler;

public class Mp3DayTransaction  extends Transaction
{
	public Mp3DayTransaction(Context context,String url, XmlHandler xmlHandler)
	{
		super( context,xmlHandler, url );
	}
}
