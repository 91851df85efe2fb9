/*
 * Builds the artist list view and fills it from an asynchronous MediaStore query of artists sorted
 * by name. buildArtistView inflates the layout, wires the two store buttons and the row click
 * handler, and then starts the query. onQueryComplete passes the resulting cursor to an
 * ArtistListAdapter and shows or hides the empty-library message. A row click opens the album list
 * for that artist, or the song list when the artist is the MediaStore unknown marker. The Context
 * given to the constructor is cast to Activity throughout, so it must be one.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

public class ArtistListManager extends MetricsActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
	private CursorAdapter mArtistListAdapter;
	private Context mContext;
	
	private ListView mArtistListView;
	private NotifyingAsyncQueryHandler mQueryHandlerArtistList;
	private View mArtistView;
	private LinearLayout mNoMusicContainer;
	private ImageView mAmazonMp3Store;
    private ImageView mDownloadWinamp;
	 
	public ArtistListManager(Context ctx)
	{
		mContext = ctx;
		
		mArtistListAdapter = new ArtistListAdapter(mContext);
		mQueryHandlerArtistList = new NotifyingAsyncQueryHandler(ctx.getContentResolver(), this);
		
		
	}
	
	/**
	 * Column order matters because ArtistListAdapter reads the artist name as column 1, which is
	 * ARTIST here.
	 */
	private interface LocalQuery {
		final static String[] PROJECTION = new String[] {
			BaseColumns._ID,
			MediaStore.Audio.Artists.ARTIST
		};
		
		final static int ARTIST_ID = 0;
		final static int ARTIST = 1;
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		
		if (cursor != null && mArtistListAdapter != null)
		{
			((Activity)mContext).startManagingCursor(cursor);
			// If buildArtistView has not run yet, mNoMusicContainer is null and only the cursor
			// swap happens.
			if(mNoMusicContainer != null)
			{
				if (cursor.getCount() == 0)
				{
					mNoMusicContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					mNoMusicContainer.setVisibility(View.GONE);
				}
			}
			// changeCursor closes the previous cursor, so the activity stops managing it after the
			// swap and no longer tracks a closed cursor.
			Cursor currentCursor = mArtistListAdapter.getCursor();
			mArtistListAdapter.changeCursor(cursor);
			((Activity)mContext).stopManagingCursor(currentCursor);
		}
		
	}

	
	public View buildArtistView()
	{
		mArtistView = LayoutInflater.from(mContext).inflate(R.layout.activity_artist_list, null);
		mArtistListView = (ListView) mArtistView.findViewById(android.R.id.list);
		mArtistListView.setDividerHeight(0);
		
		mNoMusicContainer = (LinearLayout) mArtistView.findViewById(R.id.no_music_text_container);
		
		mAmazonMp3Store = (ImageView)mArtistView.findViewById(R.id.btn_amazon_mp3);
		
		mAmazonMp3Store.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				AmazonMp3Utils.launchAmazonStore((Activity) mContext);
				
			}
		});

        mDownloadWinamp = (ImageView) mArtistView.findViewById(R.id.btn_winamp_download);
        mDownloadWinamp.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The two flags keep the opened store page out of this task's history, and it is
                // cleared when the task is reset.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp"));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ((Activity)mContext).startActivity(i);
            }
        });

		mArtistListView.setAdapter(mArtistListAdapter);
		
		TextView sourceHeader = (TextView) mArtistView.findViewById(R.id.source_header);
		sourceHeader.setVisibility(View.GONE);
		
		TitleBarView titleBar = (TitleBarView) mArtistView.findViewById(R.id.artist_list_title);
		titleBar.setVisibility(View.GONE);
		
		//set artist list click handler
		mArtistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getItem moves the adapter's cursor to the clicked row and returns it, so the
				// reads below come from that row.
				Cursor artistInfo = (Cursor) mArtistListAdapter.getItem(position);
				// The column is looked up by name, and Audio.Media.ARTIST and Audio.Artists.ARTIST
				// share the column name "artist", so this is the same column as LocalQuery.ARTIST.
				String artistName = artistInfo.getString(artistInfo.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				// An unknown artist goes straight to its songs and skips the album list.
				if (artistName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING))
				{
					int artistId = artistInfo.getInt(LocalQuery.ARTIST_ID);
					launchSongListActivity(artistName, artistId, "Go to Song List");
				}
				else
				{
					Intent intent = new Intent(mContext, AlbumListActivity.class);
					// The same three extras, source type 1 with the artist's name and id, are sent
					// to both destinations.
					intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
					intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", artistName);
					intent.putExtra("com.garrobex.mobile.playMusic.extra.ARTIST_ID", artistInfo
							.getInt(LocalQuery.ARTIST_ID));
					
					MetricsApplication.pageview("Go to Album List");
					((Activity)mContext).startActivityForResult(intent, Constants.ALBUM_LIST);
				}
			}
		});
		
		// The query starts only after the list and the empty-message container exist, so
		// onQueryComplete can update both.
		startArtistQuery();
		return mArtistView;
	}
	
	public void startArtistQuery()
	{
		// The sorted order lets the adapter's adjacent-row comparisons group duplicate names and
		// letter headers. onQueryComplete ignores the token and the null cookie.
		mQueryHandlerArtistList.startQuery(-1,
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, LocalQuery.PROJECTION,
				null, null, MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC");
	}
	
	private void launchSongListActivity(String name, int id, String pageviewLoggerName)
	{
		// Uses the same request code as the album list path, and the pageview is logged before the
		// activity starts.
		Intent intent = new Intent(mContext, SongListActivity.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", name);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.ARTIST_ID", id);
		MetricsApplication.pageview(pageviewLoggerName);
		((Activity)mContext).startActivityForResult(intent, Constants.ALBUM_LIST);
	}
	
	

   
}
