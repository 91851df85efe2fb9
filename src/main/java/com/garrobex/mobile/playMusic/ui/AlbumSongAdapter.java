/*
 * Renders song rows for an album screen from a cursor whose column layout depends on the music
 * type passed to the constructor. newView inflates a row and caches its child views in a holder
 * set as the view tag. bindView fills that holder with the song name, duration, a track number
 * taken from the cursor position, and an alternating background colour. It shows the speaker icon
 * on the row whose album and song match what is playing now, and records that row in
 * mPlayingIndex.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.Utils;

public class AlbumSongAdapter extends CursorAdapter
{
	/**
	 * Stays -1 until some bound row matches the now-playing song.
	 */
	private int mPlayingIndex = -1;
	
	private int mMusicType;

	private LayoutInflater mInflater;

	public AlbumSongAdapter(Context context, int flag)
	{
		// Starts without a cursor; rows appear only after one is supplied to the adapter.
		super(context, null);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicType = flag;
	}

	class CDLPSongHolder
	{
		TextView mTrackNum;
		TextView mSongName;
		TextView mSongDuration;
		ImageView mSpeakerIcon;
		View mRow;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		String albumName = null;
		String songName = null;
		int songDuration = 0;
		
		switch (mMusicType)
		{
		    // Type 1 durations are milliseconds; for example "215999" in column 6 becomes 215
		    // seconds because integer division truncates.
		    case 1:
		    	// duration column is in milliseconds
		    	songName = cursor.getString(3);
		    	albumName = cursor.getString(2);
		    	songDuration = Integer.parseInt(cursor.getString(6))/1000;
		    	break;
		    // Type 5 durations in column 7 are already seconds and are used as parsed.
		    case 5:
		    	// duration column is in seconds
				songName = cursor.getString(3);
				String duration = cursor.getString(7);
				albumName = cursor.getString(2);
				songDuration = Integer.parseInt(duration);
				
				break;
		}
		
		CDLPSongHolder holder = (CDLPSongHolder) view.getTag();
		int rowNum = cursor.getPosition();
		if (holder != null)
		{
			holder.mSongDuration.setText(Utils.convertSecondsToText(songDuration));
			holder.mSongName.setText(songName);
			// The track number is the cursor position plus one, so it follows query order rather
			// than any stored track number; position 0 shows "1".
			holder.mTrackNum.setText("" + (rowNum + 1));	// Row number starts at 0

			// Rows are recycled, so the icon is hidden first; otherwise a reused row would keep
			// the icon from the row it last showed.
			holder.mSpeakerIcon.setVisibility(View.INVISIBLE);
			if (MusicUtils.isPlayerPlaying())
			{
				final NowPlayingInfo pi = MusicUtils.updateNowPlayingData();
				// The match compares album and song names ignoring case, so every row with the
				// same names shows the icon, and mPlayingIndex ends up holding the last such row
				// bound.
				if(albumName.equalsIgnoreCase(pi.getAlbumName()) && songName.equalsIgnoreCase(pi.getSongName()))
				{	
					mPlayingIndex = cursor.getPosition();
					holder.mSpeakerIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		// set row background color
		// rowNum starts at 0 (zero)
        final int color =  (rowNum % 2) == 0 ? R.color.cdlp_row_color1 : R.color.cdlp_row_color2;
        holder.mRow.setBackgroundResource(color);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
        final View result = mInflater.inflate(R.layout.cdlp_song_list_row, parent, false);

        final CDLPSongHolder holder = new CDLPSongHolder();
        holder.mRow = result;
        holder.mSongName = (TextView) result.findViewById(R.id.cdlp_song_name);
        holder.mSongDuration =(TextView) result.findViewById(R.id.cdlp_song_duration);
        holder.mTrackNum = (TextView) result.findViewById(R.id.cdlp_track_num);
        holder.mSpeakerIcon = (ImageView) result.findViewById(R.id.play_indicator);

        result.setTag(holder);
        return result;
	}
	
	public int getPlayingIndex()
	{
		return mPlayingIndex;
	}
	
	public void setPlayingIndex(int idx)
	{
		mPlayingIndex = idx;
		// Forces all visible rows to rebind, and bindView can overwrite this index again while
		// music is playing.
		notifyDataSetChanged();
	}
}
