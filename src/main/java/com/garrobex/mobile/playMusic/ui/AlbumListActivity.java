/*
 * Shows albums for the source type given in the launching intent: type 1 reads the device media
 * store (all albums, or one artist's albums), while types 3, 4 and 5 read cached rows from the
 * app's own provider. onCreate reads the extras, builds the views and adapter, and calls
 * startQuery, whose asynchronous result arrives in onQueryComplete and replaces the adapter's
 * cursor. For type 5 with stale or missing cached data, a service refresh is requested, and its
 * status codes arrive in onReceiveResult, which requeries on success. A retained State carries the
 * result receiver and source type across configuration changes. Playback callbacks keep the media
 * banner, now-playing drawer and underlay in step.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;

/**
 * List albums, either from the local media store or from the cached streaming
 * album content provider.
 */
public class AlbumListActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Used to specify the source of the Album List, e.g. all local albums,
     * albums by an artist, etc.
     */
    public static final String SOURCE_TYPE = "com.garrobex.mobile.playMusic.extra.SOURCE_TYPE";
    /** If SOURCE_TYPE is Artist, then this is the artist ID */
    public static final String ARTIST_ID = "com.garrobex.mobile.playMusic.extra.ARTIST_ID";
    /** Display name of the source */
    public static final String SOURCE_NAME = "com.garrobex.mobile.playMusic.extra.SOURCE_NAME";

    /**
     * Cache age limit in milliseconds (60 × 60 × 1000), used by needsRefresh.
     */
    private static final long ONE_HOUR = 3600000L;

    /**
     * Stays -1 when the intent has no extras; if extras exist but lack SOURCE_TYPE, Bundle.getByte
     * yields 0, and neither value matches a case in startQuery.
     */
    private byte mSourceType = -1;
    /**
     * -1 means no artist filter; any other value narrows the local query to that artist's albums
     * and is forwarded to the song list.
     */
    private int mArtistId = -1;
    private String mSourceName;

    private ListView mAlbumListView;
    private ProgressView mProgressView;
    private CursorAdapter mAlbumListAdapter;

    // Header showing the source name
    private TextView mSourceHeader;

    /**
     * Holds the result receiver for service refreshes; it is either created in resetState or
     * recovered from getLastNonConfigurationInstance.
     */
    private State mState;
    private ServiceHelper mServiceHelper;
    private NotifyingAsyncQueryHandler mQueryHandler;

    private NowPlayingInfo mNowPlayingInfo;

    // Widget for streaming player
    private MediaBannerView mMediaBannerView;
    private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
    private View mDummyOverlay;
    private TitleBarView mTitleBarView;

    private boolean mPreviousState;

    /**
     * When a launch made with request code SONG_LIST returns RESULT_OK, this activity also reports
     * RESULT_OK and finishes, so the success passes back to its own caller. The sort menu launches
     * use the same request code, so their OK results close this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case Constants.SONG_LIST:
                this.setResult(RESULT_OK);
                this.finish();
            }
        }
    }

    @Override
    protected void onPlayerServiceBound() {
        // Refreshed first because the banner condition below reads it.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // Nowplaying data has been obtained, set up the drawer.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mMediaBannerView.setPlayerService(mPlayerService);
        // Only an open drawer is told about the binding; a closed one just receives the service
        // reference above.
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlayerServiceBound();
        }

        // The banner, drawer and underlay are shown together, and only when music is loaded,
        // now-playing data exists and the player is playing or paused; otherwise their visibility
        // is left as it was.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPlaybackProgress() {
        // The spinner shown here is hidden again in onReadyToPlay.
        mTitleBarView.showSpinner();
    }

    @Override
    protected void onReadyToPlay() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onReadyToPlay();
        }
        mTitleBarView.hideSpinner();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            // Unlike onPlayerServiceBound, there is no playing or paused check here: becoming
            // ready always reveals the banner, drawer and underlay.
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPaused() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPaused();
        }
    }

    @Override
    protected void onPlaybackComplete() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlaybackComplete();
        }
        if (mMediaBannerView != null) {
            // Mirrors onReadyToPlay: the banner, drawer and underlay are hidden together.
            mMediaBannerView.hideMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.GONE);
            mDummyOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this instance from the receiver so service results no longer reach it after
        // destruction.
        if (mState != null) {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before createView, because the adapter, title bar and header all
        // depend on mSourceType and mSourceName.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mSourceType = b.getByte(SOURCE_TYPE);
            mArtistId = b.getInt(ARTIST_ID, -1);
            mSourceName = b.getString(SOURCE_NAME);
        }

        setContentView(R.layout.activity_album_list);
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();

        createView();

        mServiceHelper = ServiceHelper.getServiceHelper(this);

        // Check if we can recover the state
        mState = (State) getLastNonConfigurationInstance();
        // Created before either branch below because both branches call startQuery, which uses
        // this handler.
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        // A retained State means a configuration change. Its receiver is re-attached so results
        // from a running refresh reach this instance. The refresh below is only started when no
        // state was retained.
        mPreviousState = mState != null;
        // Yes
        if (mPreviousState) {
            // then set the new receiver
            mState.mReceiver.setReceiver(this);
            // and source Type
            mSourceType = mState.mSourceType;
            // After a configuration change the list is requeried, but no staleness check or
            // refresh is issued here. A refresh already in progress reports through the
            // re-attached receiver.
            startQuery();

        }
        // No
        else {
            // Reset the state object, start the query and refresh if needed
            resetState();
            startQuery();
            // The staleness check is skipped for type 1 because queryTimestamps has no tag for
            // media-store albums. For types 3 and 4 the check runs, but refreshData issues no
            // request.
            if (mSourceType != 1 && needsRefresh()) {
                refreshData();
            }
        }
    }

    /**
     * Creates a new state object with defaults.
     */
    private void resetState() {
        // This must run before refreshData, which hands mState.mReceiver to the service.
        mState = new State();
        mState.mReceiver.setReceiver(this);
        mState.mSourceType = mSourceType;
    }

    /**
     * Only source type 5 triggers a service request; its progress and outcome come back through
     * the state's receiver to onReceiveResult.
     */
    private void refreshData() {
        switch (mSourceType) {
        case 5:
            mServiceHelper.requestCDLP(mState.mReceiver);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // Uses the same condition as onPlayerServiceBound, but only the banner is shown here; the
        // drawer and underlay keep their current visibility.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
        }
    }

    /**
     * Perform a query asynchronously for the current source type. Results are
     * handled in the callback {@link #onQueryComplete(int, Object, Cursor)}.
     */
    private void startQuery() {

        // All five values start null, so a source type not matched below leaves them null when the
        // handler is called.
        String[] projection = null;
        Uri contentUri = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        switch (mSourceType) {
        case 1: // Local albums
            projection = LocalQuery.PROJECTION;
            // With an artist filter the query goes to that artist's albums sub-URI. For example,
            // artist ID 7 gives the artists content URI followed by /7/albums, and the selection
            // also requires artist_id 7.
            if (mArtistId != -1) {
                contentUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                contentUri = Uri.withAppendedPath(contentUri, Integer.toString(mArtistId));
                contentUri = Uri.withAppendedPath(contentUri, "albums");

                selection = "artist_id = ? ";
                selectionArgs = new String[] { Integer.toString(mArtistId) };
            } else {
                contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            }
            // COLLATE LOCALIZED orders album names according to the device locale.
            sortOrder = MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC";
            break;

        case 3: // MP3OTD Albums
            // Types 3 and 4 share the show table and its projection, and differ only in the tag
            // bound to the selection.
            projection = ShowQuery.PROJECTION;
            contentUri = Contract.Show.CONTENT_URI;
            selection = "tag = ? ";
            selectionArgs = new String[] { "mp3otd" };
            sortOrder = MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC";
            break;
        case 4: // SXSW Albums
            projection = ShowQuery.PROJECTION;
            contentUri = Contract.Show.CONTENT_URI;
            selection = "tag = ? ";
            selectionArgs = new String[] { "sxsw" };
            sortOrder = MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC";
            break;
        case 5: // CDLP Albums
            // Type 5 reads every row of the album table, with no selection, ordered by title.
            projection = AlbumQuery.PROJECTION;
            contentUri = Contract.Album.CONTENT_URI;
            sortOrder = "title";
            break;
        default:
            break;
        }
        // onQueryComplete does not check the -1 token, so every completed query replaces the
        // list's cursor.
        mQueryHandler.startQuery(-1, contentUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Initialize the list and sets up the streaming player view.
     */
    private void createView() {

        // Obtain widget references
        mTitleBarView = (TitleBarView) findViewById(R.id.album_list_title);
        mTitleBarView.hideAllTabs();
        // Stored in a shared static field, which each newly created album list overwrites with its
        // own title bar.
        Globals.sTitleBarView = mTitleBarView;
        mAlbumListView = (ListView) findViewById(android.R.id.list);
        mProgressView = (ProgressView) findViewById(R.id.progress_view);
        // The adapter keeps this source type and uses it to choose which column indexes to read,
        // so mSourceType must already be set here.
        mAlbumListAdapter = new AlbumListAdapter(this, mSourceType);
        mAlbumListView.setAdapter(mAlbumListAdapter);

        /**
         * Launch song list activity when user clicks on an album item from the
         * album list
         */
        mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem returns its cursor moved to this position, so the reads
                // below come from the clicked row.
                Cursor c = (Cursor) mAlbumListAdapter.getItem(position);
                // Every query's projection has a column named artist, so this lookup works for all
                // source types.
                String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                Intent intent = new Intent(AlbumListActivity.this, SongListActivity.class);
                intent.putExtra(SOURCE_TYPE, mSourceType);
                intent.putExtra(SOURCE_NAME, artist);
                if (mSourceType == 1) {
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", c.getString(LocalQuery.ALBUM));
                    intent.putExtra(ARTIST_ID, mArtistId);

                    // When browsing a single artist, and the source name is not the "my music"
                    // label, the name passed in the intent replaces the row's artist as the song
                    // list's source name.
                    if (mArtistId != -1 && !mSourceName.equals(Globals.sRes.getString(R.string.my_music))) {
                        artist = mSourceName;
                        intent.putExtra(SOURCE_NAME, artist);
                    }
                    // For local albums, the album ID rather than a URL is passed under the image
                    // URL key.
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", c.getString(LocalQuery.ALBUM_ID));

                } else if (mSourceType == 5) {
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", c.getString(AlbumQuery.TITLE));
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.CDLP_URL", c.getString(AlbumQuery.URL));
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", c.getString(AlbumQuery.POSTER));
                }

                MetricsApplication.pageview("Go to Song List");
                // Started for a result, so a RESULT_OK from the song list also finishes this
                // activity (see onActivityResult).
                startActivityForResult(intent, Constants.SONG_LIST);
            }
        });

        // The title bar differs by source: type 5 shows a fixed string resource, while type 1
        // shows the passed source name.
        if (mSourceType == 5) {
            mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, R.string.cdlp, false);
        }
        if (mSourceType == 1) {
            mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, mSourceName, true, 0);
        }

        mSourceHeader = (TextView) findViewById(R.id.source_header);
        // This header is rebuilt in onOptionsItemSelected when the artist filter is cleared.
        mSourceHeader.setText(mSourceName + " " + Globals.sRes.getString(R.string.albums));

        // Setup now playing whenever music service is bound.
        mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);
        // Both views are given the service again in onPlayerServiceBound.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mDummyOverlay = findViewById(R.id.dummyunderlay);

        mMediaBannerView = (MediaBannerView) findViewById(R.id.album_media_banner);
        mMediaBannerView.setPlayerService(mPlayerService);
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // The banner's media link toggles the now-playing drawer open or closed.
                if (mNowPlayingSlidingDrawer.isOpened()) {
                    mNowPlayingSlidingDrawer.close();
                } else {
                    mNowPlayingSlidingDrawer.open();
                }
            }
        });
        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchShareActivity();
            }
        });
        mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause failures are swallowed, so the banner's button is refreshed only
                // when the call succeeds.
                try {
                    if (mPlayerService.isPlaying()) {
                        mPlayerService.pause();
                    } else {
                        mPlayerService.play();
                    }
                    mMediaBannerView.updatePlayPause();
                } catch (Exception e) {
                    // Ignore playback control failures
                }
            }
        });
    }

    /**
     * Android calls this during a configuration change, before the instance is destroyed. The
     * returned State reaches the next instance through getLastNonConfigurationInstance in
     * onCreate. The receiver is cleared first so this instance stops receiving service results.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // If we're being destroyed, set the state in memento object
        if (mState != null) {
            // Detach our receiver from parent.
            if (mState.mReceiver != null) {
                mState.mReceiver.clearReceiver();
            }
        }
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        switch (resultCode) {
        // A failed refresh only shows a toast; the list keeps whatever the last query returned.
        case SyncService.STATUS_ERROR: // refresh error
            String errorDesc = getResources().getString(R.string.check_network_connection);
            Toast.makeText(this, errorDesc, Toast.LENGTH_LONG).show();
            break;
        case SyncService.STATUS_FINISHED: // refresh complete
            // Requeries the provider once the refresh finishes, so the list reflects the refreshed
            // cache.
            startQuery();
            break;
        default:
            break;
        }
        // Runs after the switch for every code, so the empty view always follows the latest
        // status.
        updateRefreshStatus(resultCode);
    }

    /**
     * Updates the empty view according to a refresh status code.
     */
    private void updateRefreshStatus(int statusCode) {
        // Running and query-start codes show the loading message with a spinner; finished, error
        // and query-complete codes hide it; any other code changes nothing.
        switch (statusCode) {
        case SyncService.STATUS_RUNNING:
            showEmptyView(getResources().getString(R.string.loading_please_wait), true);
            break;

        case SyncService.STATUS_FINISHED:
            clearEmptyView();
            break;
        case SyncService.STATUS_ERROR:
            clearEmptyView();
            break;
        case Constants.QUERY_START:
            showEmptyView(getResources().getString(R.string.loading_please_wait), true);
            break;
        case Constants.QUERY_COMPLETE:
            clearEmptyView();
            break;
        default:
            break;
        }
    }

    /**
     * Returns true if the cached data has no timestamp or is older than an
     * hour.
     */
    private boolean needsRefresh() {
        long now = System.currentTimeMillis();
        ContentValues params = queryTimestamps();
        if (params.size() > 0) {
            // For example, with now = 5,000,000 and a stored timestamp of 1,000,000, the cutoff is
            // 5,000,000 − 3,600,000 = 1,400,000. Since 1,000,000 is below it, a refresh is needed.
            // A timestamp within the last hour returns false.
            long oldTime = params.getAsLong("timestamp");
            return oldTime < now - ONE_HOUR;
        }
        // No matching row means nothing is cached yet, so a refresh is needed.
        return true;
    }

    /**
     * Queries synchronously on the calling thread, which is onCreate here. Types 3, 4 and 5 map to
     * tags, and the timestamp is taken from the first matching show row. The result is an empty
     * ContentValues when no row matches.
     */
    private ContentValues queryTimestamps() {

        ContentValues params = new ContentValues();
        String tag = null;
        if (mSourceType == 3) {
            tag = "mp3otd";
        } else if (mSourceType == 4) {
            tag = "sxsw";
        } else if (mSourceType == 5) {
            tag = "cdlp";
        }

        Cursor show = getContentResolver().query(Contract.Show.CONTENT_URI, TimestampQuery.PROJECTION,
                "tag = ? ", new String[] { tag }, null);

        try {
            // Assume only one entry for this query
            if (show.moveToFirst()) {
                params.put("timestamp", show.getLong(TimestampQuery.TIMESTAMP));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading the timestamp throws.
            show.close();
        }
        return params;
    }

    /**
     * Helper method to show message and progress bar in the empty list area.
     * 
     * @param textToShow
     *            Message text to display
     * @param showProgress
     *            Whether to show the progress indicator
     */
    private void showEmptyView(String textToShow, boolean showProgress) {
        // The message appears only over an empty list, so a refresh while albums are shown does
        // not cover them with the progress view.
        if (mAlbumListAdapter.isEmpty() && mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setTitle(textToShow);
            if (showProgress) {
                mProgressView.showProgress();
            } else {
                mProgressView.hideProgress();
            }

        }
    }

    private void clearEmptyView() {
        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // Called before the null check, so the loading view is cleared even when the query returns
        // no cursor.
        updateRefreshStatus(Constants.QUERY_COMPLETE);
        if (cursor != null) {
            // The new cursor is put under the activity's management, and the old one is taken out
            // of it after changeCursor closes it, so the activity does not later act on a closed
            // cursor.
            startManagingCursor(cursor);
            Cursor oldCursor = mAlbumListAdapter.getCursor();
            mAlbumListAdapter.changeCursor(cursor); // Closes the old cursor
            stopManagingCursor(oldCursor);
        }
    }

    /**
     * Returning false for other types keeps the menu from showing; for type 1 the menu is rebuilt
     * from scratch on every prepare.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only local albums have a sort menu
        if (mSourceType != 1)
            return false;

        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_org_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs for every selected item, so even the album sort resets the source name to the "my
        // music" label.
        mSourceName = Globals.sRes.getString(R.string.my_music);
        Intent i;
        switch (item.getItemId()) {
        case R.id.sort_by_artist:
            // Both list launches use SONG_LIST as the request code, so an OK result from either
            // also finishes this activity.
            i = new Intent(this, ArtistListActivity.class);
            i.putExtra(SOURCE_TYPE, mSourceType);
            i.putExtra(SOURCE_NAME, mSourceName);
            MetricsApplication.pageview("Sort by Artist A-Z");
            startActivityForResult(i, Constants.SONG_LIST);
            break;
        case R.id.sort_by_song:
            i = new Intent(this, SongListActivity.class);
            i.putExtra(SOURCE_TYPE, mSourceType);
            i.putExtra(SOURCE_NAME, mSourceName);
            MetricsApplication.pageview("Sort by Song A-Z");
            startActivityForResult(i, Constants.SONG_LIST);
            break;
        case R.id.sort_by_album:
            // Clear artist ID. This will essentially reset any
            // artist.
            mArtistId = -1;
            mSourceHeader.setText(mSourceName + " " + Globals.sRes.getString(R.string.albums));
            startQuery();
        default:
            break;
        }
        return true;
    }

    /**
     * State retained across configuration changes. Its receiver is detached
     * from the old activity and re-attached to the new one, so results from a
     * running service still reach the current activity.
     */
    private static class State {
        public byte mSourceType = -1;
        public DetachableResultReceiver mReceiver;

        public State() {
            // new Handler() binds to the looper of the thread creating State, which is onCreate's
            // main thread.
            mReceiver = new DetachableResultReceiver(new Handler());
        }
    }

    @Override
    protected void onMediaStateChanged(String state) {
        mMediaBannerView.setNowPlayingLable(state);
    }

    /**
     * Intercepts the back key
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer and consumes the key. The repeat-count check means only
        // the initial press, not auto-repeats from a held key, is handled here.
        if (mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            mNowPlayingSlidingDrawer.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 
     * Query cached from CDLP album table.
     */
    public interface AlbumQuery {
        /**
         * The index constants match positions in PROJECTION and are used by the adapter and the
         * click handler, so the array and the constants must change together.
         */
        String[] PROJECTION = { BaseColumns._ID, "artist", "title", "poster", "url", "timestamp" };
        int ARTIST = 1;
        int TITLE = 2;
        int POSTER = 3;
        int URL = 4;
        int TIMESTAMP = 5;
    }

    /**
     * 
     * Query for timestamp of show table rows
     */
    private interface TimestampQuery {
        String[] PROJECTION = { "timestamp" };
        int TIMESTAMP = 0;
    }

    /**
     * 
     * Querying cached albums for channel, such as MP3OTD and SXSW.
     */
    public interface ShowQuery {
        /**
         * Same index rule as AlbumQuery: each constant is the column's position in PROJECTION.
         */
        String[] PROJECTION = { BaseColumns._ID, "artist", "album", "songtitle", "poster", "tmb", "url" };

        int ARTIST = 1;
        int ALBUM = 2;
        int SONGTITLE = 3;
        int POSTER = 4;
        int THUMBNAIL = 5;
        int URL = 6;
    }

    /**
     * 
     * Querying local device albums.
     */
    public interface LocalQuery {
        /**
         * Index 0 is the album row ID, which the adapter reads as a long for the album art lookup
         * and the click handler passes on as the image key.
         */
        String[] PROJECTION = { BaseColumns._ID, AudioColumns.ALBUM, AudioColumns.ARTIST };

        int ALBUM_ID = 0;
        int ALBUM = 1;
        int ARTIST = 2;
    }
}
