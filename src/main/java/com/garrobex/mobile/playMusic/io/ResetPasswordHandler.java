/*
 * Handles a password-reset reply without changing the content provider: `parse` always returns
 * null, so callers must accept a null batch. It stores the constructor's query under "query" in
 * the result bundle. A non-null reply is only checked for a "response" object, since
 * `getJSONObject` throws `JSONException` when that key is absent.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ResetPasswordHandler extends JSONHandler{

	private String mQuery;
	
	public ResetPasswordHandler(String query)
	{				
		super("com.garrobex.mobile.playMusic");
		mQuery = query;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver) throws XmlPullParserException, IOException, JSONException
	{
		super.parse(json, resolver);
		mResultBundle.putString("query", mQuery);
		
		ArrayList<ContentProviderOperation> batch = null;
		
		if (json != null){		
			json.getJSONObject("response");		
		}
		
		return batch;			
	}
}
