/*
 * Parses a feed item's comments into inserts for the comment table, each preceded by the
 * operations UserHandler builds for the commenter. The comments array is found under response.data
 * or, when there is no response key, at the top level of the object. parseComments stamps every
 * row of a call with one time and can then delete older comments of the same feed.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.util.Log;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class CommentHandler extends JSONHandler
{
	private boolean mCleanup;
	/**
	 * Written into feed_id of each comment and used to build the URI the cleanup delete is scoped
	 * to.
	 */
	private String mFeedId;
	private static final String USER = "user";
	private static final String COMMENTS = "comments";

	/**
	 * Cleanup is on unless the two-argument constructor says otherwise.
	 */
	public CommentHandler(String feedId)
	{
		this(feedId, true);

	}

	public CommentHandler(String feedId, boolean cleanUp)
	{
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanUp;
		mFeedId = feedId;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object, ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException
	{
		super.parse(object, resolver);

		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		JSONObject responseObject = null;
		JSONObject dataObject = null;
		if (object != null)
		{
			/*
			 * Comments come either wrapped in a response or as the bare data object
			 */
			if (object.has("response"))
			{
				responseObject = object.getJSONObject("response");
				Log.v("HANDLER", responseObject.toString());

				if (responseObject != null)
				{
					// getJSONObject throws JSONException when response has no data object.
					dataObject = responseObject.getJSONObject("data");
				}
			}
			else
			{
				dataObject = object;
			}

			// Without a comments array nothing is parsed and no cleanup delete is added.
			if (dataObject.has(COMMENTS))
			{
				JSONArray tCommentsArray = dataObject.getJSONArray(COMMENTS);

				if (tCommentsArray != null)
				{
					parseComments(resolver, batch, tCommentsArray);
				}
			}
		}
		return batch;
	}

	private void parseComments(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, JSONArray commentsArray)
			throws JSONException, IOException, XmlPullParserException
	{
		long mTimestamp = System.currentTimeMillis();

		int commentsLength = commentsArray.length();
		for (int j = 0; j < commentsLength; j++)
		{
			JSONObject feedJsonobject = commentsArray.getJSONObject(j);
			if (feedJsonobject != null)
			{
				JSONObject userJSONObject = feedJsonobject.optJSONObject(USER);
				// Comments without a user object are skipped.
				if (userJSONObject != null)
				{
					Builder builder = ContentProviderOperation.newInsert(Contract.Comment.CONTENT_URI);

					builder.withValue("feed_id", mFeedId);
					UserHandler userHandler = new UserHandler();
					batch.addAll(userHandler.parse(userJSONObject, resolver));
					builder.withValue("user_id", userHandler.getUserId());
					builder.withValue("comment", feedJsonobject.optString("comment"));
					builder.withValue("city", feedJsonobject.optString("city"));
					builder.withValue("country", feedJsonobject.optString("country"));
					builder.withValue("state", feedJsonobject.optString("state"));
					builder.withValue("created_on", feedJsonobject.optLong("timestamp"));
					builder.withValue("timestamp", mTimestamp);
					// The index in the server array, so a skipped comment leaves a gap in
					// positions.
					builder.withValue("position", j);
					final JSONArray taggedUserArray = feedJsonobject.optJSONArray("tagged_user_ids");
					if(taggedUserArray != null)
					{
						// Ids are joined with commas and no spaces, for example ["7","9"] becomes
						// "7,9".
						StringBuffer sb = new StringBuffer();
						final int count = taggedUserArray.length();
						for (int i = 0; i < count; i++)
						{
							if ( i == 0 )
								sb.append(taggedUserArray.getString(i));
							else 
								sb.append("," + taggedUserArray.getString(i));
						}
						builder.withValue("tagged_user_ids", sb.toString());
					}

					batch.add(builder.build());

				}
			}
		}
		if (mCleanup)
		{
			Builder builder1 = ContentProviderOperation.newDelete(Contract.Comment.buildUri(mFeedId));
			// Removes this feed's comments stamped before the call; the ones just inserted carry
			// mTimestamp exactly and survive.
			builder1.withSelection("timestamp < ?", new String[]
			{ Long.valueOf(mTimestamp).toString() });
			batch.add(builder1.build());
		}
	}
}
