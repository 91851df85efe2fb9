/*
 * Builds and drives a scrolling grid of tiles from two content feeds, an album feed and a
 * daily-track feed, and opens a song list when a tile is tapped. Each feed is read from the
 * content provider when its newest stored row is under a day old; otherwise a sync is requested
 * through ServiceHelper. The finished result arrives in onReceiveResult, which re-runs the
 * provider query, and the rows come back in onQueryComplete to be turned into tiles for the
 * adapter. Music source configuration follows the same receiver path and triggers a new fetch.
 * While the grid is idle, a Runnable on the shared Handler keeps scrolling it slowly between its
 * top and bottom ends. buildView must run before the other methods, since it creates the views,
 * query handler and service helper they use.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrobex.mobile.core.ads.AdFactory;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;
import com.garrobex.mobile.playMusic.data.MusicSourceConfig;
import com.garrobex.mobile.playMusic.data.PlayTileSource;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayGridView implements DetachableResultReceiver.Receiver, NotifyingAsyncQueryHandler.AsyncQueryListener{

	private static final String TAG = MusicActivity.class.getSimpleName();

	/**
	 * Request code given to startActivityForResult for every song list launched from this grid.
	 */
	private static final int SONG_ACTITIVY_RESULT_CODE = 1;

	private View mPlayGridView;
	private Context mContext;
	private TitleBarView mTitleBarView;
	private GridView mTileView;
	private PlayTileAdapter mAdapter;
	/**
	 * Handed to every ServiceHelper request made here; it is created with a Handler on the
	 * constructing thread.
	 */
	public DetachableResultReceiver mReceiver;
	/**
	 * Each feed's tile list and its ready flag; the adapter gets both stored lists together only
	 * once both flags are true.
	 */
	private List<PlayTileSource> mCDLPList;
	private List<PlayTileSource> mMp3OTDList;
	private boolean mCDLPReady = false;
	private boolean mMp3OTDReady = false;
	private NotifyingAsyncQueryHandler mQueryHandler;
	private ServiceHelper mServiceHelper;
	private MediaBannerView mMediaBannerView;
	private String mSelectedAlbumName;
	private ImageView mInfoImage;
	private ImageView mTutorialScreen;
	/**
	 * Direction of the next auto-scroll, where true moves toward the bottom. onScroll sets it true
	 * at the top and false at the bottom end, so the grid swings back and forth.
	 */
	private boolean down = false;
	private Handler mHandler = new Handler();
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * AbsListView.smoothScrollBy as found by reflection in buildView; while it is null the
	 * auto-scroller does nothing.
	 */
	private Method mSmoothScrollBy;
	private int offset = -1;
	/**
	 * Whole tiles across the screen width, computed once in buildView; the auto-scroller divides
	 * the item count by it.
	 */
	private int mItemsPerRow = 0;
	/**
	 * Tile size in pixels, used as the tile width when counting tiles per row and as the row
	 * height when sizing a scroll.
	 */
	private double mItemHeight;
	/**
	 * True while the grid is not being dragged or flung; the auto-scroller only moves the grid
	 * when this is set.
	 */
	private boolean mIdle = false;
	private NowPlayingInfo mNowPlayingInfo;
	/**
	 * Pending album-show lookups; the song list opens only when a completed lookup brings this to
	 * zero.
	 */
	private int mCDLPClicks = 0;

	/**
	 * Current music source list, seeded from Globals in buildView and replaced by the filtered
	 * list in updateMusicSources.
	 */
	private ArrayList<MusicSource> mMusicSource;

	  /**
	   * Accepted source ids mapped to display names; created lazily and only ever added to, so ids
	   * accepted by an earlier configuration stay accepted.
	   */
	  private HashMap<String, String> mSupportedSourceMap;


	/**
	 * Only wires the receiver; no views exist until buildView. Both Handlers bind to the calling
	 * thread's Looper, so this must be constructed on a thread that has one, normally the UI
	 * thread.
	 */
	public PlayGridView(Context context) {
		this.mContext = context;
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);	
	}
	
	/**
	 * Inflates and wires the grid on the first call and returns the same View afterwards, so
	 * listeners, reflection and source requests are set up only once.
	 */
	public View buildView(){
		if(mPlayGridView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			mPlayGridView = inflater.inflate(R.layout.view_play_grid, null);	

			// Completed queries started through this handler come back in onQueryComplete on this
			// object.
			mQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), this);
			mServiceHelper = ServiceHelper.getServiceHelper(mContext.getApplicationContext());
			
			mInfoImage = (ImageView) mPlayGridView.findViewById(R.id.play_info_button);
			mInfoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTutorial();					
				}
			});
			
			mTutorialScreen = (ImageView) mPlayGridView.findViewById(R.id.play_tutorial_screen);
			mTutorialScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			
			mTileView = (GridView) mPlayGridView.findViewById(R.id.play_tile_grid);
			mAdapter = new PlayTileAdapter(mContext.getApplicationContext());
			mTileView.setAdapter(mAdapter);
			
			mTileView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
			
			mTileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					// A tap cancels any pending auto-scroll so the grid does not start moving
					// under the user.
					mHandler.removeCallbacks(mAutoScroller);
									
					PlayTileSource play = (PlayTileSource) mTileView.getItemAtPosition(position);
					
					// The selection is recorded in the adapter as well as on the tapped view, and
					// the adapter is told to redraw.
					mAdapter.setSelectedTile(position);
					mAdapter.notifyDataSetChanged();
					
					view.setSelected(true);
					
					switch(play.mType){
					case PlayTileSource.Type.TYPE_CDLP:
						// A tile the adapter marks as loading is ignored; any other album tile
						// opens the song list for that album, passing its artist, name, image URL
						// and file URL as extras.
						int mLoadingTile = mAdapter.getLoadingTile();
						
						if(mLoadingTile != position){
							Intent songList = new Intent(mContext, SongListActivity.class);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", play.mArtistName);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", play.mAlbumName);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", play.mImageUrl);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.CDLP_URL", play.mFileName);
							songList.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
							
		            		((Activity) mContext).startActivityForResult(songList, SONG_ACTITIVY_RESULT_CODE);
						}
						break;
					case PlayTileSource.Type.TYPE_MP3OTD:
						// Daily-track tiles open the song list with the feed's display name as
						// source name and the tile's URL as source URL.
						Intent intent = new Intent(mContext, SongListActivity.class);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 3);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", mContext.getApplicationContext().getResources().getString(R.string.mp3oftheday));
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_URL", play.mFileName);
						
	            		((Activity) mContext).startActivityForResult(intent, SONG_ACTITIVY_RESULT_CODE);
						break;
					}
				}
			});
			
			mTileView.setLayoutAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// When the grid's layout animation ends, the info button appears for users who are
				// not signed in, and the grid is marked idle so auto-scroll may run.
				@Override
				public void onAnimationEnd(Animation animation) {
					if(!ProfileManager.get(mContext.getApplicationContext()).isAuthenticated()){
						mInfoImage.setVisibility(View.VISIBLE);
					}
					mIdle = true;
				}
			});
			
			gestureDetector = new GestureDetector(new MyGestureDetector());
			// Down events go straight to the grid, everything else through the gesture detector
			gestureListener = new View.OnTouchListener() {
			     @Override
			     public boolean onTouch(View v, MotionEvent event) {
			         boolean wasTouchEvent = false;
			         if(event.getAction()==MotionEvent.ACTION_DOWN)
			         {
			        	 mTileView.onTouchEvent(event);
			         }
			         else if(gestureDetector.onTouchEvent(event))
			         {
			            wasTouchEvent = true;
			         }
			         // Returning false lets the grid process the event as well; true is returned
			         // only when the detector reports the event handled, which keeps it from the
			         // grid.
			         return wasTouchEvent;
			     }
			 };
			
			mTileView.setOnTouchListener(gestureListener);
			mTileView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
			     @Override
			     public void onScrollStateChanged(AbsListView view, int scrollState)
			     {
			         switch (scrollState)
			         {
			             // Once scrolling stops, auto-scroll resumes two seconds later; any
			             // pending run is removed first so only one is queued.
			             case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			            	 mHandler.removeCallbacks(mAutoScroller);
			            	 mIdle = true;
			           		 mHandler.postDelayed(mAutoScroller, 2000);
			                 Log.v("PlayerActivity", "touch scroll!!");
			                 break;
			             // A drag or fling clears mIdle, so no auto-scroll moves the grid until it
			             // is idle again.
			             case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			            	 mHandler.removeCallbacks(mAutoScroller);
			            	 mIdle = false;
			                 Log.v("PlayerActivity", "touch scroll!!");
			                 break;
			             case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			            	 mHandler.removeCallbacks(mAutoScroller);
			            	 mIdle = false;
			                 Log.v("PlayerActivity", "fling!!");
			                 break;
			         }
			     }
	
			     @Override
			     public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
			     {
			         // Reaching either end schedules the next run three seconds later and sets its
			         // direction: downward from the top, upward from the bottom. With 12 items and
			         // 8 visible from index 4, 4 + 8 == 12 counts as the bottom.
			         if((totalItemCount > 0) &&(firstVisibleItem == 0)){
			        	 down = true;
				         mHandler.removeCallbacks(mAutoScroller);
				         mHandler.postDelayed(mAutoScroller, 3000);
			         }
			         else if( (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount)  == totalItemCount) ){
			        	 down = false;
				         mHandler.removeCallbacks(mAutoScroller);
				         mHandler.postDelayed(mAutoScroller, 3000);
			         }
			     }
			});
			
		    mMusicSource = Globals.getMusicSources();
			
			// Look up smoothScrollBy through reflection
			Method[] methods = AbsListView.class.getDeclaredMethods();
			// If no smoothScrollBy is found, mSmoothScrollBy stays null and auto-scroll does
			// nothing. Only the public (distance, duration) form is called below.
			for (Method method : methods) {
				if (method.getName().equals("smoothScrollBy") && method.getParameterTypes().length == 2){
					mSmoothScrollBy = method;
					break;
				}
			}
			
	       	// Content is fetched now only if sources were already loaded; otherwise fetchContent
	       	// runs once updateMusicSources applies the local configuration requested next.
	       	if(Globals.getMusicSources() != null){
	       		fetchContent();
	       		
	       	}
	        // The reply returns to onReceiveResult as REQUEST_LOCAL_MUSIC_SOURCES.
	        ServiceHelper.getServiceHelper(mContext).requestLocalMusicSources(mReceiver);
	       
			mItemHeight = mContext.getResources().getDimension(R.dimen.play_tile_dim);
			
			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();  // deprecated
				
			// Tiles per row is the screen width divided by the tile size, truncated: a 720 px
			// screen with 230 px tiles gives 3.13, so 3.
			mItemsPerRow = (int) (width/mItemHeight);
					
			return mPlayGridView;
		}
		
		return mPlayGridView;
	}
	
    /**
     * Column list for the show table; each constant below is the index of its column in
     * PROJECTION, with _id at 0.
     */
    public interface ShowQuery {
        public static final String[] PROJECTION = {
        	"_id",
        	"artist",
        	"album",
        	"songtitle",
        	"poster",
        	"tmb",
        	"url",
        	"timestamp"
        };

        public static final int ARTIST = 1;
        public static final int ALBUM = 2;
        public static final int SONGTITLE = 3;
        public static final int POSTER = 4;
        public static final int THUMBNAIL = 5;
        public static final int URL = 6;
        public static final int TIMESTAMP = 7;
    }
    
    /**
     * Reports whether a feed is stale by reading the timestamp of the first row, in sort order, of
     * the feed's table and comparing it with now minus 24 hours (86,400,000 ms). A row stamped 25
     * hours ago gives true, one stamped an hour ago gives false, and an empty table gives true.
     * Only the tags cdlp and mp3otd set up a query.
     */
    private boolean needsRefresh(String tag){
    	String[] projection = null;
    	int timeStampColumn = -1;
    	String selection = null;
    	String[] selectionArgs = null;
    	Uri contentUri = null;
    	String sortOrder = null;
    	
    	if(tag.equals("cdlp")){
    		projection = AlbumListActivity.AlbumQuery.PROJECTION;
    		contentUri = Contract.Album.CONTENT_URI;
    		sortOrder = "title";
    		// For albums the timestamp is read from index 5 of the album projection.
    		timeStampColumn = 5;
    	}
    	if(tag.equals("mp3otd")){
    		projection = ShowQuery.PROJECTION;
    		contentUri = Contract.Show.CONTENT_URI;
    		selection = "tag = ? ";
    		selectionArgs = new String[] {"mp3otd"};
    		sortOrder = "album COLLATE LOCALIZED ASC";
    		timeStampColumn = ShowQuery.TIMESTAMP;
    	}
    	
		Cursor cursor =  mContext.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
		
		boolean needsRefresh = false;
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			long timestamp = cursor.getLong(timeStampColumn);
	    	// The cursor is closed on both branches, after the value is read.
	    	cursor.close();
			needsRefresh = (timestamp < (System.currentTimeMillis() - (1000 * 60 * 60  * 24)));
		}
		else{
	    	cursor.close();
			needsRefresh = true;
		}
    	
    	return needsRefresh;
    }
    
    /**
     * For each feed, either asks the sync service to refresh it, clearing its ready flag so the
     * adapter is not updated from old lists, or queries the provider directly when the stored data
     * is fresh. Both paths end in onQueryComplete.
     */
    private void fetchContent(){
    	// The info button stays hidden while content loads; the layout animation listener shows it
    	// again for unauthenticated users.
    	mInfoImage.setVisibility(View.GONE);
    	if(needsRefresh("cdlp")){
    		mServiceHelper.requestCDLP(mReceiver);
    		mCDLPReady = false;
    	}
    	else{
    		queryCDLP();
    	}

    	if(needsRefresh("mp3otd")){
    		mServiceHelper.requestMp3OfTheDay(mReceiver);
    		mMp3OTDReady = false;
    	}
    	else{
    		queryMp3OTD();
    	}

    }
    
    private void showTutorial(){
    	mTutorialScreen.setVisibility(View.VISIBLE);
    }
    
    /**
     * Scrolls the grid in one long, slow pass toward the end chosen by down. Rows are the item
     * count divided by tiles per row, rounded up, and the distance is (rows + 2) tile heights
     * minus the grid height plus one tile. With 10 items, 3 per row, 100 px tiles and a 400 px
     * grid: rows = 4, and 600 - 500 gives 100 px down or -100 px up. The pass lasts 80 seconds and
     * is made only while mIdle is set.
     */
    private Runnable mAutoScroller = new Runnable() {
        public void run() {
            if (mSmoothScrollBy != null) {
                int itemscount = mTileView.getCount();
                int rows;
                if(itemscount % mItemsPerRow > 0){
                	rows = itemscount / mItemsPerRow + 1;
                }
                else{
                	rows = itemscount / mItemsPerRow;
                }
                
                Log.v("PlayerActivity", "rows = " + rows );
                
                int newItemHeight = (int) ((rows + 2) * mItemHeight);
                if(down){
                	offset = (int) (newItemHeight - (mTileView.getHeight() +  mItemHeight));
                	down = true;
                }
                else{
                	offset = (int) (mTileView.getHeight() +  mItemHeight - newItemHeight);
                	down = false;
                }
                
                if(mIdle){
	                try {
						// Called reflectively; any failure is printed and the grid stays where it
						// is.
						mSmoothScrollBy.invoke(mTileView, offset, 80000);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        }
    };
	
	/**
	 * Called when the grid becomes the visible page: reattaches this object as the receiver, marks
	 * the grid idle, restarts auto-scroll at once, and records an ad page view when the
	 * display_ads resource is the string true.
	 */
	public void onViewSelected(){
		mReceiver.setReceiver(this);
		
		if(ProfileManager.get(mContext.getApplicationContext()).isAuthenticated()){
			
		}
		
   	 	mIdle = true;
		mHandler.removeCallbacks(mAutoScroller);
		mHandler.post(mAutoScroller);
		
		if("true".equals(mContext.getResources().getString(R.string.display_ads))) {
		
	        Log.d("Ads", "Ads are enabled");
			
	        AdFactory.INSTANCE.get("play_grid_view").pageView();
		}
	}
	
	public void onViewUnSelected(){
	}
	
	/**
	 * Token 0: every show row tagged mp3otd.
	 */
	private void queryMp3OTD(){
		mQueryHandler.startQuery(0, Contract.Show.CONTENT_URI, null,
				"tag = ? ", new String[] {"mp3otd"}, null);	
	}
	
	/**
	 * Token 19: every album, ordered by title.
	 */
	private void queryCDLP(){
		mQueryHandler.startQuery(19, Contract.Album.CONTENT_URI, null, null, null, "title");	
	}
	
	/**
	 * Token 20: show rows tagged cdlp for the album named in mSelectedAlbumName.
	 */
	private void queryCDLPShow(){
		mQueryHandler.startQuery(20, Contract.Show.CONTENT_URI, null,
				"tag = ? AND album = ?", new String[] {"cdlp", mSelectedAlbumName}, null);	
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if(cursor != null){		
			((Activity)mContext).startManagingCursor(cursor);			
			java.util.List<PlayTileSource> list = new ArrayList<PlayTileSource>();
			PlayTileSource pts;
			
			switch (token)
			{
				case 0:
					// Daily-track rows take poster as the tile image and url as the file name.
					if(cursor.moveToFirst()){
						do{			
							pts = new PlayTileSource();
							pts.mImageUrl = cursor.getString(cursor.getColumnIndex("poster"));
							pts.mType = PlayTileSource.Type.TYPE_MP3OTD; //mp3 of the day
							pts.mAlbumName = cursor.getString(cursor.getColumnIndex("album"));
							pts.mArtistName = cursor.getString(cursor.getColumnIndex("artist"));
							pts.mSongName = cursor.getString(cursor.getColumnIndex("songtitle"));
							pts.mFileName = cursor.getString(cursor.getColumnIndex("url"));

							list.add(pts);
						} while (cursor.moveToNext());
						// The mp3 list reaches the adapter at once.
						mAdapter.updateMp3OTD(list);
					}
					// An empty result counts as loaded too, so it does not hold back the CDLP
					// tiles in the combined update below.
					mMp3OTDReady = true;
					mMp3OTDList = list;
					break;
				case 19:
				    // Album rows take the thumbnail column as image and title as album name. The
				    // ready flag is set only when there is at least one row, so an empty album
				    // table leaves the combined update below waiting.
				    if (cursor.moveToFirst()) {
				        // For each row in the result set
				        do {

				        	pts = new PlayTileSource();										
							pts.mImageUrl = cursor.getString(cursor.getColumnIndex("tmb"));
							pts.mType = PlayTileSource.Type.TYPE_CDLP; //CDLP
							pts.mAlbumName = cursor.getString(cursor.getColumnIndex("title"));
							pts.mArtistName = cursor.getString(cursor.getColumnIndex("artist"));
							pts.mFileName = cursor.getString(cursor.getColumnIndex("url"));
							
							list.add(pts);
				        } while (cursor.moveToNext());
				        mCDLPReady = true;
				        mCDLPList = list;
				    }
					break;
				case 20:
					// Only the lookup that brings the counter to zero clears the loading tile and
					// opens the song list from the first row; earlier completions are dropped.
					mCDLPClicks --;
					if(mCDLPClicks == 0){
						mAdapter.setLoadingTile(-1);

						if (cursor.moveToFirst())
					    {
							String albumName = cursor.getString(cursor.getColumnIndex("album"));
							String artistName = cursor.getString(cursor.getColumnIndex("artist"));
							String albumImageUrl= cursor.getString(cursor.getColumnIndex("poster"));
							
							Intent intent = new Intent(mContext, SongListActivity.class);
							intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
							intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", artistName);
							intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", albumName);
							intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", albumImageUrl);
							intent.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
							
		            		((Activity) mContext).startActivityForResult(intent, SONG_ACTITIVY_RESULT_CODE);
					    }
					}
					break;
			}
			// Runs after every completed query once both feeds have loaded, so the adapter gets
			// both stored lists again, even after a show lookup.
			if(mCDLPReady && mMp3OTDReady){
				mAdapter.updateCDLP(mCDLPList);
				mAdapter.updateMp3OTD(mMp3OTDList);
			}
		}
	}
	
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case SyncService.STATUS_FINISHED: {
            if(resultData != null){
            	final int method_id =  resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
	            switch (method_id) {
	            	case SyncService.GET_CDLP:
						queryCDLP();
						break;
					case SyncService.GET_MP3_OF_THE_DAY:
						queryMp3OTD();
						break;
	            	case SyncService.GET_CDLP_SHOWS:
	            		queryCDLPShow();
	            		break;
	            	case SyncService.REQUEST_LOCAL_MUSIC_SOURCES:
	            		long refreshRate = updateMusicSources(resultData);
	            		requestRemoteMusicSourcesConfigIfNeeded(refreshRate);
	            		break;
	            	case SyncService.REQUEST_REMOTE_MUSIC_SOURCES:
	            		updateMusicSources(resultData);
	            		break;
	         	}
            }
            break;
        }
        default: {
            break;
        }
        }
    }
    
	/**
	 * Requests the remote config when the stored config URL differs, ignoring case, from the
	 * current one in Globals, or when more than refreshRate ms have passed since the last refresh.
	 * With refreshRate 3,600,000 and a refresh two hours ago, it requests. With refreshRate 0, as
	 * returned after a failed update, any elapsed time above zero requests.
	 */
	private void requestRemoteMusicSourcesConfigIfNeeded(long refreshRate) {
	    long refreshedOn = PreferenceStore.getConfigRefreshedOn(mContext);
	    String configLastUrl = PreferenceStore.getConfigLastUrl(mContext);
	    
	    if(!(StringUtil.equalsIgnoreCase(configLastUrl,  Globals.getConfigFileUrl()))
	    	|| ((System.currentTimeMillis()-refreshedOn) > refreshRate)){
		    if(Logger.D){
	  		  Logger.d(TAG, "Music Config requested refreshRate=" + refreshRate + "(ms)");
	  	  }
		  	ServiceHelper.getServiceHelper(mContext).requestRemoteMusicSources(mReceiver);	    
	    } else {
	    	
		    if(Logger.D){
		  		  Logger.d(TAG, "Music Config no refresh required refreshRate=" + refreshRate + "(ms)");
		  	  }
	    }
	}
	
	/**
	 * Applies a music source config from a sync result and returns its refresh rate in ms, or 0
	 * when the bundle holds an error or no config. Incoming sources are kept only if their id maps
	 * to a non-null display name in mSupportedSourceMap, which is filled from the current source
	 * list; with no current list, the incoming list itself becomes the accepted set. The filtered
	 * list replaces both the global and local lists, and then fetchContent reloads both feeds.
	 */
	private long updateMusicSources(Bundle resultData){
		long refreshRate = 0;
		
		ErrorData errData = ErrorData.createFromBundle(resultData);
		if(errData == null) {
			MusicSourceConfig musicSourcesConfig = (MusicSourceConfig)resultData.getParcelable("data");
			if(musicSourcesConfig != null) {
				refreshRate = musicSourcesConfig.getRefreshRateMS();
				ArrayList<MusicSource> musicSources = musicSourcesConfig.getMusicSources();		
				if (mSupportedSourceMap == null) {
					mSupportedSourceMap = new HashMap<String, String>();
				}
				if (mMusicSource == null) {
					mMusicSource = musicSources;
				}

				// Populate map with supported sources.
				for (MusicSource p : mMusicSource) {
					mSupportedSourceMap.put(p.getId(), p.getDisplayName());
				}

				// Search and pick only supported sources to display.
				ArrayList<MusicSource> filteredSources = new ArrayList<MusicSource>();
				for(MusicSource p : musicSources) {
					if(mSupportedSourceMap.get(p.getId()) != null) {
						filteredSources.add(p);
					}
				}
				//Save Globally
				Globals.setMusicSources(filteredSources);
				this.mMusicSource = filteredSources;

				fetchContent();
			}
		}
		return refreshRate;
	}
	    
	    /**
	     * Fling gestures are reported as unhandled, so the touch listener passes them on to the
	     * grid.
	     */
	    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            return false;
	        }
	    }
}
