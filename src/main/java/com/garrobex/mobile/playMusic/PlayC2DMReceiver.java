/*
 * Handles C2DM push broadcasts in two ways. Registration results are logged on failure, and on
 * success the registration id is saved to preferences and sent on through ServiceHelper. Incoming
 * messages are ignored unless the current profile is authenticated. Otherwise each known extra key
 * that carries a non-empty value is turned into a NotificationMessage by C2DMUtils and dispatched,
 * so one push can raise several notifications.
 */
package com.garrobex.mobile.playMusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.data.NotificationMessage;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class PlayC2DMReceiver extends BroadcastReceiver {
	private static final String TAG = "PLAY:PlayC2DMReceiver";
	/**
	 * Preference key under which the latest registration id is stored.
	 */
	private static final String C2DM_REGISTRATION_ID = "c2dmRegistrationId";

	/**
	 * Only the REGISTRATION and RECEIVE actions are handled; any other action is ignored, and an
	 * intent with no action would throw on the equals call.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	handleMessage(context, intent);
        }
	}
	
	/**
	 * The checks run in a fixed order: an error extra wins over unregistered, which wins over a
	 * registration id, so an intent carrying both an error and an id is treated as a failure.
	 */
	private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (error != null) {
        	Log.d(TAG, "registration failed");
        	// Known error codes are only logged; an unrecognised code produces just the generic
        	// failure line above.
        	if("SERVICE_NOT_AVAILABLE".equals(error))
        		Log.d(TAG, "SERVICE_NOT_AVAILABLE");
        	else if("ACCOUNT_MISSING".equals(error))
        		Log.d(TAG, "ACCOUNT_MISSING");
        	else if("AUTHENTICATION_FAILED".equals(error))
        		Log.d(TAG, "AUTHENTICATION_FAILED");
        	else if("TOO_MANY_REGISTRATIONS".equals(error))
        		Log.d(TAG, "TOO_MANY_REGISTRATIONS");
        	else if("INVALID_SENDER".equals(error))
        		Log.d(TAG, "INVALID_SENDER");
        	else if("PHONE_REGISTRATION_ERROR".equals(error))
        		Log.d(TAG, "PHONE_REGISTRATION_ERROR");
        }
        else if(intent.getStringExtra("unregistered") != null) {
        	Log.d(TAG, "unregistered");
        } 
        else if (registrationId != null) {
        	Log.d(TAG, "registration id received");
        	// The id is saved before the device is registered, so it is stored locally even if the
        	// ServiceHelper call fails.
        	PreferenceStore.savePrefString(context, C2DM_REGISTRATION_ID, registrationId);
        	// The first argument is passed as null; only the new registration id is supplied.
        	ServiceHelper.getServiceHelper(context).registerDevice(null, registrationId);
        }
    }
	
	private void handleMessage(Context context, Intent intent) {
		Log.d(TAG, "Received message from C2DM servers");
		// received a message from the server
		ProfileManager profileManager = ProfileManager.get(context);
		//ONLY respond to C2DM messages if the current profile is authenticated
		if( profileManager.isAuthenticated() == false )
			return;

		// Assumes the message intent carries extras; every payload key is read up front, and a key
		// that is absent yields null.
		String msgBeingFollowed = intent.getExtras().getString("being_followed");
		String msgComment = intent.getExtras().getString("comment");
		String msgLike = intent.getExtras().getString("like");
		String msgTag = intent.getExtras().getString("tag");

		String msgCommentTag = intent.getExtras().getString("comment_tag");
		String msgStationComment = intent.getExtras().getString("station_comment");
		String msgStationLike = intent.getExtras().getString("station_like");

		String msgFollowRequest = intent.getExtras().getString("follow_request");
		String msgUpdateAvailable = intent.getExtras().getString("update_notification");
		
		String msgStationTag = intent.getExtras().getString("station_tag");
		String msgStationCommentTag = intent.getExtras().getString("station_comment_tag");
		
		String msgReceivedRequest = intent.getExtras().getString("received_request");

		// The checks are independent rather than else-if, so every non-empty key in one push
		// produces its own notification, dispatched in the order of these blocks.
		if(!StringUtil.isNullOrEmpty(msgBeingFollowed)){
			Log.d(TAG, "BEING_FOLLOWED - " + msgBeingFollowed);
			// The type key passed to translateMessage is the same string as the extra's name, and
			// the raw payload string is passed unchanged.
			NotificationMessage msg = C2DMUtils.translateMessage(context, "being_followed", msgBeingFollowed);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgComment)){
			Log.d(TAG, "COMMENT - " + msgComment);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "comment", msgComment);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgLike)){
			Log.d(TAG, "LIKE - " + msgLike);			
			NotificationMessage msg = C2DMUtils.translateMessage(context, "like", msgLike);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgTag)){
			Log.d(TAG, "TAG - " + msgTag);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "tag", msgTag);
			C2DMUtils.dispatchNotification(context, msg);
		}

		if(!StringUtil.isNullOrEmpty(msgCommentTag)){
			Log.d(TAG, "COMMENT_TAG - " + msgCommentTag);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "comment_tag", msgCommentTag);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgStationComment)){
			// Station comments are logged under the same COMMENT label as plain comments; only the
			// type key passed to translateMessage tells them apart.
			Log.d(TAG, "COMMENT - " + msgStationComment);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "station_comment", msgStationComment);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgStationLike)){
			// Station likes likewise share the LIKE log label with plain likes.
			Log.d(TAG, "LIKE - " + msgStationLike);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "station_like", msgStationLike);
			C2DMUtils.dispatchNotification(context, msg);
		}
		
		if(!StringUtil.isNullOrEmpty(msgFollowRequest)){
			Log.d(TAG, "FOLLOW_REQUEST - " + msgFollowRequest);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "follow_request", msgFollowRequest);
			C2DMUtils.dispatchNotification(context, msg);
		}
		// Update notifications sit behind the same authentication check as social ones, so an
		// unauthenticated profile never sees them.
		if(!StringUtil.isNullOrEmpty(msgUpdateAvailable)){
    		Log.d(TAG, "UPDATE_AVAILABLE - " + msgUpdateAvailable);
    		NotificationMessage msg = C2DMUtils.translateMessage(context, "update_notification", msgUpdateAvailable);
    		C2DMUtils.dispatchNotification(context, msg);
    	}
		// Station comment tags are dispatched before station tags, the reverse of the order in
		// which they were read.
		if(!StringUtil.isNullOrEmpty(msgStationCommentTag)){
			Log.d(TAG, "STATION_COMMENT_TAG - " + msgStationCommentTag);
    		NotificationMessage msg = C2DMUtils.translateMessage(context, "station_comment_tag", msgStationCommentTag);
    		C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgStationTag)){
			Log.d(TAG, "STATION_TAG - " + msgStationTag);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "station_tag", msgStationTag);
			C2DMUtils.dispatchNotification(context, msg);
		}
		if(!StringUtil.isNullOrEmpty(msgReceivedRequest)){
			Log.d(TAG, "RECEIVED_REQUEST - " + msgReceivedRequest);
			NotificationMessage msg = C2DMUtils.translateMessage(context, "received_request", msgReceivedRequest);
			C2DMUtils.dispatchNotification(context, msg);
		}
		
	}	
}
