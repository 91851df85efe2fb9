/*
 * Shows a cursor of artist rows, with the artist name in column 1, as a list where a row repeating
 * the previous row's name collapses to an empty view and a row whose first letter differs,
 * ignoring case, from the previous row's shows a letter header instead of a divider.
 * getItemViewType and newView compare each row with the one before it, so ListView recycles
 * collapsed and full views separately, and bindView fills only views that carry a holder. Each
 * lookback moves the shared cursor and then puts it back.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;

public class ArtistListAdapter extends CursorAdapter
{
	/**
	 * Caches a full row's child views; collapsed rows carry no holder as their tag.
	 */
	class ArtistViewHolder
	{
		View mDivider;
		TextView mHeader;
		TextView mArtistNameView;
		String mArtistName;
	}

	private LayoutInflater mInflater;
	
	private String mArtistName = "";
	private String mPrevArtistName = "";
	
	public ArtistListAdapter(Context context)
	{
		super(context, null);
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount()
	{
		// Must cover both values getItemViewType returns, so ListView never reuses an empty view
		// for a row that needs a holder.
		return 2;
	}

	// Type 1 is the empty view for a repeat of the previous row's name, type 0 a full row.
	@Override
	public int getItemViewType(int position)
	{
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String artistName = cursor.getString(1);
		String prevArtistName = "";
		if(cursor.moveToPrevious())
		{
			prevArtistName = cursor.getString(1);
		}
		// The position is restored because the adapter reads the current row from this same cursor
		// after this call.
		cursor.moveToPosition(position);
		return artistName.equals(prevArtistName) ? 1 : 0;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
        Log.d("TestDistinct", "bindView");
		// A null tag marks a collapsed duplicate row built by newView, which stays blank.
		ArtistViewHolder holder = (ArtistViewHolder) view.getTag();
		if (holder != null)
		{
			String artistName = mArtistName;
			String prevArtistName= mPrevArtistName;
			
			// column 1 of the artist query projection is the artist name
			artistName = cursor.getString(1);
			
			prevArtistName = "";
			if(cursor.moveToPrevious())
			{
				prevArtistName = cursor.getString(1);
				cursor.moveToNext();
			}
			
			holder.mArtistNameView.setText(artistName);
			holder.mArtistName = artistName;
			// For example, "abba" after "ACDC" keeps the divider, while "Beck" after "Air" shows
			// the header "B".
			if(isNewCategory(artistName, prevArtistName))
			{
				artistName = artistName.toUpperCase();
				holder.mHeader.setText(artistName.substring(0,1));
				holder.mHeader.setVisibility(View.VISIBLE);
				holder.mDivider.setVisibility(View.GONE);
				
			}
			else
			{
				holder.mHeader.setVisibility(View.GONE);
				holder.mDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
        Log.d("TestDistinct", "newView");
		mArtistName = "";
		mPrevArtistName = "";
		
		mArtistName = cursor.getString(1);
		
		if(cursor.moveToPrevious())
		{
			mPrevArtistName = cursor.getString(1);
		}
		// On the first row moveToPrevious fails and leaves the cursor before the first row, so
		// stepping forward without a condition returns to the current row in both cases.
		cursor.moveToNext();
		

		View view = null;
		
		if (mArtistName.equals(mPrevArtistName))
		{
			

			view = new View(context);
			view.setMinimumHeight(0);
			view.setMinimumWidth(0);
			view.setTag(null);
			
		}
		else
		{
		
			view = mInflater.inflate(R.layout.artist_list_row, parent, false);
	
			ArtistViewHolder holder = new ArtistViewHolder();
			holder.mDivider = view.findViewById(R.id.artistDivider);
			holder.mHeader = (TextView) view.findViewById(R.id.artist_category_header);
			holder.mArtistNameView = (TextView) view.findViewById(R.id.artist_name);
			view.setTag(holder);
			
		}
			return view;
	
	}
	
		/**
		 * Compares only the first characters after lower-casing; an empty current name gives
		 * false, and an empty previous name gives true.
		 */
		public boolean isNewCategory(String currentArtist, String previousArtist)
		{
			
			boolean isNewArtist = false;
			
			
			if(!StringUtil.isNullOrEmpty(currentArtist))
			{
				currentArtist = currentArtist.toLowerCase();
				if(StringUtil.isNullOrEmpty(previousArtist))
				{
					isNewArtist = true;
				}
				else
				{
					previousArtist = previousArtist.toLowerCase();
					if(currentArtist.charAt(0) != previousArtist.charAt(0))
					{
						isNewArtist = true;
					}
				}
				
			}
			return isNewArtist;
		}
	
	
}
