/*
 * Shows a scrolling grid of tiles built from two content sets, album tiles and mp3-of-the-day
 * tiles, and opens a song list when a tile is tapped. Each set is read from the content provider,
 * or first re-synced through the service when its stored timestamp is over a day old. Service
 * replies come back through a detachable receiver held in a State object that is retained across
 * configuration changes. A posted Runnable slowly scrolls the grid up and down through a reflected
 * smoothScrollBy; touch and fling stop it, and idle time or reaching either end restarts it. A
 * media banner appears while the player is playing or paused.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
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
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	private static final String TAG = MusicActivity.class.getSimpleName();
	/**
	 * Request code for SongListActivity launches; onActivityResult finishes this activity when
	 * that request returns RESULT_OK.
	 */
	private static final int SONG_ACTITIVY_RESULT_CODE = 1;

	/**
	 * Column layout for show rows; each index constant is the position of its column in
	 * PROJECTION, and needsRefresh reads TIMESTAMP (7) by that position.
	 */
	public interface ShowQuery {
		String[] PROJECTION = {
				"_id", "artist", "album", "songtitle", "poster",
				"tmb", "url", "timestamp",
		};

		int ARTIST = 1;
		int ALBUM = 2;
		int SONGTITLE = 3;
		int POSTER = 4;
		int THUMBNAIL = 5;
		int URL = 6;
		int TIMESTAMP = 7;
	}

	private ServiceHelper mServiceHelper;
	private MediaBannerView mMediaBannerView;
	private TitleBarView mTitleBarView;
	private GridView mTileView;
	private ArrayList<MusicSource> mMusicSource;
	private PlayTileAdapter mAdapter;
	private ImageView mInfoImage;
	private ImageView mTutorialScreen;
	/**
	 * Auto-scroll direction: true scrolls toward the end of the grid, false back toward the start;
	 * onScroll flips it at each end.
	 */
	private boolean down = false;
    /**
     * Tile size in pixels from R.dimen.play_tile_dim, used both as row height and column width.
     */
    private double mItemHeight;
    
	private NotifyingAsyncQueryHandler mQueryHandler;
	private State mState;
	private NowPlayingInfo mNowPlayingInfo;
	/**
	 * Set once a query has loaded rows for its set; CDLP rows reach the adapter only when both
	 * flags are true, at the end of onQueryComplete.
	 */
	private boolean mCDLPReady = false;
	private boolean mMp3OTDReady = false;
	private List<PlayTileSource> mCDLPList;
	private List<PlayTileSource> mMp3OTDList;
	private Handler mHandler = new Handler();
	/**
	 * AbsListView.smoothScrollBy found by reflection in onCreate; when it stays null the
	 * auto-scroller does nothing.
	 */
	private Method mSmoothScrollBy;
	private int offset = -1;
	private String mSelectedAlbumName;
	private HashMap<String,String> mSupportedSourceMap;
	/**
	 * Columns per row, from display width divided by tile size; the auto-scroller uses it to count
	 * rows.
	 */
	private int mItemsPerRow = 0;
	/**
	 * True only while the grid is not being touched or flung; the auto-scroller scrolls only when
	 * this is set.
	 */
	private boolean mIdle = false;
	private int mCDLPClicks = 0;

	@Override
	protected void onDestroy() {
		// Detaches this activity from the retained receiver so replies arriving after destruction
		// reach no dead activity; a recreated activity re-attaches it.
		if (mState != null && mState.mReceiver != null) {
			mState.mReceiver.setReceiver(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ACTFLOW", "onCreate for : "+ getClass().getName());

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// A State retained through onRetainNonConfigurationInstance keeps the same receiver, so
		// service requests started before a rotation still report back.
		mState = (State) getLastNonConfigurationInstance();

		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

		mServiceHelper = ServiceHelper.getServiceHelper(getApplicationContext());

		// Must run before fetchContent, which hides mInfoImage and needs the views to exist.
		setupView();

		mMusicSource = Globals.getMusicSources();

		// mState must exist before fetchContent and requestLocalMusicSources below, since both
		// pass mState.mReceiver.
		if (mState == null) {
			resetState();
		} else {
			mState.mReceiver.setReceiver(this);
		}

		// smoothScrollBy is looked up by reflection for the auto scroller
		Method[] m = AbsListView.class.getDeclaredMethods();
		for (Method mt : m) {
			if (mt.getName().equals("smoothScrollBy")) {
				mSmoothScrollBy = mt;
				break;
			}
		}

		// if content might need a refresh
		if (Globals.getMusicSources() != null) {
			fetchContent();
		}

		// Its result arrives as REQUEST_LOCAL_MUSIC_SOURCES in onReceiveResult, which filters the
		// sources and may chain a remote config request.
		ServiceHelper.getServiceHelper(this).requestLocalMusicSources(mState.mReceiver);
		
		mItemHeight = getResources().getDimension(R.dimen.play_tile_dim);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Example: a 480 px wide display with 150 px tiles gives 480 / 150 = 3.2, truncated to 3
        // per row.
        mItemsPerRow = (int)(display.getWidth() / mItemHeight);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always sets mState, so this re-attaches the receiver that onDestroy of an
		// earlier instance may have cleared; resetState covers a missing one.
		if ((mState != null) && (mState.mReceiver != null)) {
			mState.mReceiver.setReceiver(this);
		} else {
			resetState();
		}

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// The banner appears only when music is loaded, now-playing data exists and the player is
		// playing or paused.
		if ((MusicUtils.isMusicLoaded()) && (mNowPlayingInfo.isDataAvailable()) && (mMediaBannerView != null)) {
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
				mMediaBannerView.showMediaBanner();
			}
		}

		Globals.setSelectedTab(Constants.PLAY_TAB);

		mTitleBarView.setSelectedTab();

		if (ProfileManager.get(getApplicationContext()).isAuthenticated()) {
			mInfoImage.setVisibility(View.GONE);
		}
		
		mIdle = true;
		// Removing before posting keeps a single auto-scroller pending, so resuming twice never
		// doubles the scroll.
		mHandler.removeCallbacks(mAutoScroller);
		mHandler.post(mAutoScroller);
	}

	private void fetchContent() {
		mInfoImage.setVisibility(View.GONE);

		// Each set either asks the service to sync, and waits for the finished reply to query, or
		// is queried from the provider at once; the ready flag is cleared while a sync is
		// outstanding.
		if (needsRefresh("cdlp")) {
			mServiceHelper.requestCDLP(mState.mReceiver);
			mCDLPReady = false;
		} else {
			queryCDLP();
		}

		if (needsRefresh("mp3otd")) {
			mServiceHelper.requestMp3OfTheDay(mState.mReceiver);
			mMp3OTDReady = false;
		} else {
			queryMp3OTD();
		}
	}

	private void setupView() {
		setContentView(R.layout.activity_play);

		mInfoImage = (ImageView) findViewById(R.id.play_info_button);
		mInfoImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTutorial();
			}
		});

		mTutorialScreen = (ImageView) findViewById(R.id.play_tutorial_screen);
		mTutorialScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		mTileView = (GridView) findViewById(R.id.play_tile_grid);

		mAdapter = new PlayTileAdapter(getApplicationContext());

		mTileView.setAdapter(mAdapter);
		mTileView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);

		mTileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long item) {
				
				// Any tap stops auto-scrolling; it only restarts after the grid next goes idle or
				// hits an end.
				mHandler.removeCallbacks(mAutoScroller);

				PlayTileSource play = (PlayTileSource) mTileView.getItemAtPosition(position);

				mAdapter.setSelectedTile(position);
				mAdapter.notifyDataSetChanged();
				view.setSelected(true);

				switch (play.mType) {
					// CDLP tile
					case PlayTileSource.Type.TYPE_CDLP:
						int loadingTile = mAdapter.getLoadingTile();
						// Tapping the tile the adapter marks as loading does nothing; the CDLP
						// file name is passed as the CDLP_URL extra.
						if (loadingTile != position) {
							Intent gotoSongs = new Intent(PlayActivity.this, SongListActivity.class);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", play.mArtistName);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", play.mAlbumName);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", play.mImageUrl);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.CDLP_URL", play.mFileName);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
							startActivityForResult(gotoSongs,SONG_ACTITIVY_RESULT_CODE);
						}
						break;
	
					// mp3 of the day tile
					case PlayTileSource.Type.TYPE_MP3OTD:
						Intent intent = new Intent(PlayActivity.this, SongListActivity.class);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 3);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", getApplicationContext().getResources().getString(
								R.string.mp3oftheday));
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
						intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_URL", play.mFileName);
						startActivityForResult(intent,SONG_ACTITIVY_RESULT_CODE);
						break;
				}
			}
		});
		
		mTileView.setLayoutAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}	
			// Auto-scrolling may start only after the grid's layout animation ends; the info
			// button appears then for users who are not signed in.
			public void onAnimationEnd(Animation animation){
				if (!ProfileManager.get(getApplicationContext()).isAuthenticated()) {
					mInfoImage.setVisibility(View.VISIBLE);
				}
				
				mIdle = true;
			}
		});
	
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN goes straight to the grid; other events go to the gesture detector,
                // and returning false lets the grid handle the event too.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                	mTileView.onTouchEvent(event);
                } else {
                	if (gestureDetector.onTouchEvent(event)) {
                		return true;
                	}
                }
                return false;
			}
		};
		
		mTileView.setOnTouchListener(gestureListener);
		mTileView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState) {
					// After scrolling stops, auto-scroll resumes 2000 ms later; touch scroll and
					// fling cancel any pending run and clear mIdle.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mHandler.removeCallbacks(mAutoScroller);
						mIdle = true;
						mHandler.postDelayed(mAutoScroller, 2000l);
						Log.v("PlayerActivity", "touch scroll!!");
						break;
					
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
					
			// Reaching the top sets the direction downward and reaching the bottom sets it upward,
			// each rescheduling the scroller 3000 ms out; as onScroll fires repeatedly at an end,
			// each call pushes that delay back.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((totalItemCount > 0) && (firstVisibleItem == 0)) {
					down = true;
					mHandler.removeCallbacks(mAutoScroller);
					mHandler.postDelayed(mAutoScroller, 3000l);
				} else if ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
					down = false;
					mHandler.removeCallbacks(mAutoScroller);
					mHandler.postDelayed(mAutoScroller, 3000l);
				}
			}
		});

		mTitleBarView = (TitleBarView) findViewById(R.id.play_title);
		Globals.sTitleBarView = mTitleBarView;
		mMediaBannerView = (MediaBannerView) findViewById(R.id.play_tab_media_banner);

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
	
	}

	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}

	/**
	 * Reads the first row of the set's table and returns true when there are no rows or that row's
	 * fetch timestamp is more than one day (86,400,000 ms) old; for example a timestamp 90,000,000
	 * ms in the past needs a refresh, one 3,600,000 ms old does not. The cursor is closed on both
	 * paths.
	 */
	private boolean needsRefresh(String showTag) {

		String[] projection = null;
		Uri contentType = null;
		String where = null;
		String[] args = null;
		String sortOrder = null;
		int fieldId = -1;

		// Album table timestamp is read at column 5 of AlbumListActivity.AlbumQuery.PROJECTION,
		// sorted by title.
		if (showTag.equals("cdlp")) {
			projection = AlbumListActivity.AlbumQuery.PROJECTION;
			contentType = Contract.Album.CONTENT_URI;
			sortOrder = "title";
			fieldId = 5;
		}

		if (showTag.equals("mp3otd")) {
			projection = ShowQuery.PROJECTION;
			contentType = Contract.Show.CONTENT_URI;
			where = "tag = ? ";
			args = new String[] { "mp3otd" };
			sortOrder = "album COLLATE LOCALIZED ASC";
			fieldId = ShowQuery.TIMESTAMP;
		}

		Cursor cursor = getContentResolver().query(contentType, projection, where, args, sortOrder);

		boolean refresh = true;

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			long fetchedOn = cursor.getLong(fieldId);
			cursor.close();

			// check if last fetch was before 1 day
			if (fetchedOn < System.currentTimeMillis() - (1000 * 60 * 60 * 24)) {
				refresh = true;
			} else {
				refresh = false;
			}

		} else {
			cursor.close();
			refresh = true;
		}

		return refresh;
	}

	private void queryMp3OTD() {
		// Token 0 marks mp3-of-the-day rows in onQueryComplete.
		mQueryHandler.startQuery(0, Contract.Show.CONTENT_URI, null, "tag = ? ", new String[] { "mp3otd" }, null);
	}

	private void queryCDLP() {
		// Token 19 marks album rows in onQueryComplete, sorted by title.
		mQueryHandler.startQuery(19, Contract.Album.CONTENT_URI, null, null, null, "title");
	}

	private void queryCDLPShow() {
		// Token 20 loads the shows tagged cdlp for mSelectedAlbumName; onQueryComplete opens the
		// first one.
		mQueryHandler.startQuery(20, Contract.Show.CONTENT_URI, null, "tag = ? AND album = ?", new String[] {
				"cdlp", mSelectedAlbumName }, null);
	}

	/**
	 * Asks the service for remote sources when the stored config URL differs, case-insensitively,
	 * from the current one, or when more than refreshRate ms have passed since the last refresh.
	 * Example: refreshRate 3,600,000 and a refresh two hours ago gives 7,200,000 > 3,600,000, so a
	 * request is made; a refreshRate of 0 requests on any later call.
	 */
	private void requestRemoteMusicSourcesConfigIfNeeded(long refreshRate) {
		long configRefreshedOn = PreferenceStore.getConfigRefreshedOn(this);
		String configLastUrl = PreferenceStore.getConfigLastUrl(this);

		boolean requestConfig = false;

		if (StringUtil.equalsIgnoreCase(configLastUrl, Globals.getConfigFileUrl())) {
			if ((System.currentTimeMillis() - configRefreshedOn) <= refreshRate) {
				requestConfig = false;
			} else {
				requestConfig = true;
			}
		} else {
			// Url changed, request new config
			requestConfig = true;
		}

		if (requestConfig) {
			if (Logger.D) {
				Logger.d(TAG, "Music Config requested refreshRate=" + refreshRate + "(ms)");
			}
			ServiceHelper.getServiceHelper(this).requestRemoteMusicSources(mState.mReceiver);
		} else {
			if (Logger.D) {
				Logger.d(TAG, "Music Config no refresh required refreshRate=" + refreshRate + "(ms)");
			}
		}
	}

	/**
	 * Returns the config's refresh rate in ms, or 0 when the bundle holds an error or no config.
	 * On success it keeps only new sources whose ids were already known, publishes them to Globals
	 * and refetches content.
	 */
	private long updateMusicSources(Bundle resultData) {

		long refreshRate = 0;

		ErrorData errData = ErrorData.createFromBundle(resultData);
		if (errData == null) {
			Parcelable parcelable = resultData.getParcelable("data");
			MusicSourceConfig musicSourcesConfig = (MusicSourceConfig) parcelable;
			if (musicSourcesConfig != null) {

				refreshRate = musicSourcesConfig.getRefreshRateMS();
				ArrayList<MusicSource> newSources = musicSourcesConfig.getMusicSources();

				if (mSupportedSourceMap == null) {
					mSupportedSourceMap = new HashMap<String, String>();
				}
				// When nothing is known yet, the incoming list seeds the supported ids, so the
				// first config accepts all its own sources.
				if (mMusicSource == null) {
					mMusicSource = newSources;
				}

				// The map only grows from the current list, so later configs can drop ids but
				// never add ones not seen before. Example: known {a, b}, new {b, c} keeps only b.
				for(MusicSource source : mMusicSource) {
					mSupportedSourceMap.put(source.getId(), source.getDisplayName());
				}

				ArrayList<MusicSource> musicSources = new ArrayList<MusicSource>();

				for (MusicSource source : newSources) {
					if (mSupportedSourceMap.get(source.getId()) != null) {
						musicSources.add(source);
					}
				}

				Globals.setMusicSources(musicSources);
				mMusicSource = musicSources;
				fetchContent();
			}
		}

		return refreshRate;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Only STATUS_FINISHED replies are handled here; other codes fall through after the
		// superclass has seen them.
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
			// request finished
			case SyncService.STATUS_FINISHED: {

				if (resultData != null) {
					int id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
					switch (id) {
						// mp3 of the day
						case SyncService.GET_MP3_OF_THE_DAY:
							queryMp3OTD();
							break;

						// CDLP
						case SyncService.GET_CDLP:
							queryCDLP();
							break;

						// shows by album
						case SyncService.GET_CDLP_SHOWS:
							queryCDLPShow();
							break;

						// remote music sources
						case SyncService.REQUEST_LOCAL_MUSIC_SOURCES: {
							// The refresh rate from the local config decides whether to chain a
							// remote config request.
							long refreshRate = updateMusicSources(resultData);
							requestRemoteMusicSourcesConfigIfNeeded(refreshRate);
						}
							break;

						// local music sources
						case SyncService.REQUEST_REMOTE_MUSIC_SOURCES: {
							// A remote config updates sources but starts no further request, which
							// ends the chain.
							updateMusicSources(resultData);
						}
							break;

					}
				}
			}
				break;
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

		if (cursor != null) {

			// The activity takes over the cursor's lifecycle, so it is not closed here.
			startManagingCursor(cursor);

			List<PlayTileSource> list = new ArrayList<PlayTileSource>();
			PlayTileSource pts = null;

			switch (token) {
				case 0:

					// An empty cursor leaves the set's ready flag and list unchanged, so the
					// adapter keeps its previous tiles.
					if (cursor.moveToFirst()) {
						do {
							pts = new PlayTileSource();
							pts.mImageUrl = cursor.getString(cursor.getColumnIndex("poster"));
							pts.mType = PlayTileSource.Type.TYPE_MP3OTD;
							pts.mAlbumName = cursor.getString(cursor.getColumnIndex("album"));
							pts.mArtistName = cursor.getString(cursor.getColumnIndex("artist"));
							pts.mSongName = cursor.getString(cursor.getColumnIndex("songtitle"));
							pts.mFileName = cursor.getString(cursor.getColumnIndex("url"));
							list.add(pts);

						} while (cursor.moveToNext());

						mMp3OTDReady = true;
						// Mp3-of-the-day tiles are pushed at once; album tiles wait below until
						// both sets are ready.
						mAdapter.updateMp3OTD(list);
						mMp3OTDList = list;
					}
					break;

				case 19:
					if (cursor.moveToFirst()) {
						do {
							pts = new PlayTileSource();
							pts.mImageUrl = cursor.getString(cursor.getColumnIndex("tmb"));
							pts.mType = PlayTileSource.Type.TYPE_CDLP;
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
					// Only the reply that brings the counter to zero clears the loading tile and
					// opens the first matching show in SongListActivity.
					mCDLPClicks--;
					if (mCDLPClicks == 0) {
						mAdapter.setLoadingTile(-1);
						if (cursor.moveToFirst()) {

							String albumName = cursor.getString(cursor.getColumnIndex("album"));
							String artistName = cursor.getString(cursor.getColumnIndex("artist"));
							String albumImageUrl = cursor.getString(cursor.getColumnIndex("poster"));

							Intent gotoSongs = new Intent(this, SongListActivity.class);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", artistName);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", albumName);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", albumImageUrl);
							gotoSongs.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
							startActivityForResult(gotoSongs, SONG_ACTITIVY_RESULT_CODE);
						}
					}
					break;
			}

			// Both lists are pushed together once both sets have loaded, after any query including
			// token 20.
			if (mCDLPReady && mMp3OTDReady) {
				mAdapter.updateCDLP(mCDLPList);
				mAdapter.updateMp3OTD(mMp3OTDList);
			}

		}
	}

	/**
	 * Holds the result receiver so it outlives a configuration change; its Handler is created on
	 * the thread that builds the State.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver;

		public State() {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}
	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * onFling returns false, so the detector reports no event handled and the touch listener
	 * always returns false for non-down events.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
			
		}
	}
	
	private Runnable mAutoScroller = new Runnable() {
		public void run() {
			if (mSmoothScrollBy != null){
				
				// Rows are the ceiling of items per row; example: 10 items at 3 per row gives 10 %
				// 3 = 1 > 0, so 10 / 3 + 1 = 4 rows.
				int items = mTileView.getCount();
				int rows = 0;
				if (items%mItemsPerRow > 0) {
					rows = items/mItemsPerRow + 1;
				} else {
					rows = items/mItemsPerRow;
				}
				
				Log.v("PlayerActivity", "rows = " + rows);
				
				// Adds two rows of slack to the content height; with 4 rows of 150 px this is 900
				// px.
				int realHeight = (int)((rows+2) * mItemHeight);
				
				if(down){
					// Distance is content height minus visible height plus one row: a 400 px grid
					// gives 900 - (400 + 150) = 350 px down, and the upward branch gives -350 px.
					offset = (int)(realHeight - (mTileView.getHeight() + mItemHeight));
					down = true;
				} else{
					offset = (int)(mTileView.getHeight() + mItemHeight - realHeight);
					down = false;
				}
				
				if (mIdle) {
					try {
						// Scrolls by the distance over 80,000 ms, a slow drift; any reflection
						// error is printed and the scroll skipped.
						mSmoothScrollBy.invoke(mTileView, offset, 80000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops auto-scrolling while the activity is not in the foreground; onResume posts it
		// again.
		mHandler.removeCallbacks(mAutoScroller);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the State to the next instance after a configuration change, read back by
		// getLastNonConfigurationInstance in onCreate.
		return mState;
	}
	
	private void showTutorial(){
		mTutorialScreen.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPlayerServiceBound() {
		// Same banner check as onResume, repeated because the player service may bind only after
		// onResume has run.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if ((MusicUtils.isMusicLoaded()) && (mNowPlayingInfo.isDataAvailable()) && (mMediaBannerView != null)) {
			if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
				mMediaBannerView.showMediaBanner();
			}
		}
	}

	@Override
	protected void onPlaybackComplete(){
		if (mMediaBannerView != null) {
			mMediaBannerView.hideMediaBanner();
		}
	}
	
	@Override
	protected void onPlaybackProgress(){
		mTitleBarView.showSpinner();
	}

	@Override
	protected void onReadyToPlay(){
		// Unlike onResume, the banner is shown here without checking play state, once the player
		// reports it is ready.
		mTitleBarView.hideSpinner();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mMediaBannerView != null) {
			mMediaBannerView.showMediaBanner();
		}
	}
	
	@Override
	protected void onMediaStateChanged(String label){
		mMediaBannerView.setNowPlayingLable(label);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		switch (reqCode) {
			case SONG_ACTITIVY_RESULT_CODE:
				// A song list closed with RESULT_OK also closes this activity; other results leave
				// it open.
				if(resCode == RESULT_OK) {
					finish();
				}
				break;
		}
	}
	
}// class
