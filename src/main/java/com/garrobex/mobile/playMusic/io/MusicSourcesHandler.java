/*
 * Turns the music-source config JSON into a MusicSourceConfig that holds a refresh interval and a
 * list of MusicSource entries, and puts it in the result bundle under "data". The handler may be
 * built with saveData set and the reply may list at least one source; when both hold, the raw JSON
 * is first written to a private file and the config URL and the current time are stored in
 * PreferenceStore. No content-provider operations are produced: parse returns null.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.data.MusicSource;
import com.garrobex.mobile.playMusic.data.MusicSourceConfig;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the json populated by MusicSource URL.
 */
public class MusicSourcesHandler extends JSONHandler {
	
	private static final String DATA = "data";
	private Context mContext;
	
	/**
	 * This field indicates whether fetched data must be saved to internal storage.
	 */
	private boolean mSaveData;

	public MusicSourcesHandler(Context context, boolean saveData) {
		super("com.garrobex.mobile.playMusic");
		mContext = context;
		mSaveData = saveData;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json,
			ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException {

		if( json != null )
		{
			MusicSourceConfig musicSourceConfig = new MusicSourceConfig();
				// optInt gives 0 when refreshRateMinutes is absent or not numeric.
				int refreshRateMinutes = json.optInt("refreshRateMinutes");
				musicSourceConfig.setRefreshRateMinutes(refreshRateMinutes);
				JSONArray musicSources = json.optJSONArray("musicSources");
				// An empty or missing musicSources array skips both the save and the list
				// building, so the config in the bundle then carries only the refresh rate.
				if( musicSources != null && musicSources.length() > 0 )
				{
					if(mSaveData){
						FileOutputStream fos = null;
						// Write failures are swallowed, so parsing goes on and the preference
						// values below are still updated even when the file was not written.
						try{
							fos = mContext.openFileOutput("android_play_config_v2.json", Context.MODE_PRIVATE);
							// getBytes encodes with the platform default charset.
							fos.write(json.toString().getBytes());	
						}
						catch(Exception ex){
							//Unable to write to internal storage
						}
						finally{
							if(fos != null) 
								try{fos.close();}
								catch(Exception ex){/*Absorb*/}
						}
					
						// These two preference writes run only on the save path, together with the
						// file write above.
						PreferenceStore.setConfigLastUrl(mContext, Globals.getConfigFileUrl());
						PreferenceStore.setConfigRefreshedOn(mContext, System.currentTimeMillis());
					}
					
					ArrayList<MusicSource> arrMusicSources = new ArrayList<MusicSource>();
					for( int i = 0; i < musicSources.length(); ++i )
					{
						// Array entries that are not objects are skipped, so the result list can
						// be shorter than the JSON array.
						JSONObject jsonSource = musicSources.optJSONObject(i);
						if( jsonSource != null )
						{
							MusicSource musicSource = new MusicSource();
							String id = jsonSource.optString("id");
							musicSource.setId(id);
							// The raw id string is kept alongside its numeric code; for example
							// "feed" gives 6.
							musicSource.setSource(getSourceById(id));
							musicSource.setDisplayName(jsonSource.optString("displayName"));
							musicSource.setImage(jsonSource.optString("image"));
							musicSource.setImageUrl(jsonSource.optString("imageURL"));
							musicSource.setDescription(jsonSource.optString("description"));
							musicSource.setContentUrl(jsonSource.optString("contentURL"));
							musicSource.setFeedUrl(jsonSource.optString("feedURL"));
							musicSource.setSponsorImage(jsonSource.optString("sponsorImage"));
							musicSource.setSponsorImageUrl(jsonSource.optString("sponsorImageURL"));
							// A missing minapi becomes 0.
							musicSource.setMinSDK(jsonSource.optInt("minapi"));
							
							arrMusicSources.add(musicSource);
						}
					}
					musicSourceConfig.setMusicSource(arrMusicSources);
			}
			// Stored even when no sources were listed; a null json leaves the bundle untouched.
			mResultBundle.putParcelable("data", musicSourceConfig);
		}
		return null;
	}

	// Maps a source id from the config to its source type code (0 when unknown)
	private byte getSourceById(String id) {
		byte res = 0;
		// A null or empty id skips every comparison; matching is exact and case-sensitive, so
		// "Local" gives 0.
		if(id != null && id.length() > 0){
			if(id.equals("local"))
				res = 1;
			else if(id.equals("liveStreaming"))
				res = 2;
			else if(id.equals("mp3otd"))
				res = 3;
			else if(id.equals("sxswmp3s"))
				res = 4;
			else if(id.equals("cdlp"))
				res = 5;
			else if(id.equals("feed"))
				res = 6;
			else if(id.equals("gracenote"))
				res = 7;
			else if(id.equals("shoutcast"))
				res = 8;
		}
		return res;
	}
}
