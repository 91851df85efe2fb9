/*
 * Loads the device's audio genres from the media store with a background query and shows them in a
 * list with no dividers, along with an empty-library panel that has two store buttons. The
 * constructor creates the adapter and the async query handler. buildGenresListView inflates the
 * layout, wires the adapter and click handlers, then calls startGenreQuery. The query result comes
 * back through onQueryComplete, which swaps the adapter's cursor and shows or hides the empty
 * panel. The context must be an Activity, because it is cast to one for cursor management and for
 * launching screens.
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

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

/**
 * Builds and populates the list of all genres on the device
 * 
 */
public class GenresListManager implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
    /* Content provider columns */
    public interface LocalQuery
    {
        /**
         * Column order here must match GENRES_ID and GENRES_NAME, because rows are read by index;
         * for example, the genre id is read from index 0.
         */
        final static String[] PROJECTION = { "_id", "name" };
        final static int GENRES_ID       = 0;
        final static int GENRES_NAME     = 1;
    }

    private Context                       mContext;
    /**
     * Assigned only in buildGenresListView; before that, onQueryComplete skips the empty-panel
     * toggle.
     */
    private LinearLayout                  mNoMusicContainer;
    
    private CursorAdapter                 mGenresListAdapter;
    private ListView                      mGenresListView;
    
    private View                          mGenreView;
    
    private ImageView                     mAmazonMp3Store;
    private ImageView                     mDownloadWinamp;

    private NotifyingAsyncQueryHandler    mQueryHandlerGenresList;

    /**
     * Callback method for non-UI thread to refresh the cursor for the list The
     * code here will set the cursor to the updated cursor if startQuery() was
     * used
     * 
     * @param token
     *            Token passed to startQuery()
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor c)
    {
        // A null cursor leaves the current list as it is.
        if (c != null && mGenresListAdapter != null)
        {
            ((Activity) mContext).startManagingCursor(c);

            if (mNoMusicContainer != null)
            {
                // A device with no genres returns a count of 0, which shows the no-music panel and
                // its store buttons.
                if (c.getCount() == 0)
                    mNoMusicContainer.setVisibility(View.VISIBLE);
                else
                    mNoMusicContainer.setVisibility(View.GONE);
            }

            // Read before changeCursor, which closes the old cursor, so that the old cursor can
            // still be taken out of the activity's managed set afterwards.
            Cursor old = mGenresListAdapter.getCursor();

            // Existing Cursor replaced
            mGenresListAdapter.changeCursor(c);

            // Old cursor shouldn't be managed anymore
            ((Activity) mContext).stopManagingCursor(old);
        }
    }

    /**
     * Creates/Intializes the genres list manager
     * 
     * @param context
     *            Parent context for the adapter
     */
    public GenresListManager(Context context)
    {
        mContext = context;

        // Created here so the adapter exists before any query result reaches onQueryComplete.
        mGenresListAdapter = new GenresListAdapter(mContext);

        // Query results are delivered back to this object's onQueryComplete.
        mQueryHandlerGenresList = new NotifyingAsyncQueryHandler(context.getContentResolver(), this);
    }

    public View buildGenresListView()
    {
        mGenreView = LayoutInflater.from(mContext).inflate(R.layout.genres_list, null);

        mGenresListView = (ListView) mGenreView.findViewById(android.R.id.list);

        /* No dividers between the rows */
        mGenresListView.setDividerHeight(0);

        mGenresListView.setAdapter(mGenresListAdapter);

        mNoMusicContainer = (LinearLayout) mGenreView.findViewById(R.id.no_music_text_container);

        mAmazonMp3Store = (ImageView) mGenreView.findViewById(R.id.btn_amazon_mp3);
        mAmazonMp3Store.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AmazonMp3Utils.launchAmazonStore((Activity) mContext);
            }
        });

        mDownloadWinamp = (ImageView) mGenreView.findViewById(R.id.btn_winamp_download);
        mDownloadWinamp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                ((Activity) mContext).startActivity(intent);
            }
        });

        mGenresListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long arg3)
            {
                Cursor cursor = mGenresListAdapter.getCursor();
                // Read the clicked row, not the last row bound to a view
                cursor.moveToPosition(position);
                // Passed as a Long extra so the artist screen receives the genre of the tapped
                // row.
                Long GenreId = cursor.getLong(LocalQuery.GENRES_ID);

                Intent intent = new Intent(mContext, ArtistListActivity.class);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", "Genres");
                intent.putExtra("com.garrobex.mobile.playMusic.extra.GENRE_ID", GenreId);

                ((Activity) mContext).startActivityForResult(intent, Constants.ARTIST_LIST);
            }
        });

        // Populating music list
        startGenreQuery();

        return mGenreView;
    }

    /**
     * Starts query for all genres, sorted by name
     */
    public void startGenreQuery()
    {
        String[] cols = LocalQuery.PROJECTION;
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        // No selection, so every genre row is returned.
        String where = null;
        String[] selectionArgs = null;
        // Sorts by name ignoring case, so "jazz" comes before "Pop" and "rock" sits beside "Rock".
        String sortOrder = "name COLLATE NOCASE";

        // onQueryComplete ignores the token, so the value -1 does not affect how results are
        // handled.
        mQueryHandlerGenresList.startQuery(-1, uri, cols, where, selectionArgs, sortOrder);
    }
}
