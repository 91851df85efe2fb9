/*
 * Carries the sender id from a device-registration reply. It is built from JSON through parseJSON
 * or rebuilt from a Parcel, so it can travel inside a result Bundle.
 */
package com.garrobex.mobile.playMusic.io;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RegisterDeviceData implements Parcelable
{
	private String mSenderId;

	private RegisterDeviceData(String senderId)
	{
		mSenderId = senderId;
	}

	/**
	 * Returns null only for null input; a missing c2dm_sender_id gives an empty string through
	 * optString.
	 */
	public static RegisterDeviceData parseJSON(final JSONObject json) {
		RegisterDeviceData data = null;

		if (json != null) {
			data = new RegisterDeviceData(
					json.optString("c2dm_sender_id"));
		}

		return data;
	}
	
	public String getSenderId(){
		return mSenderId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads the single string that writeToParcel writes; the two must stay in step.
	 */
	private RegisterDeviceData(Parcel in)
	{
		mSenderId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mSenderId);
	}

	public static final Parcelable.Creator<RegisterDeviceData> CREATOR = new Parcelable.Creator<RegisterDeviceData>()
	{
		public RegisterDeviceData createFromParcel(Parcel in)
		{
			return new RegisterDeviceData(in);
		}

		public RegisterDeviceData[] newArray(int size)
		{
			return new RegisterDeviceData[size];
		}

	};

}
