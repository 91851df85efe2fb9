/*
 * Shows one song per cursor row, filling three text labels, an album-art image and a "now playing"
 * pointer for each. newView inflates a row and stores a SongViewHolder in its tag, and bindView
 * and the pointer methods read their views back through that tag. The source type decides which
 * label holds the song, album or artist, and where the art comes from: an album id for type 1, or
 * a loader key for other types. The pointer is shown when a row's names match the refreshed
 * NowPlayingInfo. displayPlayListPtr moves the pointer on rows already on screen without rebinding
 * them.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.Utils;

public class SongListAdapter extends CursorAdapter
{
	private LayoutInflater mInflater;
	/**
	 * Compared against NowPlayingInfo's source type, so a pointer only appears for songs playing
	 * from the same source; 1 and 5 also pick label layouts.
	 */
	private byte mSourceType = -1;
	/**
	 * Cursor position drawn with the highlight colour; -1 matches no position, so no row is
	 * tinted.
	 */
	private int mHighLightRow = -1;
    /**
     * Overwritten from MusicUtils on every pointer check rather than kept in step with the player.
     */
    private NowPlayingInfo mNowPlayingInfo;
	
	/**
	 * Kept in each row's tag so bindView and the pointer methods can reach the child views of a
	 * recycled row.
	 */
	class SongViewHolder
	{
		ImageView mPoster;
		TextView mPrimaryName; // Artist or song
		TextView mSecondaryName; // Album
		TextView mTertiaryName; // Song or artist
		ImageView mPlayListPtr; // Pointer
		
		View mRow; // The row
		String mPosterUrl; // Used to make sure if the poster was downloaded and meant for the right row
	}
	
	public SongListAdapter(Context context, byte sourceType)
	{
		// Starts with no cursor; rows appear once a cursor is supplied, for example through
		// changeCursor.
		super(context, null);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSourceType = sourceType;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		String artistName, albumName, songName;
		
		// Columns: 1 = artist, 2 = album, 3 = title, 4 = album id, 5 = data
		if(mSourceType == 1)
		{
			artistName = cursor.getString(1);
			albumName = cursor.getString(2);
			songName = cursor.getString(3);
		}
		else
		{
			artistName = cursor.getString(1);
			albumName = cursor.getString(2);
			songName = cursor.getString(3);
		}

		// Views without a SongViewHolder tag are left untouched.
		SongViewHolder holder = (SongViewHolder)view.getTag();
		if(holder != null)
		{
			// Type 1 shows song, album, artist from top to bottom, type 5 does the same, and any
			// other type swaps in artist, album, song; displayPlayListPtr reads labels back with
			// this same mapping, so the two must change together.
			if(mSourceType == 1)
			{
				holder.mPrimaryName.setText(songName);
				holder.mSecondaryName.setText(albumName);
				holder.mTertiaryName.setText(artistName);
				
				long album_id = cursor.getLong(4);
				
				// The album id becomes the row's poster key, for example 42 becomes "42", which
				// Utils.getAlbumArt then parses back.
				String posterUrl = String.valueOf(album_id);
				holder.mPosterUrl = posterUrl;
				
				// Reset first because a recycled row may still show the previous song's art.
				holder.mPoster.setImageResource(R.drawable.album_default_art);
						
				if(!StringUtil.isNullOrEmpty(posterUrl))
				{	
					Bitmap bm = Utils.getAlbumArt(context, Long.parseLong(posterUrl));
					if(bm != null)
						holder.mPoster.setImageBitmap(bm);
					else
						holder.mPoster.setImageResource(R.drawable.album_default_art);
				}
			}
			else
			{
				holder.mSecondaryName.setText(albumName);
				if(mSourceType == 5)
				{
					holder.mPrimaryName.setText(songName);
					holder.mTertiaryName.setText(artistName);
				}
				else
				{
					holder.mPrimaryName.setText(artistName);
					holder.mTertiaryName.setText(songName);
				}
				
				// Column 5 serves as the image-loader key here and is stored in the holder to
				// detect stale results.
				String posterUrl = cursor.getString(5);
				holder.mPosterUrl = posterUrl;
				
				holder.mPoster.setImageResource(R.drawable.album_default_art);
				if(!StringUtil.isNullOrEmpty(posterUrl))
				{
					final String posterUrlFullSize = posterUrl;
					final View holderView = view;
					ImageLoader.load(posterUrl, new ImageLoader.Listener()
					{
						@Override
						public void onResult(String imageUrl, Bitmap bitmap)
						{
							// The result is applied only if it answers this request and the row's
							// holder still expects the same key; a row recycled for another song
							// while loading has a different mPosterUrl and keeps its own art.
							if(!StringUtil.isNullOrEmpty(imageUrl) && (imageUrl.equalsIgnoreCase(posterUrlFullSize)))
							{
								SongViewHolder holderDownload = (SongViewHolder)holderView.getTag();
								if(holderDownload != null && imageUrl.equalsIgnoreCase(holderDownload.mPosterUrl))
								{
									holderDownload.mPoster.setImageBitmap(bitmap);
								}
							}
						}
					});
					
				}
			}
			// The pointer image is set on every bind; only its visibility varies per row.
			holder.mPlayListPtr.setImageResource(R.drawable.play_list_pointer);
			
			if(isSongPlaying(artistName, albumName, songName))
				holder.mPlayListPtr.setVisibility(View.VISIBLE);
			else
				holder.mPlayListPtr.setVisibility(View.GONE);
			
			// Setting the background on every bind clears a highlight that a recycled row carried
			// from another position.
			holder.mRow.setBackgroundResource(cursor.getPosition() == mHighLightRow ? R.color.row_highlight_color : R.color.appbackground);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View result = mInflater.inflate(R.layout.song_list_row, parent, false);
		
		SongViewHolder holder = new SongViewHolder();
		
		holder.mRow = result;
		holder.mPrimaryName = (TextView)result.findViewById(R.id.primary_name);
		holder.mSecondaryName = (TextView)result.findViewById(R.id.secondary_name);
		holder.mTertiaryName = (TextView)result.findViewById(R.id.tertiary_name);
		holder.mPoster = (ImageView)result.findViewById(R.id.poster);
		holder.mPlayListPtr = (ImageView)result.findViewById(R.id.play_list_pointer);
		
		// The holder tag is what bindView, displayPlayListPtr and removePlayListPtr rely on to
		// find the views.
		result.setTag(holder);
		
		return result;
	}

	public boolean isSongPlaying(String artistName, String albumName, String songName)
	{
	    boolean isPlaying = false;
	    
		// Fetches fresh now-playing data on each call, so one bind pass can query it once per row.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		
		// Nothing is marked unless the player is playing and the source type matches this
		// adapter's.
		if((mSourceType == mNowPlayingInfo.getSourceType()) && MusicUtils.isPlayerPlaying())
		{
			try
			{
				// All three names must match ignoring case; a null row name throws, and the empty
				// catch leaves the result false.
				isPlaying = ( artistName.equalsIgnoreCase(mNowPlayingInfo.getArtistName())
							&& albumName.equalsIgnoreCase(mNowPlayingInfo.getAlbumName()) 
							&& songName.equalsIgnoreCase(mNowPlayingInfo.getSongName()))
							? true : false;
			}
			catch (Exception ex)
			{
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * Walks only the row views currently attached, hiding the first visible pointer and showing
	 * one on the first row that matches; rows off screen get their pointer from bindView when they
	 * are bound again. It stops once both steps are done.
	 */
	public void displayPlayListPtr(ViewGroup viewGroup)
	{
	    boolean isOldListPtrRemoved = false;
	    boolean isNewListPtrAdded = false;
	    String artistName, albumName, songName;
	    
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		
		if(viewGroup != null && (mSourceType == mNowPlayingInfo.getSourceType()))
		{
			for(int i=0; i< viewGroup.getChildCount(); i++)
			{
				View child = viewGroup.getChildAt(i);
				Object obj = child.getTag();
				if(obj != null && obj instanceof SongViewHolder)
				{
					SongViewHolder holder = (SongViewHolder)obj;
					
					// If the old and new rows are the same, it is hidden here and shown again by
					// the next block in the same pass.
					if(!isOldListPtrRemoved)
					{
						if(holder.mPlayListPtr.getVisibility() == View.VISIBLE)
						{
							holder.mPlayListPtr.setVisibility(View.GONE);
							isOldListPtrRemoved = true;
							if (isOldListPtrRemoved && isNewListPtrAdded) break;
						}
					}
					
					if(!isNewListPtrAdded)
					{
						// Mirrors bindView's label mapping to recover the names from the displayed
						// text.
						if(mSourceType == 1)
						{
							songName = holder.mPrimaryName.getText().toString();
							albumName = holder.mSecondaryName.getText().toString();
							artistName = holder.mTertiaryName.getText().toString();
						}
						else 
						{
							albumName = holder.mSecondaryName.getText().toString();
							if(mSourceType == 5 )
							{
								songName = holder.mPrimaryName.getText().toString();
								artistName = holder.mTertiaryName.getText().toString();
							}
							else
							{
								artistName = holder.mPrimaryName.getText().toString();
								songName = holder.mTertiaryName.getText().toString();
							}
						}
						
			          	if(isSongPlaying(artistName, albumName, songName))
			          	{
							holder.mPlayListPtr.setVisibility(View.VISIBLE);
							isNewListPtrAdded = true;
							if (isOldListPtrRemoved && isNewListPtrAdded) break;
			          	}
					}
				}
			}
		}
	}
	
	/**
	 * Hides only the first visible pointer it finds, then stops.
	 */
	public void removePlayListPtr(ViewGroup viewGroup)
	{
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		
		if(viewGroup != null && (mSourceType == mNowPlayingInfo.getSourceType()))
		{
			for(int i=0; i< viewGroup.getChildCount(); i++)
			{
				View child = viewGroup.getChildAt(i);
				Object obj = child.getTag();
				if(obj != null && obj instanceof SongViewHolder)
				{
					SongViewHolder holder = (SongViewHolder)obj;
					
					if(holder.mPlayListPtr.getVisibility() == View.VISIBLE)
					{
						holder.mPlayListPtr.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * notifyDataSetChanged rebinds the visible rows so the new highlight appears; pass -1 to clear
	 * it.
	 */
	public void setHighLightRow(int highLightRow)
	{
		mHighLightRow = highLightRow;
		notifyDataSetChanged();
	}
}
