/*
 * Turns the user's alerts response into a batch of content provider operations: one insert into
 * the alert table per alert that carries a user, preceded by the operations UserHandler builds for
 * that user. Nothing is built unless mErrorData is null after the base parse and the response
 * holds data.alerts. Every row from one call shares a single sync timestamp, which the optional
 * cleanup delete uses to drop rows written by earlier calls. The number of alerts also goes into
 * the result bundle under ALERT_COUNT.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.util.Log;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JSON Parser for user's alerts
 */
public class AlertsHandler extends JSONHandler
{

	public static final String ALERTS = "alerts";
	public static final String ALERT_COUNT = "alert_count";
	
	private static final String DATA = "data";
	private static final String ID = "id";
	private static final String FEED_ITEM = "feed_item";
	private static final String FEED_DATA = "feed_data";
	private static final String SONG_NAME = "song_name";
	private static final String STATION_NAME= "station_name";
	private static final  String USER = "user";


	/**
	 * Off by default; set through the second constructor.
	 */
	private boolean mCleanup = false;

	public AlertsHandler()
	{
		super("com.garrobex.mobile.playMusic");
	}

	/**
	 * @param cleanUp
	 *            Whether alerts from earlier syncs are removed
	 */
	public AlertsHandler(boolean cleanUp)
	{
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanUp;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object, ContentResolver resolver)
			throws XmlPullParserException, IOException, JSONException
	{
		super.parse(object, resolver);
		// Taken once, so every alert row of this call and the cleanup cutoff share the same value.
		long mTimestamp = System.currentTimeMillis();
		
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (mErrorData == null)
		{
			if (object != null)
			{	
				JSONObject responseObject = object.optJSONObject("response");
				
				if (responseObject != null)
				{	
					Log.v("HANDLER", responseObject.toString());
					JSONObject dataObject = responseObject.optJSONObject(DATA);
					if (dataObject != null)
					{
						JSONArray alertsArray = dataObject.optJSONArray(ALERTS);
						if (alertsArray != null)
						{	
							
							if (alertsArray != null)
							{	
								final int count = alertsArray.length();
								// Counts every entry of the array, including alerts later skipped
								// for lacking a user object.
								mResultBundle.putInt(ALERT_COUNT, count);
								for (int i = 0; i < count; i++)
								{
									JSONObject alert = alertsArray.getJSONObject(i);
									
									String alertId = ParserUtils.sanitizeId(alert.optString(ID));
									Builder builder = ContentProviderOperation.newInsert(Contract.Alert.CONTENT_URI);
									builder.withValue("id", alertId);
									builder.withValue("alert_type", alert.optString("alert_type"));
									// The sync time goes in timestamp, while the server's own
									// alert time is kept in created_on.
									builder.withValue("timestamp", mTimestamp );
									builder.withValue("created_on", alert.optLong("timestamp"));
									
									// getJSONObject throws JSONException when an alert has no data
									// object, which ends the whole parse.
									JSONObject data = alert.getJSONObject("data");
									if(data != null)
									{
										if(data.has(FEED_ITEM))
										{
											JSONObject item = data.getJSONObject(FEED_ITEM);
											if(item.has(ID))
												builder.withValue("item_id", item.getString(ID)) ;
											
											if(item.has(FEED_DATA))
											{
												JSONObject feedData = item.getJSONObject(FEED_DATA);
												if(feedData.has(SONG_NAME))
													builder.withValue("item_name", feedData.getString(SONG_NAME));
												
												// When both names are present the station name wins,
												// since it is written after the song name.
												if(feedData.has(STATION_NAME))
													builder.withValue("item_name", feedData.getString(STATION_NAME));
											}
										
										}
										
										
										// An alert is inserted only inside this branch, so alerts
										// without a user object produce no row; the user's
										// operations are added ahead of the alert insert, and the
										// user id is read after that user is parsed.
										if (data.optJSONObject(USER) != null)
										{
											JSONObject userJSONObject = data.getJSONObject(USER);
											
											if (userJSONObject != null)
											{
												UserHandler userHandler = new UserHandler();
												batch.addAll(userHandler.parse(userJSONObject, resolver));
												builder.withValue("user_id", userHandler.getUserId());
												batch.add(builder.build());
									
											}
										}
									}
								}
							}

							/*
							 * remove alerts stored by earlier syncs
							 */
							if (mCleanup)
							{
								
								// Deletes rows stamped before this call, for example rows at 900
								// when this sync is 1000; rows just inserted carry exactly 1000
								// and survive the strict less-than.
								Builder builder = ContentProviderOperation.newDelete(Contract.Alert.CONTENT_URI);
								builder.withSelection("timestamp < ?", new String[]
								{ Long.valueOf(mTimestamp).toString() });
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
