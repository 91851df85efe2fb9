/*
 * Holds the list of music sources along with how often that list should be refreshed. It travels
 * between components as a Parcelable, writing the list first and the rate second and reading them
 * back in the same order. The rate is stored in minutes and converted to milliseconds on request.
 */
package com.garrobex.mobile.playMusic.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MusicSourceConfig implements Parcelable
{
	private ArrayList<MusicSource> mMusicSources = new ArrayList<MusicSource>();
	/**
	 * A default of 720 minutes (12 hours) is used when the rate is never set.
	 */
	private int mRefreshRateMinutes = 60 * 12; // Initialize to 12 hours in case it is not set;
	
	public MusicSourceConfig()
	{
		
	}

    public static final Parcelable.Creator<MusicSourceConfig> CREATOR = new Parcelable.Creator<MusicSourceConfig>()
    {
        public MusicSourceConfig createFromParcel(Parcel in)
        {
            return new MusicSourceConfig(in);
        }

        public MusicSourceConfig[] newArray(int size)
        {
            return new MusicSourceConfig[size];
        }
    };
    
    private MusicSourceConfig(Parcel in)
    {
        super();
        // readTypedList fills the list that the field initializer already created, so it must run
        // before any other use of mMusicSources.
        in.readTypedList(mMusicSources, MusicSource.CREATOR);
        mRefreshRateMinutes = in.readInt();
    }

	public ArrayList<MusicSource> getMusicSources()
	{
		// Returns the live list, so callers that change it change this config.
		return mMusicSources;
	}

	public void setMusicSource(ArrayList<MusicSource> musicSources)
	{
		// Stores the given list reference as is, without copying it.
		mMusicSources = musicSources;
	}
	
	public int getRefreshRateMinutes()
	{
		return mRefreshRateMinutes;
	}
	
	public int getRefreshRateMS()
	{	
		// For example, 720 minutes becomes 720 * 60 * 1000 = 43,200,000 ms; values above 35791
		// minutes overflow the int result.
		return mRefreshRateMinutes * 60 * 1000;
	}

	public void setRefreshRateMinutes(int refreshRateMinutes)
	{
		mRefreshRateMinutes = refreshRateMinutes;
	}
	
    @Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeTypedList(mMusicSources);
		dest.writeInt(mRefreshRateMinutes);
		
	}

}
