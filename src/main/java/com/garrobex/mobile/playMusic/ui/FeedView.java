/*
 * Shows the social feed inside a pager activity: it builds the list view, fills it from the local
 * feed table, and asks a background sync service for newer or older pages. Service results come
 * back through a result receiver to onReceiveResult, which starts an async database query whose
 * cursor onQueryComplete swaps into the adapter. Paging state lives in static fields and the
 * mLoading and mStopLoading flags, shared between the scroll listener, onQueryComplete and
 * onReceiveResult. A second query path reads new alerts, stores a summary in preferences, and
 * shows it in a notification bar. Feed row clicks are routed through feedItemOnClickHandler to
 * likes, comments, store search, or playback on the player service.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.ArrayList;

/**
 * The context given to the constructor must be the hosting PlayMainViewPagerActivity, because many
 * methods cast it to that type or to Activity and would throw ClassCastException otherwise.
 */
public class FeedView implements NotifyingAsyncQueryHandler.AsyncQueryListener, DetachableResultReceiver.Receiver {
	
	/**
	 * Passed to every ServiceHelper request so that sync results come back to onReceiveResult.
	 */
	public DetachableResultReceiver mReceiver;
	
	
	private static final String TAG = "FeedView";
	
	/**
	 * These paging fields are static, so every FeedView in the process shares the page size, the
	 * created_on cursor for the next older page, and the last row count.
	 */
	private static int mLimit = 20;
	/**
	 * Holds the created_on value of the oldest row loaded so far and is sent as the "before"
	 * argument when the next page is requested; 0 asks for the newest page.
	 */
	private static long mBefore = 0;
	
	private static final int QUERY_LIKE = 0;
	private static final int QUERY_COMMENT = 1;
	private static final int QUERY_FEED = 2;

	/**
	 * Row count of the previous feed cursor, compared with the next one to decide whether a page
	 * request added anything.
	 */
	private static int mItemCount = 0;
	
	private View mLoadingFooter;
	private Context mContext;
	private ListView mFeedListView;
	private TextView mPrompUserToShare;
	
	private ServiceHelper mServiceHelper;
	
	private View mFeedView;
	private ImageView mIntroOverlayImage;
	
	/**
	 * mLoading blocks a second page request while one is in flight; mStopLoading turns paging off
	 * after a request that added no rows, until fetchFeeds clears it.
	 */
	private boolean mLoading = false;
	private boolean mStopLoading = false;
    private boolean mLoadedOneTime = false;
	private int mFeedListScrollState = 0;
	public static final String FEED_ID = "com.garrobex.mobile.playMusic.ui.feed_id";


	private FeedAdapter mFeedListAdapter;
	private NotifyingAsyncQueryHandler mQueryHandler;
	private ToggleButton mCurrentPlayToggleButton;
	/**
	 * Counts consecutive empty feed query results: the first empty one triggers a network request,
	 * the second shows the share prompt and resets the count.
	 */
	private int queryFeedEmptyCount = 0;
	private NowPlayingInfo mNowPlayingInfo;

	private IMediaPlaybackService mPlayerService;
	private static final String LIST_STATE = "list_state";
	/**
	 * List position saved across instance state; onQueryComplete reapplies it after a feed query
	 * and paging clears it so a new page doesn't jump back.
	 */
	private Parcelable mListViewScrollState;

	// notification

	private ImageView mAlertNotificationUserImage;

	private TextView mAlertNotificationText;
	private TextView mAlertNotificationAmount;
	private FrameLayout mAlertNotificationAmountContainer;
	private FrameLayout mAlertNotificationUserImageContainer;

	private RelativeLayout mAlertNotificationBar;

	/**
	 * created_on of the newest unseen alert, saved as the last-viewed timestamp when the alert bar
	 * is tapped.
	 */
	private long mLatestAlertCreatedOn;

	private NotifyingAsyncQueryHandler mAlertsQueryHandler;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so results are delivered on that thread,
	 * which must have a Looper.
	 */
	public FeedView(Context ctx, IMediaPlaybackService playerService) {
		
		mContext = ctx;
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		mPlayerService = playerService;		
	}
	
	/**
	 * Safe to call more than once: after the first call it returns the cached view without
	 * re-inflating or adding listeners again.
	 */
	public View buildView() {
		
		Log.d(TAG, "buildView called with mFeedView " + mFeedView);
		
		if (mFeedView != null) {
			return mFeedView;
		}
		
		//get view
		mFeedView = (View) LayoutInflater.from(mContext).inflate(R.layout.view_feed, null);
		
		
		//get list view
		mFeedListView = (ListView) mFeedView.findViewById(android.R.id.list);
		mFeedListAdapter = new FeedAdapter(mContext, mPlayerService);
		mLoadingFooter = ((Activity) mContext).getLayoutInflater().inflate(R.layout.progress_view, null);
		mLoadingFooter.setVisibility(View.GONE);
		
		// The footer is added before setAdapter, an order that older ListView versions require.
		mFeedListView.addFooterView(mLoadingFooter);
		
		mFeedListView.setAdapter(mFeedListAdapter);
		
		mPrompUserToShare = (TextView) mFeedView.findViewById(R.id.prompt_to_share);
		
		mFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // The loading footer counts toward totalItemCount; for example first=10,
		        // visible=5, total=15 gives 15 >= 15, so the bottom has been reached.
		        boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount);

		        if(loadMore && !mStopLoading) {
		        	// totalItemCount > 1 means there is at least one feed row besides the footer,
		        	// so an empty list never triggers paging.
		        	if(totalItemCount > 1 && !mLoading) {
		        		mLoading = true;
		        		mLoadingFooter.setVisibility(View.VISIBLE);
		        		// Asks for mLimit rows older than mBefore; the reply arrives as GET_FEEDS
		        		// in onReceiveResult.
		        		mServiceHelper.requestFeeds(mReceiver, 0, mBefore, mLimit, null);
		        		((PlayMainViewPagerActivity)mContext).showProgressIndicator();
		        		// Dropping the saved position keeps onQueryComplete from scrolling back to
		        		// it when the new page arrives.
		        		mListViewScrollState = null;
		        	}
		        }
		    }

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	mFeedListScrollState = scrollState;
		    	mFeedListAdapter.setScrollState(mFeedListScrollState);
		    	// The adapter gets each scroll state, and the visible rows are rebound once
		    	// scrolling stops.
		    	if (mFeedListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		    		mFeedListAdapter.notifyDataSetChanged();
		    	}
		    }	       
		});
		
		mIntroOverlayImage = (ImageView) mFeedView.findViewById(R.id.intro_overlay_image);
		mIntroOverlayImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIntroOverlayImage.setVisibility(View.GONE);
			}});
		
		// Assigned after the scroll listener is set, but onScroll only uses it after the user
		// scrolls.
		mServiceHelper = ServiceHelper.getServiceHelper(mContext);
		
		mQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), this);
		
		// notification 
		
		mAlertsQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), mAlertsQueryListener);
		
		mAlertNotificationBar = (RelativeLayout) mFeedView.findViewById(R.id.alertnotificationbar);
		mAlertNotificationText = (TextView) mFeedView.findViewById(R.id.alert_notification_text);
		mAlertNotificationAmount = (TextView) mFeedView.findViewById(R.id.alert_notification_count);
		mAlertNotificationAmountContainer = (FrameLayout) mFeedView.findViewById(R.id.alert_notification_amount_container);
		mAlertNotificationUserImageContainer = (FrameLayout) mFeedView.findViewById(R.id.alert_user_image_container);
		
			mAlertNotificationUserImage = (ImageView) mFeedView.findViewById(R.id.alert_user_photo);
			
			// The alert widgets are wired only when the layout contains the notification bar.
			if (mAlertNotificationBar != null) {
				mAlertNotificationBar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clearNotification();
						
						// Storing the newest alert time as last viewed makes later alert queries
						// count only alerts created after it.
						PreferenceStore.savePrefLong(mContext, "configAlertLastViewedTimeStamp",
								mLatestAlertCreatedOn);					
	
						((Activity) mContext).startActivity(new Intent(mContext, AlertsListActivity.class));
					}
					
				});
				clearNotification();			
			}

		
		
		
		return mFeedView;
		
	}
	
	
	/**
	 * Must be called when the page becomes visible: it builds the view if needed and re-creates
	 * missing handlers before any query runs.
	 */
	public void onViewSelected() {
		
		Log.d(TAG, "onViewSelected called with mFeedView " + mFeedView);
		
		if (mFeedView == null) {
			buildView();
		}
		
		if (mAlertNotificationBar != null) {
			clearNotification();			
		}
			
		if (mQueryHandler == null) {
			mQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), this);
		}
		
		if (mServiceHelper == null) {
			mServiceHelper = ServiceHelper.getServiceHelper(mContext);
		}
		
		// Shows the cached rows at once, before fetchFeeds decides whether the network is needed.
		queryFeeds(QUERY_FEED);
				
		// Re-attaches this view as the receiver so sync results reach onReceiveResult.
		mReceiver.setReceiver(this);
		
		//Request feeds from the web service, or from the database while still fresh
		fetchFeeds();
		
	}
	
	/**
	 * Clears mStopLoading so paging can resume, then either refreshes from the service or reloads
	 * the local table.
	 */
	private void fetchFeeds()
	{
		mStopLoading = false;
		if(FeedView.this.needsRefresh()) {
			// Requests the newest page (before 0, limit 20) and then the alerts created after the
			// last-viewed timestamp.
			mServiceHelper.requestFeeds(mReceiver, 0, 0, 20, null);	
            long last = PreferenceStore.getPrefLong(mContext, "configAlertLastViewedTimeStamp");
            mServiceHelper.requestAlerts(mReceiver, last, 0, 20);
			((PlayMainViewPagerActivity)mContext).showProgressIndicator();
			Log.v(TAG, "requestFeed from host");	
		}
		else {
			Log.v(TAG, "query feed from db");
			queryFeeds(QUERY_FEED);			
		}
	}
	
	/**
	 * Runs a blocking query on the calling thread and reads the timestamp of the first row in
	 * created_on descending order.
	 */
	private boolean needsRefresh()
	{
		boolean needsRefresh = true;
		// A null cursor or an empty table leaves needsRefresh true, so an empty cache always goes
		// to the network.
		Cursor cursor = ((Activity)mContext).getContentResolver().query(Contract.Feed.CONTENT_URI, FeedQuery.PROJECTION, "filter_user_id IS NULL", null, 
																	"created_on COLLATE NOCASE DESC" );
		if (cursor != null) {
            if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long lastUpdatedTime = cursor.getLong(FeedQuery.TIMESTAMP);
				cursor.close();
				// The newest row counts as fresh only when its timestamp is at least the current
				// clock in milliseconds minus 15.
				if (lastUpdatedTime >= System.currentTimeMillis() - (15)) {
					needsRefresh = false;
				}
			} else {
				cursor.close();
			}
        }
		return needsRefresh;
	}
 
	public void onViewUnSelected() {
			
	}
	
	/**
	 * The identifier is passed back as the token in onQueryComplete, which restores the scroll
	 * position only for QUERY_FEED.
	 */
	private void queryFeeds(int identifier) {
        
		mQueryHandler.startQuery(identifier, Contract.Feed.CONTENT_URI, FeedQuery.PROJECTION, "filter_user_id IS NULL", 
				null, "created_on COLLATE NOCASE DESC");
    }
	
    /**
     * Finds alerts newer than the saved last-viewed timestamp; results go to mAlertsQueryListener,
     * not to onQueryComplete.
     */
    private void queryAlerts() {
    	
		if (mAlertsQueryHandler == null) {
			mAlertsQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), mAlertsQueryListener);
		}
	    	
        String[] projection = AlertsListActivity.AlertQuery.PROJECTION;
        // The timestamp is bound as a selection argument instead of being joined into the SQL
        // text.
        String selection = "created_on > ? ";
        long lastSeenTimeStamp = PreferenceStore.getPrefLong(mContext, "configAlertLastViewedTimeStamp"); 
        String[] selectionArgs= { String.valueOf(lastSeenTimeStamp) };   
        
        mAlertsQueryHandler.startQuery(0, Contract.Alert.CONTENT_URI, projection, selection,
                selectionArgs, "created_on COLLATE NOCASE DESC");

    }
    
	
	/**
	 * Feed query callback: it either asks the network for data, or updates the prompt, paging
	 * state and adapter cursor.
	 */
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if(cursor != null) {
			((Activity)mContext).startManagingCursor(cursor);
			
			// Example: first query returns 0 rows (count 1) and the service is asked for feeds; if
			// the reloaded query also returns 0 (count 2), the share prompt appears and the count
			// resets to 0.
			int itemCount = cursor.getCount();
			if(itemCount == 0) {
				queryFeedEmptyCount++;
			}else if(itemCount != 0) {
				queryFeedEmptyCount = 0;
			}
			if(itemCount == 0 && queryFeedEmptyCount == 1) {
				mServiceHelper.requestFeeds(mReceiver, 0, 0, 20, null);
				((PlayMainViewPagerActivity)mContext).showProgressIndicator();
			}
			else {
				if(itemCount == 0 && queryFeedEmptyCount == 2) {
					mPrompUserToShare.setVisibility(View.VISIBLE);
					queryFeedEmptyCount = 0;
				}	else {
					mPrompUserToShare.setVisibility(View.GONE);
				}
	            
				// If a page request was in flight and the row count did not change, say 40 before
				// and 40 after, the server had no older rows, so paging stops.
				if(mItemCount == itemCount && mLoading) {
					mStopLoading = true;				
				}
				mLoading = false;
				
				mItemCount = cursor.getCount();
				
                // Rows are sorted newest first, so the last row holds the oldest created_on, which
                // becomes the cursor for the next page.
                if(cursor.moveToLast()) {
					mBefore = cursor.getLong(FeedQuery.CREATED_ON);
				}
			
				// The old cursor is read before changeCursor replaces it, so the activity can stop
				// managing it.
				Cursor oldCursor = mFeedListAdapter.getCursor();
				mFeedListAdapter.changeCursor(cursor);
				((Activity)mContext).stopManagingCursor(oldCursor);
				
				if(token == QUERY_FEED && mFeedListView != null && mListViewScrollState != null) {
					mFeedListView.onRestoreInstanceState(mListViewScrollState);
				}
			}
		}
		
	}
	
	/**
	 * Handles the sync service's replies on the receiver's handler thread.
	 */
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		case SyncService.STATUS_FINISHED: {
			
			((PlayMainViewPagerActivity)mContext).hideProgressIndicator();
			
			// A finished status can still carry an error in its bundle; this clears the loading
			// state and shows the message instead of reloading.
			ErrorData err = ErrorData.createFromBundle(resultData);
			if (err != null) {
				mLoading = false;
				mLoadingFooter.setVisibility(View.GONE);
				Utils.showError(mContext, err.getMessage(), Toast.LENGTH_LONG);
			} else if (resultData != null) {

				// Which request finished decides which local query runs; each token is later seen
				// by onQueryComplete.
				int mid = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
				switch (mid) {
				// A feed fetch finished, so the footer is hidden before reloading rows. The in-flight
				// guard stays set until onQueryComplete has compared the row counts.
				case SyncService.GET_FEEDS: {
						mLoadingFooter.setVisibility(View.GONE);
						queryFeeds(QUERY_FEED);
					} 
					break;
				case SyncService.LIKE_FEED_ITEM: 
					queryFeeds(QUERY_LIKE);
					break;
				case SyncService.POST_FEED_COMMENT: 
					queryFeeds(QUERY_COMMENT);
					queryAlerts();
					break;
					
				case SyncService.GET_ALERTS: 
					queryAlerts();
					break;	
				}
			}
			break;

		}
		// Any failure resets the paging guard and hides the footer so the next scroll to the
		// bottom can retry.
		case SyncService.STATUS_ERROR: {
			// Make some kind of noise
			
			mLoading = false;
			mLoadingFooter.setVisibility(View.GONE);
			
			String message = mContext.getResources().getString(R.string.error_performing_action);
			// The network-error flag chooses between the generic and the connectivity message.
			boolean networkError = resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false);
			if(networkError) {
				message = mContext.getResources().getString(R.string.check_network_connection);
			}
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			break;
		}
		}
		
	}

	/**
	 * Handles row clicks by view id, reading the data that the adapter stored in view tags.
	 */
	public void feedItemOnClickHandler(View view) {
		switch (view.getId()) {
		case R.id.itunes_brand: 
		case R.id.amazon_container: {
			View parent = (View) view.getParent();
			if(parent != null) {
				// The song data is looked up on the parent first and then on the clicked view.
				FeedAdapter.SongInfoHolder songHolder = (FeedAdapter.SongInfoHolder) parent.getTag();
				if(songHolder == null) {
					songHolder = (FeedAdapter.SongInfoHolder) view.getTag();
				}
				if(songHolder != null) {
					// Song and artist names joined by a space form the store search text, for
					// example "Song Artist".
					String searchQuery = String.format("%s %s", songHolder.songName, songHolder.artistName);
					AmazonMp3Utils.launchFindSong((Activity) view.getContext(), searchQuery);
				}
			}
			
			break;
		}
		// Opens the list of users who liked the feed item whose id is in the button's tag.
		case R.id.feed_like_count: {
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) view.getTag();
			String fId = bvh.mId;
			Intent intent = new Intent(mContext, BrowseLikeActivity.class);
			intent.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeId", fId);
			MetricsApplication.pageview("Feed Like Count Clicked");
			((Activity)mContext).startActivityForResult(intent, Constants.BROWSE_LIKE_ACTIVITY);
			
			break;
		}
		// The like result comes back as LIKE_FEED_ITEM, which reloads rows with the QUERY_LIKE
		// token.
		case R.id.like_container: {
			//send a like
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) view.getTag();
			String fId = bvh.mId;
			mServiceHelper.likeFeedItem(mReceiver, fId, null);
			((PlayMainViewPagerActivity)mContext).showProgressIndicator();
			MetricsApplication.pageview("Feed Like Clicked");
			break;
		}
		case R.id.comment_container: {
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) view.getTag();
			String fId = bvh.mId;
			Intent intent = new Intent(mContext, CommentActivity.class);
			intent.putExtra("com.garrobex.mobile.playMusic.ui.commentId", fId);
			MetricsApplication.pageview("Feed Comment Clicked");
			((Activity)mContext).startActivityForResult(intent, Constants.ACTIVITY_COMMENT);
			break;
		}
		// All three play buttons share this path; the toggle is remembered so onPlay and onPaused
		// can update its checked state.
		case R.id.feed_play_button:
		case R.id.feed_rdio_play_button:
		case R.id.feed_itunes_play_button: {
			mCurrentPlayToggleButton = (ToggleButton) view;
			boolean play = !mCurrentPlayToggleButton.isChecked();
			View parent = (View) view.getParent();
			if(parent != null) {
				FeedAdapter.SongInfoHolder songHolder = (FeedAdapter.SongInfoHolder) parent.getTag();
				if (songHolder != null) {
					
					// If the tapped song is already the one playing, it is paused and the method
					// returns without replacing the now-playing data.
					if (isSelectedSongPlaying(play, songHolder)) {
						pause();
						return;
					}
					
					// Fills the shared now-playing record with the row's song data before play()
					// opens it.
					mNowPlayingInfo = MusicUtils.updateNowPlayingData();
					mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
					mNowPlayingInfo.setSourceType(songHolder.feedType);
					mNowPlayingInfo.setRdioId(songHolder.rdioId);
					mNowPlayingInfo.setAlbumName(songHolder.albumName);
					mNowPlayingInfo.setArtistName(songHolder.artistName);
					mNowPlayingInfo.setFileName(songHolder.songUrl);
					mNowPlayingInfo.setSongName(songHolder.songName);
					mNowPlayingInfo.setPosterUrl(songHolder.posterUrl);
					mNowPlayingInfo.setiTunesUrl(songHolder.itunesUrl);
					MetricsApplication.pageview("Song Selected");
					play();
				}
			}
			
			break;		
		}		
		// A non-numeric bitrate makes Integer.parseInt throw NumberFormatException out of this
		// handler.
		case R.id.shoutcast_button: {
			mCurrentPlayToggleButton = (ToggleButton) view;
			boolean play = !mCurrentPlayToggleButton.isChecked();
			FeedAdapter.StationInfoHolder stationInfoHolder = (FeedAdapter.StationInfoHolder) view.getTag();
			
			if (isSelectedStationPlaying(play, stationInfoHolder)) {
				pause();
				return;
			}
			
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_STATION);
			mNowPlayingInfo.setStationData(stationInfoHolder.stationId, stationInfoHolder.stationName,
					"", "", 0,
					stationInfoHolder.mimetype, Integer.parseInt(stationInfoHolder.bitrate));
			mNowPlayingInfo.setStationServers(stationInfoHolder.csvServerUrls);
			mNowPlayingInfo.setCurrentAttempt(0);
			
			mNowPlayingInfo.setFavoriteStation(stationInfoHolder.isFavorite);
			
			@SuppressWarnings("unchecked")
			ArrayList<String> serverList = mNowPlayingInfo.getStationServers();
			String status = ((Activity)mContext).getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
			// Shows the first of the server attempts, for example "(1/3)" for three servers,
			// matching setCurrentAttempt(0).
			status += " (1/" + serverList.size() + ")";
			Utils.showError(mContext, status, Toast.LENGTH_SHORT);
			
			// The station is also sent to the recents list through the service, keyed by the
			// current user's id.
			Bundle bundle = new Bundle();
			bundle.putString("id", Integer.toString(mNowPlayingInfo.getStationId()));
			bundle.putString("name", mNowPlayingInfo.getStationName());
			bundle.putString("br", Integer.toString(mNowPlayingInfo.getStationBitrate()));
			bundle.putString("mt", mNowPlayingInfo.getStationMediaType());
			bundle.putString("genre", mNowPlayingInfo.getStationGenre());
			bundle.putString("userid", ProfileManager.get(mContext).getUserId());

			mServiceHelper.addToRecents(mReceiver, bundle);

			MetricsApplication.pageview("Selected Station From Feed");			
			
			play();
			break;		
		}		
		default: {
			break;
		}
		}
	}
    
	/**
	 * Only when play is true: compares artist, album and track of the player with the row, where
	 * each level matches if both are null or the values are equal.
	 */
	private boolean isSelectedSongPlaying(boolean play, FeedAdapter.SongInfoHolder songHolder) {
		boolean isPlaying = false;
		
		if(play && songHolder != null && mPlayerService != null ) {
			try {
				if (mPlayerService.isPlaying()) {
					// Any exception during the comparison, remote or not, is caught and logged,
					// and the result stays false.
					if (mPlayerService.getArtistName() == null && songHolder.artistName == null ||
							mPlayerService.getArtistName().equals(songHolder.artistName)) {
						
						if (mPlayerService.getAlbumName() == null && songHolder.albumName == null ||
								mPlayerService.getAlbumName().equals(songHolder.albumName)) {

							if (mPlayerService.getTrackName() == null && songHolder.songName == null ||
									mPlayerService.getTrackName().equals(songHolder.songName)) {
								isPlaying = true;								
							}
						}
					}
				}
				
			} catch (Exception e) {
				if (Logger.D) {
					Logger.d(TAG,  "Exception:  isSelectedSongPlaying");
				}
			}
		}
		return isPlaying;
	}
	
	/**
	 * Compares the row with the station recorded in mNowPlayingInfo by this view, not with names
	 * read from the player.
	 */
	private boolean isSelectedStationPlaying(boolean play, FeedAdapter.StationInfoHolder stationInfoHolder) {
		boolean isPlaying = false;
		
		if(play && stationInfoHolder != null && mPlayerService != null ) {
			try {
				if (mPlayerService.isPlaying()) {
					// Both the id and the name must match; an exception, such as when no station
					// was selected here yet, leaves the result false.
					if (stationInfoHolder.stationId 
							== 
							mNowPlayingInfo.getStationId()) {
						
						if (stationInfoHolder.stationName
								.equals(
										mNowPlayingInfo.getStationName())) {
							isPlaying = true;								
						}
					}
				}
				
			} catch (Exception e) {
				if (Logger.D) {
					Logger.d(TAG,  "Exception:  isSelectedStationPlaying");
				}
			}
		}
		return isPlaying;
	}	
	
	
	/**
	 * Stops current playback before opening the new media, so only one stream plays at a time.
	 */
	public void play() {
		try {
			if (mPlayerService.isPlaying()) {
				mPlayerService.stop();
			}
			// Songs with a non-empty rdio id open a stream by that id; all other media, stations
			// included, go through openFileAsync.
			if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG && !StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())) {
				mPlayerService.openRdioStream(mNowPlayingInfo.getRdioId(), true);
			} else {
				mPlayerService.openFileAsync();
			}
		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while playing:" + e.getMessage());
			}
		}	
	}
	
	/**
	 * A RemoteException from the player is logged and ignored.
	 */
	public void pause() {
		try {
			mPlayerService.pause();
		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while pausing:" + e.getMessage());
			}
		}
	}

	
	/**
	 * Passes the new service on to the adapter when the list has already been built.
	 */
	public void setPlayerService(IMediaPlaybackService playerService) {
		mPlayerService  = playerService;
		if (mFeedListAdapter != null) {
			mFeedListAdapter.setPlayerService(playerService);
		}
	}

	/**
	 * Column indices below match positions in PROJECTION, with _id at index 0; any change to the
	 * projection order must be made to these constants too.
	 */
	public interface FeedQuery {
		
		  String[] PROJECTION = {
			        "_id",
			        "id", 
			        "feed_type", 
			        "user_id",
			        "user_comment", 
			        "song_name", 
			        "artist",  
			        "timestamp", 
			        "image",
			        "city",
			        "state",
			        "like_count",
			        "created_on",
			        "comment_count",
			        "song_url",
			        "album",
			        "rdio_id",
			        "tagged_user_ids",
			        "station_name",
			        "station_id",
			        "server_urls",
			        "bitrate",
			        "mimetype",
			        "isFav",
			        "_i_like_this",
			        "itunes_url"
			    };

		int FEED_ID      = 1;
		int FEED_TYPE      = 2;
		int USER_ID 	    = 3;
		int USER_COMMENT       = 4;
		int SONG_NAME        = 5;
		int ARTIST      = 6;
		int TIMESTAMP   = 7;
		int IMAGE = 8;
		int CITY          = 9;
		int STATE       = 10;
		int LIKE_COUNT       = 11;
		int CREATED_ON       = 12;
		int COMMENT_COUNT       = 13;
		int SONG_URL      = 14;
		int ALBUM      = 15;
		int RDIO_ID  = 16;
		int TAGGED_USER_IDS      = 17;
		int STATION_NAME      = 18;
		int STATION_ID      = 19;
		int SERVER_URLS      = 20;
		int BITRATE      = 21;
		int MIMETYPE      = 22;
		int IS_FAV      = 23;
		int I_LIKE_THIS      = 24;
		int ITUNES_URL      = 25;

	}
	
    // column indices below follow AlertsListActivity.AlertQuery.PROJECTION
    private NotifyingAsyncQueryHandler.AsyncQueryListener mAlertsQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {
 
    	@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    		// An empty result closes the cursor and leaves the notification unchanged.
    		if (cursor != null) {
    			int numOfAlerts = cursor.getCount();    			
    			if (numOfAlerts == 0) {
    				cursor.close();
    			}
    			if (numOfAlerts > 0) {
    				
    				// Rows are newest first, so the first row's created_on becomes the time saved
    				// as last viewed when the bar is tapped.
    				if (cursor.getPosition() == -1) {
    					cursor.moveToFirst();
    					long mostRecentAlertTimeStamp = cursor.getLong(5);		
    					mLatestAlertCreatedOn = cursor.getLong(4);
    				}
    				
					String userId = cursor.getString(3);
					// Blocking lookup of the sender's profile for the name and picture shown in
					// the bar.
					Cursor userCursor = mContext.getContentResolver().query(Contract.User.buildUri(userId), null, null, null, null);
					userCursor.moveToFirst();
					
					String senderName = userCursor.getString(userCursor.getColumnIndex("username"));
    				String remoteImageUrl = userCursor.getString(userCursor.getColumnIndex("image"));	
    				
					userCursor.close();
    				
    				String actionType = cursor.getString(2);
    				String itemName = cursor.getString(7);
    				cursor.close();
    				
    				AlertsUtils alertUtils = new AlertsUtils();
    				String textNotification = alertUtils.getFormattedString(senderName, actionType, itemName);
    				
			        // The summary is written to preferences so setNotification can redraw the bar
			        // from them; for example 3 new alerts save a count of 3 and the newest alert's
			        // text.
			        PreferenceStore.savePrefString(mContext, "configAlertNotifText", textNotification);
			        PreferenceStore.savePrefInt(mContext, "configAlertNotifAmount", numOfAlerts);
			        PreferenceStore.savePrefString(mContext, "configAlertUserImageUrl", remoteImageUrl);


					setNotification();        				
    			}
    		}	
    	}
    };	
    
    /**
     * Reads the count, text and image URL from preferences, so it shows the result of the last
     * alert query.
     */
    public void setNotification() {
		
		int numOfAlerts = PreferenceStore.getPrefInt(mContext, "configAlertNotifAmount");
		// A count of 0 hides the bar; a count of 1 shows the text without the count badge.
		if (numOfAlerts == 0) {
			mAlertNotificationBar.setVisibility(View.GONE);				
		} else {
			String notificationText = PreferenceStore.getPrefString(mContext, "configAlertNotifText");
			
			mAlertNotificationText.setText(notificationText);
			
			if (numOfAlerts == 1) {
				mAlertNotificationAmountContainer.setVisibility(View.GONE);				
			} else {
				mAlertNotificationAmount.setText(String.valueOf(numOfAlerts));
				mAlertNotificationAmountContainer.setVisibility(View.VISIBLE);
			}
			
			String userImageUrl = PreferenceStore.getPrefString(mContext, "configAlertUserImageUrl");
			// The picture loads asynchronously and is set in the callback, while its container is
			// shown at once.
			if (userImageUrl != null) {
				ImageLoader.load(userImageUrl, new ImageLoader.Listener() {

					@Override
					public void onResult(String url, Bitmap image) {
						mAlertNotificationUserImage.setImageBitmap(image);
					}});	
				mAlertNotificationUserImageContainer.setVisibility(View.VISIBLE);	
			} else {
				mAlertNotificationUserImageContainer.setVisibility(View.GONE);	
			}
			
			mAlertNotificationBar.setVisibility(View.VISIBLE);		
		}
    }
    
    /**
     * Zeroing the saved count keeps setNotification hiding the bar until a new alert query stores
     * a count.
     */
    public void clearNotification() {
    	PreferenceStore.savePrefInt(mContext, "configAlertNotifAmount", 0);		
    	mAlertNotificationBar.setVisibility(View.GONE);	
	}

	/**
	 * Must run after buildView, since it reads the list view.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		mListViewScrollState =  mFeedListView.onSaveInstanceState();
		outState.putParcelable(LIST_STATE, mListViewScrollState);
		
	}

	/**
	 * The stored position is applied by the next QUERY_FEED result in onQueryComplete.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mListViewScrollState = savedInstanceState.getParcelable(LIST_STATE);
		
	}

	// keeps the current play toggle in sync with player state callbacks
	
	public void onPaused() {
		
		// Only the last play toggle tapped in this view is updated; the call does nothing before
		// the first tap.
		if (mCurrentPlayToggleButton != null) {
			mCurrentPlayToggleButton.setChecked(false);
		}
		
	}
	
	public void onPlay() {
		
		if (mCurrentPlayToggleButton != null) {
			mCurrentPlayToggleButton.setChecked(true);
		}
		
	}
	
}
