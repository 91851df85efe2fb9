/*
 * Builds the song-list screen and feeds it from an asynchronous query of all external audio in the
 * media store. onQueryComplete swaps each returned cursor into a SongListAdapter of source type 1
 * and shows the empty-music container when no rows came back. Tapping a row copies its columns
 * into the shared NowPlayingInfo and asks the hosting PlayerActivity's player service to play the
 * file, unless that same song is already playing. The context must be an Activity for the cursor
 * calls and the store buttons, and a PlayerActivity for playback. buildSongsView starts the query
 * only after it has set up the list view and the empty container.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;

public class SongListManager implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
	private static final String TAG = "PLAY:SongListManager";
	/**
	 * Declared as CursorAdapter, so the pointer and highlight calls first check that it is a
	 * SongListAdapter.
	 */
	private CursorAdapter mSongListAdapter;
	private NotifyingAsyncQueryHandler mQueryHandlerSongList;
	private ListView mSongListView;
	private Context mContext;
	private LinearLayout mNoMusicContainer;
    private ImageView mAmazonMp3Store;
    private ImageView mDownloadWinamp;	
	private View mSongsView;
	/**
	 * Fetched once in buildSongsView; the click handler fills it in and selectedSongAlreadyPlaying
	 * compares against it.
	 */
	private NowPlayingInfo mNowPlayingInfo;
	
	/**
	 * Tokens for startQuery; onQueryComplete handles every token the same way.
	 */
	public static final int QUERY_TYPE_ALBUM = 1;
	public static final int QUERY_TYPE_SONGS = 2;
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		// A null cursor changes nothing, so the list keeps its previous rows.
		if((cursor != null) && (mSongListAdapter != null))
		{
			((Activity)mContext).startManagingCursor(cursor);

			// Null until buildSongsView has inflated the layout, in which case only the cursor
			// swap happens.
			if(mNoMusicContainer != null)
			{
				if(cursor.getCount() == 0)
					mNoMusicContainer.setVisibility(View.VISIBLE);
				else
					mNoMusicContainer.setVisibility(View.GONE);
			}
			
			// changeCursor closes the old cursor, so the activity stops managing it afterwards.
			Cursor oldCursor = mSongListAdapter.getCursor();
			mSongListAdapter.changeCursor(cursor);
			((Activity)mContext).stopManagingCursor(oldCursor);
		}
	}

	public SongListManager(Context ctx)
	{
		Log.d("TestVP", "creating SongListmanager");
		mContext = ctx;
		// Source type 1 matches the value stored in NowPlayingInfo on a tap, so the adapter's
		// pointer check treats these rows as the same source.
		mSongListAdapter = new SongListAdapter(mContext, (byte) 1);
		mQueryHandlerSongList = new NotifyingAsyncQueryHandler(ctx.getContentResolver(), this);
	}
	
	public View buildSongsView()
	{
		Log.d("TestVP", "creating SongList View");
		// Inflated with no parent because the caller decides where the returned view is attached.
		mSongsView = LayoutInflater.from(mContext).inflate(R.layout.activity_song_list, null);
		
		TitleBarView titleBar = (TitleBarView)mSongsView.findViewById(R.id.song_list_title);
		titleBar.setVisibility(View.GONE);
		
		TextView sourceHeader = (TextView)mSongsView.findViewById(R.id.source_header);
		sourceHeader.setVisibility(View.GONE);
		
		mNoMusicContainer = (LinearLayout)mSongsView.findViewById(R.id.no_music_text_container);
		
		// Get Amazon Mp3
        mAmazonMp3Store = (ImageView)mSongsView.findViewById(R.id.btn_amazon_mp3);
        mAmazonMp3Store.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AmazonMp3Utils.launchAmazonStore((Activity)mContext);
                }
            });
        
        // Download WinAmp
        mDownloadWinamp = (ImageView) mSongsView.findViewById(R.id.btn_winamp_download);
        mDownloadWinamp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp"));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ((Activity)mContext).startActivity(i);
            }
        });	
		
		// Get List View
		mSongListView = (ListView)mSongsView.findViewById(android.R.id.list);
		mSongListView.setAdapter(mSongListAdapter);
	
		// Must be set before the click handler runs, since both the handler and
		// selectedSongAlreadyPlaying use it directly.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		
		// Play song
		mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Check if the song selected is the currently playing one. 
				if(!selectedSongAlreadyPlaying(position))
				{
    				// The highlight is cleared before switching songs so no stale row stays
    				// tinted.
    				if((mSongListAdapter != null) && (mSongListAdapter instanceof SongListAdapter))
    					((SongListAdapter)mSongListAdapter).setHighLightRow(-1);
    				
    				// getItem moves the adapter's cursor to the tapped position, so the reads
    				// below come from that row.
    				Cursor cursor = (Cursor)mSongListAdapter.getItem(position);
    				
    				mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
    				mNowPlayingInfo.setSourceType((byte) 1);
    				mNowPlayingInfo.setFileName(cursor.getString(LocalQuery.DATA));
    				mNowPlayingInfo.setPosterId(cursor.getLong(LocalQuery.POSTER));
    				mNowPlayingInfo.setAlbumName(cursor.getString(LocalQuery.ALBUM));
    				mNowPlayingInfo.setArtistName(cursor.getString(LocalQuery.ARTIST));
    				mNowPlayingInfo.setSongName(cursor.getString(LocalQuery.TITLE));
    				// The album is stored a second time as the list album that playSong passes to
    				// the player service.
    				mNowPlayingInfo.setSongListAlbum(cursor.getString(LocalQuery.ALBUM));
    				playSong(mNowPlayingInfo.getFileName());
				}
			}
      	});
		
		startSongsQuery();
		
		return mSongsView;
	}
	
	/**
	 * Returns false for an out-of-range position, when no player service exists or it is not
	 * playing, or when that check throws, for example because the context is not a PlayerActivity.
	 * Otherwise it compares source type, file path, artist, album and title, ignoring case,
	 * against NowPlayingInfo.
	 */
	private boolean selectedSongAlreadyPlaying(int position)
	{
		boolean result = false;
		String albumName, songName, artistName, fileName;
		byte sourceType = 1;
		
		if(position < 0 || position >= mSongListAdapter.getCount())
			return result;
		
		try
		{
			if((((PlayerActivity)mContext).mPlayerService == null) || (!((PlayerActivity)mContext).mPlayerService.isPlaying()))
				return result;
		}
		catch(Exception ex)
		{
			return result;
		}
		
		Cursor cursor = (Cursor)mSongListAdapter.getItem(position);
		
		artistName = cursor.getString(LocalQuery.ARTIST);
		albumName = cursor.getString(LocalQuery.ALBUM);
		songName = cursor.getString(LocalQuery.TITLE);
		fileName =  cursor.getString(LocalQuery.DATA);
			
		if((sourceType == mNowPlayingInfo.getSourceType()) && fileName.equalsIgnoreCase(mNowPlayingInfo.getFileName())
			&& artistName.equalsIgnoreCase(mNowPlayingInfo.getArtistName())
			&& albumName.equalsIgnoreCase(mNowPlayingInfo.getAlbumName())
			&& songName.equalsIgnoreCase(mNowPlayingInfo.getSongName()))
			result = true;
		
		return result;
	}
	
	public void startSongsQuery()
	{
		String[] projection = LocalQuery.PROJECTION;
		String selection = null;
		String[] selectionArgs = null;
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		// No selection, so every external audio row is returned, sorted by title with localized
		// collation.
		String orderBy = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
		
		mQueryHandlerSongList.startQuery(QUERY_TYPE_SONGS, uri, projection, selection, selectionArgs, orderBy);
	}
	
	 private void playSong(String fileName) 
	 {
	  try 
	  {
	    if (((PlayerActivity)mContext).mPlayerService != null)
	    {
	      // Any current playback is stopped before the new file is queued.
	      if(((PlayerActivity)mContext).mPlayerService.isPlaying())
	        ((PlayerActivity)mContext).mPlayerService.stop();
	      
	      ((PlayerActivity)mContext).mPlayerService.playAsyncList(fileName, 1, mNowPlayingInfo.getSongListAlbum(), "", -1);
	    }
	  }
	  catch (Exception e)
	  {
	    // Failures are swallowed, and they are logged only when debug logging is on.
	    if(Logger.D)
	      Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
	  }
	 }
	   
	 public void displayOrRemovePointer()
	 {
		 // Moves the pointer on the rows currently on screen; bindView handles the rest as they
		 // scroll in.
		 if((mSongListAdapter != null) && (mSongListAdapter instanceof SongListAdapter))
		 {
			 ((SongListAdapter)mSongListAdapter).displayPlayListPtr(mSongListView);
		 }
	 }
	 
	/**
	 * Each index below is its column's position in PROJECTION; SongListAdapter also reads columns
	 * 1 to 5 by number, so reordering PROJECTION affects both classes.
	 */
	private interface LocalQuery
	{
		public static final String[] PROJECTION = new String[] { MediaStore.Audio.Media._ID, 
	    														MediaStore.Audio.Media.ARTIST, 
	    														MediaStore.Audio.Media.ALBUM,
	    														MediaStore.Audio.Media.TITLE,
	    														MediaStore.Audio.Media.ALBUM_ID,
	    														MediaStore.Audio.Media.DATA,
	    														MediaStore.Audio.Media.DURATION };

	  public static final int DURATION = 6;
	  public static final int ARTIST = 1;
	  public static final int ALBUM = 2;
	  public static final int TITLE = 3;
	  public static final int POSTER = 4;
	  public static final int DATA = 5;
	}
}
