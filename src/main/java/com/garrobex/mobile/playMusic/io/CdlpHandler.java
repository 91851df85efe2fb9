/*
 * Turns a CDLP album set response into one album insert per entry of set.items.item, stamping each
 * with this call's time so a follow-up delete can drop albums from earlier syncs along with every
 * show tagged cdlp. Nothing is built unless the top-level status is exactly "ok". The audio format
 * suffix is read from set.metadata.cdlp_mobile.extension and appended to every album's stream url.
 * Unlike the other handlers here, it does not call the base parse first.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JSON Parser for CDLP album sets
 */
public class CdlpHandler extends JSONHandler
{
	private static final String ALBUM_ART = "album_art";
	private static final String ALBUM_NAME = "album_name";
	private static final String ALBUM_THUMBNAIL = "album_thumbnail";
	private static final String ARTIST_NAME = "artist_name";
	private static final String ARTIST_PROFILE = "artist_profile";
	private static final String CDLP = "cdlp";
	private static final String CDLP_MOBILE = "cdlp_mobile";
	private static final String COMMERCE = "commerce";
	private static final String COPYRIGHT = "copyright";
	private static final String DESCRIPTION = "description";
	private static final String EXTENSION = "extension";
	private static final String ITEM = "item";
	private static final String ITEMS = "items";
	private static final String LABEL = "label";
	private static final String LYRICS = "lyrics";
	private static final String METADATA = "metadata";
	private static final String NAME = "name";
	private static final String OK = "ok";
	private static final String SET = "set";
	private static final String SPONSOR = "sponsor";
	private static final String STATUS = "status";
	private static final String VALUE = "value";
	private static final String _CONTENT = "_content";

	/**
	 * On by default, unlike AlertsHandler; the one-argument constructor can turn it off.
	 */
	private boolean mCleanup = true;

	public CdlpHandler()
	{
		super("com.garrobex.mobile.playMusic");
	}

	/**
	 * @param cleanUp
	 *            Whether albums from earlier syncs and CDLP shows are removed
	 */
	public CdlpHandler(boolean cleanUp)
	{
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanUp;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object, ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException
	{

		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		// One value for the whole call, used both as each album's timestamp and as the cleanup
		// cutoff.
		long mTimestamp = System.currentTimeMillis();

		if (object != null)
		{
			JSONObject collection = null;
			String status = object.optString(STATUS);

			// Any other status, or none, yields an empty batch.
			if (Utils.notNullAndNotEmpty(status) && status.equals(OK))
			{
				String mobileString = null;
				collection = object.optJSONObject(SET);
				if (collection != null)
				{
					JSONObject mMetaData = collection.optJSONObject(METADATA);
					if (mMetaData != null)
					{
						JSONObject cdlpMobile = mMetaData.optJSONObject(CDLP_MOBILE);
						if (cdlpMobile != null)
						{
							JSONObject extensionObject = cdlpMobile.optJSONObject(EXTENSION);
							if (extensionObject != null)
							{
								// getString throws JSONException when the extension object has no
								// _content, which aborts the whole parse.
								mobileString = extensionObject.getString(_CONTENT);
								// org.json returns a JSON null as the text "null", so that case is
								// treated like no format given.
								if (mobileString != null && mobileString.equals("null"))
									mobileString = null;
							}
						}
					}

					collection.optJSONObject(NAME);

					collection.optJSONObject(DESCRIPTION);

					JSONObject itemsJSONObject = collection.optJSONObject(ITEMS);
					if (itemsJSONObject != null)
					{
						JSONArray playlist = itemsJSONObject.optJSONArray(ITEM);
						if (playlist != null)
						{
							final int count = playlist.length();
							for (int i = 0; i < count; i++)
							{
								// An insert is built and added for every array position, even when
								// the entry is not an object or lacks value and metadata.
								Builder builder = ContentProviderOperation.newInsert(Contract.Album.CONTENT_URI);
								JSONObject trackObject = playlist.optJSONObject(i);
								if (trackObject != null)
								{
									JSONObject valuesJSONObject = trackObject.optJSONObject(VALUE);
									if(valuesJSONObject != null)
									{
										// The default is stored back into mobileString, so it is
										// chosen once and reused for later albums.
										if(StringUtil.isNullOrEmpty(mobileString))
											mobileString = "64.mp3";																							
										
										// For example, a value content of abc with no format
										// configured gives the url abc/audio:64.mp3.
										builder.withValue("url", valuesJSONObject.optString(_CONTENT) + "/audio:" + mobileString);
									}
									
									JSONObject metaDataJSONObject = trackObject.optJSONObject(METADATA);
									if (metaDataJSONObject != null)
									{
										
										
										// Each album field below comes from the _content of its
										// named child object; a missing child leaves that column
										// unset, and optString yields an empty string when
										// _content is absent.
										JSONObject cdlpJSONObject = metaDataJSONObject.optJSONObject(CDLP);
										if (cdlpJSONObject != null)
										{
											JSONObject tempValuesJSONObject = cdlpJSONObject.optJSONObject(ALBUM_ART);
											if (tempValuesJSONObject != null)
												builder.withValue("poster", tempValuesJSONObject.optString(_CONTENT));																								

											tempValuesJSONObject = cdlpJSONObject.optJSONObject(ALBUM_NAME);
											if (tempValuesJSONObject != null)
												 builder.withValue("title", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(ALBUM_THUMBNAIL);
											if (tempValuesJSONObject != null)
												builder.withValue("tmb", tempValuesJSONObject.optString(_CONTENT));
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(ARTIST_NAME);
											if (tempValuesJSONObject != null)
												builder.withValue("artist", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(ARTIST_PROFILE);
											if (tempValuesJSONObject != null)
												builder.withValue("artist_profile", tempValuesJSONObject.optString(_CONTENT));
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(COMMERCE);
											if (tempValuesJSONObject != null)
												builder.withValue("commerce", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(COPYRIGHT);
											if (tempValuesJSONObject != null)
												builder.withValue("copyright", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(DESCRIPTION);
											if (tempValuesJSONObject != null)
												builder.withValue("description", tempValuesJSONObject.optString(_CONTENT));
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(LABEL);
											if (tempValuesJSONObject != null)
												builder.withValue("label", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(LYRICS);
											if (tempValuesJSONObject != null)
												builder.withValue("lyrics", tempValuesJSONObject.optString(_CONTENT));
											
											tempValuesJSONObject = cdlpJSONObject.optJSONObject(SPONSOR);
											if (tempValuesJSONObject != null)
												builder.withValue("sponsor", tempValuesJSONObject.optString(_CONTENT));
											// timestamp is only set here, so an album whose
											// metadata lacks the cdlp object gets no sync stamp.
											builder.withValue("timestamp", mTimestamp);		
										}												
									}								
								}
								batch.add(builder.build());
							}
							// Cleanup runs only when the item array was present, so a response
							// without it leaves earlier albums and shows in place.
							if (mCleanup)
							{
								
								Builder builder = ContentProviderOperation.newDelete(Contract.Album.CONTENT_URI);
								// Strict less-than keeps the albums just inserted with this call's
								// timestamp.
								builder.withSelection("timestamp < ? ", new String[]
								{ Long.valueOf(mTimestamp).toString() });
								batch.add(builder.build());
								
								// remove the shows loaded from CDLP albums
								builder = ContentProviderOperation.newDelete(Contract.Show.CONTENT_URI);
								// Shows with this tag are the track rows written by
								// CdlpShowHandler; all of them are removed, whatever their
								// timestamp.
								builder.withSelection("tag = ?", new String[]
								{ "cdlp" });
								batch.add(builder.build());
							}
						}
					}
				}
			}
		}

		return batch;
	}
}
