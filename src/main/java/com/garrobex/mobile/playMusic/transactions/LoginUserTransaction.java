/*
 * Builds a login request for users/login that carries the login name, the password value and the
 * client's timezone, with the reply going to the JSON handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class LoginUserTransaction extends Transaction
{
	private static final String USERS_LOGIN_URL =  "https://" + Globals.sPlayUrlBase + "/users/login";
	public LoginUserTransaction(Context context, JSONHandler jsonHandler,String loginName, String passwordSh1,String timezone)
	{
		super(context, jsonHandler,USERS_LOGIN_URL);
		appendString( "login_name", loginName );
		// No hashing or encoding happens here; whatever the caller passes is sent as the password
		// field.
		appendString( "password", passwordSh1 );
		appendString( "timezone", timezone );
	}
}
