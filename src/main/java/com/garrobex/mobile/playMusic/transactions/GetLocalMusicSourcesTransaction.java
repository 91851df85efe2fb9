/*
 * Loads the music-source configuration from the device rather than the network. executeGet parses
 * a copy saved in the app's private files, falls back to the copy bundled in the assets when that
 * copy is missing or is not valid JSON, and passes the object to the handler's parseSimple.
 * readAppConfigFile separately returns the bundled asset's raw text.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.JSONHandler;
import com.garrobex.mobile.playMusic.io.JSONHandler.HandlerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocalMusicSourcesTransaction extends Transaction
{
	public GetLocalMusicSourcesTransaction( Context context, JSONHandler handler )
	{
		// The URL is null because executeGet is overridden to read files instead of fetching
		// anything.
		super( context, handler, null, false, false );
	}

	@Override
	public String executeGet() throws HandlerException, JSONException
	{
		return executeGet(true);
	}
	
	@Override
	public String executeGet(boolean parseSimple) throws HandlerException, JSONException
	{
		String contents = null;
		InputStream is = null;
		try
		{
			try
			{
				is = mContext.openFileInput("android_play_config_v2.json");
				File f = mContext.getFileStreamPath("android_play_config_v2.json");
				// The buffer is sized from the file's length, and the loop repeats because one
				// read may return fewer bytes than asked; it stops when the buffer is full or at
				// end of stream.
				byte data[] = new byte[(int) f.length()];
				int off = 0, n;
				while (off < data.length && (n = is.read(data, off, data.length - off)) != -1)
					off += n;
				contents = new String(data, 0, off);
				
			} catch( FileNotFoundException e ) {	
				// no stored config; the bundled asset is used below
			}  finally{
			    try {
			    	if (is != null)
			    		is.close();
				} catch( IOException e ) {
				}
			}
		
			JSONObject json = null;
			if (contents != null)
			{
				try
				{
					// A stored file that fails to parse leaves json null, which selects the asset
					// fallback just as a missing file does.
					json = new JSONObject(contents);
				} catch (Exception e)
				{
					// unreadable stored config; fall back to the bundled asset
				}
			
			}

			if(json == null)
			{
				InputStream inputStream = null;
				try
				{
					// An IOException while opening or reading the asset is swallowed, so json
					// stays null when it reaches parseSimple; a JSONException from bad asset text
					// propagates to the caller.
					inputStream = mContext.getAssets().open("android_play_config_v2.json");

					InputStreamReader reader = new InputStreamReader(inputStream);
				    // read the whole asset
					char[] buf=new char[2048];
				    int length;
				    StringBuilder sb = new StringBuilder();
				    while ((length = reader.read(buf))!=-1)
				        sb.append(buf, 0, length);
				    reader.close();
				    contents = sb.toString();
					json = new JSONObject(contents);
				} catch (IOException e)
				{
				} finally
				{
					try
					{
						if(inputStream != null)
							inputStream.close();
					} catch (IOException e)
					{
					}
				}
			}
			mJSONHandler.parseSimple( json );
		} catch( IOException e ) {
			// Reached when reading the stored file fails after it was opened; asset failures never
			// get here.
			throw new HandlerException("Network Error", e);
			
		}
		return null;
	}
	
	/**
	 * Returns the bundled asset's text with line breaks removed, null if it cannot be opened, or
	 * the text read so far if reading stops midway.
	 */
	public static String readAppConfigFile(Context context) 
	{
		BufferedReader buffreader = null;
		StringBuilder sb = null;
		InputStream instream = null;
		InputStreamReader inputreader = null;
		String data = null;
		try
		{
			instream = context.getAssets().open("android_play_config_v2.json");
			if (instream != null) {
				inputreader = new InputStreamReader(instream);
				buffreader = new BufferedReader(inputreader);
				String line;
				sb = new StringBuilder();
				try
				{
					while (( line = buffreader.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e)
				{
				}
				data = sb.toString();
			}
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				if(buffreader != null)
					buffreader.close();
			} catch (IOException e)
			{
			}
			try
			{
				if(inputreader != null)
					inputreader.close();
			} catch (IOException e)
			{
			}
			try
			{
				if(instream != null)
					instream.close();
			} catch (IOException e)
			{
			}
		}
		
		
		return data;
	}
	
}
