/*
 * Binds a cursor of playlists to list rows, reading each name from column 1, and shows a letter
 * header above the first row of each new initial letter, with a divider on the other rows. newView
 * inflates a row and tags it with a holder of its child views; bindView fills that holder and
 * compares the row's name with the previous row's name to choose between header and divider.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;

public class PlayListListAdapter extends CursorAdapter{

	
	public PlayListListAdapter(Context context){
		// Starts without a cursor, so the list is empty until a cursor is supplied.
		super(context, null);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

    private LayoutInflater mInflater;

	@Override
	public void bindView(View view, Context context, Cursor cursor){		
        // Rows without a holder tag are left unchanged.
        PlayListViewHolder playListViewHolder = (PlayListViewHolder) view.getTag();
		
        if (playListViewHolder != null) {
        	String playListName = cursor.getString(1);
        	String previousPlayListName = "";
        	// The previous row is read by stepping back and then forward; for the first row there
        	// is no previous name, so it always starts a category.
        	if(cursor.moveToPrevious()) {
        		previousPlayListName = cursor.getString(1);
        		// restore back whatever we changed
        		cursor.moveToNext();
        	} 		
        	
        	playListViewHolder.mPlayListNameView.setText(playListName);
        	playListViewHolder.mPlayListName = playListName;
        	
        	// After rock, Rap shares the letter r and shows a divider; jazz then shows header J.
        	if(isNewCategory(playListName, previousPlayListName)) {
        		playListName = playListName.toUpperCase();
        		// isNewCategory returned true, so the name is non-empty and substring(0, 1) is in
        		// range.
        		playListViewHolder.mHeader.setText(playListName.substring(0, 1));
                playListViewHolder.mHeader.setVisibility(View.VISIBLE);
                playListViewHolder.mDivider.setVisibility(View.GONE);
            } else {
            	playListViewHolder.mHeader.setVisibility(View.GONE);
                playListViewHolder.mDivider.setVisibility(View.VISIBLE);
            }
        }			
	}

	 class PlayListViewHolder {
	    	View mDivider;
	    	TextView mHeader;

	       	/** Displays the playlist name of this row */
			TextView mPlayListNameView;
			/** Name of the playlist shown in this row */
			String mPlayListName;
			

	 }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){
		
		final View view = mInflater.inflate(R.layout.playlist_list_row, parent, false);
		
        final PlayListViewHolder playListViewHolder = new PlayListViewHolder();
        playListViewHolder.mDivider = view.findViewById(R.id.playListDivider);
        playListViewHolder.mHeader = (TextView) view.findViewById(R.id.playList_category_header);
        playListViewHolder.mPlayListNameView = (TextView) view.findViewById(R.id.playList_name);
        
        view.setTag(playListViewHolder);

		return view;		
	}			
	
	   /**
	    * Returns true when the current name is non-empty and the previous name is null, empty or
	    * starts with a different letter ignoring case; a null or empty current name gives false.
	    */
	   public boolean isNewCategory(String playListName, String previousPlayListName) {
	        if (!StringUtil.isNullOrEmpty(playListName)) {
	        	boolean isNewCategory = false;
	            // get the first letters in lower case in the current and previous playlist names
	        	playListName = playListName.toLowerCase();
	            if (StringUtil.isNullOrEmpty(previousPlayListName)) {
	                isNewCategory = true;
	            } else {
	            	previousPlayListName = previousPlayListName.toLowerCase();
	                if (playListName.charAt(0) != previousPlayListName.charAt(0)) {
	                	isNewCategory = true;
	                }
	            }
	            return isNewCategory;
	        }

	        return false;
	    }
}
