/*
 * Holds the user's notification and privacy settings as "0" or "1" strings and moves them between
 * a JSON object and a Parcel. parseJSON passes each JSON key to the private normalizing
 * constructor, and the is...On getters compare against "1". The Parcel constructor and
 * writeToParcel read and write the ten fields in one fixed order. The eight notification settings
 * default to "1", and private profile and hidden location default to "0".
 */
package com.garrobex.mobile.playMusic.io;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 
 * Wrapper for "get settings" response data.
 * 
 */
public class GetSettingsData implements Parcelable {

	private String mEmailNotifications = "1";// if set to 1 then not opt` out
	private String mEmailOnFollow = "1";// if set to 1 then not opt` out
	private String mEmailListSubscribe = "1";// if set to 1 then not opt` out
	private String mStatusBarNotifications = "1";// if set to 1 then not opt`
													// out
	private String mStatusBarNotifyOnFollow = "1";// if set to 1 then not opt`
													// out
	private String mStatusBarNotifyOnLike = "1";// if set to 1 then not opt` out
	private String mStatusBarNotifyOnComment = "1";// if set to 1 then not opt`
													// out
	private String mStatusBarNotifyOnTagged = "1";// if set to 1 then not opt`
													// out
	private String mPrivateProfile = "0";// if set to 1 then profile is private
	private String mHideLocation = "0";

	/**
	 * Keeps all defaults, so every getter works without any parsing.
	 */
	public GetSettingsData() {
		super();
	}

	/**
	 * Normalizes each argument: exactly "0" stays "0" and every other value becomes "1". For
	 * example, "2", "true" and the empty result of a missing JSON key all become "1", which turns
	 * that setting on. Every argument must be non-null, since equals is called on each one.
	 */
	private GetSettingsData(String emailNotifications, String emailOnFollow,
			String ListSubscribe, String statusBarNotifications,
			String statusBarNotifyOnFollow, String statusBarNotifyOnLike,
			String statusBarNotifyOnComment, String statusBarNotifyOnTagged,
			String privateProfile, String hideLocation) {
		super();

		if (emailNotifications.equals("0"))
			mEmailNotifications = "0";
		else
			mEmailNotifications = "1";
		if (emailOnFollow.equals("0"))
			mEmailOnFollow = "0";
		else
			mEmailOnFollow = "1";
		if (ListSubscribe.equals("0"))
			mEmailListSubscribe = "0";
		else
			mEmailListSubscribe = "1";
		if (statusBarNotifications.equals("0"))
			mStatusBarNotifications = "0";
		else
			mStatusBarNotifications = "1";
		if (statusBarNotifyOnFollow.equals("0"))
			mStatusBarNotifyOnFollow = "0";
		else
			mStatusBarNotifyOnFollow = "1";
		if (statusBarNotifyOnLike.equals("0"))
			mStatusBarNotifyOnLike = "0";
		else
			mStatusBarNotifyOnLike = "1";
		if (statusBarNotifyOnComment.equals("0"))
			mStatusBarNotifyOnComment = "0";
		else
			mStatusBarNotifyOnComment = "1";
		if (statusBarNotifyOnTagged.equals("0"))
			mStatusBarNotifyOnTagged = "0";
		else
			mStatusBarNotifyOnTagged = "1";
		if (privateProfile.equals("0"))
			mPrivateProfile = "0";
		else
			mPrivateProfile = "1";

		if (hideLocation.equals("0"))
			mHideLocation = "0";
		else
			mHideLocation = "1";
	}

	/**
	 * Returns null for a null object, so callers must check the result. The last two keys fall
	 * back to "0" when missing, keeping private profile and hidden location off, while missing
	 * notification keys end up on. The tagged setting is read from the key statusBarNotifyOnTag.
	 */
	public static GetSettingsData parseJSON(JSONObject json) {
		GetSettingsData data = null;

		if (json != null) {

			data = new GetSettingsData(json.optString("emailNotifications"),
					json.optString("emailOnFollow"),
					json.optString("emailListSubscribe"),
					json.optString("statusBarNotifications"),
					json.optString("statusBarNotifyOnFollow"),
					json.optString("statusBarNotifyOnLike"),
					json.optString("statusBarNotifyOnComment"),
					json.optString("statusBarNotifyOnTag"),
					json.optString("private_profile", "0"),
					json.optString("hide_location", "0"));

		}

		return data;
	}

	public boolean isEmailNotificationsOn() {
		return mEmailNotifications.equals("1");
	}

	public boolean isEmailOnFollowOn() {
		return mEmailOnFollow.equals("1");
	}

	public boolean isEmailListSubscribeOn() {
		return mEmailListSubscribe.equals("1");
	}

	public boolean isStatusBarNotificationsOn() {
		return mStatusBarNotifications.equals("1");
	}

	public boolean isStatusBarNotifyOnFollowOn() {
		return mStatusBarNotifyOnFollow.equals("1");
	}

	public boolean isStatusBarNotifyOnLikeOn() {
		return mStatusBarNotifyOnLike.equals("1");
	}

	public boolean isStatusBarNotifyOnCommentOn() {
		return mStatusBarNotifyOnComment.equals("1");
	}

	public boolean isStatusBarNotifyOnTaggedOn() {
		return mStatusBarNotifyOnTagged.equals("1");
	}

	public boolean isPrivateProfile() {
		return mPrivateProfile.equals("1");
	}

	public boolean isHideLocation() {
		return mHideLocation.equals("1");
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value into the wrong field.
	 */
	private GetSettingsData(Parcel in) {
		super();

		mEmailNotifications = in.readString();
		mEmailOnFollow = in.readString();
		mEmailListSubscribe = in.readString();
		mStatusBarNotifications = in.readString();
		mStatusBarNotifyOnFollow = in.readString();
		mStatusBarNotifyOnLike = in.readString();
		mStatusBarNotifyOnComment = in.readString();
		mStatusBarNotifyOnTagged = in.readString();
		mPrivateProfile = in.readString();
		mHideLocation = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEmailNotifications);
		dest.writeString(mEmailOnFollow);
		dest.writeString(mEmailListSubscribe);
		dest.writeString(mStatusBarNotifications);
		dest.writeString(mStatusBarNotifyOnFollow);
		dest.writeString(mStatusBarNotifyOnLike);
		dest.writeString(mStatusBarNotifyOnComment);
		dest.writeString(mStatusBarNotifyOnTagged);
		dest.writeString(mPrivateProfile);
		dest.writeString(mHideLocation);
	}

	/**
	 * Required by Parcelable so the object can be rebuilt when it is read back from a Parcel, as
	 * happens after GetSettingsHandler stores it in a bundle.
	 */
	public static final Parcelable.Creator<GetSettingsData> CREATOR = new Parcelable.Creator<GetSettingsData>() {
		public GetSettingsData createFromParcel(Parcel in) {
			return new GetSettingsData(in);
		}

		public GetSettingsData[] newArray(int size) {
			return new GetSettingsData[size];
		}
	};

}
