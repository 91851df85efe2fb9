package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class LoginWithNetworkTransaction extends Transaction
{
	private static final String NETWORK = "network";
	private static final String AUTH_CODE = "auth_code";
	private static final String USER_NAME = "username";
	private static final String DEVID = "devid";

	
	/**
	 * The constant name mentions Facebook, but the network sent is whatever the network argument
	 * holds.
	 */
	private static final String LOGIN_WITH_FACEBOOK =  "https://" + Globals.sPlayUrlBase + "/users/loginWithNetwork";
	
	/**
	 * Login with network
	 * @param network Network code
	 * @param authCode Auth code from the network
	 * @param userName Optional username, sent only if not empty
	 * @param devId Optional device id, sent only if not empty
	 */
	public LoginWithNetworkTransaction(Context context, JSONHandler jsonHandler, String network, String authCode, String userName, String devId)
	{
		super(context, jsonHandler, LOGIN_WITH_FACEBOOK);
		appendString( NETWORK, network );
		appendString( AUTH_CODE, authCode );
		
		// A null or empty username or devid is left out, while network and auth_code are always
		// appended.
		if(!StringUtil.isNullOrEmpty( userName ))
			appendString( USER_NAME, userName );
		
		if(!StringUtil.isNullOrEmpty( devId ))
			appendString( DEVID, devId );
	}
}
