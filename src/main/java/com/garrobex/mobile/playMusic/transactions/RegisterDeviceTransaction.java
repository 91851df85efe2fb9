/*
 * Posts the caller's registration id as c2dm_registration_id to users/registerDevice and passes
 * the JSON reply to the given handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class RegisterDeviceTransaction  extends Transaction{

	private static final String REGISTER_DEVICE_URL =  "https://" + Globals.sPlayUrlBase + "/users/registerDevice";
	public RegisterDeviceTransaction(Context context,JSONHandler handler, String c2dmRegId )
	{
		super(context,handler,REGISTER_DEVICE_URL);
		// The id is sent as given, with no check for null or empty.
		appendString( "c2dm_registration_id", c2dmRegId );
	}
}
