/*
 * Runs a search against the Rdio web API. The constructor stores the search method and its
 * parameters. executePost overrides the base flow: it form-encodes the non-empty parameters, signs
 * the request with RdioHelper, sends it, and hands the reply to the JSON handler, or to the XML
 * handler when no JSON handler is set. Failures are rethrown as HandlerException, with separate
 * messages for a bad status or body, I/O errors and everything else.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;
import com.garrobex.mobile.playMusic.io.JSONHandler.HandlerException;
import com.garrobex.mobile.playMusic.utils.ParserUtils;
import com.garrobex.mobile.playMusic.utils.RdioHelper;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RdioSearchTransaction extends Transaction 
{
	private static final String RDIO_SEARCH_URL = Globals.getRdioApiUrl();

	public static interface Types
	{
		final String ALBUM = "Album";
		final String ARTIST = "Artist";
		final String PERSON = "Person";
		final String PLAYLIST = "Playlist";
		final String TRACK = "Track";
	}
	
	public RdioSearchTransaction( Context context, JSONHandler jsonHandler, String query, String type, boolean neverOr, String search, int start, int count )
	{
		super( context, jsonHandler, RDIO_SEARCH_URL, false, false);
		appendString( "method", "search" );
		appendString( "query", query );
		appendString( "types",type );
		appendString( "never_or",Boolean.valueOf(neverOr).toString() );
		appendString( "start",Integer.valueOf(start).toString() );
		appendString( "count",Integer.valueOf(count).toString() );
	}
	
	@Override
	public String executePost() throws HandlerException, JSONException 
	{
		try{
			String output = null;
			HttpPost post = new HttpPost( mUrl );
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					mParams.size());

			for (String key : mParams.keySet())
			{
				String value = mParams.getString( key );
				
				// Null and empty values are left out of the form body, so they are not part of the
				// signed request either.
				if( Utils.notNullAndNotEmpty(value))
				{
					nameValuePairs.add( new BasicNameValuePair( key, mParams
							.getString( key ) ) );
				}
			}
			post.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
			
			// Signing happens after the body is set and before execution, so the signer sees the
			// finished request.
			RdioHelper.signRequest( post );
			
			HttpResponse resp = mHttpClient.execute( post );
			
			// Any status other than 200 is an error, including other 2xx codes; the catch below
			// rethrows it untouched.
			if( resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
			{
				throw new HandlerException( "Unexpected server response "
						+ resp.getStatusLine() + " for "
						+ post.getRequestLine() );
			}

			InputStream input = resp.getEntity().getContent();
			try
			{
				// A JSON handler takes precedence: the body is read fully into a string, which is
				// also returned, while with only an XML handler the stream is parsed directly and
				// null is returned.
				if( mJSONHandler != null )
				{
					output = ParserUtils.convertStreamToString( input );
					mJSONHandler.parseAndApply( new JSONObject( output ), mResolver );
				}
				else
				{
					XmlPullParser parser = ParserUtils.newPullParser( input );
					mXmlHandler.parseAndApply( parser, mResolver );
				}
			}
			catch( XmlPullParserException e )
			{
				// Only XML parse errors are reported as malformed here; a JSONException from bad
				// JSON reaches the generic catch and becomes "Rdio Error".
				throw new HandlerException( "Malformed response for "
						+ post.getRequestLine(), e );
			}
			finally
			{
				if( input != null )
					input.close();
			}
			return output;
		}
		catch(HandlerException e)
		{
			throw e;
		} catch( IOException e ) {
			throw new HandlerException( "Network Error", e );
		}
		catch( Exception e ) {
			throw new HandlerException( "Rdio Error", e );
		}
	}

}
