/*
 * Shows the user's alerts from the local alert provider and pages older ones in from the network
 * as the user scrolls. Each network request goes through ServiceHelper with a result receiver kept
 * in a State object that survives configuration changes. When a sync finishes with alerts, the
 * provider is queried again, and onQueryComplete stores the created_on value of the oldest row as
 * the "before" value for the next page request. The media banner and the now-playing drawer follow
 * the player callbacks inherited from PlayerActivity and are shown only while music is playing or
 * paused.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;

public class AlertsListActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
	private NotifyingAsyncQueryHandler mQueryHandler;

	private CursorAdapter mAlertsListAdapter;

	private ListView mAlertsListView;

	private TitleBarView mTitleBarView;

	/**
	 * True when onCreate received a State retained from the previous instance.
	 */
	private boolean mPreviousState;

	private State mState;

	private View mLoadingFooter;

	private boolean mLoading = false;

	/**
	 * Set when a sync returns zero alerts, and cleared only by the refresh menu item.
	 */
	private boolean mStopLoading = false;

	private ServiceHelper mServiceHelper;

	private MediaBannerView mMediaBannerView;

	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;

	private NowPlayingInfo mNowPlayingInfo;

	/**
	 * Holds the paging state passed across configuration changes: the page size, the created_on
	 * value of the oldest loaded alert (0 before any load), and the row count from the last query.
	 */
	private static class State
	{
		public int mLimit = 20;

		public long mBefore = 0;

		public int mItemCount = 0;

		/**
		 * The Handler binds to the thread that creates State, which is the UI thread in onCreate
		 * and in refresh, so results are delivered there.
		 */
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}
	
	private View mDummyOverlay;

    @Override
    protected void onPlayerServiceBound()
    {
		// The player service may not be bound yet when createView runs, so the drawer and banner
		// get it again here.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
    	mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mMediaBannerView.setPlayerService(mPlayerService);
		
		if(mNowPlayingSlidingDrawer.isOpened())
		{
			mNowPlayingSlidingDrawer.onPlayerServiceBound();
		}
		
		// The banner, drawer and overlay appear only when music is loaded, now-playing data is
		// available, and the player is playing or paused.
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null)
		{
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) 
			{
				mMediaBannerView.showMediaBanner();
				mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
				mDummyOverlay.setVisibility(View.VISIBLE);
			}
		}
    }

    @Override
    protected void onPlaybackProgress()
    {
    	// This spinner stays up until onReadyToPlay hides it.
    	mTitleBarView.showSpinner();
    }
    
    @Override
    protected void onReadyToPlay() 
    {
        // re-draw overlay songlist
        if(mNowPlayingSlidingDrawer.isOpened())
        {
        	mNowPlayingSlidingDrawer.onReadyToPlay();
        }
        mTitleBarView.hideSpinner();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if(mMediaBannerView != null)
        {
        	mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
	    }
        
    }

    @Override
    protected void onPlaybackComplete()
    {
        if(mNowPlayingSlidingDrawer.isOpened())
        {
        	mNowPlayingSlidingDrawer.onPlaybackComplete();
        }
        // When playback ends, the banner is hidden and the drawer and overlay are removed from
        // layout.
        if(mMediaBannerView != null)
        {
        	mMediaBannerView.hideMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.GONE);
			mDummyOverlay.setVisibility(View.GONE);    	
        }
    }
    
    @Override
    protected void onPaused() 
    {
        if(mNowPlayingSlidingDrawer.isOpened())
        {
        	mNowPlayingSlidingDrawer.onPaused();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
        	switch (requestCode)
        	{
	        	case Constants.USER_PROFILE_ACTIVITY :
	        	case Constants.FEED_DETAIL_ACTIVITY :
	        		// If a profile or feed-detail screen returns OK while another tab is selected,
	        		// this screen passes OK to its own caller and closes.
	        		if (Globals.getSelectedTab() != Constants.ALERT_TAB)
	        		{
	        			setResult(RESULT_OK);
	        			finish();
	        		}
	                break;
	            default :
	                break;
	        }
        }
    }

	@Override
	protected void onDestroy()
	{
		if (mState != null)
		{
			// Clears the receiver so sync results that arrive after destruction are not delivered
			// to this instance.
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("ACTFLOW","onCreate for : "+getClass().getName());
		setContentView(R.layout.activity_alerts_list);
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// createView runs before mState is set, which works because the scroll listener reads
		// mState only when a scroll event fires.
		createView();
		mServiceHelper = ServiceHelper.getServiceHelper(this);
		mState = (State) getLastNonConfigurationInstance();
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		mPreviousState = mState != null;
		mTitleBarView = (TitleBarView) findViewById(R.id.alert_title_bar);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.profile_alerts, false);
		Globals.sTitleBarView = mTitleBarView;
		// Alert notifications are cleared because the alerts are now on screen.
		C2DMUtils.clearNotifications();
        Bundle extra = getIntent().getExtras();
        if (extra != null)
        {
            boolean isLaunchedThroughNotification = extra.getBoolean("com.garrobex.mobile.playMusic.LaunchThroughNotification");
    		if(isLaunchedThroughNotification)
    		{
    		    Globals.setSelectedTab(Constants.ALERT_TAB);
    		    mTitleBarView.setSelectedTab();
    		}
        }				
		// The local query shows cached alerts right away while the network request runs.
		queryAlert();
		if (mPreviousState)
		{
			mState.mReceiver.setReceiver(this);
		}
		else
		{
			resetState();
		}
		// The first page (before 0, limit 20) is requested on every create, including after a
		// configuration change.
		mServiceHelper.requestAlerts(mState.mReceiver, 0, 0, 20);
	}

	private void resetState()
	{
		// A new State resets paging to the newest alerts, with before 0 and limit 20, and gets a
		// new receiver bound to this activity.
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// On resume only the banner is shown; the drawer and overlay keep their current
		// visibility.
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null)
		{
			// If playing or paused, show banner
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) 
			{
				mMediaBannerView.showMediaBanner();
			}
		}
	}

	/**
	 * query the data
	 */
	private void queryAlert()
	{
		String[] projection = AlertQuery.PROJECTION;
		Uri uri = Contract.Alert.CONTENT_URI;
		// Newest first, so the last row of the cursor is the oldest alert, which onQueryComplete
		// uses for paging.
		String order = "created_on COLLATE NOCASE DESC";
		mQueryHandler.startQuery(uri, projection, order);
	}

	private void createView()
	{
		mAlertsListView = (ListView) findViewById(android.R.id.list);
		// The footer spinner is visible only while a page request is in flight.
		mLoadingFooter = getLayoutInflater().inflate(R.layout.progress_view, null);
		mLoadingFooter.setVisibility(View.GONE);
		mAlertsListView.addFooterView(mLoadingFooter);
		mAlertsListAdapter = new AlertsListAdapter(this);
		mAlertsListView.setAdapter(mAlertsListAdapter);
		//Nowplaying Media drawer
		mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mDummyOverlay = findViewById(R.id.dummyunderlay);
		mMediaBannerView = (MediaBannerView) findViewById(R.id.alert_media_banner);
		mMediaBannerView.setPlayerService(mPlayerService);
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(mNowPlayingSlidingDrawer.isOpened())
				{
					mNowPlayingSlidingDrawer.close();
				}
				else
				{
					mNowPlayingSlidingDrawer.open();
				}
			}
		});
		mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchShareActivity();
			}
		});

		mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try 
				{
					if (mPlayerService.isPlaying())
					{
						mPlayerService.pause();
					}
					else
					{  
						mPlayerService.play();
					}
					mMediaBannerView.updatePlayPause();
				} 
				catch (Exception e) 
				{
					// ignored: banner controls fail silently
				}

			}
		});		
		mAlertsListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The listener counts the footer in totalItemCount; for example, first 10 +
				// visible 8 ≥ total 18 means the end of the list is on screen.
				boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount ? true : false);
				// onScroll fires repeatedly, so mLoading blocks duplicate requests until result 3
				// or 2 clears it. mStopLoading ends paging until a refresh.
				if (loadMore && !mStopLoading && !mLoading)
				{
					mLoading = true;
					mLoadingFooter.setVisibility(View.VISIBLE);
					// Asks for alerts older than the oldest one loaded, in pages of mLimit.
					mServiceHelper.requestAlerts(mState.mReceiver, 0, mState.mBefore, mState.mLimit);
				}
			}
		});
	}

	public Object onRetainNonConfigurationInstance()
	{
		// The receiver is detached before State is handed to the next instance, which reattaches
		// it in onCreate.
		mState.mReceiver.clearReceiver();
		return mState;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		super.onReceiveResult(resultCode, resultData);
		updateRefreshStatus(resultCode);
		switch (resultCode)
		{
			case SyncService.STATUS_FINISHED:
			{
				// Clears the emptyView
				clearEmptyView();
				mLoading = false;
				mLoadingFooter.setVisibility(View.GONE);
				// Zero new alerts stops paging; otherwise the provider is queried again, which
				// moves mBefore to the new oldest row.
				boolean noEntries = (resultData.getInt("alert_count") == 0 ? true : false);
				if (noEntries)
				{
					mStopLoading = true;
				}
				else
				{
					queryAlert();
				}
				break;
			}
			case SyncService.STATUS_ERROR:
			{
				// Clears the emptyView
				clearEmptyView();
				// On error the paging flags are reset, so the next scroll to the bottom tries
				// again.
				mLoading = false;
				mLoadingFooter.setVisibility(View.GONE);
				String errorDesc = getResources().getString(R.string.check_network_connection);
				Toast.makeText(this, errorDesc, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
		}

		updateRefreshStatus(resultCode);
	}

	/**
	 * Updates the UI based on the parameter
	 * 
	 * @param resultCode
	 */
	private void updateRefreshStatus(int resultCode)
	{
		// Running and query-start states show the title spinner, finished, error and
		// query-complete states hide it, and any other code leaves it unchanged.
		switch (resultCode)
		{
			case SyncService.STATUS_RUNNING:
				showEmptyView();
				break;
			case SyncService.STATUS_ERROR:
				clearEmptyView();
				break;
			case SyncService.STATUS_FINISHED:
				clearEmptyView();
				break;
			case Constants.QUERY_START:
				showEmptyView();
				break;
			case Constants.QUERY_COMPLETE:
				clearEmptyView();
				break;
		}
	}

	/**
	 * Shows the spinner in the title bar.
	 */
	private void showEmptyView()
	{
		mTitleBarView.showSpinner();
	}

	/**
	 * Clears the spinner from the title bar.
	 */
	private void clearEmptyView()
	{
		mTitleBarView.hideSpinner();
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		updateRefreshStatus(Constants.QUERY_COMPLETE);
		if (cursor != null)
		{
			startManagingCursor(cursor);
			// For rows with created_on 500, 400 and 300, moveToLast gives mBefore 300; an empty
			// cursor leaves mBefore unchanged.
			mState.mItemCount = cursor.getCount();
			if (cursor.moveToLast())
			{
				mState.mBefore = cursor.getLong(AlertQuery.CREATED_ON);
			}
			// changeCursor closes the old cursor, so the activity stops managing it to avoid
			// requerying a closed cursor.
			Cursor oldCursor = mAlertsListAdapter.getCursor();
			mAlertsListAdapter.changeCursor(cursor);
			stopManagingCursor(oldCursor);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and inflated again each time it is about to show.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alerts_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Refresh resumes paging, replaces State, fetches the first page again, and
				// scrolls back to the top.
				showEmptyView();
				mStopLoading = false;
				resetState();
				C2DMUtils.clearNotifications();
				mServiceHelper.requestAlerts(mState.mReceiver, 0, 0, 20);
				mAlertsListView.setSelectionAfterHeaderView();
				break;
		}
		return true;
	}

	/**
	 * Each index is a position in PROJECTION; position 0, _id, has no constant, and ALERT_ID
	 * points to the "id" column.
	 */
	public interface AlertQuery
	{
		String[] PROJECTION =  {"_id", "id", "alert_type", "user_id", 
								"created_on", "timestamp", "item_id", "item_name"};

		int ALERT_ID = 1;

		int ALERT_TYPE = 2;

		int USER_ID = 3;

		int CREATED_ON = 4;

		int TIMESTAMP = 5;

		int ITEM_ID = 6;

		int ITEM_NAME = 7;
	}
	
	@Override
	protected void onMediaStateChanged(String lable)
	{
		mMediaBannerView.setNowPlayingLable(lable);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // Back closes the now playing drawer when it is open
        if (mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            mNowPlayingSlidingDrawer.close();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
