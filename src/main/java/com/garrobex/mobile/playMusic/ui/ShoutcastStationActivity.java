/*
 * Shows one list of SHOUTcast stations, chosen by a byte source type from the launching intent,
 * and plays the station the user taps. onCreate picks the source, queries the local content
 * provider through NotifyingAsyncQueryHandler and, for the network-backed types, asks
 * ServiceHelper to refresh the data. Both results come back through onQueryComplete and
 * onReceiveResult, which swap the adapter cursor and manage the loading view. Playing a station
 * fills the shared NowPlayingInfo, resolves its server list, records it in recents and opens the
 * stream, trying the next server from onPlaybackComplete when one fails. A retained State carries
 * the result receiver across configuration changes.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.IAsyncTaskCompletedListener;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.util.ArrayList;

/**
 * Relies on the PlayerActivity base for mPlayerService and the playback callbacks it overrides,
 * and is also the listener for its own async query handler.
 */
public class ShoutcastStationActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	private static final String TAG = "PLAY:ShoutcastStationActivity";

	/**
	 * Intent extra keys. SOURCE_TYPE is read with getByte, so a launcher must put a byte. The
	 * other two keys are read only for source types 6 and 7.
	 */
	public static final String SOURCE_TYPE = "com.garrobex.mobile.playMusic.extra.SOURCE_TYPE";
	public static final String PARENT_GENRE_NAME = "com.garrobex.mobile.playMusic.extra.PARENT_GENRE_NAME";
	public static final String SEARCH_KEY = "com.garrobex.mobile.playMusic.extra.SEARCH_KEY";

	/**
	 * Holds the result receiver that is handed to every ServiceHelper call. It is either created
	 * by resetState or taken over from a retained instance in onCreate.
	 */
	private State mState;
	private String mLoginUserId;
	/**
	 * Snapshot of the last station that reached onReadyToPlay. It is used to restore
	 * NowPlayingInfo when a new station has no server URLs. A value of -1 means no station has
	 * played in this instance yet.
	 */
	private int mPrevStationId = -1;
	private String mPrevStationName;
	private String mPrevNowPlaying;
	private int mPrevCount;
	private String mPrevGenre;
	private String mPrevMediaType;
	private int mPrevRate;
	private boolean mPreviousState;
	private byte mSourceType;
	private String mParentGenreName;
	private String mSearchKey;
	private NowPlayingInfo mNowPlayingInfo;

	private TitleBarView mTitleBarView;
	private ProgressView mProgressView;
	private ListView mShoutcastStationListView;
	private CursorAdapter mShoutcastStationAdapter;
	private ServiceHelper mServiceHelper;
	private NotifyingAsyncQueryHandler mQueryHandler;
	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
	private MediaBannerView mMediaBannerView;
	private TextView mHeaderView;
	private View mDummyOverlay;

	/**
	 * Column positions in the projections below; each index holds only for the projection it was
	 * written for. IS_FAV (8) belongs to the full station projection and IS_FAV_RECENT (6) to the
	 * recent projection. The favorite projection has no favorite column at all, which is why
	 * source type 4 treats every row as a favorite. NOW_PLAYING and LISTENERS exist only in the
	 * full projection.
	 */
	public interface StationQuery {
		int _ID = 0;
		int STATION_ID = 1;
		int NAME = 2;
		int BITRATE = 3;
		int MEDIA_TYPE = 4;
		int GENRE_NAME = 5;

		int NOW_PLAYING = 6;
		int LISTENERS = 7;
		int IS_FAV = 8;
		int IS_FAV_RECENT = 6;

		String[] SHOUTCAST_FAV_STATION_PROJECTION = new String[] { "_id", "id", "name", "br", "mt", "genre" };

		String[] SHOUTCAST_RECENT_STATION_PROJECTION_WITH_FAV = new String[] { "_id", "id", "name", "br", "mt", "genre",
				"isFav" };

		String[] SHOUTCAST_STATION_PROJECTION_WITH_FAV = new String[] { "_id", "id", "name", "br", "mt", "genre", "ct",
				"lc", "isFav" };

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A category screen that finishes with RESULT_OK makes this screen also return RESULT_OK
		// and close, so the success unwinds through the stack. Other request codes and results are
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Constants.SHOUTCAST_CATEGORY:
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	}

	@Override
	protected void onPlayerServiceBound() {
		// Runs once the base class has a player service. The drawer and banner receive it here,
		// because createView may have passed them a service that was not yet bound. Banner and
		// drawer are shown only when something is loaded and is either playing or paused.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mMediaBannerView.setPlayerService(mPlayerService);
		if (mNowPlayingSlidingDrawer.isOpened()) {
			mNowPlayingSlidingDrawer.onPlayerServiceBound();
		}
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
				&& (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
			mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPlaybackComplete() {
		// Handles the end of a stream. For a station this is treated as a failed server, and the
		// next server in the list is tried. With 3 servers, a failure on attempt 0 raises the
		// count to 1; 3 > 1 holds and the toast reads (2/3). After attempt 2 fails the count
		// reaches 3; 3 > 3 is false and the final failure message shows. Other info types only
		// notify the drawer.
		if (mNowPlayingSlidingDrawer.isOpened()) {
			mNowPlayingSlidingDrawer.onPlaybackComplete();
		}

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			mTitleBarView.hideSpinner();
			int currentAttempt = mNowPlayingInfo.getCurrentAttempt();
			currentAttempt++;
			mNowPlayingInfo.setCurrentAttempt(currentAttempt);
			ArrayList<String> stationList = mNowPlayingInfo.getStationServers();
			if (stationList != null && stationList.size() > currentAttempt) {
				String msg = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
				int attemptToDisplay = currentAttempt + 1;
				msg += " (" + attemptToDisplay + "/" + stationList.size() + ")";
				showError(msg, Toast.LENGTH_SHORT);
				mTitleBarView.showSpinner();
				playStation();
			} else {
				String msg = getString(R.string.msg_fail_to_start_stream);
				showError(msg, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	protected void onPlaybackProgress() {
		// Each progress callback keeps the title-bar spinner visible until onReadyToPlay or a
		// failure path hides it.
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
			mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
		// Remembers this station as the rollback target for playStation(int), in case the next
		// selection has no server URLs.
		mPrevStationId = mNowPlayingInfo.getStationId();
		mPrevStationName = mNowPlayingInfo.getStationName();
		mPrevNowPlaying = mNowPlayingInfo.getStationNowPlaying();
		mPrevGenre = mNowPlayingInfo.getStationGenre();
		mPrevMediaType = mNowPlayingInfo.getStationMediaType();
		mPrevCount = mNowPlayingInfo.getStationListenerCount();
		mPrevRate = mNowPlayingInfo.getStationBitrate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			mSourceType = extra.getByte(SOURCE_TYPE);
			String metricEvent = "SHOUTcast Station list";
			// Source types: 1 is featured, 2 top 500, 4 favorites, 5 recents, 6 a single genre and
			// 7 search. Each type also sets the page-view name sent to metrics. Without extras
			// mSourceType stays 0 and no page view is sent.
			if (mSourceType == 6) {
				mParentGenreName = extra.getString(PARENT_GENRE_NAME);
				metricEvent = "SHOUTcast Station list for Genre: " + mParentGenreName;
			} else if (mSourceType == 2) {
				metricEvent = "SHOUTcast Top500 Stations";
			} else if (mSourceType == 1) {
				metricEvent = "SHOUTcast Featured Stations";
			} else if (mSourceType == 4) {
				metricEvent = "SHOUTcast Favorite Stations";
			} else if (mSourceType == 5) {
				metricEvent = "SHOUTcast Recent Stations";
			} else if (mSourceType == 7) {
				mSearchKey = extra.getString(SEARCH_KEY);
				metricEvent = "SHOUTcast Search Stations";
			}
			MetricsApplication.pageview(metricEvent);
		}

		// The user id scopes the favorites and recents queries and is passed to every service
		// call. It stays null when no ProfileManager is returned.
		ProfileManager pm = ProfileManager.get(this);
		if (pm != null) {
			mLoginUserId = pm.getUserId();
		}

		// NowPlayingInfo must be loaded before any tap reaches playStation(int), which reads and
		// writes it.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		setContentView(R.layout.activity_shoutcast_template);
		createView();

		mServiceHelper = ServiceHelper.getServiceHelper(this);

		// A State kept from a configuration change is reused. Its receiver is re-pointed at this
		// instance and its source type wins. The local table is queried again, but no refresh is
		// started, so pending service callbacks still arrive here.
		mState = (State) getLastNonConfigurationInstance();
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		mPreviousState = mState != null;
		if (mPreviousState) {
			mState.mReceiver.setReceiver(this);
			mSourceType = mState.mSourceType;
			startQuery();
		} else {
			resetState();

			startQuery();
			// Favorites and recents are served only from the local table, so they skip the network
			// refresh; refreshData has no branch for them either.
			if (mSourceType != 4 && mSourceType != 5) {
				refreshData();
			}
		}
	}

	/**
	 * For favorites (4) and recents (5), shows a sign-in prompt instead of the normal empty text
	 * when no user is authenticated. showEmptyView acts only while the list is empty.
	 */
	private void showPrompt() {
		if (!ProfileManager.get(getApplicationContext()).isAuthenticated()) {
			if (mSourceType == 4) {
				showEmptyView(getResources().getString(R.string.msg_favorite_shoutcast_prompt), false);
			}
			if (mSourceType == 5) {
				showEmptyView(getResources().getString(R.string.msg_recent_shoutcast_prompt), false);
			}
		}
	}

	/**
	 * Builds the provider query for the current source type. The network lists share one station
	 * table and are told apart by the tag column; genre and search also filter on genrecategory or
	 * searchkey. Favorites and recents have their own tables filtered by user id, and recents come
	 * newest-first by descending _id. The result arrives asynchronously in onQueryComplete.
	 */
	private void startQuery() {
		Uri uri = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String orderBy = null;

		switch (mSourceType) {
			case 1:
				uri = Contract.ShoutcastStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_STATION_PROJECTION_WITH_FAV;
				selection = "tag = ? ";
				selectionArgs = new String[] { "featured" };
				break;
			case 2:
				uri = Contract.ShoutcastStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_STATION_PROJECTION_WITH_FAV;
				selection = "tag = ? ";
				selectionArgs = new String[] { "top500" };
				break;
			case 6:
				uri = Contract.ShoutcastStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_STATION_PROJECTION_WITH_FAV;
				selection = "tag = ? AND genrecategory = ? ";
				selectionArgs = new String[] { "genre", mParentGenreName };
				break;
			case 4:
				uri = Contract.ShoutcastFavStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_FAV_STATION_PROJECTION;
				selection = "userid = ? ";
				selectionArgs = new String[] { mLoginUserId };
				break;
			case 5:
				uri = Contract.ShoutcastRecentStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_RECENT_STATION_PROJECTION_WITH_FAV;
				selection = "userid = ? ";
				selectionArgs = new String[] { mLoginUserId };
				orderBy = "_id DESC";
				break;
			case 7:
				uri = Contract.ShoutcastStation.CONTENT_URI;
				projection = StationQuery.SHOUTCAST_STATION_PROJECTION_WITH_FAV;
				selection = "tag = ? AND searchkey = ? ";
				selectionArgs = new String[] { "search", mSearchKey };
				break;
		}
		// onQueryComplete ignores both the token and the cookie, so every completed query is
		// applied to the list.
		mQueryHandler.startQuery(-1, uri, projection, selection, selectionArgs, orderBy);
	}

	/**
	 * Creates a fresh State whose Handler binds to the calling thread's looper, which is the UI
	 * thread during onCreate. It then points the State's receiver at this instance.
	 */
	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
		mState.mSourceType = mSourceType;
	}

	@Override
	protected void onDestroy() {
		// Unhooks this instance from the receiver. The retained State may outlive the activity and
		// be re-attached by the next instance.
		if (mState != null) {
			mState.mReceiver.setReceiver(null);
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handing back mState is what lets the next instance keep the same receiver and source
		// type in onCreate.
		return mState;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// Uses the same banner test as onPlayerServiceBound, now with the NowPlayingInfo just
		// reloaded on resume.
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
				&& (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
			mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
	}

	private void createView() {
		// Wires the views. The adapter receives the source type, and setHeader(0) sets the title
		// before any data has loaded; onQueryComplete calls setHeader again with the real count.
		mTitleBarView = (TitleBarView) findViewById(R.id.shoutcast_list_title);
		mTitleBarView.hideAllTabs();
		// Publishes this screen's title bar through a static field, replacing whatever was stored
		// there before.
		Globals.sTitleBarView = mTitleBarView;

		mProgressView = (ProgressView) findViewById(R.id.progress_view);
		mShoutcastStationListView = (ListView) findViewById(android.R.id.list);
		mShoutcastStationAdapter = new ShoutcastStationAdapter(this, mSourceType);
		mShoutcastStationListView.setAdapter(mShoutcastStationAdapter);

		mHeaderView = (TextView) findViewById(R.id.source_header);
		setHeader(0);

		mShoutcastStationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTitleBarView.showSpinner();
				playStation(position);
			}
		});

		mShoutcastStationListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Reads the favorite flag of the long-pressed row to choose between the add and
				// remove items. Favorites rows (type 4) keep the default true because their
				// projection has no flag. Other types parse the column as an integer, and only 1
				// counts as a favorite.
				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				Cursor cursor = (Cursor) mShoutcastStationAdapter.getItem(position);
				int isFavorite;
				boolean isStationAlreadyFavorite = true;
				if (mSourceType != 4) {
					if (mSourceType == 5) {
						isFavorite = Integer.parseInt(cursor.getString(StationQuery.IS_FAV_RECENT));
					} else {
						isFavorite = Integer.parseInt(cursor.getString(StationQuery.IS_FAV));
					}
					if (isFavorite == 1) {
						isStationAlreadyFavorite = true;
					} else {
						isStationAlreadyFavorite = false;
					}
				}
				makeStationContextMenu(menu, cursor, isStationAlreadyFavorite);
			}
		});

		mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mDummyOverlay = findViewById(R.id.dummyunderlay);

		mMediaBannerView = (MediaBannerView) findViewById(R.id.shoutcast_list_media_banner);
		mMediaBannerView.setPlayerService(mPlayerService);
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mNowPlayingSlidingDrawer.isOpened()) {
					mNowPlayingSlidingDrawer.close();
				} else {
					mNowPlayingSlidingDrawer.open();
				}
			}
		});

		mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchShareActivity();
			}
		});

		mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggles playback through the service, then redraws the banner's button to match.
				try {
					if (mPlayerService.isPlaying()) {
						mPlayerService.pause();
					} else {
						mPlayerService.play();
					}
					mMediaBannerView.updatePlayPause();
				} catch (Exception ex) {
					// failures while toggling playback are ignored
				}
			}
		});

	}

	/**
	 * Called for the first server from the initServerList callback and for each retry from
	 * onPlaybackComplete. The spinner stays on until onReadyToPlay or the failure branch hides it.
	 */
	private void playStation() {
		try {
			if (mPlayerService != null) {
				// Playback in progress is stopped before opening the stream for the current server
				// attempt. A failure hides the spinner and says the station could not start.
				if (mPlayerService.isPlaying()) {
					mPlayerService.stop();
				}
				mPlayerService.openFileAsync();
			}
		} catch (Exception e) {
			mTitleBarView.hideSpinner();
			showError(getString(R.string.msg_fail_to_start_stream), Toast.LENGTH_LONG);
			if (Logger.D)
				Logger.d(TAG, "Exception while playing a station:" + e.getMessage());
		}
	}

	/**
	 * Shows the progress view with a title only while the adapter has no rows, so loading and
	 * empty messages never cover a populated list. showProgress chooses between the spinner and
	 * plain text.
	 */
	private void showEmptyView(String textToShow, boolean showProgress) {
		if (mShoutcastStationAdapter.isEmpty() && mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.setTitle(textToShow);
			if (showProgress) {
				mProgressView.showProgress();
			} else {
				mProgressView.hideProgress();
			}
		}
	}

	/**
	 * Hides the progress view if it is showing; when it is already hidden the call does nothing.
	 */
	private void clearEmptyView() {
		if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
			mProgressView.hideProgress();
			mProgressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps both service statuses and the two local query markers from Constants onto the empty
	 * view. Starting states show the loading text and ending states clear it. A completed query
	 * also gives showPrompt a chance to show the sign-in text.
	 */
	private void updateRefreshStatus(int resultCode) {
		switch (resultCode) {
			case SyncService.STATUS_RUNNING:
				showEmptyView(getResources().getString(R.string.loading_please_wait), true);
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
				showPrompt();
				break;

		}
	}

	/**
	 * Asks the service to fetch the list for the network-backed source types; results and errors
	 * arrive through mState.mReceiver in onReceiveResult. Types 4 and 5 fall through every branch,
	 * so for them only the loading view is shown.
	 */
	private void refreshData() {
		showEmptyView(getResources().getString(R.string.loading_please_wait), true);
		if (mSourceType == 6) {
			mServiceHelper.getShoutcastGenreStationList(mState.mReceiver, mParentGenreName, mLoginUserId);
		} else if (mSourceType == 2) {
			mServiceHelper.getShoutcastTop500StationList(mState.mReceiver, mLoginUserId);
		} else if (mSourceType == 1) {
			mServiceHelper.getShoutcastFeaturedStationList(mState.mReceiver, mLoginUserId);
		} else if (mSourceType == 7) {
			mServiceHelper.getShoutcastSearchStationList(mState.mReceiver, mSearchKey, mLoginUserId);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// The service tags some results with an operation id; id stays -1 when the bundle lacks
		// that key.
		int id = -1;
		if (resultData != null && resultData.containsKey("com.garrobex.mobile.playMusic.METHOD_ID")) {
			id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
		}
		switch (resultCode) {
			case SyncService.STATUS_ERROR:
				clearEmptyView();
				mTitleBarView.hideSpinner();
				showError(resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG);
				break;
			case SyncService.STATUS_FINISHED:
				clearEmptyView();
				// A FINISHED status can still carry an error, which ErrorData recovers from the
				// bundle; null means the operation succeeded.
				ErrorData errData = ErrorData.createFromBundle(resultData);
				if (errData == null) {
					if (id == SyncService.ADD_TO_FAVORITES) {
						Toast.makeText(this, getString(R.string.msg_shoutcast_added_to_favorites), Toast.LENGTH_SHORT)
								.show();
					} else if (id == SyncService.REMOVE_FROM_FAVORITES) {
						Toast.makeText(this, getString(R.string.msg_shoutcast_removed_from_favorites),
								Toast.LENGTH_SHORT).show();
					}
					// A finished recents insert changes neither the network lists nor favorites,
					// so the list is re-queried after it only on the recents screen. Every other
					// successful operation triggers a re-query.
					if (id != SyncService.ADD_TO_RECENTS || mSourceType == 5) {
						startQuery();
					}
				} else {
					mTitleBarView.hideSpinner();
					showError(errData.getMessage(), Toast.LENGTH_LONG);
				}
				break;
		}
		// Runs after the specific handling above, so the empty view is updated for every status,
		// including statuses not matched above.
		updateRefreshStatus(resultCode);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Applies a new cursor. The header gets the row count and the activity starts managing the
		// new cursor. changeCursor swaps it into the adapter and closes the old cursor, which is
		// then released from activity management.
		updateRefreshStatus(Constants.QUERY_COMPLETE);
		if (cursor != null) {
			setHeader(cursor.getCount());

			startManagingCursor(cursor);
			Cursor oldCursor = mShoutcastStationAdapter.getCursor();
			mShoutcastStationAdapter.changeCursor(cursor);
			stopManagingCursor(oldCursor);
			// An empty result replaces any prompt or loading text with a no-stations message; type
			// 4 gets a favorites-specific one.
			if (cursor.getCount() == 0) {
				if (mSourceType == 4) {
					showEmptyView(getResources().getString(R.string.no_fav_stations_found), false);
				} else {
					showEmptyView(getResources().getString(R.string.no_stations_found), false);
				}
			}
		}
	}

	/**
	 * Any duration other than LENGTH_LONG becomes LENGTH_SHORT. A message that starts with the
	 * network-error string is logged and replaced by the generic network message.
	 */
	private void showError(String message, int duration) {
		if (duration != Toast.LENGTH_LONG) {
			duration = Toast.LENGTH_SHORT;
		}
		if (!StringUtil.isNullOrEmpty(message) && message.startsWith(this.getString(R.string.network_error))) {
			Log.e("ShoutcastStationActivity", message);
			Toast.makeText(this, getString(R.string.genre_network_error), duration).show();
		} else {
			Toast.makeText(this, message, duration).show();
		}
	}

	/**
	 * Sets the title bar text for the source type. Only the genre title carries the count: a
	 * parent genre named Rock with 25 rows gives Rock (25). Search appends the key to the results
	 * label. Nothing is set while mHeaderView is missing.
	 */
	private void setHeader(int count) {
		if (mHeaderView != null) {
			String title;
			switch (mSourceType) {
				case 6:
					title = mParentGenreName + " (" + count + ")";
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
				case 1:
					title = getString(R.string.shoutcast_browse_featured);
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
				case 2:
					title = getString(R.string.shoutcast_browse_top_500);
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
				case 5:
					title = getString(R.string.shoutcast_browse_recent);
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
				case 4:
					title = getString(R.string.shoutcast_browse_favorite);
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
				case 7:
					title = getString(R.string.titlebar_searchresults);
					title += " " + mSearchKey;
					mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, title, true, 0);
					break;
			}
		}
	}

	private void playStation(int position) {
		// Positions outside 0 to count-1 only hide the spinner.
		if (position >= 0 && position < mShoutcastStationAdapter.getCount()) {
			Cursor stationCursor = (Cursor) mShoutcastStationAdapter.getItem(position);
			// The station id and bitrate are stored as strings and parsed here; an empty bitrate
			// stays 0.
			int stationId = Integer.parseInt(stationCursor.getString(StationQuery.STATION_ID));
			String stationName = stationCursor.getString(StationQuery.NAME);
			int bitrate = 0;
			String bitrateStr = stationCursor.getString(StationQuery.BITRATE);
			if (!StringUtil.isNullOrEmpty(bitrateStr)) {
				bitrate = Integer.parseInt(bitrateStr);
			}

			String nowPlaying = null;
			// The favorites and recents projections have no ct or lc columns, and in the recent
			// projection index 6 is isFav. So for types 4 and 5 these values stay null and 0.
			if (mSourceType != 4 && mSourceType != 5) {
				nowPlaying = stationCursor.getString(StationQuery.NOW_PLAYING);
			}
			int listenerCount = 0;
			String listenerCountStr = null;
			if (mSourceType != 4 && mSourceType != 5) {
				listenerCountStr = stationCursor.getString(StationQuery.LISTENERS);
			}
			if (!StringUtil.isNullOrEmpty(listenerCountStr)) {
				listenerCount = Integer.parseInt(listenerCountStr);
			}
			String mediaType = stationCursor.getString(StationQuery.MEDIA_TYPE);
			String genreName = stationCursor.getString(StationQuery.GENRE_NAME);
			try {
				if (mPlayerService != null) {
					// Tapping the station that is already playing (info type 2), matched by
					// both id and name, does nothing more than stop the spinner.
					if (mPlayerService.isPlaying() && mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION
							&& stationId == mNowPlayingInfo.getStationId() && stationName.equals(mNowPlayingInfo.getStationName())) {
						mTitleBarView.hideSpinner();
						return;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// From here NowPlayingInfo is switched to the new station before its servers are
			// known; the callback below restores the previous station on failure.
			MetricsApplication.pageview("SHOUTcast Station Selected");

			mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_STATION);
			mNowPlayingInfo.setStationData(stationId, stationName, nowPlaying, genreName, listenerCount, mediaType, bitrate);

			int isFavorite;
			boolean isStationAlreadyFavorite = true;
			if (mSourceType != 4) {
				if (mSourceType == 5) {
					isFavorite = Integer.parseInt(stationCursor.getString(StationQuery.IS_FAV_RECENT));
				} else {
					isFavorite = Integer.parseInt(stationCursor.getString(StationQuery.IS_FAV));
				}
				if (isFavorite == 1) {
					isStationAlreadyFavorite = true;
				} else {
					isStationAlreadyFavorite = false;
				}
			}
			mNowPlayingInfo.setFavoriteStation(isStationAlreadyFavorite);

			super.updateShoutcastStationDataTimer(true);

			// initServerList finishes asynchronously, and its callback chooses between rollback,
			// the first play attempt and an error.
			mNowPlayingInfo.initServerList(new IAsyncTaskCompletedListener() {

				public void onComplete(boolean haveServiceURL) {
					if (!haveServiceURL) {
						mTitleBarView.hideSpinner();
						Log.e("ShoutcastStationActivity", "Failed to play station as server URLs were not available for this station.");
						String msg = getString(R.string.msg_fail_to_start_stream);
						showError(msg, Toast.LENGTH_LONG);
						// Rollback happens only if some station reached onReadyToPlay in this
						// instance, since that is where the mPrev fields are set.
						if (mPrevStationId != -1) {
							mNowPlayingInfo.setStationData(mPrevStationId, mPrevStationName, mPrevNowPlaying, mPrevGenre, mPrevCount,
									mPrevMediaType, mPrevRate);
							MusicUtils.updateNowPlayingData();
						}
					} else {
						ArrayList<String> servers = mNowPlayingInfo.getStationServers();
						if (servers != null && servers.size() > 0) {
							// Starting at attempt 0 makes the toast read (1/N) and lets
							// onPlaybackComplete count further servers from here. The station is
							// added to recents before the stream opens.
							mNowPlayingInfo.setCurrentAttempt(0);
							String msg = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
							msg += " (1/" + servers.size() + ")";
							showError(msg, Toast.LENGTH_SHORT);
							Bundle stationBundle = new Bundle();
							stationBundle.putString("id", Integer.toString(mNowPlayingInfo.getStationId()));
							stationBundle.putString("name", mNowPlayingInfo.getStationName());
							stationBundle.putString("br", Integer.toString(mNowPlayingInfo.getStationBitrate()));
							stationBundle.putString("mt", mNowPlayingInfo.getStationMediaType());
							stationBundle.putString("genre", mNowPlayingInfo.getStationGenre());
							stationBundle.putString("userid", mLoginUserId);
							mServiceHelper.addToRecents(mState.mReceiver, stationBundle);
							playStation();
						} else {
							Log.e("ShoutcastStationActivity", "Failed to play station as server URLs list is empty or null.");
							String msg = getString(R.string.msg_fail_to_start_stream);
							showError(msg, Toast.LENGTH_LONG);
							mTitleBarView.hideSpinner();
						}
					}
				}
			});
		} else {
			mTitleBarView.hideSpinner();
		}
	}

	/**
	 * Builds the long-press menu. Favorite actions need a non-empty user id. removable true means
	 * the row is already a favorite, so remove is offered instead of add. The item ids reuse the
	 * string resource ids, and handleStationContextMenuResult switches on them.
	 */
	public void makeStationContextMenu(ContextMenu menu, Cursor stationCursor, boolean removable) {
		menu.add(0, R.string.menu_play_selection, 0, R.string.menu_play_selection);
		if (!StringUtil.isNullOrEmpty(mLoginUserId)) {
			if (removable) {
				menu.add(0, R.string.menu_remove_from_favorites, 0, R.string.menu_remove_from_favorites);
			} else {
				menu.add(0, R.string.menu_add_to_favorites, 0, R.string.menu_add_to_favorites);
			}
		}
		if (stationCursor != null) {
			String stationName = stationCursor.getString(StationQuery.NAME);
			menu.setHeaderTitle(stationName);
		}
	}

	/**
	 * Returns true only when the item was fully handled here. Adding builds the station bundle
	 * from the row's string columns, and removing uses the integer id. Both update the now-playing
	 * favorite flag right away, before the service reports back through onReceiveResult.
	 */
	private boolean handleStationContextMenuResult(Activity context, MenuItem item, int position) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.string.menu_play_selection:
				playStation(position);
				// the play item is still passed on as unhandled
				result = false;
				break;
			case R.string.menu_add_to_favorites:
				Cursor stationCursor = (Cursor) mShoutcastStationAdapter.getItem(position);
				Bundle stationBundle = new Bundle();
				String stationId = stationCursor.getString(StationQuery.STATION_ID);
				stationBundle.putString("id", stationId);
				stationBundle.putString("name", stationCursor.getString(StationQuery.NAME));
				stationBundle.putString("br", stationCursor.getString(StationQuery.BITRATE));
				stationBundle
						.putString("mt", stationCursor.getString(StationQuery.MEDIA_TYPE));
				stationBundle.putString("genre", stationCursor.getString(StationQuery.GENRE_NAME));
				stationBundle.putString("userid", mLoginUserId);
				mServiceHelper.addToFavorites(mState.mReceiver, stationBundle);
				updateNowPlayingFavStatus(Integer.parseInt(stationId), true);
				break;
			case R.string.menu_remove_from_favorites:
				stationCursor = (Cursor) mShoutcastStationAdapter.getItem(position);
				int favStationId = stationCursor.getInt(StationQuery.STATION_ID);
				mServiceHelper.removeFromFavorites(mState.mReceiver, favStationId, mLoginUserId);
				updateNowPlayingFavStatus(favStationId, false);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the adapter menu info attached when the context menu was
		// created.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (handleStationContextMenuResult(this, item, position)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Replaces the menu with the clear-all menu only for non-empty favorites or recents;
		// otherwise the menu is left as it is. Returning true keeps the menu enabled either way.
		if (!mShoutcastStationAdapter.isEmpty() && (mSourceType == 4 || mSourceType == 5)) {
			menu.clear();
			getMenuInflater().inflate(R.menu.stations_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clear-all goes to the service call that matches the source type, and the list refreshes
		// when the FINISHED result triggers startQuery. Every item is reported as handled.
		switch (item.getItemId()) {
			case R.id.clear_all:
				if (mSourceType == 4) {
					mServiceHelper.clearAllFavorites(mState.mReceiver, mLoginUserId);
				} else if (mSourceType == 5) {
					mServiceHelper.clearAllRecents(mState.mReceiver, mLoginUserId);
				}
				break;
		}
		return true;
	}

	private void updateNowPlayingFavStatus(int stationId, boolean isFavorite) {
		// Changes the favorite flag only when the now-playing item is a station with the same id,
		// so editing other rows leaves it alone.
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION && mNowPlayingInfo.getStationId() == stationId) {
			mNowPlayingInfo.setFavoriteStation(isFavorite);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A first Back press while the drawer is open only closes the drawer. Repeated events from
		// a held key, and all other keys, go to the base class.
		if (mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mNowPlayingSlidingDrawer.close();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Retained across configuration changes so that service results still reach the current
	 * instance. mSourceType starts at -1 until resetState copies in the real type.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver;
		public byte mSourceType = -1;

		public State() {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Metrics start and stop are paired with the visible lifetime of the activity.
		MetricsApplication.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MetricsApplication.stop(this);
	}
}
