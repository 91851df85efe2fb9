/*
 * Shows the device's playlists in a list and opens a song list for the one that is tapped.
 * buildPlayListListView inflates the layout, attaches the adapter and click listener, then starts
 * an asynchronous query on the external playlists provider. onQueryComplete receives the cursor,
 * toggles the empty-state container and swaps the cursor into the adapter. The context is cast to
 * Activity both for cursor management and for launching the song list, so it must be an Activity.
 * The adapter is created in the constructor, so a query can finish before any view exists; the
 * empty container is null-checked for that case.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

public class PlayListListManager implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
  
  /**
   * Column indexes match the order of PROJECTION; reordering the projection without updating them
   * makes the click handler read the wrong column as the playlist id.
   */
  public interface LocalQuery   
  {            
  		static final String [] PROJECTION = new String []
  		                {
  									Playlists._ID,
  									Playlists.NAME
  								};
  	
  		static final int PLAYLIST_ID     = 0;
  		static final int PLAYLIST_NAME   = 1;
  }
  
  private View                                   mPlayListView;
  private LinearLayout                           mNoMusicTextContainer;
  private ListView                               mPlayListListView;
  private NotifyingAsyncQueryHandler             mQueryHandlerPlayListList;
  private CursorAdapter                                 mPlayListListAdapter;
  private Context                                      mContext;

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		// A null cursor is ignored, so the adapter keeps showing whatever rows it had before.
		if(cursor != null && mPlayListListAdapter != null)
		{
			((Activity)mContext).startManagingCursor(cursor);
			// Null until buildPlayListListView has run.
			if(mNoMusicTextContainer != null)
			{
				if (cursor.getCount() == 0) 
				{
					mNoMusicTextContainer.setVisibility(View.VISIBLE);
				} 
				else 
				{
	        mNoMusicTextContainer.setVisibility(View.GONE);
				}
			}
			
			// The previous cursor is fetched before changeCursor, which closes it, so the activity
			// can be told to stop managing it rather than keep tracking a closed cursor.
			Cursor oldCursor = mPlayListListAdapter.getCursor();
			mPlayListListAdapter.changeCursor(cursor);
			((Activity)mContext).stopManagingCursor(oldCursor);	
		}		   
	}
  
  public PlayListListManager(Context ctx)
  {
  	mContext = ctx;
    mPlayListListAdapter = new PlayListListAdapter(mContext);
    mQueryHandlerPlayListList = new NotifyingAsyncQueryHandler(ctx.getContentResolver(), this);
  }
  
  /**
   * Each call inflates a new view and starts a fresh query; the returned view is filled in later,
   * when onQueryComplete delivers rows.
   */
  public View buildPlayListListView()
  {
  	mPlayListView = LayoutInflater.from(mContext).inflate(R.layout.playlist_list, null);

  	mPlayListListView = (ListView)mPlayListView.findViewById(android.R.id.list);
  	mPlayListListView.setDividerHeight(0);  // no dividers
		mPlayListListView.setAdapter(mPlayListListAdapter);		
		mNoMusicTextContainer = (LinearLayout) mPlayListView.findViewById(R.id.no_music_text_container);
		    	
  	mPlayListListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
  	{
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
      	// The adapter's cursor holds the rows in displayed order, so the list position maps
      	// directly to a row; the playlist id comes from column PLAYLIST_ID of that row.
      	Cursor cursor = mPlayListListAdapter.getCursor();
      	cursor.moveToPosition(position);
      	Long playListId = cursor.getLong(LocalQuery.PLAYLIST_ID);

  			Intent intent = new Intent(mContext, SongListActivity.class);
  			// The song list gets the byte 1 source type, a display label and the playlist id as
  			// extras; its result comes back to the activity under Constants.SONG_LIST.
  			intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);						
  			intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", "Playlist(s)");						
  			intent.putExtra("com.garrobex.mobile.playMusic.extra.PLAYLIST_ID", playListId);			
  			((Activity)mContext).startActivityForResult(intent, Constants.SONG_LIST);
      }
    });	           

		startPlayListQuery();
 		
 		return mPlayListView;
 	}

  public void startPlayListQuery() 
  {
  	String [] projection = LocalQuery.PROJECTION;
		Uri uri = Playlists.EXTERNAL_CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		// COLLATE NOCASE sorts names case-insensitively, so "rock" and "Road" order by letter
		// rather than by case; a null selection returns every playlist.
		String sortOrder = Playlists.NAME + " COLLATE NOCASE";
		mQueryHandlerPlayListList.startQuery(-1, uri, projection, selection, selectionArgs, sortOrder);
  }
    
}
