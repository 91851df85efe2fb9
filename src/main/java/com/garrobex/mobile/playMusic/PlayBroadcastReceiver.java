/*
 * Reports an app-open event to a remote event logger when an install referrer arrives. The
 * referrer must start with z= or its URL-encoded form. It builds a GET URL from the current time,
 * this class's package name and the referrer, then sends it synchronously.
 */
package com.garrobex.mobile.playMusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Receiver that gets the install referrer and reports an OPEN event for it
 * to the GetJar event logger.
 */
public class PlayBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

    	try{
    		String referrer = intent.getStringExtra("referrer");
    		// Both prefixes are accepted because the referrer extra may arrive raw (z=...) or
    		// already URL-encoded (z%3D...); any other or missing referrer sends nothing.
    		if (referrer != null && (referrer.startsWith("z%3D") || referrer.startsWith("z=")))
    		{
    			
    			Package pkg = getClass().getPackage();
    			// Used as the package parameter when getPackage() returns null.
    			String pkgName = "null_package";
    			if (pkg != null)
    				pkgName = pkg.getName();
    			// Both values are URL-encoded so characters such as & or = stay inside their own
    			// query parameter; a referrer of z=abc is sent as z%3Dabc.
    			String referralURL = String
    					.format("http://eventlogger.getjar.com/backchannel/event?eventType=OPEN&eventTimestamp=%1$d&package=%2$s&referrer=%3$s",
    							System.currentTimeMillis(),
    							URLEncoder.encode(pkgName), URLEncoder.encode(referrer));
			
    			HttpClient httpClient = new DefaultHttpClient();
    			HttpGet httpGet = new HttpGet(referralURL);
    			HttpResponse httpResponse = httpClient.execute(httpGet);
    			StatusLine statusResponse = (httpResponse != null) ? httpResponse.getStatusLine() : null;
    			
    		}
    	}catch(Exception e){}
	}
}
