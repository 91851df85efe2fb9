/*
 * Keeps one shared, lazily created record of the media currently playing, either a song or a radio
 * station. onMediaSelected sets the type and replaces both the SongInfo and StationInfo holders
 * with fresh ones, so every earlier value is cleared. Each getter and setter only forwards to one
 * of those holders. Before the first onMediaSelected both holders are null, so setters do nothing
 * and getters return fallbacks such as null, -1 or 0. isDataAvailable asks whichever holder
 * matches the current type.
 */
package com.garrobex.mobile.playMusic.utils;

import java.util.ArrayList;

public class NowPlayingInfo
{
    public static final int INFO_TYPE_SONG      = 1;
    public static final int INFO_TYPE_STATION   = 2;
    
    /**
     * Created on first use by getNowPlayingInfo and never reset, so all callers share one
     * instance.
     */
    private static NowPlayingInfo sNowPlayingInfo = null;
    
    private SongInfo     mSongInfo;
    private StationInfo  mStationInfo;
    
    /**
     * Stays 0 until onMediaSelected is called, and 0 matches neither type constant.
     */
    private int          mInfoType;
    
    /**
     * Private so that instances come only from getNowPlayingInfo.
     */
    private NowPlayingInfo()
    {
        
    }
    
    public static NowPlayingInfo getNowPlayingInfo()
    {
        if (sNowPlayingInfo == null)
        {
            sNowPlayingInfo = new NowPlayingInfo();
        }
        
        return sNowPlayingInfo;
    }
    
    /**
     * Both holders are recreated whatever the type, so station setters work after a song is
     * selected and the other way round.
     */
    public void onMediaSelected(int infoType)
    {
        mInfoType = infoType;
        mSongInfo = null;
        mStationInfo = null;
        
        mSongInfo = new SongInfo();
        mStationInfo = new StationInfo();        
    }
    
    /**
     * If the type is neither constant, as before the first selection, this returns false without
     * touching the possibly null holders.
     */
    public boolean isDataAvailable()
    {
        boolean result = false;
        
        if (mInfoType == INFO_TYPE_SONG)
        {
            result = mSongInfo.isDataAvailable();
        }
        else
        if (mInfoType == INFO_TYPE_STATION)
        {
            result = mStationInfo.isDataAvailable();
        }
        
        return result;
    }
    
    public int getInfoType()
    {
        return mInfoType;
    }
    
    public String getArtistName()
    {
        return mSongInfo == null ?
                null : mSongInfo.getArtistName();
    }
    
    public void setArtistName(String artistName)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setArtistName(artistName);
        }
    }

    public String getSongName()
    {
        return mSongInfo == null ?
                null : mSongInfo.getSongName();
    }
    
    public void setSongName(String songName)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setSongName(songName);
        }
    }
    
    public String getAlbumName()
    {
        return mSongInfo == null ?
                null : mSongInfo.getAlbumName();
    }
    
    public void setAlbumName(String albumName)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setAlbumName(albumName);
        }
    }

    public String getPosterUrl()
    {
        return mSongInfo == null ?
                null : mSongInfo.getPosterUrl();
    }
    
    public void setPosterUrl(String posterUrl)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setPosterUrl(posterUrl);
        }
    }
    
    public String getiTunesUrl()
    {
        return mSongInfo == null ?
                null : mSongInfo.getiTunesUrl();
    }
    
    public void setiTunesUrl(String iTunesUrl)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setiTunesUrl(iTunesUrl);
        }
    }
    
    /**
     * -1 is the value given when no song holder exists yet.
     */
    public long getPosterId()
    {
        return mSongInfo == null ?
                -1 : mSongInfo.getPosterId();
    }
    
    public void setPosterId(long posterId)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setPosterId(posterId);
        }
    }
    
    public String getFileName()
    {
        return mSongInfo == null ?
                null : mSongInfo.getFileName();
    }
    
    public void setFileName(String fileName)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setFileName(fileName);
        }
    }
    
    /**
     * The fallback is the byte -1, cast so the conditional has type byte.
     */
    public byte getSourceType()
    {
        return mSongInfo == null ?
                (byte)-1 : mSongInfo.getSourceType();
    }
    
    public void setSourceType(byte sourceType)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setSourceType(sourceType);
        }
    }
    
    public String getSourceName()
    {
        return mSongInfo == null ?
                null : mSongInfo.getSourceName();
    }
    
    public void setSourceName(String sourceName)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setSourceName(sourceName);
        }
    }
    
    public void setRdioId(String rdioId)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setRdioId(rdioId);
        }
    }
    
    public String getRdioId()
    {
        return mSongInfo == null ?
                null : mSongInfo.getRdioId();
    }
    
    public String getSongListAlbum()
    {
        return mSongInfo == null ?
                null : mSongInfo.getSongListAlbum();
    }
    
    public void setSongListAlbum(String songListAlbum)
    {
        if (mSongInfo != null)
        {
            mSongInfo.setSongListAlbum(songListAlbum);
        }
    }
    
    /**
     * All seven values are forwarded in one call, and nothing is stored when no station holder
     * exists yet.
     */
    public void setStationData(
            int stationId,
            String stationName,
            String nowPlaying, 
            String genre, 
            int listenerCount, 
            String mediaType, 
            int bitrate)
    {
        if (mStationInfo != null)
        {
            mStationInfo.setStationData(
                        stationId,
                        stationName,
                        nowPlaying, 
                        genre, 
                        listenerCount, 
                        mediaType, 
                        bitrate);
        }
    }
    
    public void setFavoriteStation(boolean success)
    {
        if (mStationInfo != null)
        {
            mStationInfo.setFavoriteStation(success);
        }
    }
    
    public boolean isFavoriteStation()
    {
        // Reports false until a station holder exists.
        return mStationInfo != null ? mStationInfo.isFavoriteStation() : false;
    }
    
    /**
     * The fallback here is 0, unlike the -1 that getStationBitrate and getCurrentAttempt give.
     */
    public int getStationId()
    {
        return mStationInfo == null ?
                0 : mStationInfo.getStationId();
    }
    
    public String getStationName()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationName();
    }
    
    public String getStationNowPlaying()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationNowPlaying();
    }
    
    public String getStationHomepage()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationHomepage();
    }
    
    public String getStationGenre()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationGenre();
    }
    
    public int getStationListenerCount()
    {
        return mStationInfo == null ?
                0 : mStationInfo.getStationListenerCount();
    }
    
    public String getStationMediaType()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationMediaType();
    }
    
    public int getStationBitrate()
    {
        return mStationInfo == null ?
                -1 : mStationInfo.getStationBitrate();
    }
    
    public ArrayList<String> getStationServers()
    {
        return mStationInfo == null ?
                null : mStationInfo.getStationServers();
    }
    
    public void setStationServers(String servers)
    {
        if (mStationInfo != null)
        {
            mStationInfo.setStationServers(servers);
        }
    }
        
    /**
     * The listener is passed on to the station holder. Before the first selection there is no
     * holder and the listener is never called.
     */
    public void initServerList(IAsyncTaskCompletedListener listener)
    {
        if (mStationInfo != null)
        {
            mStationInfo.initServerList(listener);
        }
    }
    
    /**
     * As with initServerList, the listener is dropped when no station holder exists.
     */
    public void updateNowPlaying(String serverUrl, IAsyncTaskCompletedListener listener)
    {
        if (mStationInfo != null)
        {
            mStationInfo.updateNowPlaying(serverUrl, listener);
        }
    }

    /**
     * -1 is returned when no station holder exists.
     */
    public int getCurrentAttempt()
    {
        return mStationInfo == null ?
                -1 : mStationInfo.getCurrentAttempt();
    }
    
    public void setCurrentAttempt(int currentAttempt)
    {
        if (mStationInfo != null)
        {
            mStationInfo.setCurrentAttempt(currentAttempt);
        }
    }
  }
