/*
 * Parses the reply to approving a follow request and, when data has no error object and
 * data.approval_status is "success", emits one update that clears the pending-request flag on the
 * stored user row.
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
 * JSON Parser for user follow request approval
 */
public class ApproveFollowRequestHandler extends JSONHandler
{
	/**
	 * Id of the user whose row is updated; the row URI is built from it through
	 * Contract.User.buildUri.
	 */
	private String mUserId;
	
	private static final String SUCCESS = "success";
	private static final String APPROVAL_STATUS = "approval_status";
	
	public ApproveFollowRequestHandler(String userId)
	{
		super("com.garrobex.mobile.playMusic");
		mUserId = userId;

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
			responseObject = object.optJSONObject("response");
			
			if (responseObject != null)
			{
				dataObject = responseObject.optJSONObject("data");
				
				// An error object inside data cancels the update.
				if (dataObject != null && dataObject.optJSONObject("error") == null)
				{
					Builder builder = ContentProviderOperation.newUpdate(Contract.User.buildUri(mUserId));
					// Any other status, or a missing one that optString reads as an empty string,
					// leaves the batch empty.
					if(dataObject.optString(APPROVAL_STATUS).equals(SUCCESS))
					{
						builder.withValue("_pending_request_to_follow_me", (short)0);
						batch.add(builder.build());
					}
				}
			}
		}
		
		return batch;

	}

	
}
