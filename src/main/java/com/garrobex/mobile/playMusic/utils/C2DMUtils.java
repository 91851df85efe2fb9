/*
 * Registers and unregisters the app with the C2DM push service, turns a pushed message string into
 * a NotificationMessage, and posts it as a system notification. translateMessage parses a
 * "username:timestamp:details" payload according to its type and lights the title-bar alert, even
 * when parsing later fails. dispatchNotification reads the shared Globals.sNotificationCount,
 * increments it and posts every notification under the same id, so each new one replaces the last.
 * clearNotifications resets that count and the title-bar alert.
 */
package com.garrobex.mobile.playMusic.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.NotificationMessage;
import com.garrobex.mobile.playMusic.ui.AlertsListActivity;
import com.garrobex.mobile.playMusic.ui.FeedDetailActivity;
import com.garrobex.mobile.playMusic.ui.UserProfileActivity;

public class C2DMUtils 
{
	/**
	 * The senderId goes into the "sender" extra. The C2DM service is started, not bound, so
	 * registration completes asynchronously outside this method.
	 */
	public static void registerWithC2DM(Context context, String senderId)
	{
	    //Make registration request
	    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    //Identify the application to C2DM
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    //Set the sender id
	    registrationIntent.putExtra("sender", senderId);
	    context.startService(registrationIntent);
	}
	
	/**
	 * Sends the same "app" PendingIntent as registration so the service knows which app to drop.
	 */
	public static void unregisterWithC2DM(Context context)
	{
		Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    context.startService(regIntent);
	}

	/**
	 * Returns null when the message has fewer than two colons or the type is not recognised.
	 * Example: type "being_followed" with "alice:1300000000:42" gives username "alice", timestamp
	 * "1300000000" and user id "42". With type "comment", "bob:1300000000:77:Song" gives feed id
	 * "77" and song name "Song". The song name runs to the end of the string, so it may hold
	 * colons, but the username cannot.
	 */
	public static NotificationMessage translateMessage(Context context, String type, String message)
	{
		if (Globals.sTitleBarView != null)
		{
			// This runs before any parsing, so the alert shows even for messages that end up
			// returning null.
			Globals.sTitleBarView.showGoldAlert();
		}
		
		// Message format: username:timestamp:details
		String username = "";
		int index1 = message.indexOf(':');
		if (index1 == -1)
			return null;
		
		username = message.substring(0, index1);
		int index2 = message.indexOf(':', index1 + 1);
		if (index2 == -1)
			return null;
	
		String timestamp = message.substring(index1 + 1, index2);
		// From here index1 points at the first character of the details part.
		index1 = index2 + 1;

		// Update messages still need the two colons above, but they keep the whole raw message as
		// text and carry no timestamp.
		if (type.equals("update_notification")) {
			
			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.mType = "update_notification";
			notificationMessage.mMessage = message;

			return notificationMessage;
		}
		
		// Is Following
		if (type.equals("being_followed") || type.equals("received_request") || type.equals("follow_request")) 
		{
			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.mUserId = message.substring(index1);
			notificationMessage.mTimestamp = timestamp;
			
			if (type.equals("being_followed"))
			{
				notificationMessage.mType = "being_followed";
				notificationMessage.mMessage = String.format(context.getString(R.string.being_followed_message),
						username);
			}
			if (type.equals("follow_request") || type.equals("received_request"))
			{
				notificationMessage.mType = "follow_request";
				notificationMessage.mMessage = String.format(context.getString(R.string.request_to_follow),
						username);
			}
			
			return notificationMessage;
		}
		
		if (type.equals("comment") ||
			type.equals("like") ||
			type.equals("tag") ||
			type.equals("comment_tag") ||
			type.equals("station_comment") ||
			type.equals("station_like") ||
			type.equals("follow_request") ||
			type.equals("station_tag") ||
			type.equals("station_comment_tag")) 
		{
			// The feed id ends at the next colon after the timestamp; without one, the message is
			// rejected.
			index2 = message.indexOf(':', index1);
			if (index2 == -1)
				return null;

			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.mFeedId = message.substring(index1, index2);
			
			String songName = message.substring(index2 + 1);

			notificationMessage.mTimestamp = timestamp;
			if (type.equals("comment"))
			{
				notificationMessage.mType = "comment";
				notificationMessage.mMessage = String.format(context.getString(R.string.commented_message),
						username, songName);
			}
			else if (type.equals("like"))
			{
				notificationMessage.mType = "like";
				notificationMessage.mMessage = String.format(context.getString(R.string.liked_message),
						username, songName);
			}
			else if (type.equals("tag"))
			{
				notificationMessage.mType = "tag";
				notificationMessage.mMessage = String.format(context.getString(R.string.tagged_message),
						username, songName);
			}
			else if (type.equals("comment_tag"))
			{
				notificationMessage.mType = "comment_tag";
				notificationMessage.mMessage = String.format(context.getString(R.string.comment_tagged_message),
						username, songName);
			}
			else if (type.equals("station_comment"))
			{
				notificationMessage.mType = "station_comment";
				notificationMessage.mMessage = String.format(context.getString(R.string.commented_message),
						username, songName);
			}
			else if (type.equals("station_like"))
			{
				notificationMessage.mType = "station_like";
				notificationMessage.mMessage = String.format(context.getString(R.string.liked_message),
						username, songName);
			}
			else if (type.equals("station_comment_tag"))
			{
				notificationMessage.mType = "station_comment_tag";
				notificationMessage.mMessage = String.format(context.getString(R.string.comment_tagged_message),
						username, songName);
			}
			else if (type.equals("station_tag"))
			{
				notificationMessage.mType = "station_tag";
				notificationMessage.mMessage = String.format(context.getString(R.string.tagged_message),
						username, songName);
			}
			
			return notificationMessage;
		}

		return null;
	}
	
	public static void dispatchNotification(Context context, NotificationMessage notificationMessage) 
	{
		if (notificationMessage == null)
			return;

		// The count is incremented before anything else, so update notifications also add to it
		// and affect the routing below.
		Globals.sNotificationCount++;
		CharSequence title = Globals.sRes.getString(R.string.applicationName);
		CharSequence text = notificationMessage.mMessage;
		// The string timestamp is multiplied by 1000 to give Notification's millisecond "when", so
		// the payload is treated as seconds.
		long timestamp = Utils.convertToLong(notificationMessage.mTimestamp) * 1000;
		Notification notification = null;
		notification = new Notification(R.drawable.launcher_icon, title, timestamp);
		// Shows the running count on the notification badge.
		notification.number = Globals.sNotificationCount;
		Intent intent = null;
		
		// Special Case: app update opens the market page
		if (notificationMessage.mType.equals("update_notification")) {
			Uri myLocalUri = Uri.parse("market://details?id=com.garrobex.mobile.playMusic");
			intent = new Intent(Intent.ACTION_VIEW, myLocalUri);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code 0, so the
			// newest intent and extras take effect.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, title, text, contentIntent);
			notification.tickerText = text;
			// Id 100 is shared with the other path, so an update notice replaces whatever alert is
			// showing.
			Globals.sNotificationManager.notify(100, notification);
			return;
		}
		
		// Once more than one alert has arrived since the last clear, tapping opens the alert list
		// instead of any single item.
		if (Globals.sNotificationCount > 1)
		{
			intent = new Intent(context, AlertsListActivity.class);
		}
		else 
		{
			// If only following message
			if (notificationMessage.mType.equals("being_followed") || 
				notificationMessage.mType.equals("received_request") ||
				notificationMessage.mType.equals("follow_request")) 
			{
				intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", notificationMessage.mUserId);
			}
			
			if (notificationMessage.mType.equals("comment") ||
			    notificationMessage.mType.equals("like") ||
			    notificationMessage.mType.equals("tag") ||
			    notificationMessage.mType.equals("comment_tag") ||
			    notificationMessage.mType.equals("station_comment") ||
			    notificationMessage.mType.equals("station_like") ||
			    notificationMessage.mType.equals("station_tag") ||
			    notificationMessage.mType.equals("station_comment_tag")) 
			{
				intent = new Intent(context, FeedDetailActivity.class);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.feed_id", notificationMessage.mFeedId);	
			}
		}
		
		// Marks the launched screen as opened from a notification.
		intent.putExtra("com.garrobex.mobile.playMusic.LaunchThroughNotification", true);

		PendingIntent contentIntent = 
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notification.tickerText = text;
		// Reusing id 100 replaces the previous notification instead of adding another.
		Globals.sNotificationManager.notify(100, notification);
	}

	/**
	 * Resetting the count to zero means the next single alert again opens its own profile or feed
	 * screen.
	 */
	public static void clearNotifications()
	{
		// Clear any android system notifications
		Globals.sNotificationCount = 0;
		Globals.sNotificationManager.cancelAll();
		
		if (Globals.sTitleBarView != null)
		{
			Globals.sTitleBarView.hideGoldAlert();
		}
	}
}
