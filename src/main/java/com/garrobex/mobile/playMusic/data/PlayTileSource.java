/*
 * Public-field holder for a tile's song, album, artist, image URL, source URL and file name, with
 * mType taking one of the Type codes.
 */
package com.garrobex.mobile.playMusic.data;

public class PlayTileSource
{
    public int mType;
    public String mSongName;
    public String mAlbumName;
    public String mArtistName;
    public String mImageUrl;
    public String mSourceUrl;
    public String mFileName;
    
    public static interface Type
    {
        public static final int TYPE_CDLP = 0;
        public static final int TYPE_MP3OTD = 1;
    }
}
