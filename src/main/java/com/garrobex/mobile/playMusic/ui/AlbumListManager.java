/*
 * Builds an album list view for display inside a host activity and fills it from the device media
 * store. buildAlbumView inflates the layout, wires the store buttons and the row click handler,
 * then calls startAlbumQuery, whose results come back asynchronously in onQueryComplete.
 * onQueryComplete swaps the new cursor into the adapter and shows or hides the no-music container.
 * The context passed to the constructor is cast to Activity for cursor management and launching
 * screens, so it must be an Activity.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

public class AlbumListManager extends MetricsActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener
{

	private View mAlbumView;

	private ListView mAlbumListView;

	private LinearLayout mNoMusicContainer;

	private NotifyingAsyncQueryHandler mQueryHandlerAlbumList;

	private CursorAdapter mAlbumListAdapter;

	private ImageView mAmazonMp3Store;

	private ImageView mDownloadWinamp;

	private Context mContext;

	public AlbumListManager(Context context)
	{
		super();
		this.mContext = context;
		// The adapter flag 1 is the same value sent as SOURCE_TYPE when an album row opens the
		// song list.
		this.mAlbumListAdapter = new AlbumListAdapter(mContext, (byte) 1);
		this.mQueryHandlerAlbumList = new NotifyingAsyncQueryHandler(context.getContentResolver(), this);
	}

	/**
	 * Called when an asynchronous query is completed.
	 * 
	 * @param token
	 *            the token to identify the query, passed in from
	 *            {@link AsyncQueryHandler#startQuery}.
	 * @param cookie
	 *            the cookie object passed in from {@link AsyncQueryHandler#startQuery}.
	 * @param cursor
	 *            The cursor holding the results from the query.
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		// A null cursor returns early, so the adapter keeps its previous cursor and the
		// empty-state container is left as it was.
		if (cursor == null || mAlbumListAdapter == null)
		{
			// Nothing to do
			return;
		}

		// Manage the cursor and bind the results to the adapter
		((Activity) mContext).startManagingCursor(cursor);
		// for "no music on device" case NOTE: cursor =0 , meaning that columns
		// are present (Cursor) but there are no rows.
		if (mNoMusicContainer != null)
		{
			// A count of 0 means the query succeeded but the device has no albums, so the no-music
			// container is shown.
			if (cursor.getCount() == 0)
			{
				mNoMusicContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				mNoMusicContainer.setVisibility(View.GONE);
			}
		}

		// The old cursor is read before changeCursor, which closes it, so the activity can then
		// stop managing it instead of later requerying a closed cursor.
		Cursor oldCursor = mAlbumListAdapter.getCursor();
		mAlbumListAdapter.changeCursor(cursor);
		((Activity) mContext).stopManagingCursor(oldCursor);
	}

	public View buildAlbumView()
	{
		// Inflated with no parent; the caller attaches the returned view.
		mAlbumView = LayoutInflater.from(mContext).inflate(R.layout.activity_album_list, null);
		TitleBarView mTitleBarView = (TitleBarView) mAlbumView.findViewById(R.id.album_list_title);
		mTitleBarView.setVisibility(View.GONE);

		TextView sourceHeader = (TextView) mAlbumView.findViewById(R.id.source_header);
		sourceHeader.setVisibility(View.GONE);

		// Assigned only here, so results that arrive before buildAlbumView runs skip the
		// empty-state toggle because of the null check in onQueryComplete.
		mNoMusicContainer = (LinearLayout) mAlbumView.findViewById(R.id.no_music_text_container);

		mAmazonMp3Store = (ImageView) mAlbumView.findViewById(R.id.btn_amazon_mp3);
		mAmazonMp3Store.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AmazonMp3Utils.launchAmazonStore((Activity)mContext);
			}
		});

		mDownloadWinamp = (ImageView) mAlbumView.findViewById(R.id.btn_winamp_download);
		mDownloadWinamp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// start an intent to view the url
				Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp"));
				// NO_HISTORY keeps the store page out of the back stack once the user leaves it.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				((Activity)mContext).startActivity(i);
			}
		});

		mAlbumListView = (ListView) mAlbumView.findViewById(android.R.id.list);
		mAlbumListView.setAdapter(mAlbumListAdapter);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// getItem returns the adapter's cursor moved to this row, so the columns are read
				// with the LocalQuery indices.
				Cursor cursor = ((Cursor) mAlbumListAdapter.getItem(position));
				Intent intent = new Intent(mContext, SongListActivity.class);
				intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", cursor.getString(LocalQuery.ALBUM));
				intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", cursor.getString(LocalQuery.ARTIST));
				// The album _ID value is sent under the image-URL extra.
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", cursor.getString(LocalQuery.ALBUM_ID));
				MetricsApplication.pageview("Go to Song List");
				((Activity)mContext).startActivityForResult(intent, Constants.SONG_LIST);
			}
		});
		// Starts a fresh query each time the view is built; the view is returned before any rows
		// arrive.
		startAlbumQuery();
		return mAlbumView;
	}

	public void startAlbumQuery()
	{
		String[] projection = LocalQuery.PROJECTION;
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		// Null selection returns every album on external storage, sorted by album name ascending
		// with locale-aware collation.
		String order = "album COLLATE LOCALIZED ASC";
		mQueryHandlerAlbumList.startQuery(-1, uri, projection, selection, selectionArgs, order);
	}
	
	/**
	 * Each index must match the column's position in PROJECTION; reordering one without the other
	 * reads the wrong column.
	 */
	private interface LocalQuery
	{
		String[] PROJECTION = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST };

		int ALBUM_ID = 0;
		int ALBUM = 1;
		int ARTIST = 2;
	}
}
