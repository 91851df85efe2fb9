/*
 * Lists SHOUTcast genres from the local genre table and, when a row is tapped, opens either a
 * deeper genre list or a station list. onCreate reads the source type and genre from the intent
 * and starts an async query through NotifyingAsyncQueryHandler. For source type 3 it also asks
 * ServiceHelper to sync when the stored timestamp is more than an hour old. Sync results arrive in
 * onReceiveResult, which re-runs the query, and onQueryComplete swaps the new cursor into
 * ShoutcastGenreAdapter. A retained State carries the result receiver across configuration
 * changes, while the player callbacks keep the media banner, the now-playing drawer and its
 * overlay in step with playback.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

/*
 * Activity for showing shoutcast genre list.
 */
public class ShoutcastGenreActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Intent extra keys read in onCreate and written when a row opens a child list; GENRE_ID,
     * GENRE_NAME and CHILDREN_COUNT are only read for source type 6.
     */
    public static final String GENRE_ID = "com.garrobex.mobile.playMusic.extra.GENRE_ID";

    public static final String GENRE_NAME = "com.garrobex.mobile.playMusic.extra.GENRE_NAME";

    public static final String CHILDREN_COUNT = "com.garrobex.mobile.playMusic.extra.CHILDREN_COUNT";

    public static final String SOURCE_TYPE = "com.garrobex.mobile.playMusic.extra.SOURCE_TYPE";

    public static final String PARENT_ID = "com.garrobex.mobile.playMusic.extra.PARENT_ID";

    /**
     * Column layout of the genre query. Each int constant is the position of its column in
     * PROJECTION, so reordering the array means updating the constants here and their uses in
     * ShoutcastGenreAdapter. The _id column at position 0 is the one CursorAdapter requires.
     */
    public interface GenreQuery {
        public static final String[] PROJECTION = new String[] {
                "_id", "id", "parentid", "haschildren", "childrencount", "name"
        };

        public static final int GENRE_ID = 1;

        public static final int PARENT_ID = 2;

        public static final int HAS_CHILDREN = 3;

        public static final int CHILDREN_COUNT = 4;

        public static final int NAME = 5;
    }

    /**
     * Single-column projection read by queryTimestamps, which uses only the first returned row.
     */
    private interface TimestampQuery {
        String[] PROJECTION = new String[] {
            "timestamp"
        };

        int TIMESTAMP = 0;
    }

    /**
     * Null until resetState runs or a retained State is restored. refreshData reads its receiver,
     * so it may only run after one of those.
     */
    private State mState;

    private CursorAdapter mShoutcastGenreAdapter;

    private ListView mShoutcastGenreListView;

    private NotifyingAsyncQueryHandler mQueryHandler;

    private ServiceHelper mServiceHelper;

    /**
     * Taken from the SOURCE_TYPE extra; it decides the filter in startQuery, the title in setTitle
     * and whether onCreate may start a refresh.
     */
    private byte mSourceType;

    private String mGenreName;

    /**
     * Becomes the parentid filter for source type 6; it is -1 when the extra is missing.
     */
    private int mGenreId;

    /**
     * Count shown in brackets after the genre name in the title for source type 6.
     */
    private int mChildrenCount;

    /**
     * True when a State was handed over by getLastNonConfigurationInstance. In that case onCreate
     * queries the local table but starts no refresh.
     */
    private boolean mPreviousState;

    /**
     * Empty-state view with a title and an optional spinner, shown only while the list has no
     * rows.
     */
    private ProgressView mProgressView;

    private MediaBannerView mMediaBannerView;

    private TitleBarView mTitleBarView;

    private NowPlayingInfo mNowPlayingInfo;

    /* Layout elements for metadata panel */
    private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;

    /**
     * Shown and hidden together with the drawer wherever this class changes the drawer's
     * visibility.
     */
    private View mDummyOverlay;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from lists started with SHOUTCAST_CATEGORY are handled. Because this list
        // also returns RESULT_OK before finishing, a nested chain of genre lists closes one level
        // after another.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A child list finished with RESULT_OK; close this one too.
                case Constants.SHOUTCAST_CATEGORY:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onPaused() {

        // The drawer gets pause, bind, completion and ready callbacks only while it is open.
        if (mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPaused();


    }

    @Override
    protected void onPlayerServiceBound() {

        // Refreshed so that the banner check below uses data for the current track.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();

        // Passes the bound service to the drawer and banner, replacing the value createView gave
        // them during onCreate.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mMediaBannerView.setPlayerService(mPlayerService);

        if (mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPlayerServiceBound();

        // The banner, drawer and overlay appear only when music is loaded, now-playing data exists
        // and the player is playing or paused; otherwise they keep their current visibility.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onPlaybackComplete() {
        if (mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPlaybackComplete();

        // When playback is finished, the banner, drawer and overlay are hidden together.
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.GONE);
            mDummyOverlay.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onPlaybackProgress() {
        // The spinner stays until onReadyToPlay hides it.
        mTitleBarView.showSpinner();
    }

    @Override
    protected void onReadyToPlay() {
        if (mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onReadyToPlay();

        // Unlike onPlayerServiceBound, this shows the banner, drawer and overlay without checking
        // the play state.
        mTitleBarView.hideSpinner();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSourceType = bundle.getByte(SOURCE_TYPE);
            String metricEvent = "SHOUTcast: All Genres";
            // Type 3 reads nothing more. Type 6 also reads the genre id (default -1), the name and
            // the child count, and its pageview event names the genre.
            switch (mSourceType) {
                case 3:
                    break;
                case 6:
                    mGenreId = bundle.getInt(GENRE_ID, -1);
                    mGenreName = bundle.getString(GENRE_NAME);
                    mChildrenCount = bundle.getInt(CHILDREN_COUNT, 0);
                    metricEvent = "SHOUTcast Genere type: "  +  mGenreName;
                    break;
            }
            // One pageview is logged on each creation that has extras, including recreation after
            // a configuration change.
            MetricsApplication.pageview(metricEvent);
        }

        mNowPlayingInfo = MusicUtils.updateNowPlayingData();

        // createView must run after setContentView because it looks up views from this layout.
        setContentView(R.layout.activity_shoutcast_template);
        createView();

        mServiceHelper = ServiceHelper.getServiceHelper(ShoutcastGenreActivity.this);
        // Non-null only when a previous instance returned its State from
        // onRetainNonConfigurationInstance.
        mState = (State) getLastNonConfigurationInstance();
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        mPreviousState = mState != null;
        if (mPreviousState) {
            // The old instance detached the retained receiver in onDestroy. It is re-attached so
            // results of a request already running reach this one.
            mState.mReceiver.setReceiver(this);
            // Restore state on configuration change (screen was rotated)
            mSourceType = mState.mSourceType;
            // Shows the rows already stored. No sync starts here, so only a sync begun by the old
            // instance can still report, and its finish triggers a new query through
            // onReceiveResult.
            startQuery();
        } else {
            startQuery();
            // needsRefresh runs first and queries the timestamp synchronously on this thread, even
            // for type 6. Only type 3 then builds a fresh State and asks ServiceHelper for the
            // genre list. The local query is already running, so cached rows can show while the
            // sync runs.
            if (needsRefresh() && mSourceType == 3) {
                resetState();
                refreshData();
            }
        }
    }

    /**
     * Returns true when the genre table has no timestamp row, or when its first row is more than
     * an hour older than the device clock. For example, a current time of 10,000,000 ms gives a
     * limit of 6,400,000 ms, so a stored 6,000,000 ms counts as stale.
     */
    private boolean needsRefresh() {
        boolean result = true;
        final long serverUpdated = System.currentTimeMillis();
        ContentValues values = queryTimestamps();

        if (values.size() > 0) {
            final long localUpdated = values.getAsLong("timestamp");
            // Local data older than one hour needs a refresh
            result = localUpdated < (serverUpdated - 3600000L);
        }
        return result;
    }

    /**
     * Query the current timestamp out of the genre table.
     */
    private ContentValues queryTimestamps() {

        // Stays empty when the table has no rows, which makes needsRefresh return true.
        final ContentValues values = new ContentValues();
        final Cursor cursor = getContentResolver().query(Contract.ShoutcastGenre.CONTENT_URI,
                TimestampQuery.PROJECTION, null, null, null);
        try {
            // Takes only the first row's timestamp. The query has no sort order, so the provider
            // decides which row comes first.
            if (cursor.moveToFirst()) {
                values.put("timestamp", cursor.getLong(TimestampQuery.TIMESTAMP));
            }
        } finally {
            cursor.close();
        }

        return values;
    }

    /**
     * Starts an asynchronous query for genre cursor.
     */
    private void startQuery() {
        // Both source types filter on parentid: type 3 passes 0, and type 6 passes the genre id
        // received in the intent.
        String selection = "parentid = ? ";
        String[] selectionArgs = null;
        switch (mSourceType) {
            case 3:
                selectionArgs = new String[] {
                        Integer.toString(0)
                };
                break;
            case 6:
                selectionArgs = new String[] {
                        Integer.toString(mGenreId)
                };
                break;
        }

        // Uses token -1 with no cookie; the cursor comes back in onQueryComplete.
        mQueryHandler.startQuery(-1, Contract.ShoutcastGenre.CONTENT_URI, GenreQuery.PROJECTION,
                selection, selectionArgs, null);
    }

    /**
     * Creates a State with a fresh receiver pointed at this activity, and records the source type
     * so a recreated activity can restore it.
     */
    private void resetState() {
        mState = new State();
        mState.mReceiver.setReceiver(this);
        mState.mSourceType = mSourceType;
    }

    @Override
    protected void onDestroy() {
        // Detaches the receiver so that results arriving after destruction don't reach this
        // instance; the State itself may still be handed to the next instance.
        if (mState != null) {
            mState.mReceiver.setReceiver(null);
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when no refresh was started, in which case the recreated activity decides again
        // through needsRefresh.
        return mState;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // Only the banner is shown here; the drawer and overlay are left as they were.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
        }
    }

    /**
     * Create all the views
     */
    private void createView() {
        mTitleBarView = (TitleBarView) findViewById(R.id.shoutcast_list_title);

        mTitleBarView.hideAllTabs();
        // Stores this title bar in a global, so the global holds the title bar of the most
        // recently created screen.
        Globals.sTitleBarView = mTitleBarView;

        mProgressView = (ProgressView) findViewById(R.id.progress_view);

        mShoutcastGenreListView = (ListView) findViewById(android.R.id.list);
        // The adapter starts with no cursor; onQueryComplete supplies one.
        mShoutcastGenreAdapter = new ShoutcastGenreAdapter(this);
        mShoutcastGenreListView.setAdapter(mShoutcastGenreAdapter);

        TextView genreHeader = (TextView) findViewById(R.id.source_header);
        setTitle(genreHeader);

        mShoutcastGenreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /*
             * Opens the subgenre list when the selected top level genre has
             * children, otherwise the station list for the genre.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor moved to the clicked position, so the reads
                // below come from that row.
                final Cursor cursor = (Cursor) mShoutcastGenreAdapter.getItem(position);
                final int genreId = cursor.getInt(ShoutcastGenreActivity.GenreQuery.GENRE_ID);
                final int parentId = cursor.getInt(ShoutcastGenreActivity.GenreQuery.PARENT_ID);
                final String name = UnescapeHTML.unescapeHTML(
                        cursor.getString(ShoutcastGenreActivity.GenreQuery.NAME), 0);
                final int hasChildren = cursor.getInt(ShoutcastGenreActivity.GenreQuery.HAS_CHILDREN);
                final int childrenCount = cursor
                        .getInt(ShoutcastGenreActivity.GenreQuery.CHILDREN_COUNT);
                // Only rows that have children and whose parent is 0 open another genre list, with
                // source type 6 and the row's id as the next parentid filter. Rows of a type 6
                // list carry the selected genre's id as parent, so with a nonzero genre id they go
                // to the station list.
                if (hasChildren == 1 && parentId == 0) {
                    // We have subgenres
                    final Intent intent = new Intent(ShoutcastGenreActivity.this,
                            ShoutcastGenreActivity.class);
                    intent.putExtra(ShoutcastGenreActivity.SOURCE_TYPE, (byte) 6);
                    intent.putExtra(ShoutcastGenreActivity.GENRE_ID, genreId);
                    intent.putExtra(ShoutcastGenreActivity.GENRE_NAME, name);
                    intent.putExtra(ShoutcastGenreActivity.CHILDREN_COUNT, childrenCount);
                    // The SHOUTCAST_CATEGORY request code lets onActivityResult close this list
                    // when the child finishes with RESULT_OK.
                    startActivityForResult(intent, Constants.SHOUTCAST_CATEGORY);
                } else {
                    // No subgenres.
                    final Intent intent = new Intent(ShoutcastGenreActivity.this,
                            ShoutcastStationActivity.class);
                    intent.putExtra(ShoutcastGenreActivity.SOURCE_TYPE, (byte) 6);

                    // A row with genre id -1 passes this list's own genre name; any other row
                    // passes its own name.
                    if (genreId == -1) {
                        intent.putExtra("com.garrobex.mobile.playMusic.extra.PARENT_GENRE_NAME", mGenreName);
                        startActivityForResult(intent, Constants.SHOUTCAST_CATEGORY);
                    } else {
                        intent.putExtra("com.garrobex.mobile.playMusic.extra.PARENT_GENRE_NAME", name);
                        startActivityForResult(intent, Constants.SHOUTCAST_CATEGORY);
                    }

                }

            }
        });

        mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mDummyOverlay = (View) findViewById(R.id.dummyunderlay);

        mMediaBannerView = (MediaBannerView) findViewById(R.id.shoutcast_list_media_banner);
        mMediaBannerView.setPlayerService(mPlayerService);
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the banner's media link toggles the drawer.
                if (mNowPlayingSlidingDrawer.isOpened())
                    mNowPlayingSlidingDrawer.close();
                else
                    mNowPlayingSlidingDrawer.open();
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

                // Any exception from the player service is swallowed, and updatePlayPause is then
                // skipped, so the banner's button stays as it was.
                try {
                    if (mPlayerService.isPlaying()) {
                        mPlayerService.pause();
                    } else {
                        mPlayerService.play();
                    }
                    mMediaBannerView.updatePlayPause();
                } catch (Exception e) {
                    // Ignored: playback could not be toggled.
                }
            }
        });
    }

    /**
     * Shows the progress view only while the adapter has no rows, so a refresh over cached data
     * keeps the list visible.
     */
    private void showEmptyView(String title, boolean showProgress) {
        if (mShoutcastGenreAdapter.isEmpty()) {
            if (mProgressView != null) {
                mProgressView.setVisibility(View.VISIBLE);
                mProgressView.setTitle(title);
                if (showProgress) {
                    mProgressView.showProgress();
                } else {
                    mProgressView.hideProgress();
                }

            }
        }
    }

    private void clearEmptyView() {
        // Hides the view only if it is showing, so calling it again has no effect.
        if (mProgressView != null && (mProgressView.getVisibility() == View.VISIBLE)) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps sync status codes and local query codes onto the empty view. Running and query start
     * show the loading message with progress, the other listed codes hide it, and unlisted codes
     * do nothing.
     */
    private void updateRefreshStatus(int statusCode) {

        switch (statusCode) {
            case SyncService.STATUS_RUNNING:
                showEmptyView(getResources().getString(R.string.loading_please_wait),
                        true);
                break;
            case SyncService.STATUS_ERROR:
                clearEmptyView();
                break;
            case SyncService.STATUS_FINISHED:
                clearEmptyView();
                break;
            case Constants.QUERY_START:
                showEmptyView(getResources().getString(R.string.loading_please_wait), true);
                break;
            case Constants.QUERY_COMPLETE:
                clearEmptyView();
                break;
        }
    }

    /**
     * Needs mState, which resetState sets just before this in onCreate; the receiver then gets the
     * service's status codes.
     */
    private void refreshData() {
        showEmptyView(getResources().getString(R.string.loading_please_wait), true);
        mServiceHelper.getShoutcastGenreList(mState.mReceiver);

    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Service errors are shown as toasts. A finish without error data re-runs the local query
        // so the new rows reach the list.
        switch (resultCode) {
            case SyncService.STATUS_ERROR:
                clearEmptyView();
                final String error = resultData.getString(Intent.EXTRA_TEXT);
                showError(error);

                break;
            case SyncService.STATUS_FINISHED:
                clearEmptyView();
                final ErrorData errData = ErrorData.createFromBundle(resultData);
                if (errData == null) {
                    startQuery();
                    break;
                }
                final String serviceError = errData.getMessage();
                showError(serviceError);
                break;
        }
        // Runs after the switch for every code, so STATUS_RUNNING shows the loading view and the
        // error and finish codes hide it.
        updateRefreshStatus(resultCode);

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // QUERY_COMPLETE hides the loading view even when the cursor is null.
        updateRefreshStatus(Constants.QUERY_COMPLETE);
        if (cursor != null) {
            // The activity manages the new cursor. changeCursor closes the old one, and
            // stopManagingCursor then drops the old one from the activity's list.
            startManagingCursor(cursor);
            final Cursor oldCursor = mShoutcastGenreAdapter.getCursor();
            mShoutcastGenreAdapter.changeCursor(cursor);
            stopManagingCursor(oldCursor);
        }
    }



    /**
     * Show a toast with the given error message.
     * 
     * @param error
     */
    private void showError(String error) {
        // Text starting with the network error string is logged and replaced by the genre-specific
        // network message; any other text, null or empty included, is passed to the toast
        // unchanged.
        if (!StringUtil.isNullOrEmpty(error)
                && error.startsWith(getString(R.string.network_error))) {
            Log.e("ShoutcastGenreActivity", error);
            error = getString(R.string.genre_network_error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void setTitle(TextView genreHeader) {
        if (genreHeader != null) {
            // Type 3 fills both the header and the title bar with the category title. Type 6 sets
            // only the title bar, to the genre name followed by the child count; for example, Jazz
            // with 5 children gives "Jazz (5)".
            switch (mSourceType) {
                case 3:
                    genreHeader.setText(ShoutcastUtils.getCategoryTitle(mSourceType));
                    mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music,
                            ShoutcastUtils.getCategoryTitle(mSourceType), true, 0);
                    break;
                case 6:
                    final String title = mGenreName + " (" + mChildrenCount + ")";
                    mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music,
                            title, true, 0);
                    break;
            }
        }

    }

  

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back with the drawer open closes the drawer and consumes the key, and the repeat-count
        // check keeps a held key from acting again. Other keys, or a closed drawer, fall through
        // to the default handling.
        if (mNowPlayingSlidingDrawer.isOpened() &&
                keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            mNowPlayingSlidingDrawer.close();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * State retained across configuration changes.
     */
    private static class State {

        /**
         * Stays -1 until resetState copies in the activity's source type.
         */
        public byte mSourceType = -1;

        public DetachableResultReceiver mReceiver;

        /**
         * The Handler binds to the looper of the thread that builds the State, here the activity's
         * thread, so results are delivered there. State is static and reaches an activity only
         * through the receiver, which is set with setReceiver and cleared in onDestroy.
         */
        public State() {
            mReceiver = new DetachableResultReceiver(new Handler());
        }

    }
}
