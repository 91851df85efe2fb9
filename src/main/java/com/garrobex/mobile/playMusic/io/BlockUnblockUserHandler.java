/*
 * Parses the reply to blocking or unblocking a user and returns operations that set that user's
 * blocked flag, always putting the user id into the result bundle.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JSON Parser for blocking and unblocking a user
 */
public class BlockUnblockUserHandler extends JSONHandler
{
	private String mUserId;
	
	private static final String SUCCESS = "success";
	private static final String BLOCK_STATUS = "block_status";
	private static final String UNBLOCK_STATUS = "unblock_status";
	
	public BlockUnblockUserHandler(String userId)
	{
		super("com.garrobex.mobile.playMusic");
		mUserId = userId;

	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object, ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException
	{
		super.parse(object, resolver);
		// Put before any check, so the id is reported even when the response is empty or carries
		// an error.
		mResultBundle.putString("id", mUserId);

		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		JSONObject responseObject = null;
		JSONObject dataObject = null;
		
		if (object != null)
		{
			responseObject = object.optJSONObject("response");
			
			if (responseObject != null)
			{
				dataObject = responseObject.optJSONObject("data");
				
				if (dataObject != null && dataObject.optJSONObject("error") == null)
				{
					Builder builder = ContentProviderOperation.newUpdate(Contract.User.buildUri(mUserId));
					// A successful block also clears the whole feed table, since the delete has no
					// selection.
					if(dataObject.optString(BLOCK_STATUS).equals(SUCCESS))
					{
						builder.withValue("_user_is_blocked", (short)1);
						batch.add(ContentProviderOperation.newDelete(Contract.Feed.CONTENT_URI).build());
					}
					
					// If both statuses report success, the unblock value is written last and the
					// flag ends up 0.
					if(dataObject.optString(UNBLOCK_STATUS).equals(SUCCESS))
						builder.withValue("_user_is_blocked", (short)0);
					
					// The update is added whenever data has no error object, after the feed delete
					// when one was added.
					batch.add(builder.build());
				}
			}
		}
		
		return batch;

	}

	
}
