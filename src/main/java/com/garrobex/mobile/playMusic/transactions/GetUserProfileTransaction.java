/*
 * Requests one user's profile from users/getUserProfile, sending the id as user_id, and leaves
 * parsing of the reply to the JSON handler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetUserProfileTransaction extends Transaction
{
	private static final String USERS_GET_PROFILE_URL =  "https://" + Globals.sPlayUrlBase + "/users/getUserProfile";
	
	public GetUserProfileTransaction(Context context, JSONHandler handler, String userID)
	{
		super(context, handler, USERS_GET_PROFILE_URL);
		// The id is appended as given, with no check for null or empty.
		appendString("user_id", userID);
	}

}
