/*
 * Shows a list of SHOUTcast browse categories and a search box, and opens a station or genre
 * activity for the chosen entry, passing a source-type byte and optional search text. Each child
 * activity is started with the same request code, and when one returns RESULT_OK this activity
 * also returns RESULT_OK and finishes, so success passes back up the chain. The player callbacks
 * inherited from PlayerActivity show the media banner, the now-playing drawer and the overlay
 * while music is playing or paused, and hide them when playback completes. createView, run from
 * onCreate, wires the drawer and banner to mPlayerService, and onPlayerServiceBound wires them
 * again.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;

import java.util.ArrayList;

public class ShoutcastExplorerActivity extends PlayerActivity
{
	
	
	private ListView mShoutcastExplorerListView;
	/**
	 * Read from the launching intent's SOURCE_TYPE extra and left at 0 when the intent has no
	 * extras; here it only picks the header title.
	 */
	private byte mSourceType;
	private TitleBarView mTitleBarView;
	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
	private View mDummyOverlay;
	private MediaBannerView mMediaBannerView;
	private NowPlayingInfo mNowPlayingInfo;
	private EditText mSearchBox;
	
	/**
	 * Extra key that onCreate reads from its own intent and launchStationActivity writes into each
	 * child intent.
	 */
	public static final String SOURCE_TYPE = "com.garrobex.mobile.playMusic.extra.SOURCE_TYPE";

	/**
	 * Each index constant below matches the position of its column name in PROJECTION, for example
	 * NAME = 5 points at "name"; "_id" at index 0 has no constant.
	 */
	public interface GenreQuery
	{
		public static final String[] PROJECTION =
			{
				"_id", // 0
				"id", // 1
				"parentid", // 2
				"haschildren", // 3
				"childrencount", // 4
				"name", // 5

			};

		public static final int GENRE_ID = 1;

		public static final int PARENT_ID = 2;

		public static final int HAS_CHILDREN = 3;

		public static final int CHILDREN_COUNT = 4;

		public static final int NAME = 5;

	}
	
	/**
	 * Only a RESULT_OK from a SHOUTCAST_CATEGORY request sets this activity's result and finishes
	 * it; any other result leaves the category list open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode)
		{
		case Activity.RESULT_OK:
			switch (requestCode)
			{
			case Constants.SHOUTCAST_CATEGORY:
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Pause handling goes to the drawer only while it is open.
	 */
	@Override
	protected void onPaused()
	{
		if (mNowPlayingSlidingDrawer.isOpened())
		{
			mNowPlayingSlidingDrawer.onPaused();
		}
	}
	
	/**
	 * createView passed mPlayerService to the drawer and banner as it stood at creation, so the
	 * bound service is handed to both again here.
	 */
	@Override
	protected void onPlayerServiceBound()
	{
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mMediaBannerView.setPlayerService(mPlayerService);
		if (mNowPlayingSlidingDrawer.isOpened())
		{
			mNowPlayingSlidingDrawer.onPlayerServiceBound();
		}
		// The banner, drawer and overlay become visible only when music is loaded, now-playing
		// data is available and the player is playing or paused; otherwise their visibility is
		// left unchanged.
		if (MusicUtils.isMusicLoaded())
		{
			if (mNowPlayingInfo.isDataAvailable())
			{
				if (mMediaBannerView != null)
				{
					if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
					{
						mMediaBannerView.showMediaBanner();
						mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
						mDummyOverlay.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	@Override
	protected void onPlaybackComplete()
	{
		if (mNowPlayingSlidingDrawer.isOpened())
		{
			mNowPlayingSlidingDrawer.onPlaybackComplete();
		}
		// Banner, drawer and overlay are hidden together so the overlay never stays visible
		// without the drawer.
		if (mMediaBannerView != null)
		{
			mMediaBannerView.hideMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.GONE);
			mDummyOverlay.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPlaybackProgress()
	{
		// The spinner shown here stays up until onReadyToPlay hides it.
		mTitleBarView.showSpinner();
	}
	
	@Override
	protected void onReadyToPlay()
	{
		if (mNowPlayingSlidingDrawer.isOpened())
		{
			mNowPlayingSlidingDrawer.onReadyToPlay();
		}
		mTitleBarView.hideSpinner();
		// Now-playing data is refreshed before the banner is shown so it matches the track that is
		// ready.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mMediaBannerView != null)
		{
			mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load source type to get category
		Bundle extra = getIntent().getExtras();
		// The source type must be read before createView, because createView uses it to set the
		// header text.
		if (extra != null)
			mSourceType = extra.getByte(SOURCE_TYPE);
		
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		
		// The layout must be set before createView, which looks up every view by id.
		setContentView(R.layout.activity_shoutcast_template);

		createView();
		
		
		MetricsApplication.pageview("Music from SHOUTcast");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshed on each resume so the banner reflects playback that changed while this
		// activity was in the background.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		if (MusicUtils.isMusicLoaded())
		{
			if (mNowPlayingInfo.isDataAvailable())
			{
				if (mMediaBannerView != null)
				{
					if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
					{
						mMediaBannerView.showMediaBanner();
						mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
						mDummyOverlay.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void createView()
	{
		// Each row shows one category label, and the click listener below matches that label text
		// to choose where to go.
		final ArrayList<String> listContent = ShoutcastUtils.getCategoryList();
		mShoutcastExplorerListView = (ListView) findViewById(android.R.id.list);
		mShoutcastExplorerListView.setAdapter(new ArrayAdapter<String>(this, R.layout.shoutcast_source_row, R.id.source_name, listContent));

		TextView header = (TextView) findViewById(R.id.source_header);
		header.setText(ShoutcastUtils.getCategoryTitle(mSourceType));
		
		RelativeLayout rlSearchContainer = (RelativeLayout)findViewById(R.id.shoutcast_search_container);
		rlSearchContainer.setVisibility(View.VISIBLE);
		View shoutcastNotice = findViewById(R.id.shoutcast_notice_container);
		shoutcastNotice.setVisibility(View.VISIBLE);
		
		mSearchBox = (EditText)findViewById(R.id.line1);
		final ImageButton search = (ImageButton)findViewById(R.id.search);
		mSearchBox.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// A key event with action 0 and key code 66 triggers a simulated click on the
				// search button and returns that click's result; every other key returns false and
				// is not consumed.
				if(event.getAction() == 0 && keyCode == 66)
					return search.performClick();
				else
					return false;
			}
		});
		
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String searchText = mSearchBox.getText().toString();
				// Null or empty text does nothing; otherwise the soft keyboard is hidden before
				// the station screen opens.
				if (!StringUtil.isNullOrEmpty(searchText))
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
					// Search uses source type 7, and the typed text goes into the child intent as
					// the search key.
					launchStationActivity(ShoutcastStationActivity.class, (byte) 7, searchText);
				}
			}
		});
		
		mShoutcastExplorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           public void onItemClick(AdapterView<?> parent, View view,
	               int position, long id) {
	             String categoryName = (String)parent.getItemAtPosition(position);
	             onCategory(categoryName);
	           }
	         });
		
		mTitleBarView = (TitleBarView) findViewById(R.id.shoutcast_list_title);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, R.string.titlebar_shoutcast, false);
		
		// Publishes this activity's title bar through a static field of Globals, replacing any
		// earlier value.
		Globals.sTitleBarView = mTitleBarView;
		
		mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer)  findViewById(R.id.media_drawer);
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mDummyOverlay = findViewById(R.id.dummyunderlay);
		mMediaBannerView = (MediaBannerView) findViewById(R.id.shoutcast_list_media_banner);
		mMediaBannerView.setPlayerService(mPlayerService);
		// Tapping the banner's media link toggles the drawer between open and closed.
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				if (mNowPlayingSlidingDrawer.isOpened())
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
			public void onClick(View v)
			{
				launchShareActivity();
			}
		});

		mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// If pause or play throws, the exception is swallowed and updatePlayPause is
				// skipped, so the button keeps its old state.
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
					// Playback toggle failures are ignored
				}
			}
		});
		
	}
	
	/**
	 * Compares the tapped label with string resources. Genre opens ShoutcastGenreActivity with
	 * type 3, and the others open ShoutcastStationActivity; for example, the top 500 label
	 * launches it with type 2. A label that matches none of these does nothing.
	 */
	private void onCategory(String categoryName)
	{
		if(categoryName.equals(getString(R.string.shoutcast_browse_featured)))
		{
			launchStationActivity(ShoutcastStationActivity.class, (byte) 1);
		}
		else if (categoryName.equals(getString(R.string.shoutcast_browse_top_500)))
		{
			launchStationActivity(ShoutcastStationActivity.class, (byte) 2);
		}
		else if (categoryName.equals(getString(R.string.shoutcast_browse_genre)))
		{
			launchStationActivity(ShoutcastGenreActivity.class, (byte) 3);
		}
		else if (categoryName.equals(getString(R.string.shoutcast_browse_favorite)))
		{
			launchStationActivity(ShoutcastStationActivity.class, (byte) 4);
		}
		else if (categoryName.equals(getString(R.string.shoutcast_browse_recent)))
		{
			launchStationActivity(ShoutcastStationActivity.class, (byte) 5);
		}
	}
	
	/**
	 * Every launch uses request code SHOUTCAST_CATEGORY, which is what lets onActivityResult pass
	 * a child's success back up.
	 */
	private void launchStationActivity(Class<?> classToLaunch, byte sourceType, String searchKey)
	{
		Intent intent = new Intent(this, classToLaunch);
		intent.putExtra(SOURCE_TYPE, sourceType);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.SEARCH_KEY", searchKey);
		startActivityForResult(intent, Constants.SHOUTCAST_CATEGORY);
	}
	
	private void launchStationActivity(Class<?> classToLaunch, byte sourceType)
	{
		// Category browsing sends a null search key.
		launchStationActivity(classToLaunch, sourceType, null);
		
	}
	/**
	 * The search key moves focus to the search box. Back with no repeat closes an open drawer
	 * instead of leaving the screen. Both cases return true, and every other key goes to the
	 * superclass.
	 */
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			mSearchBox.requestFocus();
		}
		else if (mNowPlayingSlidingDrawer.isOpened() && (keyCode == KeyEvent.KEYCODE_BACK) 
         && event.getRepeatCount() == 0) 
		{
			mNowPlayingSlidingDrawer.close();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event); 
		}
	    return ret;
	}

}
