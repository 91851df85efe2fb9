/*
 * Shows the users who liked one feed entry, with the liked song or station as the list header.
 * onCreate reads the entry ids from the intent extras and fills the header from the feed table.
 * onResume either reattaches a retained result receiver or creates a new one and asks the service
 * helper for likes, showing a loading overlay meanwhile. When the service reports success, an
 * asynchronous query over the like table hands its cursor to the adapter in onQueryComplete. A
 * State object holding the receiver is passed across configuration changes, and the receiver is
 * detached from this instance when it is retained or destroyed.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.Utils;

public class BrowseLikeActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Holds the result receiver that outlives a configuration change, so a request started by one
     * instance can report to the next.
     */
    private static class State {
        public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    }

    /**
     * Intent extra keys: the id selects the entry whose likes are requested, and the uid, when
     * non-empty, takes precedence for the header lookup in setupSongInfo.
     */
    public static final String BROWSE_LIKE_ID = "com.garrobex.mobile.playMusic.ui.browseLikeId";
    public static final String BROWSE_LIKE_UID = "com.garrobex.mobile.playMusic.ui.browseLikeUId";

    private ListView mListView;
    private TextView mSongInfo;
    private String mId, mUid;
    private ServiceHelper mServiceHelper;
    private State mState;
    private BrowseLikeAdapter mBrowseLikeAdapter;
    private RelativeLayout mLoadingOverlay;
    /**
     * True when a State was retained from a previous instance; onResume then reuses its receiver
     * instead of sending a new request.
     */
    private boolean mPreviousState = false;
    private NotifyingAsyncQueryHandler mQueryHandler;
    private TitleBarView mTitleBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_likes);

        if (getIntent().getExtras() == null)
            finish();

        mId = getIntent().getExtras().getString(BROWSE_LIKE_ID);

        if (mId == null)
            finish();

        mUid = getIntent().getExtras().getString(BROWSE_LIKE_UID);
        mServiceHelper = ServiceHelper.getServiceHelper(this);

        // Non-null only after a configuration change, when the previous instance's
        // onRetainNonConfigurationInstance returned its State.
        mState = (State) getLastNonConfigurationInstance();
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        mPreviousState = (mState != null);

        // createView must run before setupSongInfo, which writes into the header's text view.
        createView();
        setupSongInfo();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

       super.onActivityResult(requestCode, resultCode, data);
       // Only RESULT_OK returns from the profile screen are handled; this screen then also
       // finishes with RESULT_OK, passing the result on to its own caller.
       switch (resultCode) {
          case RESULT_OK:

             switch (requestCode) {
                // returned from the user profile screen
                case Constants.USER_PROFILE_ACTIVITY:
                   setResult(RESULT_OK);
                   finish();
                   break;
             }
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPreviousState) {
            // Re-attach to the retained request, which may have finished, and show the stored likes
            mState.mReceiver.setReceiver(this);
            queryFeeds();
        }
        else {
            // No retained request: a fresh receiver is created, and because needsRefresh returns
            // true, a likes request is sent every time with the overlay shown.
            resetState();

            if (needsRefresh()) {
                mLoadingOverlay.setVisibility(View.VISIBLE);
                mServiceHelper.requestLikes(mState.mReceiver, mId, 0, 0, 20);
            }
            else {
                queryFeeds();
            }
        }
    }

    /**
     * Looks up the feed row by id (mUid if non-empty, else mId) and sets the header: for "checkin"
     * the song and artist joined with the localized "by", for "station" the station name. Any
     * other type, or no matching row, leaves the header unchanged.
     */
    private void setupSongInfo() {
        String id;
        if (StringUtil.isNullOrEmpty(mUid))
            id = mId;
        else
            id = mUid;

        final Cursor c =
                getContentResolver().query(Contract.Feed.CONTENT_URI, LikeFeedQuery.PROJECTION,
                        "id=?",
                        new String[] { String.valueOf(id) }, null);

        if (c.moveToFirst()) {
            String feed_type = c.getString(LikeFeedQuery.FEED_TYPE);
            if (feed_type.equals("checkin")) {
                final String artist = c.getString(LikeFeedQuery.ARTIST);
                final String song = c.getString(LikeFeedQuery.SONG_NAME);
                mSongInfo.setText(Utils.buildSongString(song, artist,
                        getResources().getString(R.string.by)));
            }
            else if (feed_type.equals("station")) {
                final String station = c.getString(LikeFeedQuery.STATION_NAME);
                mSongInfo.setText(Utils.buildStationName(station));
            }
        }
        c.close();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches this instance before handing the State over; the next instance reattaches in
        // onResume.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    /**
     * Queries every like row with no selection; the cursor arrives later in onQueryComplete.
     */
    private void queryFeeds() {
        final String[] projection = LikeQuery.PROJECTION;
        final String selection = null;
        Uri uri = Contract.Like.CONTENT_URI;
        mQueryHandler.startQuery(uri, projection, selection);
    }

    /**
     * Returns true in every case, so onResume without retained state always goes to the network.
     */
    private boolean needsRefresh() {
        return true;
    }

    private void resetState() {
        mState = new State();
        mState.mReceiver.setReceiver(this);
    }

    private void createView() {

        mListView = (ListView) findViewById(android.R.id.list);

        View header = getLayoutInflater().inflate(R.layout.song_info_header, null);
        mSongInfo = (TextView) header.findViewById(R.id.like_song_info);
        mTitleBarView = (TitleBarView) findViewById(R.id.like_title);

        // Stores this screen's title bar in a shared static field, replacing whatever was stored
        // before.
        Globals.sTitleBarView = mTitleBarView;
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.likes, false);
        mLoadingOverlay = (RelativeLayout) findViewById(R.id.loading_overlay);

        mBrowseLikeAdapter = new BrowseLikeAdapter(this);
        // On older platform versions addHeaderView throws if called after setAdapter, so this
        // order matters.
        mListView.addHeaderView(header);
        mListView.setAdapter(mBrowseLikeAdapter);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Both outcomes hide the overlay. An error shows a network message when the bundle's
        // network flag is set and a generic message otherwise. A finished request counts as a
        // success only when no ErrorData can be built from the bundle, and only then are the
        // stored likes queried.
        switch (resultCode) {
            // network error
            case SyncService.STATUS_ERROR: {
                mLoadingOverlay.setVisibility(View.GONE);
                String error = getResources().getString(R.string.error_performing_action);
                if (resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false)) {
                    error = getResources().getString(R.string.check_network_connection);
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
            }

            // request finished, possibly with an error payload
            case SyncService.STATUS_FINISHED: {
                mLoadingOverlay.setVisibility(View.GONE);
                ErrorData err = ErrorData.createFromBundle(resultData);
                if (err != null) {
                    Toast.makeText(this, err.getMessage(), Toast.LENGTH_LONG).show();
                }
                else {
                    queryFeeds();
                }
            }

                break;
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // The user map is rebuilt before the swap so the new rows bind against current user data;
        // changeCursor closes the old cursor, which is then released from activity management.
        if (cursor != null) {
            startManagingCursor(cursor);
            mBrowseLikeAdapter.updateUserMap();
            final Cursor oldCursor = mBrowseLikeAdapter.getCursor();
            mBrowseLikeAdapter.changeCursor(cursor);
            stopManagingCursor(oldCursor);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when no State was retained and onResume never ran.
        if (mState != null) {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    /**
     * Column order of the like query; USER_ID must stay equal to the position of "user_id", which
     * the adapter reads.
     */
    public interface LikeQuery {

        public static final String[] PROJECTION = {
                "_id",
                "user_id"
        };
        public static final int USER_ID = 1;

    }

    /**
     * Each index must equal its column's position in PROJECTION.
     */
    public interface LikeFeedQuery {

        public static final String[] PROJECTION = {
                "song_name",
                "artist",
                "station_name",
                "feed_type"
        };
        public static final int SONG_NAME = 0;

        public static final int ARTIST = 1;

        public static final int STATION_NAME = 2;
        public static final int FEED_TYPE = 3;

    }

}
