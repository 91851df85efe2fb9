/*
 * Parses a network-disconnect reply. It reads response.data.success into the result bundle under
 * RESULT, with false when the key is absent. When data also carries a user object, that object
 * goes to UserHandler.parseUserItem, which adds its operations to the returned batch. A missing
 * response or data object leaves the bundle unchanged and returns an empty batch.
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

public class NetworkDisconnectHandler extends JSONHandler{
	
	public static final String RESULT = "com.garrobex.mobile.playMusic.io.NetworkDisconnectHandler.result";
	private static final String SUCCESS = "success";
			
	public NetworkDisconnectHandler() {
		super("com.garrobex.mobile.playMusic");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json, ContentResolver resolver) 
	throws IOException, JSONException, XmlPullParserException{
		
		super.parse(json, resolver);
		
		// The same list is passed to UserHandler, so any user operations it adds come back to the
		// caller in this return value.
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        if( json != null ) {

        	// Each level is read with optJSONObject, so missing keys end the walk quietly instead
        	// of throwing.
        	JSONObject data = json.optJSONObject("response");
        	if( data != null){
        		data = data.optJSONObject("data");
        		if(data != null)
        		{
        			boolean status = data.optBoolean(SUCCESS, false);
        			mResultBundle.putBoolean(RESULT, status);

        			JSONObject userObject = data.optJSONObject("user");
        			if( userObject != null)
        			{
						UserHandler userHandler = new UserHandler();
						userHandler.parseUserItem(resolver, batch, userObject, false);
        			}
        		}
        	}
        }
		return batch;
	}

}
