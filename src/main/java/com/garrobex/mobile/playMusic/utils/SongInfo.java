/*
 * Keeps what is known of one song as plain fields, each read and written through its own getter
 * and setter with no checks. isDataAvailable is the only derived answer, and it looks at the song
 * name and file name alone.
 */
package com.garrobex.mobile.playMusic.utils;

import android.text.TextUtils;

/**
 * The song half of NowPlayingInfo. A new object holds nothing; the poster id starts at -1 (no
 * local album art).
 */
class SongInfo
{
    private String mArtistName;
    private String mSongName;
    private String mAlbumName;
    private String mPosterUrl;
    private String miTunesUrl;
    /**
     * The only field given a start value; every other field stays null, or 0 for the source type,
     * until its setter is called.
     */
    private long   mPosterId = -1;
    private String mFileName;
    private byte   mSourceType;
    private String mSourceName;
    private String mRdioId;
    private String mSongListAlbum;

    /**
     * A song is known once it has a name or a file to play.
     */
    public boolean isDataAvailable()
    {
        // TextUtils.isEmpty treats null and "" alike, so a song with only an artist, album or
        // poster set still counts as unknown.
        return !TextUtils.isEmpty(mSongName) || !TextUtils.isEmpty(mFileName);
    }

    public String getArtistName()
    {
        return mArtistName;
    }

    public void setArtistName(String artistName)
    {
        mArtistName = artistName;
    }

    public String getSongName()
    {
        return mSongName;
    }

    public void setSongName(String songName)
    {
        mSongName = songName;
    }

    public String getAlbumName()
    {
        return mAlbumName;
    }

    public void setAlbumName(String albumName)
    {
        mAlbumName = albumName;
    }

    public String getPosterUrl()
    {
        return mPosterUrl;
    }

    public void setPosterUrl(String posterUrl)
    {
        mPosterUrl = posterUrl;
    }

    public String getiTunesUrl()
    {
        return miTunesUrl;
    }

    public void setiTunesUrl(String iTunesUrl)
    {
        miTunesUrl = iTunesUrl;
    }

    public long getPosterId()
    {
        return mPosterId;
    }

    /**
     * Nothing checks the value, so passing -1 again returns the song to having no local art.
     */
    public void setPosterId(long posterId)
    {
        mPosterId = posterId;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    public byte getSourceType()
    {
        return mSourceType;
    }

    public void setSourceType(byte sourceType)
    {
        mSourceType = sourceType;
    }

    public String getSourceName()
    {
        return mSourceName;
    }

    public void setSourceName(String sourceName)
    {
        mSourceName = sourceName;
    }

    public String getRdioId()
    {
        return mRdioId;
    }

    public void setRdioId(String rdioId)
    {
        mRdioId = rdioId;
    }

    public String getSongListAlbum()
    {
        return mSongListAlbum;
    }

    public void setSongListAlbum(String songListAlbum)
    {
        mSongListAlbum = songListAlbum;
    }
}
