/*
 * Shows the public feed (rows whose filter_user_id is null, newest created_on first) and lets the
 * user play songs or stations, like, comment and open like lists from it. Rows reach the list
 * through a local content-provider query; network work goes through the service helper, whose
 * results arrive in onReceiveResult and lead to a requery whose cursor onQueryComplete swaps into
 * the adapter. A State object holding the result receiver and paging position is handed across
 * configuration changes, and scrolling to the list end requests the next page of rows older than
 * the oldest one loaded. Playback callbacks from the parent class drive the title spinner, the
 * media banner, station failover across server URLs and recent-station reports.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.ArrayList;

public class FeedActivity extends PlayerActivity implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	public static final String FEED_ID = "com.garrobex.mobile.playMusic.ui.feed_id";
	private static final String TAG = "PLAY:FeedActivity";

	/**
	 * Query tokens passed to the async handler and returned in onQueryComplete; only QUERY_FEED
	 * restores the saved scroll position.
	 */
	private static final int QUERY_LIKE = 0;
	private static final int QUERY_COMMENT = 1;
	private static final int QUERY_FEED = 2;

	private TitleBarView mTitleBarView;
	private ListView mFeedListView;
	private FeedAdapter mFeedListAdapter;
	private View mLoadingFooter;
	private TextView mPrompUserToShare;

	private ImageView mIntroOverlayImage;

	private State mState;
	private boolean mLoading = false;// to avoid repeated call to server
	private boolean mStopLoading = false; // flag to stop server calls when last
											// data set is same
	private boolean mLoadedOneTime = false;

	private ServiceHelper mServiceHelper;
	private NotifyingAsyncQueryHandler mQueryHandler;

	private MediaBannerView mMediaBannerView;
	private NowPlayingInfo mNowPlayingInfo;
	private ToggleButton mCurrentPlayToggleButton;
	private int mFeedListScrollState = 0;// Not scrolling

	private Parcelable mListViewScrollState;// used to preserve the list's
											// scroll state
	private static final String LIST_STATE = "list_state";

	@Override
	protected void onPlaybackComplete() {
		// Station failover: each completion moves to the next server URL. With 3 servers and
		// attempt 0, the attempt becomes 1, 3 > 1 holds, the toast shows "(2/3)" and play()
		// retries; once the attempt reaches 3 the button is unchecked and the banner hidden.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			mTitleBarView.hideSpinner();
			// Play error handler for failover to next server
			int currentAttemp = mNowPlayingInfo.getCurrentAttempt();
			currentAttemp++;
			mNowPlayingInfo.setCurrentAttempt(currentAttemp);
			ArrayList<String> stationList = mNowPlayingInfo.getStationServers();
			if (stationList != null && stationList.size() > currentAttemp) {
				String msg = getString(R.string.msg_streamloadingtext,
						mNowPlayingInfo.getStationName());
				msg += " (" + (currentAttemp + 1) + "/" + stationList.size()
						+ ")";
				Utils.showError(this, msg, Toast.LENGTH_SHORT);

				mTitleBarView.showSpinner();
				play();
			} else if (stationList != null
					&& stationList.size() <= currentAttemp) {
				if (mCurrentPlayToggleButton != null)
					mCurrentPlayToggleButton.setChecked(false);
				if (mMediaBannerView != null)
					mMediaBannerView.hideMediaBanner();

			} else {
				String msg = getString(R.string.msg_fail_to_start_stream);
				Utils.showError(this, msg, Toast.LENGTH_LONG);
			}

		} else {
			if (mCurrentPlayToggleButton != null)
				mCurrentPlayToggleButton.setChecked(false);
			if (mMediaBannerView != null)
				mMediaBannerView.hideMediaBanner();
		}
	}

	@Override
	protected void onPlaybackProgress() {
		mTitleBarView.showSpinner();
	}

	@Override
	protected void onReadyToPlay() {
		mTitleBarView.hideSpinner();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mMediaBannerView != null)
			mMediaBannerView.showMediaBanner();

		// Only stations are reported to recents; numeric fields are sent as strings under the keys
		// id, br and so on.
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			Bundle stationBundle = new Bundle();
			stationBundle.putString("id",
					Integer.toString(mNowPlayingInfo.getStationId()));
			stationBundle.putString("name", mNowPlayingInfo.getStationName());
			stationBundle.putString("br", Integer.toString(mNowPlayingInfo
					.getStationBitrate()));
			stationBundle
					.putString("mt", mNowPlayingInfo.getStationMediaType());
			stationBundle.putString("genre", mNowPlayingInfo.getStationGenre());
			stationBundle.putString("userid", ProfileManager
					.get(getApplicationContext()).getUserId());
			mServiceHelper.addToRecents(mState.mReceiver, stationBundle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ACTFLOW","onCreate for : " + this.getClass().getName());
		Log.i(TAG, "onCreate called");

		setContentView(R.layout.activity_feed);
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		createView();
		Globals.setSelectedTab(Constants.FEED_TAB);
		mTitleBarView.setSelectedTab();
		mServiceHelper = ServiceHelper.getServiceHelper(this);
		// Null on a fresh launch; onResume then builds a new State.
		mState = (State) getLastNonConfigurationInstance();
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(),
				this);

		// The overlay and share prompt appear once, right after registration, and the global flag
		// keeps them from showing again.
		if (Globals.IsComingFromRegistration()
				&& !Globals.IsIntroOverlayAlreadyDisplayed()) {
			Globals.setIsIntroOverlayAlreadyDisplayed();
			mIntroOverlayImage.setVisibility(View.VISIBLE);
			mPrompUserToShare.setVisibility(View.VISIBLE);

		} else
			mIntroOverlayImage.setVisibility(View.GONE);
		// Fills the list from local data at once; onResume may still ask the server for fresh
		// rows.
		queryFeeds(QUERY_FEED);

	}

	@Override
	protected void onResume() {
		super.onResume();

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()
				&& mMediaBannerView != null) {
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
				mMediaBannerView.showMediaBanner();
		}

		// A State carried over from a configuration change gets this instance set back on its
		// receiver, so results that were pending keep arriving here.
		if (mState != null && mState.mReceiver != null) {
			mState.mReceiver.setReceiver(this);
		} else {
			resetState();

		}

		// Only the first resume may hit the server; later resumes just requery the local table.
		if (!mLoadedOneTime) {
			mLoadedOneTime = true;
			fetchFeeds();
		} else
			queryFeeds(QUERY_FEED);

	}

	private void fetchFeeds() {
		// A refresh starts a new paging run, so the stop flag from the previous run is cleared.
		mStopLoading = false;
		if (needsRefresh()) {
			// Requests the first page: before = 0 and a limit of 20.
			mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, null);
			Log.v(TAG, "requestFeed from host");

		} else {
			Log.v(TAG, "query feed from db");
			queryFeeds(QUERY_FEED);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The receiver's listener is cleared before State is handed to the next instance, so no
		// result reaches this one while it is being torn down.
		if (mState != null && mState.mReceiver != null) {
			mState.mReceiver.clearReceiver();
		}
		return mState;
	}

	private void queryFeeds(int queryId) {
		// Same selection and order as needsRefresh, so both see the same first row.
		mQueryHandler.startQuery(queryId, Contract.Feed.CONTENT_URI,
				FeedQuery.PROJECTION, "filter_user_id IS NULL",
				null, "created_on COLLATE NOCASE DESC");
	}

	private boolean needsRefresh() {
		// Returns true when the cursor is null or the table is empty; otherwise compares the
		// newest row's timestamp column with the current time minus 15, and refreshes when it is
		// older.
		boolean needsRefresh = true;
		Cursor cursor = getContentResolver().query(Contract.Feed.CONTENT_URI,
				FeedQuery.PROJECTION, "filter_user_id IS NULL",
				null, "created_on COLLATE NOCASE DESC");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long lastUpdate = cursor.getLong(FeedQuery.TIMESTAMP);
				cursor.close();
				needsRefresh = lastUpdate < System.currentTimeMillis() - 15;
			} else
				cursor.close();
		}
		return needsRefresh;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// 102: idle
		updateRefreshStatus(Constants.QUERY_COMPLETE);
		// The counter tracks empty results in a row: the first empty result asks the server for
		// page one; a second empty result shows the share prompt and resets the counter; any
		// non-empty result sets it back to 0.
		if (cursor != null) {
			startManagingCursor(cursor);

			int itemCount = cursor.getCount();
			if (itemCount == 0)
				queryFeedEmptyCount++;
			else
				queryFeedEmptyCount = 0;

			if (itemCount == 0 && queryFeedEmptyCount == 1)
				mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, null);
			else {
				if (itemCount == 0 && queryFeedEmptyCount == 2) {

					mPrompUserToShare.setVisibility(View.VISIBLE);
					queryFeedEmptyCount = 0;
				} else
					mPrompUserToShare.setVisibility(View.GONE);
				// If a paging request brings the row count back unchanged, no older rows exist, so
				// mStopLoading ends paging.
				if (mState.mItemCount == itemCount && mLoading)
					mStopLoading = true;
				mLoading = false;
				mState.mItemCount = cursor.getCount();
				// Rows are sorted newest first, so the last row holds the oldest created_on, which
				// the scroll listener sends as the before value for the next page.
				if (cursor.moveToLast())
					mState.mBefore = cursor.getLong(FeedQuery.CREATED_ON);
				Cursor oldCursor = mFeedListAdapter.getCursor();
				// changeCursor closes the previous cursor; it is also removed from the activity's
				// managed cursors.
				mFeedListAdapter.changeCursor(cursor);

				// update cursor
				stopManagingCursor(oldCursor);

				// The saved position is applied only to plain feed queries; the scroll listener
				// sets it to null once paging starts.
				if (token == QUERY_FEED && mFeedListView != null
						&& mListViewScrollState != null)
					mFeedListView.onRestoreInstanceState(mListViewScrollState);

			}
		}
	}

	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode) {

		// Any error ends the current page load and hides the footer, so the scroll listener may
		// request again; the toast text depends on the network-error flag in the bundle.
		case SyncService.STATUS_ERROR: {
			// error;

			clearEmptyView();
			mLoading = false;
			mLoadingFooter.setVisibility(View.GONE);
			String errorDesc = getResources().getString(
					R.string.error_performing_action);
			if (resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false))
				errorDesc = getResources().getString(
						R.string.check_network_connection);
			Toast.makeText(this, errorDesc, Toast.LENGTH_LONG).show();

			break;
		}
		case SyncService.STATUS_FINISHED: {

			// end spinner
			clearEmptyView();
			// A finished result can still carry an error; it then gets the same paging reset as
			// STATUS_ERROR and no requery.
			ErrorData err = ErrorData.createFromBundle(resultData);
			if (err != null) {
				mLoading = false;
				mLoadingFooter.setVisibility(View.GONE);
				Utils.showError(this, err.getMessage(), Toast.LENGTH_LONG);
			}
			// handle method failure;
			else if (resultData != null) {

				int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
				switch (type) {
				// Method 2 is a feed page request: the list is requeried, and onQueryComplete unblocks
				// paging once it has compared the row counts.
				case SyncService.GET_FEEDS:
					mLoadingFooter.setVisibility(View.GONE);
					queryFeeds(QUERY_FEED);
					break;
				case SyncService.LIKE_FEED_ITEM:
					// Likes and comments change counts stored in the local rows, so the list is
					// requeried to show them.
					queryFeeds(QUERY_LIKE);
					break;
				case SyncService.POST_FEED_COMMENT:
					queryFeeds(QUERY_COMMENT);
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		// Runs after the type-specific handling, so the spinner state matches the final result
		// code.
		updateRefreshStatus(resultCode);
	}

	private void createView() {

		mFeedListView = (ListView) findViewById(android.R.id.list);
		// mPlayerService may not be bound yet here; onPlayerServiceBound passes it to the adapter
		// again.
		mFeedListAdapter = new FeedAdapter(this, mPlayerService);
		mLoadingFooter = getLayoutInflater().inflate(R.layout.progress_view,
				null);
		mLoadingFooter.setVisibility(View.GONE);
		// The footer is added before setAdapter and counts in the scroll listener's total.
		mFeedListView.addFooterView(mLoadingFooter);
		mFeedListView.setAdapter(mFeedListAdapter);

		mTitleBarView = (TitleBarView) findViewById(R.id.feed_title);

		Globals.sTitleBarView = mTitleBarView;

		mPrompUserToShare = (TextView) findViewById(R.id.prompt_to_share);

		mFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int first, int visibleCount,
					int total) {
				// Example: first = 10, visibleCount = 10, total = 20 gives 20 >= 20, so a page is
				// asked for. total > 1 stops paging when the footer is the only item.
				boolean loadMore = first + visibleCount >= total;
				// mLoading blocks a second page request until an error or the page's query clears it;
				// mStopLoading blocks paging once a page adds no rows.
				if (loadMore && !mStopLoading && total > 1 && !mLoading) {
					mLoading = true;
					mLoadingFooter.setVisibility(View.VISIBLE);
					mServiceHelper.requestFeeds(mState.mReceiver, 0,
							mState.mBefore, mState.mLimit, null);
					mListViewScrollState = null;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				mFeedListScrollState = scrollState;
				// The adapter gets every scroll state change; once scrolling stops, all rows are
				// rebound.
				mFeedListAdapter.setScrollState(mFeedListScrollState);
				if (mFeedListScrollState == SCROLL_STATE_IDLE)
					mFeedListAdapter.notifyDataSetChanged();
			}
		});

		mMediaBannerView = (MediaBannerView) findViewById(R.id.feed_media_banner);
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchPlayerActivity();
			}
		});

		mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchShareActivity();
			}

		});

		mIntroOverlayImage = (ImageView) findViewById(R.id.intro_overlay_image);
		mIntroOverlayImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mIntroOverlayImage.setVisibility(View.GONE);

			}
		});

	}

	@Override
	protected void onPlayerServiceBound() {
		// run updates that should only happen after service is bound

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// Update Media Banner to keep it in Sync with current player state
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()
				&& mMediaBannerView != null) {
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
				mMediaBannerView.showMediaBanner();
		}
		mFeedListAdapter.setPlayerService(mPlayerService);
	}

	@Override
	protected void onMediaStateChanged(String label) {
		mMediaBannerView.setNowPlayingLable(label);

	}

	@Override
	protected void onPaused() {

	}

	/**
	 * Dispatches clicks on feed row controls by view id; each case reads its data from the view's
	 * tag or its parent's tag.
	 */
	public void feedItemOnClickHandler(View v) {

		int id = v.getId();
		switch (id) {

		case R.id.amazon_container: {
			// fallthrough
		}
		case R.id.itunes_brand: {
			// Song data is on the parent's tag, with the clicked view's own tag used when the
			// parent has none; the store search text is "song artist".
			View parentView = (View) v.getParent();
			if (null != parentView) {
				FeedAdapter.SongInfoHolder song = (FeedAdapter.SongInfoHolder) parentView.getTag();
				if (null == song)
					song = (FeedAdapter.SongInfoHolder) v.getTag();
				if (null != song) {
					String query = String.format("%s %s", song.songName,
							song.artistName);
					AmazonMp3Utils.launchFindSong(this, query);
				}
			}
			break;
		}

		case R.id.feed_like_count: {
			// The tag must be a ButtonViewHolder holding the feed item id.
			String fId = ((FeedAdapter.ButtonViewHolder) v.getTag()).mId;

			Intent browseLikes = new Intent(this, BrowseLikeActivity.class);

			browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeId", fId);
			MetricsApplication.pageview("Feed Like Count Clicked");
			startActivityForResult(browseLikes, Constants.BROWSE_LIKE_ACTIVITY);
			break;
		}

		case R.id.feed_play_button: {
			// fall through
		}
		case R.id.feed_rdio_play_button: {
			// fall through
		}
		case R.id.feed_itunes_play_button: {
			// The last button clicked is kept so onPlaybackComplete can uncheck it later.
			mCurrentPlayToggleButton = (ToggleButton) v;
			boolean playToggleButton = false;
			// playToggleButton is true when the button now reads unchecked; only then can the
			// click mean pause for the song already playing.
			if (!mCurrentPlayToggleButton.isChecked())
				playToggleButton = true;
			else
				playToggleButton = false;
			View parentView = (View) v.getParent();
			if (null != parentView) {
				FeedAdapter.SongInfoHolder song = (FeedAdapter.SongInfoHolder) parentView.getTag();
				if (null != song) {
					// A match pauses playback; otherwise the row's song data is loaded into the
					// shared now-playing info and play() starts it.
					if (isSelectedSongPlaying(playToggleButton, song)) {
						pause();
					} else {
						showEmptyView();
						mNowPlayingInfo = MusicUtils.updateNowPlayingData();
						mNowPlayingInfo
								.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
						mNowPlayingInfo.setSourceType(song.feedType);
						mNowPlayingInfo.setRdioId(song.rdioId);
						mNowPlayingInfo.setAlbumName(song.albumName);
						mNowPlayingInfo.setArtistName(song.artistName);
						mNowPlayingInfo.setFileName(song.songUrl);
						mNowPlayingInfo.setSongName(song.songName);
						mNowPlayingInfo.setPosterUrl(song.posterUrl);
						mNowPlayingInfo.setiTunesUrl(song.itunesUrl);

						MetricsApplication.pageview("Song Selected");
						play();
					}
				}
			}

			break;

		}

		case R.id.shoutcast_button: {
			mCurrentPlayToggleButton = (ToggleButton) v;
			boolean playToggleButton = false;
			if (!mCurrentPlayToggleButton.isChecked())
				playToggleButton = true;
			else
				playToggleButton = false;
			FeedAdapter.StationInfoHolder stationInfo = (FeedAdapter.StationInfoHolder) v.getTag();
			if( isSelectedStationPlaying(playToggleButton, stationInfo)){
				pause();
			}else{
				showEmptyView();
				mNowPlayingInfo = MusicUtils.updateNowPlayingData();
				
				mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_STATION);
				
				mNowPlayingInfo.setStationData(stationInfo.stationId,
						stationInfo.stationName, "", "", 0,
						stationInfo.mimetype,
						Integer.parseInt(stationInfo.bitrate));
				mNowPlayingInfo.setStationServers(stationInfo.csvServerUrls);
				// Sets the failover counter to the first server; onPlaybackComplete steps it
				// forward after each failed stream.
				mNowPlayingInfo.setCurrentAttempt(0);
				mNowPlayingInfo.setFavoriteStation(stationInfo.isFavorite);

				// Display stream loading text based on number of available servers
				ArrayList<String> servers = mNowPlayingInfo.getStationServers();
				String msg = getString(R.string.msg_streamloadingtext,
						mNowPlayingInfo.getStationName());
				// The "(1/N)" suffix counts servers, matching the "(k/N)" text shown on failover.
				msg += " (1/" + servers.size() + ")";
				Utils.showError(this, msg, Toast.LENGTH_SHORT);
				Bundle stationBundle = new Bundle();
				stationBundle.putString("id",
						Integer.toString(mNowPlayingInfo.getStationId()));
				stationBundle.putString("name", mNowPlayingInfo.getStationName());
				stationBundle.putString("br", Integer.toString(mNowPlayingInfo
						.getStationBitrate()));
				stationBundle.putString("mt",
						mNowPlayingInfo.getStationMediaType());
				stationBundle.putString("genre",
						mNowPlayingInfo.getStationGenre());
				stationBundle.putString("userid", ProfileManager
						.get(getApplicationContext()).getUserId());
				mServiceHelper.addToRecents(mState.mReceiver, stationBundle);
				MetricsApplication.pageview("Selected Station From Feed");
				// Turns on the parent class's station data timer before playback starts.
				super.updateShoutcastStationDataTimer(true);
				play();
			}
		break;
		}

		case R.id.like_container: {
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) v.getTag();
			String fId = bvh.mId;

			// The result comes back through onReceiveResult as a like method id, which requeries
			// the list.
			mServiceHelper.likeFeedItem(mState.mReceiver, fId, null);
			MetricsApplication.pageview("Feed Like Clicked");
			break;
		}

		case R.id.comment_container: {
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) v.getTag();
			String fId = bvh.mId;

			Intent postComment = new Intent(this, CommentActivity.class);

			postComment.putExtra("com.garrobex.mobile.playMusic.ui.commentId", fId);
			MetricsApplication.pageview("Feed Comment Clicked");
			startActivityForResult(postComment, Constants.ACTIVITY_COMMENT);

			break;
		}

		}
	}

	/**
	 * Consecutive empty query results; read and reset in onQueryComplete.
	 */
	private int queryFeedEmptyCount = 0;

	/**
	 * Non-view state kept across configuration changes through onRetainNonConfigurationInstance.
	 */
	private static class State {
		/**
		 * Page size used by scroll-triggered requests.
		 */
		public int mLimit = 20;
		/**
		 * created_on of the oldest loaded row; 0 before any rows are loaded.
		 */
		public long mBefore = 0;
		/**
		 * Row count from the last query, compared in onQueryComplete to detect a page that added
		 * nothing.
		 */
		public int mItemCount = 0;
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(
				new Handler());

	}

	/**
	 * Column indexes into PROJECTION, where "_id" sits at 0; e.g. TIMESTAMP = 7 reads "timestamp".
	 * Adding a column means shifting every later index.
	 */
	public interface FeedQuery {
		int FEED_ID = 1;
		int FEED_TYPE = 2;
		int USER_ID = 3;
		int USER_COMMENT = 4;
		int SONG_NAME = 5;
		int ARTIST = 6;
		int TIMESTAMP = 7;
		int IMAGE = 8;
		int CITY = 9;
		int STATE = 10;
		int LIKE_COUNT = 11;
		int CREATED_ON = 12;
		int COMMENT_COUNT = 13;
		int SONG_URL = 14;
		int ALBUM = 15;
		int RDIO_ID = 16;
		int TAGGED_USER_IDS = 17;
		int STATION_NAME = 18;
		int STATION_ID = 19;
		int SERVER_URLS = 20;
		int BITRATE = 21;
		int MIMETYPE = 22;
		int IS_FAV = 23;
		int I_LIKE_THIS = 24;
		int ITUNES_URL = 25;

		String[] PROJECTION = { "_id", "id", // 1
				"feed_type", // 2
				"user_id", // 3
				"user_comment", // 4
				"song_name", "artist",
				"timestamp", "image",
				"city", "state",
				"like_count", "created_on",
				"comment_count", "song_url",
				"album", "rdio_id",
				"tagged_user_ids", "station_name",
				"station_id", "server_urls",
				"bitrate", "mimetype",
				"isFav",
				"_i_like_this",
				"itunes_url" };
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void play() {
		// Any current playback is stopped first. Songs with a non-empty Rdio id open an Rdio
		// stream; everything else, stations included, opens through openFileAsync.
		try {
			if (mPlayerService.isPlaying())
				mPlayerService.stop();
			if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG && !StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())) {
				mPlayerService.openRdioStream(mNowPlayingInfo.getRdioId(),
						true);
			} else {
				mPlayerService.openFileAsync();
			}

		} catch (RemoteException ex) {
			// Remote failures are only logged, and only when debug logging is on; the UI is not
			// told.
			if (Logger.D)
				Logger.d(TAG, "Exception while playing:" + ex.getMessage());
		}
	}

	public void pause() {
		try {
			mPlayerService.pause();
		} catch (RemoteException ex) {
			if (Logger.D)
				Logger.d(TAG, "Exception while pausing:" + ex.getMessage());
		}
	}

	private boolean isSelectedSongPlaying(boolean playToggleButton,
			FeedAdapter.SongInfoHolder songInfo) {
		boolean result = false;
		if (playToggleButton && songInfo != null && mPlayerService != null) {
			try {
				if (mPlayerService.isPlaying()) {

					// True when, in order of test: both artists are null; artists match and both
					// albums are null; albums match and both tracks are null; or the track names
					// match. An exception from a null name on the service side is caught below and
					// leaves the result false.
					if ((mPlayerService.getArtistName() == null
							&& songInfo.artistName == null)
							|| (mPlayerService.getArtistName().equals(
									songInfo.artistName)
									&& mPlayerService.getAlbumName() == null
									&& songInfo.albumName == null)
							|| (mPlayerService.getAlbumName().equals(
									songInfo.albumName)
									&& mPlayerService.getTrackName() == null
									&& songInfo.songName == null)
							|| mPlayerService.getTrackName().equals(
									songInfo.songName))
						result = true;
				}
			} catch (Exception exp) {
				if (Logger.D)
					Logger.d(TAG, "Exception:  isSelectedSongPlaying");
			}
		}
		return result;

	}
	
	private boolean isSelectedStationPlaying(boolean playToggleButton,
			FeedAdapter.StationInfoHolder stationInfo) {
		boolean result = false;
		if (playToggleButton && stationInfo != null && mPlayerService != null) {
			try {
				if (mPlayerService.isPlaying()) {

					// A station counts as playing only when both its id and its name match the
					// now-playing info.
					if (stationInfo.stationId == mNowPlayingInfo.getStationId() && 
							stationInfo.stationName.equals(mNowPlayingInfo.getStationName()))
							result = true;
				}
			} catch (Exception exp) {
				if (Logger.D)
					Logger.d(TAG, "Exception:  isSelectedStationPlaying");
			}
		}
		
		return result;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Results that arrive while paused are not delivered here; onResume sets the receiver
		// again.
		if (mState != null && mState.mReceiver != null)
			mState.mReceiver.clearReceiver();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from the resource each time it is about to be shown.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.feed_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.ACTIVITY_COMMENT:
				queryFeeds(QUERY_COMMENT);
				break;
			case Constants.BROWSE_LIKE_ACTIVITY:
			case Constants.USER_PROFILE_ACTIVITY:
			case Constants.FEED_DETAIL_ACTIVITY:
				// When another screen changed the selected tab, this activity also finishes with
				// RESULT_OK, passing the result back to its caller.
				if (Globals.getSelectedTab() != Constants.FEED_TAB) {
					setResult(RESULT_OK);
					finish();
				}
				break;

			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

		case R.id.refresh: {
			// trigger refresh

			showEmptyView();
			Log.v(TAG, "preparing options menu");
			// A manual refresh always reloads page one and scrolls the list back to the top.
			mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, null);
			mFeedListView.setSelectionAfterHeaderView();
		}
		}
		return true;
	}

	// Save List View State between activity restart
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		// Restore state members from saved instance
		mListViewScrollState = outState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mListViewScrollState = mFeedListView.onSaveInstanceState();
		// Save Scroll State of list on rotation
		outState.putParcelable(LIST_STATE, mListViewScrollState);

	}

	private void updateRefreshStatus(int resultCode) {
		// Maps both query and sync status codes onto the title spinner: running or started shows
		// it, any finishing code hides it.
		switch (resultCode) {
		// active
		case SyncService.STATUS_RUNNING:
		case Constants.QUERY_START: {
			showEmptyView();
			break;
		}
		// completed
		case Constants.QUERY_COMPLETE: {
			clearEmptyView();
			break;
		}
		// error
		case SyncService.STATUS_ERROR:
		case SyncService.STATUS_FINISHED: {
			clearEmptyView();
			break;
		}
		}
	}

	private void showEmptyView() {
		mTitleBarView.showSpinner();
	}

	private void clearEmptyView() {
		mTitleBarView.hideSpinner();
	}
}
