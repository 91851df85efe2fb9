/*
 * Requests whatever URL the caller supplies and parses the reply with the given XmlHandler, adding
 * no parameters.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.XmlHandler;

public class GetNewsFeedTransaction extends Transaction 
{
	public GetNewsFeedTransaction(Context context, XmlHandler xmlHandler, String url)
	{
		super(context, xmlHandler, url);	
	}
}
