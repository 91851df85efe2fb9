/*
 * The main screen: a ViewPager of five tabs with a row of tab icons, plus a media banner and a
 * now-playing drawer above the pages. Every page change passes through onPageSelected, which sends
 * an unauthenticated user on the feed or profile tab to the login screen and otherwise notifies
 * the adapter, highlights the icon and records mCurrentPosition. onActivityResult then moves to
 * the requested tab after login or back to the last accepted one. Playback callbacks inherited
 * from PlayerActivity show, refresh or hide the banner and drawer and reach the feed view. Results
 * of background service calls arrive in onReceiveResult through mReceiver.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.RegisterDeviceData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class PlayMainViewPagerActivity extends PlayerActivity implements ViewPager.OnPageChangeListener
{  
  /**
   * Holds an int tab index; when it is absent or -1, the screen opens on the play grid.
   */
  public static final String EXTRAS_DEFAULT_TAB = "com.garrobex.mobile.playMusic.ui.PlayMainViewPagerActivity.EXTRAS_DEFAULT_TAB";
  
  public static final String SAVE_STATE_CURRENT_POSITION = "com.garrobex.mobile.playMusic.ui.PlayMainViewPagerActivity.SAVE_STATE_CURRENT_POSITION";
  
	private ViewPager          mViewpager;
	private PlayMainPagerAdapter mPagerAdapter;

	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;

	private MediaBannerView     mMediaBannerView;

	private View mDummyOverlay;
	
  private ProgressBar                  mProgressIndicator;

	private ImageView  mMusicSourcesTabIcon;
	private ImageView  mFeedTabIcon;
	private ImageView  mPlayGridTabIcon;
	private ImageView  mNewsTabIcon;
	private ImageView  mProfileTabIcon;

  /**
   * The page that asked for the login screen. After a successful login the pager moves to this
   * index.
   */
  private int        mPositionAfterLogin        = 0; 
  
	private DetachableResultReceiver       	   mReceiver;

  /**
   * The last page accepted by onPageSelected or by a successful login; -1 until then. It is saved
   * across recreation and replayed to the adapter in onResume.
   */
  private int mCurrentPosition = -1;
  
	private NowPlayingInfo mNowPlayingInfo;	

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_play_main);
      
      int defaultTabIndexOverride = -1;
      
      Intent intent = getIntent();
      if(intent.hasExtra(EXTRAS_DEFAULT_TAB))
      {
        defaultTabIndexOverride = intent.getIntExtra(EXTRAS_DEFAULT_TAB, -1);
      }
            
  	  // Progress indicator setup
  	  mProgressIndicator = (ProgressBar)findViewById(R.id.progress_indicator);
  	  // Alpha runs from 0 to 255, so 80 leaves the progress background mostly transparent.
  	  mProgressIndicator.getBackground().setAlpha(80);
      
  	  // Set receiver
  	  mReceiver = new DetachableResultReceiver(new Handler());
      // The Handler is created on the main thread here, so service results reach onReceiveResult
      // on the UI thread.
      mReceiver.setReceiver(this);
  	  
  	  // Tabs
  	  mMusicSourcesTabIcon = (ImageView) findViewById(R.id.tabMusicSources);
  	  mFeedTabIcon = (ImageView) findViewById(R.id.tabFeed);
  	  mPlayGridTabIcon = (ImageView) findViewById(R.id.tabPlayGrid);
  	  mNewsTabIcon = (ImageView) findViewById(R.id.tabNews);
  	  mProfileTabIcon = (ImageView) findViewById(R.id.tabProfile);

  	  // View pager setup
  	  mViewpager = (ViewPager) findViewById(R.id.viewpager_play_main);
      
      // Set up page adapter
  	  mPagerAdapter = new PlayMainPagerAdapter(this, mPlayerService);
      mViewpager.setAdapter(mPagerAdapter);
      mViewpager.setOnPageChangeListener(this);

      // Set initial tab
      if(defaultTabIndexOverride != -1)
      {
        mViewpager.setCurrentItem(defaultTabIndexOverride);
        setTabIndicator(defaultTabIndexOverride);
      }
      else
      {
        mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);
        setTabIndicator(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);      
      }

      // Offscreen page limit
      mViewpager.setOffscreenPageLimit(0);
      
      // Now playing Drawer
  	  mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer)findViewById(R.id.media_drawer);
  	  // Given the service now and again in onPlayerServiceBound, since it may still be unbound at
  	  // this point.
  	  mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);

      mDummyOverlay = (View) findViewById(R.id.dummyunderlay);
  	    
      // Media banner setup   
  	  mMediaBannerView = (MediaBannerView) findViewById(R.id.play_main_banner);    	  
  	  mMediaBannerView.setPlayerService(mPlayerService);
  	    
  	  mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() 
  	  {
        @Override
        public void onClick(View v) 
        {
      	  // The banner's media link toggles the drawer between open and closed.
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
          // Any exception, including calls on a service that is not yet bound, skips both the
          // toggle and the banner update.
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
          catch(Exception e)
          {
            // Player service unavailable; ignore
          }
        }
      });
        
  	  // Set up tab /onclick listeners
  	  setTabClickListeners();
    }

    // Set tab indicator
    private void setTabIndicator(int tabIndex)
    {
      // Every icon is cleared first, so exactly one is highlighted for a known index and none for
      // any other value such as -1.
      mMusicSourcesTabIcon.setSelected(false);
      mFeedTabIcon.setSelected(false);
      mPlayGridTabIcon.setSelected(false);  
      mNewsTabIcon.setSelected(false);
      mProfileTabIcon.setSelected(false);
      
      switch(tabIndex)
      {
      case PlayMainPagerAdapter.TAB_INDEX_MUSIC_SRC:
        mMusicSourcesTabIcon.setSelected(true);      
        break;

      case PlayMainPagerAdapter.TAB_INDEX_FEED:
        mFeedTabIcon.setSelected(true);        
        break;
        
      case PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID:
        mPlayGridTabIcon.setSelected(true);  
        break;

      case PlayMainPagerAdapter.TAB_INDEX_NEWS:
        mNewsTabIcon.setSelected(true);          
        break;
        
      case PlayMainPagerAdapter.TAB_INDEX_PROFILE:
        mProfileTabIcon.setSelected(true);  
        break;
      }
    }
    
    // Setup tab on click listeners
    private void setTabClickListeners()
    {
      // Onclick listeners
      mMusicSourcesTabIcon.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v) 
        {
          // Tab clicks only move the pager; the auth check, icon highlight and position
          // bookkeeping all happen in onPageSelected.
          mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_MUSIC_SRC);
        }
      });

      mFeedTabIcon.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v)
        {
          mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_FEED);
        }
      });
        
      mPlayGridTabIcon.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v)
        {
          mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);
        }
      }); 
        
      mNewsTabIcon.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v)
        {
          mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_NEWS);
        }
      });   

      mProfileTabIcon.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v)
        {
          mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_PROFILE);
        }
      });          
    }
    
  @Override
  protected void onPaused()
  {
  	// Playback paused: the banner is refreshed, the drawer is told only while open, and the feed
  	// view is always told.
  	if(mMediaBannerView != null)
  	{
  		mMediaBannerView.refreshMediaBanner();
  	}
  	if(mNowPlayingSlidingDrawer.isOpened())
  	{
  		mNowPlayingSlidingDrawer.onPaused();
  	}

  	mPagerAdapter.getFeedView().onPaused();
  }

  @Override
  protected void onPlaybackProgress()
  {  
  	if(mNowPlayingSlidingDrawer.isOpened())
  	{
  		mNowPlayingSlidingDrawer.onPlaybackProgress();
  	}
  }
  
  @Override
  protected void onPlayerServiceBound()
  {   
  	mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
    mMediaBannerView.setPlayerService(mPlayerService);

    if(mNowPlayingSlidingDrawer.isOpened())
  	{
    	mNowPlayingSlidingDrawer.onPlayerServiceBound();
  	}
    
  	// The now-playing snapshot is refreshed first; the banner, drawer and overlay appear only when
  	// music is loaded, data is available and the player is playing or paused.
  	mNowPlayingInfo = MusicUtils.updateNowPlayingData();      
      
    if(MusicUtils.isMusicLoaded() && 
       mNowPlayingInfo.isDataAvailable() && 
       mMediaBannerView != null)
    {
  		if(MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
  		{
          mMediaBannerView.showMediaBanner();
          mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
          mDummyOverlay.setVisibility(View.VISIBLE);       
  		} 
    }
    
    // Ensure feed list has correct player
    mPagerAdapter.setPlayerService(mPlayerService);
  }
  
  @Override    
  protected void onMediaStateChanged(String label)
  {
  	mMediaBannerView.setNowPlayingLable(label);
  }

  @Override  
  protected void onReadyToPlay()
  { 
  	if(mNowPlayingSlidingDrawer.isOpened())
  	{
  		mNowPlayingSlidingDrawer.onReadyToPlay();
  	}
    
    // Unlike onPlayerServiceBound, ready-to-play shows the banner, drawer and overlay without
    // checking the player state.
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
    if(mMediaBannerView != null)
    {
      // Banner, drawer and overlay are hidden together, matching how they are shown.
      mMediaBannerView.hideMediaBanner();
      mNowPlayingSlidingDrawer.setVisibility(View.GONE);
      mDummyOverlay.setVisibility(View.GONE);    
    }
  }
  
  @Override
  protected void onPlay()
  {   
    if(mMediaBannerView != null)
    {
      mMediaBannerView.refreshMediaBanner();
    }
    // The feed view is notified of playback even when the banner is missing.
    mPagerAdapter.getFeedView().onPlay();
  }
  
  // Handlers for view pager
  @Override
  public void onPageScrollStateChanged(int arg0) {}

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) 
	{
	  boolean hasUserPickedUserName = PreferenceStore.getPrefBoolean(this, "configHasUserPickedUsername");
	  boolean isAuthenticated = ProfileManager.get(getApplicationContext()).isAuthenticated();
	  // The stored preference is ignored; username picking is always treated as done
	  hasUserPickedUserName = true;
	  
	  // Only feed/profile views are privileged.. provide the login
	  // ui if needed
	  if ((position == PlayMainPagerAdapter.TAB_INDEX_PROFILE || position == PlayMainPagerAdapter.TAB_INDEX_FEED) && !isAuthenticated)
	  {
	    Intent intent = new Intent(getApplicationContext(), WelcomeToPlay.class);
	    // The pager already shows the privileged page, but mCurrentPosition is left unchanged, so
	    // a cancelled login can return to the previous page.
	    mPositionAfterLogin = position;
	    startActivityForResult(intent, Constants.WELCOME_TO_PLAY);
	  }
    // Or show the "pick user name" ui if needed 
    else if ((position == PlayMainPagerAdapter.TAB_INDEX_PROFILE || position == PlayMainPagerAdapter.TAB_INDEX_FEED) && isAuthenticated && hasUserPickedUserName == false)
    {
      final Intent intent = new Intent(this.getApplicationContext(), PickUsernameActivity.class);
      // The auth code, network and username stored under the config keys are handed to the
      // username screen as extras.
      intent.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK_AUTH_CODE", PreferenceStore.getPrefString(this, "configAuthCodeForUserPick"));
      intent.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK", PreferenceStore.getPrefString(this, "configNetworkForUserPick"));
      intent.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.USERNAME", PreferenceStore.getPrefString(this, "configUsernameForUserPick"));
      startActivityForResult(intent, Constants.PICK_USER_ACTIVITY);
    }
    // Otherwise show the view
    else
    {
  		// Notify pager adapter
  	  mPagerAdapter.onPageSelected(position);
      // Set tab indicator
      setTabIndicator(position);
      // Only this branch accepts a page, so mCurrentPosition never records a privileged tab the
      // user could not open.
      mCurrentPosition = position;
    }
	}
	  
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{     
	  super.onActivityResult(requestCode, resultCode, data);

	  // The switch is on resultCode. RESULT_CANCELED from any request returns to the last accepted
	  // page. If there is none (-1), a cancelled login goes to the play grid; any other request
	  // leaves the pager where it is.
	  switch(resultCode)
	  { 
	  case RESULT_OK:
	    // Example: on the play grid (2) a signed-out user swipes to the feed (1), so
	    // mPositionAfterLogin is 1; a successful login moves the pager to 1 and sets
	    // mCurrentPosition to 1, while a cancel returns the pager to 2.
	    if(requestCode == Constants.WELCOME_TO_PLAY)
	    {
	      // Signed in: the register-device call answers with the push sender id (see onReceiveResult)
	      ServiceHelper.getServiceHelper(this).registerDevice(mReceiver, PreferenceStore.getPrefString(this, "c2dmRegistrationId"));
	      if(mPositionAfterLogin != -1)
	      {
	        Log.d("AOLPLAY", "2");
	        mViewpager.setCurrentItem(mPositionAfterLogin);
	        // The adapter, icon and stored position are updated directly, so they are correct
	        // whether or not the pager reports the move as a page change.
	        mPagerAdapter.onPageSelected(mPositionAfterLogin);
	        setTabIndicator(mPositionAfterLogin);
	        mCurrentPosition = mPositionAfterLogin;
	      }
	      
	      // Auto-follow friends if requested
	      if (data == null) 
	      {
	        break;
	      } 
	      boolean autoFollowAllFriends = data.getBooleanExtra(
	          "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.AUTO_FOLLOW_FRIENDS", false);        
	      if (autoFollowAllFriends) 
	      {
	        ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(this);
	        serviceHelper.autoFollowAllFriends(
	            mReceiver,
	            data.getStringExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK"));
	      }
	    }
	    break;
	    
    case RESULT_CANCELED:
      // Example: mCurrentPosition 2 sends the pager back to the play grid; with -1, a cancelled
      // non-login request leaves the pager where it is.
      if(mCurrentPosition != -1)
      {
        mViewpager.setCurrentItem(mCurrentPosition);
      }
      else if(requestCode == Constants.WELCOME_TO_PLAY)
      {
        mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);
      }
      break;
	  }
	}

  // Return to the play grid after logout
  public void onLoggedOut() 
  {
    mViewpager.setCurrentItem(PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);
  }

  // This just passes the click handler through to feed list
  public void feedItemOnClickHandler(View v)
  {
    mPagerAdapter.feedItemClicked(v);
  }
  
  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) 
  {
    switch (resultCode) 
    {
      // Only finished results are handled, and only when they carry no error data; other status
      // codes are ignored here.
      case SyncService.STATUS_FINISHED: 
      {
        ErrorData errData = ErrorData.createFromBundle(resultData);
  
        if(errData == null)
        {
          int methodId = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
          // A follow-all result needs no further action.
          if(methodId == SyncService.FOLLOW_ALL_USERS)
          {
            break;
          }
          RegisterDeviceData device = resultData.getParcelable("data");
          // A register-device result carries the sender id used to register the app with the push
          // service.
          if(methodId == SyncService.REGISTER_DEVICE && device != null)
          {
            C2DMUtils.registerWithC2DM(this, device.getSenderId());
          }
        }
        break;
      }
    }    
  }

  // Handle system back event
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {    
    boolean retVal;
    // If the now playing drawer is open and the user
    // hits back, close the drawer
    if((mNowPlayingSlidingDrawer.isOpened()) && 
        (keyCode == KeyEvent.KEYCODE_BACK) && 
        (event.getRepeatCount() == 0)) 
    {
      mNowPlayingSlidingDrawer.close();
      retVal =  true;
    }
    else  
    {    
      retVal = super.onKeyDown(keyCode, event); 
    }
    
    return retVal;
  }

  // Main menu setup
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
	  MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
	  // The about item is consumed here; every other item goes to the superclass, whose answer is
	  // returned.
	  boolean retVal = true;
	  switch (item.getItemId()) 
	  {
      case R.id.main_menu_about:
        startActivity(new Intent(this, AboutActivity.class));
        break;

	  default:
	    retVal = super.onOptionsItemSelected(item);
	  }
	  return retVal;
  }
  
  // Setup progress indicator
  public void showProgressIndicator()
  {
    mProgressIndicator.setVisibility(View.VISIBLE);
  }

  public void hideProgressIndicator()
  {
    mProgressIndicator.setVisibility(View.GONE);
  }
  
  // Save the current tab and feed view state
  @Override
  protected void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);

    // Saves -1 when no page has been accepted yet.
    outState.putInt(SAVE_STATE_CURRENT_POSITION, mCurrentPosition);
    mPagerAdapter.onSaveInstanceState(mCurrentPosition, outState);
  }

  // Restore the current tab and feed view state
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    // getInt returns 0 when the key is missing.
    mCurrentPosition = savedInstanceState.getInt(SAVE_STATE_CURRENT_POSITION);
    mPagerAdapter.onRestoreInstanceState(mCurrentPosition, savedInstanceState);    
  }
  
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Replays the stored page to the adapter on every resume so the visible tab refreshes; -1
        // reaches no tab.
        mPagerAdapter.onPageSelected(mCurrentPosition);
    }  
}
