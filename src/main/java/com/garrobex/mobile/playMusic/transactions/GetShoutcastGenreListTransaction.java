/*
 * Requests the secondary genres under parent 0 from the public Shoutcast API in JSON form,
 * appending no extra parameters.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetShoutcastGenreListTransaction extends Transaction
{
	public GetShoutcastGenreListTransaction( Context context, JSONHandler handler)
	{
		super(context, handler, "http://api.shoutcast.com/genre/secondary?parentid=0&k=YOUR_SHOUTCAST_API_KEY&f=json",false,false);
	}
}
