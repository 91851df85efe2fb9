/*
 * Shows one user's feed as a paged list, with a media banner and a sliding now-playing drawer
 * driven by the bound player service. On resume it asks ServiceHelper to sync feed items, with
 * results coming back through a receiver kept in State, which survives configuration changes. A
 * finished sync triggers a content-provider query filtered by the user id, and onQueryComplete
 * swaps the cursor into FeedAdapter. It also records the row count and the last row's paging value
 * for the next request. Scrolling to the bottom requests further pages until a page adds no rows,
 * and row clicks route to like, comment, play and store actions.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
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
import com.garrobex.mobile.playMusic.utils.Utils;

public class ShareListActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	
	public static final String TAG = "ShareListActivity";
	
	/**
	 * Intent extra keys; onCreate reads the user id, used to filter and request feeds, and the
	 * full name, used in the title label.
	 */
	public final static String PEOPLE_LIST_USER_ID = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId";
	public final static String PEOPLE_LIST_TITLE_TYPE = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType";
	public final static String PEOPLE_LIST_FULL_NAME = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem";
	
	public final static int TYPE_FOLLOWING = 0;
	public final static int TYPE_FOLLOWERS = 1;
	
	private ServiceHelper mServiceHelper;
	private NotifyingAsyncQueryHandler mQueryHandler;
	private TitleBarView mTitleBarView;
	private NowPlayingInfo mNowPlayingInfo;
	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
	private MediaBannerView mMediaBannerView;
	private View mDummyOverlay;
	
	private String mUserId;
	private String mFullName;
	
	private View mLoadingFooter;
	private FeedAdapter mAdapter;
	
	/**
	 * Paging state plus the result receiver, handed back from onRetainNonConfigurationInstance so
	 * a rotation keeps page position and counts. mLimit is the page size, mBefore the paging value
	 * sent with the next request (0 means from the start), mItemCount the row count of the last
	 * query.
	 */
	private static class State {
        public int mLimit = 20;
        public long mBefore = 0;
        public int mItemCount = 0;
        public DetachableResultReceiver mReceiver;

        public State() {
            // The Handler binds to the thread that builds State, the UI thread here, so results
            // are delivered there.
            mReceiver = new DetachableResultReceiver(new Handler());
        }
    }

    private State mState;
    
    /**
     * True when onCreate received a retained State; onResume then reattaches the receiver instead
     * of starting paging over.
     */
    private boolean mPreviousState = false;
    
    /**
     * mLoading blocks overlapping page requests; mStopLoading ends paging after a page that added
     * no rows.
     */
    private boolean mLoading = false;
    private boolean mStopLoading = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras there is no user id to filter on, so the activity closes before building
		// any view.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}
		
		mUserId = getIntent().getExtras().getString(PEOPLE_LIST_USER_ID);
		mFullName = getIntent().getExtras().getString(PEOPLE_LIST_FULL_NAME);
	    
		mServiceHelper = ServiceHelper.getServiceHelper(this);
		// Null on a fresh start; non-null only when a previous instance returned State across a
		// configuration change.
		mState = (State)getLastNonConfigurationInstance();
		
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		
		mPreviousState = (mState != null);
        createView();
	}

	@Override
	protected void onDestroy() {
		// Unhooks this activity from the receiver before it goes away.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows rows already stored for this user at once, before any sync result arrives.
		queryFeeds();
		
		if (mPreviousState) {
            mState.mReceiver.setReceiver(this);
        } else {
            // A fresh State starts paging at before 0; the first request asks for 20 items.
            resetState();
            mStopLoading = false;
            if (needsRefresh()) {
                mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, mUserId);
            } else {
                queryFeeds();
            }
        }
		
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// The banner appears only when music is loaded, data is available and the player is
		// playing or paused.
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()) {
			if (mMediaBannerView != null) {
				if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
					mMediaBannerView.showMediaBanner();
			}
		}
	}
	
	private boolean needsRefresh() {
        return true;
    }
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Relies on mState being set, either retained in onCreate or created in onResume; the next
        // instance reattaches the receiver.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    private void resetState() {
        mState = new State();
        mState.mReceiver.setReceiver(this);
    }
    
    @Override
	protected void onPlaybackComplete() {	
		if (mNowPlayingSlidingDrawer.isOpened()) {
			mNowPlayingSlidingDrawer.onPlaybackComplete();
		} else {
			// Invalidating makes rows redraw their play buttons; the banner, drawer and overlay
			// are hidden together.
			mAdapter.notifyDataSetInvalidated();
			if (mMediaBannerView != null) {
				mMediaBannerView.hideMediaBanner();
				mNowPlayingSlidingDrawer.setVisibility(View.GONE);
				mDummyOverlay.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onPaused() {
		if (mNowPlayingSlidingDrawer.isOpened()) {
			mNowPlayingSlidingDrawer.onPaused();
		} else {
			mAdapter.notifyDataSetInvalidated();
		}
	}
	
	private ListView mListView;
	
	private void createView() {	
		setContentView(R.layout.activity_people_share_list);
		mListView = (ListView)this.findViewById(android.R.id.list);
		// The progress footer stays hidden until a page request and is added before setAdapter,
		// which older ListView versions require for footers.
		mLoadingFooter = getLayoutInflater().inflate(R.layout.progress_view, null);
		mLoadingFooter.setVisibility(View.GONE);
		mListView.addFooterView(mLoadingFooter);
		
		mTitleBarView = (TitleBarView)findViewById(R.id.title_bar);
		mTitleBarView.hideAllTabs();
		// mPlayerService may not be bound yet; onPlayerServiceBound hands it to the adapter and
		// views again.
		mAdapter = new FeedAdapter(this, mPlayerService);
		mListView.setAdapter(mAdapter);	
	    
	    // Plain string concatenation, so a missing full-name extra yields a label starting with
	    // "null's ".
	    String label = mFullName + "'s " + getResources().getString(R.string.feed);
	    mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, label, false);
	    
	    mNowPlayingInfo = MusicUtils.updateNowPlayingData();
	    
	    
	    mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer)findViewById(R.id.media_drawer);
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mDummyOverlay = (View)findViewById(R.id.dummyunderlay);
        mMediaBannerView = (MediaBannerView)findViewById(R.id.share_list_media_banner);
        mMediaBannerView.setPlayerService(mPlayerService);
        
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
		         if (mNowPlayingSlidingDrawer.isOpened())
		        	 mNowPlayingSlidingDrawer.close();
		         else
		        	 mNowPlayingSlidingDrawer.open();
			 }
		});
		
        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 launchShareActivity();
			 }
		});
		
		mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
			     try {
			    	// Toggles based on the service's current state, then refreshes the banner's
			    	// button; failures are only logged.
			    	if (mPlayerService.isPlaying())
			            mPlayerService.pause();
			    	else
			    		mPlayerService.play();
			    	
			    	mMediaBannerView.updatePlayPause();
			     } catch (Exception e) {
			         if (Logger.D)
					 {
			        	 Logger.d(TAG, "Exception while toggling play/pause:" + e.getMessage());
			        	 
					 }
			     }
			 }
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The total includes the footer, so with 19 rows plus footer, first 10 and visible
				// 10 gives 20 >= 20 and triggers a load.
				boolean loadMore =
		                firstVisibleItem + visibleItemCount >= totalItemCount;

		            // onScroll fires repeatedly; mLoading allows one request at a time until
		            // onQueryComplete clears it, and mStopLoading ends paging once no new rows
		            // arrive.
		            if (loadMore && !mStopLoading && !mLoading) {
		            	mLoading = true;
		            	
		            	mLoadingFooter.setVisibility(View.VISIBLE);
		            	// Requests the next mLimit items before mBefore, the value taken from the
		            	// last row of the previous query.
		            	mServiceHelper.requestFeeds(mState.mReceiver, 0, mState.mBefore, mState.mLimit, mUserId);
		            }
			}
		});
	}
	
	@Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// Other result codes are ignored.
		switch (resultCode) {
			case SyncService.STATUS_ERROR:
				// A failure clears the loading flag and footer so scrolling can request again. A
				// result without error data leaves the flag to onQueryComplete, which first compares
				// the row counts.
				mLoading = false;
				
				mLoadingFooter.setVisibility(View.GONE);
				
				hideSpinner();
				
				break;
			case SyncService.STATUS_FINISHED:
				
				mLoadingFooter.setVisibility(View.GONE);
				
				hideSpinner();
				
				// A finished result can still carry error data; then the message is shown and no
				// re-query happens.
				ErrorData err = ErrorData.createFromBundle(resultData);
				if (err != null) {
					mLoading = false;
					Utils.showError(this, err.getMessage(), Toast.LENGTH_LONG);
				} else {
					// Re-querying picks up rows the sync stored; onQueryComplete then clears
					// mLoading.
					queryFeeds();
				}
				
				
				break;
		}
	}
	
	/**
	 * Dispatches on the clicked view's id; each clickable row view carries a holder in its tag, or
	 * in its parent's tag for song buttons.
	 */
	public void feedItemOnClickHandler(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.feed_like_count:{
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder)v.getTag();
			String fId = bvh.mId;
			String uId = bvh.mUid;
			Intent browseLikes = new Intent(this, BrowseLikeActivity.class);
			browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeId", fId);
			browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeUId", uId);
			MetricsApplication.pageview("Feed Like Count Clicked");
			startActivityForResult(browseLikes, Constants.BROWSE_LIKE_ACTIVITY);
			break;
		}
		case R.id.like_container:{
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder)v.getTag();
			String fId = bvh.mId;
			// The like request reports through the same receiver, so a successful result
			// re-queries and redraws the list.
			mServiceHelper.likeFeedItem(mState.mReceiver, fId, mUserId);
			MetricsApplication.pageview("Feed Like Clicked");
			break;
		}
		case R.id.comment_container:{
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder)v.getTag();
			String fId = bvh.mId;
			Intent postComment = new Intent(this, CommentActivity.class);
			postComment.putExtra("com.garrobex.mobile.playMusic.ui.commentId", fId);
			MetricsApplication.pageview("Feed Comment Clicked");
			startActivity(postComment);
			break;
		}
		case R.id.feed_play_button:
		case R.id.feed_rdio_play_button:
		case R.id.feed_itunes_play_button:{
			
			ToggleButton toggle = (ToggleButton)v;
			// A ToggleButton has already flipped when its click is handled, so an unchecked button
			// pauses and a checked one plays the row's song.
			boolean play = !toggle.isChecked();
			
			View parentView = (View)v.getParent();
			
			if (parentView != null) {				
				FeedAdapter.SongInfoHolder song = (FeedAdapter.SongInfoHolder)parentView.getTag();
				
				if (song != null) {
					if (play) {
				    	pauseSong();
				    } else {
				    	// The row's song details are copied into the shared now-playing data
				    	// before playSong opens the stream.
				    	NowPlayingInfo nps = MusicUtils.updateNowPlayingData();
				    	nps.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
				    	nps.setAlbumName(song.albumName);
				    	nps.setRdioId(song.rdioId);
				    	nps.setArtistName(song.artistName);
				    	nps.setFileName(song.songUrl);
				    	nps.setSourceType(song.feedType);
				    	nps.setSongName(song.songName);
				    	nps.setPosterUrl(song.posterUrl);
				    	nps.setiTunesUrl(song.itunesUrl);
				    	
				    	playSong(nps);
				    }
				}
			}
			break;
		}
		case R.id.itunes_brand:{
			View parentView = (View)v.getParent();
			if (parentView != null) {
				FeedAdapter.SongInfoHolder song = (FeedAdapter.SongInfoHolder)parentView.getTag();
				if (song != null) {
					// Builds the search text as song name, a space, then artist name, e.g. "Song
					// Artist".
					String query = String.format("%s %s", song.songName, song.artistName);
					AmazonMp3Utils.launchFindSong(this, query);
				}
			}
			break;
		}
		}
	}

	private void queryFeeds() {
		// Newest created_on first, compared case-insensitively; each completed query replaces the
		// adapter's cursor.
		mQueryHandler.startQuery(-1, Contract.Feed.CONTENT_URI, FeedActivity.FeedQuery.PROJECTION,
                "filter_user_id=?", new String[] { mUserId },
                "created_on COLLATE NOCASE DESC");
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor c) {
		// A null cursor leaves the list, counts and mLoading unchanged.
		if (c != null) {
            startManagingCursor(c);
            
            final int itemCount = c.getCount();
            
            // No new rows arrived while paging: stop requesting more
            if (mState.mItemCount == itemCount && mLoading) {
            	mStopLoading = true;
            }
            mLoading = false;
            
            mState.mItemCount = c.getCount();
            if (c.moveToLast()) {
                // Column 12 of the last row, read as a long, becomes the before value for the next
                // page; an empty cursor keeps the old value.
                mState.mBefore = c.getLong(12);
            }
            
            // The old cursor is captured before changeCursor replaces it, so it can be released
            // from activity management.
            final Cursor oldCursor = mAdapter.getCursor();
	        mAdapter.changeCursor(c);
            stopManagingCursor(oldCursor);
        }
	}
	
	//Bind with player service
	@Override
	protected void onPlayerServiceBound() {
		// Views built before binding got a possibly unset service; this passes the bound one to
		// each.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		mAdapter.setPlayerService(mPlayerService);
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mMediaBannerView.setPlayerService(mPlayerService);
		
		if (mNowPlayingSlidingDrawer.isOpened()) {
			mNowPlayingSlidingDrawer.onPlayerServiceBound();
		}
		
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()) {
			if (mMediaBannerView != null) {
				if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
			    	mMediaBannerView.showMediaBanner();
					mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
					mDummyOverlay.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void onReadyToPlay() {
		if (mNowPlayingSlidingDrawer.isOpened())
			mNowPlayingSlidingDrawer.onReadyToPlay();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mMediaBannerView != null) {
			mMediaBannerView.showMediaBanner();	
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
	}

	public void playSong(NowPlayingInfo nps) {
        try {
            // Stops current playback first; a non-empty rdio id opens that stream, otherwise
            // openFileAsync is used. Remote failures are only logged.
            if(mPlayerService.isPlaying()) mPlayerService.stop();
            if(!StringUtil.isNullOrEmpty(nps.getRdioId()))
            	mPlayerService.openRdioStream(nps.getRdioId(), true);
            else
            	mPlayerService.openFileAsync();
            MetricsApplication.pageview("Song Selected");
        } catch (RemoteException e) {
            if(Logger.D) Logger.d(TAG, "Exception while playing a song:"+e.getMessage());
        }
    }
	
	public void pauseSong() {
		try {
			mPlayerService.pause();
		} catch (RemoteException e) {
			if (Logger.D)
				Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
		}
	}
	
	public void showSpinner() {
		mTitleBarView.showSpinner();
	}

	public void hideSpinner() {
		mTitleBarView.hideSpinner();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from being added again each time the menu is prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.share_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			showSpinner();
			// A manual refresh asks for the first page like onResume does and scrolls back to the
			// top; it does not set mLoading.
			mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, mUserId);
			mListView.setSelectionAfterHeaderView();
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When these child screens return OK, this screen also returns OK and closes, passing the
		// result back down the stack.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.BROWSE_LIKE_ACTIVITY:
			case Constants.USER_PROFILE_ACTIVITY:
			case Constants.FEED_DETAIL_ACTIVITY:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer instead of leaving; the repeat check keeps a held key from
		// also exiting.
		if (mNowPlayingSlidingDrawer.isOpened() && keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mNowPlayingSlidingDrawer.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
