/*
 * Fetches a fixed XML document over plain HTTP and hands it to the given XmlHandler through the
 * base class's request flow.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.XmlHandler;

public class GetMoreAppsTransaction extends Transaction {
	public GetMoreAppsTransaction( Context context, XmlHandler xmlHandler) 
	{
		super(context, xmlHandler, "http://apps.example/android-moreapps.xml");
	}
}
