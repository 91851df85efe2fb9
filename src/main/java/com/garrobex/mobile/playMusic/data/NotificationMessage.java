/*
 * Mutable holder for one push notification's user id, feed id, message, type and timestamp, all
 * public strings that start as null.
 */
package com.garrobex.mobile.playMusic.data;

public class NotificationMessage {
	public String mUserId;
	public String mFeedId;
	public String mMessage;
	public String mType;
	public String mTimestamp;
	
	public NotificationMessage() {
		mUserId = null;
		mFeedId = null;
		mMessage = null;
		mType = null;
		mTimestamp = null;
	}

}
