/*
 * Reads a search API reply. When status is "ok", it scans result.results and copies the key,
 * artist, album and name of the first entry that can both stream and sample into the result bundle
 * under the RDIO_ keys. Any other status sets mErrorData to a 400 search failure instead. Nothing
 * is written to the database, and every return is a new empty list.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class RdioSearchHandler extends JSONHandler{

	private static final String STATUS = "status";
	private static final String RESULT = "result";
	private static final String RESULTS = "results";
	
    public static final String RDIO_ID = "rdio_id";
    public static final String RDIO_ARTIST = "rdio_artist";
    public static final String RDIO_ALBUM = "rdio_album";
    public static final String RDIO_SONG = "rdio_song";

    private static final String OK = "ok";
	
	/**
	 * Field names found in each search result entry.
	 */
	public interface RdioTags{
		public static final String NAME = "name";
		public static final String ALBUM = "album";
		public static final String ICON = "icon";
		public static final String KEY = "key";
		public static final String CAN_STREAM = "canStream";
		public static final String DURATION = "duration";
		public static final String CAN_SAMPLE = "canSample";
		public static final String URL = "url";
		public static final String ARTIST = "artist";
	}

	public RdioSearchHandler() {
		super("com.garrobex.mobile.playMusic");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json,
			ContentResolver resolver) throws XmlPullParserException,
			IOException, JSONException {
		
		if( json != null ) {
			// A missing status reads as an empty string and so falls into the error branch.
			if( json.optString(STATUS).equals(OK) )
			{
				//Parse the result first
				JSONObject result = json.optJSONObject(RESULT);
				if( result != null )
				{
					//Parse the results here now
					JSONArray results = result.optJSONArray(RESULTS);
					if( results != null && results.length() > 0 )
					{
						int len = results.length();
						for(int i = 0; i < len; ++ i)
						{
							JSONObject entry = results.optJSONObject(i);
							if(entry == null)
								continue;
							// Both flags default to false, so an entry missing either one is
							// passed over; for example, canStream true with no canSample is
							// skipped.
							boolean canStream = entry.optBoolean(RdioTags.CAN_STREAM, false);
							boolean canSample = entry.optBoolean(RdioTags.CAN_SAMPLE, false);
							if(canSample && canStream)
							{
								mResultBundle.putString(RDIO_ID, entry.optString(RdioTags.KEY));
								mResultBundle.putString(RDIO_ARTIST, entry.optString(RdioTags.ARTIST));
								mResultBundle.putString(RDIO_ALBUM, entry.optString(RdioTags.ALBUM));
								mResultBundle.putString(RDIO_SONG, entry.optString(RdioTags.NAME));
								// Stops at the first match, so later playable entries never
								// overwrite it; if none match, no RDIO_ keys are set and no error
								// is recorded.
								break;
							}
						}
					}
				}
				
			}
			else
			{
                // The error details are collected in a Bundle and turned into ErrorData: code 400,
                // severity 0 and a fixed message.
                Bundle b = new Bundle();
                b.putInt("error_code", 400);
                b.putInt("error_severity", 0);
                b.putString("error_message", "search method failed");
                mErrorData = ErrorData.createFromBundle(b);
			}
		}
		
		return Lists.newArrayList();
	}

}
