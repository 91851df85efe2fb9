/*
 * Parses a network-share reply by reading response.data.success and storing it in the result
 * bundle under RESULT, with false when the key is absent. It produces no database work and returns
 * null instead of a list.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkShareHandler extends JSONHandler{
	
	public static final String RESULT = "com.garrobex.mobile.playMusic.io.NetworkShareHandler.result";
	private static final String SUCCESS = "success";
	
	public NetworkShareHandler() {
		super("com.garrobex.mobile.playMusic");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver) 
	throws IOException, JSONException, XmlPullParserException{
		
		super.parse(json, resolver);
				
        // Each level is read with optJSONObject, so a missing response or data object leaves
        // RESULT unset instead of throwing.
        if( json != null ) {
        	JSONObject data = json.optJSONObject("response");
        	if( data != null)
        	{
        		data = data.optJSONObject("data");
        		if(data != null)
        		{
        			boolean status = data.optBoolean(SUCCESS,false);
        			mResultBundle.putBoolean(RESULT, status);
        		}	
        	}
        }
		return null;
	}

}
