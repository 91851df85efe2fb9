/*
 * Describes one music source, with its id, numeric source kind, display name, images, content and
 * feed URLs, sponsor art, description and minimum API level. It can be passed between Android
 * components as a Parcelable. The constructor that reads a Parcel takes fields back in exactly the
 * order writeToParcel writes them, so both must change together. All other state is set through
 * plain setters after the no-argument constructor.
 */
package com.garrobex.mobile.playMusic.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicSource implements Parcelable
{
	/**
	 * String ids for source kinds, with the byte codes below as their numeric counterparts;
	 * ID_MINSDK has no byte code.
	 */
	public final static String ID_LOCAL = "local";
	public final static String ID_LIVE_STREAMING = "liveStreaming";
	public final static String ID_MP3OTD = "mp3otd";
	public final static String ID_SXSW = "sxswmp3s";
	public final static String ID_CDLP = "cdlp";
	public final static String ID_FEED = "feed";
	public final static String ID_SHOUTCAST = "shoutcast";
	public final static String ID_GRACE_NOTE = "gracenote";
	public final static String ID_MINSDK = "minapi";

	/**
	 * The byte codes are not numbered in the order the string ids are listed: GRACE_NOTE is 7 and
	 * SHOUTCAST is 8.
	 */
	public final static byte LOCAL = 1;
	public final static byte LIVE_STREAMING = 2;
	public final static byte MP3OTD = 3;
	public final static byte SXSW = 4;
	public final static byte CDLP = 5;
	public final static byte FEED = 6;
	public final static byte GRACE_NOTE = 7;
	public final static byte SHOUTCAST = 8;

	private String mId;
	/**
	 * Holds one of the byte codes above, though setSource accepts any byte without checking.
	 */
	private byte mSource;
	private String mDisplayName;
	private String mImage;
	private String mImageUrl;
	private String mContentUrl;
	private String mFeedUrl;
	private String mSponsorImage;
	private String mSponsorImageUrl;
	private String mDescription;
	/**
	 * Minimum API level, set through setMinSDK and read through getMinApi; it defaults to 0 when
	 * never set.
	 */
	private int mMinApi;
	
	public MusicSource()
	{
		
	}

    /**
     * Required by Parcelable so Android can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MusicSource> CREATOR = new Parcelable.Creator<MusicSource>()
    {
        public MusicSource createFromParcel(Parcel in)
        {
            return new MusicSource(in);
        }

        public MusicSource[] newArray(int size)
        {
            return new MusicSource[size];
        }
    };
    
    /**
     * Reads ten strings, one byte and one int in the same sequence writeToParcel uses; adding,
     * removing or reordering a field on only one side shifts every later value.
     */
    private MusicSource(Parcel in)
    {
        super();
        mId = in.readString();
        mSource = in.readByte();
        mDisplayName = in.readString();
    	mImage = in.readString();
        mImageUrl = in.readString();
        mContentUrl = in.readString();
        mFeedUrl = in.readString();
        mSponsorImage = in.readString();
        mSponsorImageUrl = in.readString();
        mDescription = in.readString();
        mMinApi = in.readInt();
    }
    
    @Override
	public int describeContents()
	{
		// Returns 0 because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		// mSource is written as a single byte, matching the readByte call when the object is
		// rebuilt.
		dest.writeByte(mSource);
		dest.writeString(mDisplayName);
		dest.writeString(mImage);
		dest.writeString(mImageUrl);
		dest.writeString(mContentUrl);
		dest.writeString(mFeedUrl);
		dest.writeString(mSponsorImage);
		dest.writeString(mSponsorImageUrl);
		dest.writeString(mDescription);
		dest.writeInt(mMinApi);
	}

	public String getId()
	{
		return mId;
	}

	public byte getSource()
	{
		return mSource;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public String getImage()
	{
		return mImage;
	}

	public String getImageUrl()
	{
		return mImageUrl;
	}

	public String getContentUrl()
	{
		return mContentUrl;
	}

	public String getFeedUrl()
	{
		return mFeedUrl;
	}

	public String getSponsorImage()
	{
		return mSponsorImage;
	}

	public String getSponsorImageUrl()
	{
		return mSponsorImageUrl;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	public int getMinApi()
	{
		return mMinApi;
	}
	
	public void setMinSDK(int minapi)
	{
		mMinApi = minapi;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public void setSource(byte source)
	{
		mSource = source;
	}

	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}

	public void setImage(String image)
	{
		mImage = image;
	}

	public void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
	}

	public void setContentUrl(String contentUrl)
	{
		mContentUrl = contentUrl;
	}

	public void setFeedUrl(String feedUrl)
	{
		mFeedUrl = feedUrl;
	}

	public void setSponsorImage(String sponsorImage)
	{
		mSponsorImage = sponsorImage;
	}

	public void setSponsorImageUrl(String sponsorImageUrl)
	{
		mSponsorImageUrl = sponsorImageUrl;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

}
