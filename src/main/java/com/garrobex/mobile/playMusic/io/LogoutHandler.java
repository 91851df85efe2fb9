/*
 * Reads a logout reply shaped as response.data.success. It keeps the flag in the handler and also
 * puts it in the inherited result bundle under "success". It returns an empty operation list, so a
 * logout makes no content-provider changes. Callers read the outcome through isSuccess after
 * parse.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class LogoutHandler extends JSONHandler{
	
	public static final String SUCCESS = "success";
	
	private boolean mIsSuccess;	
	public LogoutHandler() {
		super("com.garrobex.mobile.playMusic");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver) 
	throws XmlPullParserException,IOException, JSONException{
		
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		super.parse(json, resolver);
		
        if( json != null ) {
        	// getJSONObject throws JSONException when "response" is missing, so a reply without it
        	// ends parse with an exception instead of leaving the flag false.
        	final JSONObject jsonObj = json.getJSONObject("response");
        	if( jsonObj != null ){
        		JSONObject data = jsonObj.optJSONObject("data");
        		if(data != null)
        		{
        			mIsSuccess = data.optBoolean(SUCCESS);
        			mResultBundle.putBoolean(SUCCESS, mIsSuccess);
        		}
        	}
        }
		return batch;
	}
	
	/**
	 * Stays false until a parse reaches the data object; a missing success key also reads as false
	 * through optBoolean.
	 */
	public boolean isSuccess(){
		return mIsSuccess;
	}

}
