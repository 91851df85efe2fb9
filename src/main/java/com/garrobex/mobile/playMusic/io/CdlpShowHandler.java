/*
 * Turns the tracks response for one CDLP album into show rows tagged cdlp, one insert per entry of
 * the top-level tracks array, copying album-wide fields from the cdlp object onto each track.
 * After the inserts it appends an update to the album whose url equals the content url given to
 * the constructor, writing its track count and summed duration. Without the cdlp object or the
 * tracks array the batch stays empty.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JSON Parser for the tracks of a CDLP album
 */
public class CdlpShowHandler extends JSONHandler
{
	private static final String CDLP = "cdlp";
	private static final String TRACKS = "tracks";

	/**
	 * Must match the url column of the album row for the closing update to find it.
	 */
	private String mContentUrl;
	
	public CdlpShowHandler(String url)
	{
		super("com.garrobex.mobile.playMusic");
		mContentUrl = url;
	}

	public CdlpShowHandler(int playlist_id)
	{
		super("com.garrobex.mobile.playMusic");

	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object, ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException
	{	

		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		
		long mTimestamp = System.currentTimeMillis();

		if (object != null)
		{	
			JSONObject cdlpObject = object.optJSONObject(CDLP);
			
			if (cdlpObject != null)
			{							
				// Album fields are read once from the cdlp object; optString gives an empty string
				// for any absent key.
				String albumArt =  cdlpObject.optString(CdlpShowTags.ALBUM_ART);
				String albumName =  cdlpObject.optString(CdlpShowTags.ALBUM_NAME);
				String albumThumbnail =  cdlpObject.optString(CdlpShowTags.ALBUM_THUMBNAIL);
				String artistName =  cdlpObject.optString(CdlpShowTags.ARTIST_NAME);
				String description =  cdlpObject.optString(CdlpShowTags.DESCRIPTION);
				String sponsor =  cdlpObject.optString(CdlpShowTags.SPONSOR);
				
				int totalDuration = 0;
				
				// Tracks sit beside cdlp at the top level of the response, not inside it.
				JSONArray tracksArray = object.optJSONArray(TRACKS);

				if (tracksArray != null)
				{
					final int count = tracksArray.length();
					
					for (int i = 0; i < count; i++)
					{	
						JSONObject mediaItem = tracksArray.optJSONObject(i);
						
						Builder builder = ContentProviderOperation.newInsert(Contract.Show.CONTENT_URI);
						
						// The track title fills both title and songtitle.
						builder.withValue("title", UnescapeHTML.unescapeHTML(mediaItem.optString(CdlpShowTags.TITLE), 0));
						builder.withValue("songtitle", UnescapeHTML.unescapeHTML(mediaItem.optString(CdlpShowTags.TITLE), 0));
						builder.withValue("description", UnescapeHTML.unescapeHTML(description, 0));
						builder.withValue("url", mediaItem.optString(CdlpShowTags.URL));
						builder.withValue("author", UnescapeHTML.unescapeHTML(sponsor, 0));
						builder.withValue("artist", UnescapeHTML.unescapeHTML(artistName, 0));		
						builder.withValue("album", UnescapeHTML.unescapeHTML(albumName, 0));											
						builder.withValue("tmb", albumThumbnail);
						builder.withValue("poster", albumArt);
						builder.withValue("timestamp", mTimestamp);
						// This tag is what CdlpHandler's cleanup uses to remove these rows.
						builder.withValue("tag", "cdlp");
						// the album's content url links the tracks to their album
						builder.withValue("album_id", mContentUrl);
						
						// optInt falls back to 0 for a missing or non-numeric duration, so such a
						// track adds nothing to the total.
						int itemDuration = mediaItem.optInt("duration");
						totalDuration += itemDuration;						
						
						// Stored as text on the show row but as a number on the album.
						builder.withValue("duration", itemDuration + "");
																									
						batch.add(builder.build());					
					}
					
					// For example, two tracks of 180 and 240 give the album tracks 2 and duration
					// 420; count includes every array position.
					Builder albumBuilder = ContentProviderOperation.newUpdate(Contract.Album.CONTENT_URI);
					albumBuilder.withSelection("url = ?", new String[] {mContentUrl});
					albumBuilder.withValue("tracks", count);
					albumBuilder.withValue("duration", totalDuration);
					batch.add(albumBuilder.build());
				}		
			}
		}
		
		return batch;
	}
    
   /**
    * Key names read from the cdlp object and from each track entry.
    */
   public interface CdlpShowTags
   {
	   String CH_ID = "ch_id";
	   String PLAYLIST_ID = "playlist_id";
	   String ALBUM_NAME = "album_name";
	   String TITLE= "title";
	   String URL = "url";
	   String ALBUM_ART = "album_art";
	   String ALBUM_THUMBNAIL = "album_thumbnail";
	   String ARTIST_NAME = "artist_name";
	   String ARTIST_PROFILE = "artist_profile";
	   String COMMERCE = "commerce";
	   String COPYRIGHT = "copyright";
	   String DESCRIPTION= "description";
	   String LABEL= "label";
	   String LYRICS = "lyrics";
	   String SPONSOR= "sponsor";
	   
   }
}
