package com.garrobex.mobile.playMusic.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.utils.IAsyncTaskCompletedListener;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.Utils;

/**
 * Subclass of Activity that establishes a connection with the music service. Use this class type for any views that need to manage the
 * media player.
 * 
 */
public class PlayerActivity extends NoAuthMetricsActivity
{
	protected IMediaPlaybackService	mPlayerService				= null;

	/**
	 * The first station check runs 2 s after the timer starts. Later checks run every 45 s.
	 */
	private static final int		SC_STATION_DATA_REFRESH_INIT	= 2 * 1000;
	private static final int		SC_STATION_DATA_REFRESH_LOOP	= 45 * 1000;
	private NowPlayingInfo			mNowPlayingInfo;
	private String					mOldNowPlayingStationSong;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The bind and the receiver registered here are undone in onDestroy. Keep the two methods
		// paired.
		MusicUtils.bindToService(this, serviceConnection);

		IntentFilter f = new IntentFilter();
		f.addAction("com.garrobex.mobile.playMusic.service.asyncopencomplete");
		f.addAction("com.garrobex.mobile.playMusic.service.playbackcomplete");
		f.addAction("com.garrobex.mobile.playMusic.service.asyncopenprogress");
		f.addAction("com.garrobex.mobile.playMusic.service.musicservicecommand.pause");
		f.addAction("com.garrobex.mobile.playMusic.service.playstatechanged");

		registerReceiver(mStatusListener, new IntentFilter(f));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			String mediaStatus = getString(R.string.now_playing);

			// Before the service is bound, the state is reported as now playing.
			if (mPlayerService != null && !mPlayerService.isPlaying())
				mediaStatus = getString(R.string.paused_caps);

			onMediaStateChanged(mediaStatus);
		}
		catch (RemoteException e)
		{
		}
	}

	@Override
	protected void onDestroy()
	{
		this.unregisterReceiver(mStatusListener);
		shoutcastStationDataHandler.removeCallbacks(shoutcastStationDataUpdater);
		MusicUtils.unbindFromService(this);

		super.onDestroy();
	}

	/**
	 * The hooks below do nothing here. Subclasses override the ones they need.
	 */
	protected void onPlay()
	{
		;
	}

	protected void onPlayerServiceBound()
	{
		;
	}

	protected void onReadyToPlay()
	{
		;
	}

	protected void onPlaybackProgress()
	{
		;
	}

	protected void onPlaybackComplete()
	{
		;
	}

	protected void onPaused()
	{
		;
	}

	protected void onMediaStateChanged(String mediaStatus)
	{
		; // override to easily track media state
	}

	private final ServiceConnection	serviceConnection			= new ServiceConnection()
																{
																	@Override
																	public void onServiceConnected(ComponentName classname, IBinder obj)
																	{
																		mPlayerService = IMediaPlaybackService.Stub.asInterface(obj);
																		onPlayerServiceBound();
																		// Not forced, so the station timer starts only if
																		// the service is already playing.
																		updateShoutcastStationDataTimer(false);
																	}

																	@Override
																	public void onServiceDisconnected(ComponentName classname)
																	{
																		// Pending station checks are dropped before
																		// finishing, so none runs after the service
																		// reference is cleared.
																		mPlayerService = null;
																		// disable the shoutcast station data timer if service has been thrown away.
																		shoutcastStationDataHandler.removeCallbacks(shoutcastStationDataUpdater);
																		finish();
																	}
																};

	public IMediaPlaybackService getPlayerService()
	{
		return mPlayerService;
	}

	/**
	 * manage when the timer should and should not be running.
	 * 1. check for player bind state on start 2. check on media state changed 3. check on service bind/unbind 4. check on playback
	 * complete
	 * 
	 * when the timer is running it will execute on postDelayed timer.
	 * when the timer is not running then the callbacks will be removed from the handler and the timer mechanism will stop.
	 * 
	 */
	protected void updateShoutcastStationDataTimer(boolean forceTimer)
	{
		try
		{
			// Removing first means repeated calls never leave two update loops queued.
			shoutcastStationDataHandler.removeCallbacks(shoutcastStationDataUpdater);

			mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();

			// type 2 is a shoutcast station
			if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION)
			{
				// forceTimer starts the timer even when the player is not playing
				if (forceTimer || (mPlayerService != null && mPlayerService.isPlaying()))
				{
					// This snapshot is the baseline the first check compares against, so only a
					// later song change counts.
					mOldNowPlayingStationSong = mNowPlayingInfo.getStationNowPlaying();
					shoutcastStationDataHandler.postDelayed(shoutcastStationDataUpdater, SC_STATION_DATA_REFRESH_INIT);
				}
			}
		}
		catch (RemoteException e)
		{
		}

	}

	/**
	 * Handler used in conjunction with updateShoutcastStationDataTimer for timed spec retrieval, placed on the main activity class so
	 * all player activity subclasses can run this timed activity.
	 */
	private final Handler	shoutcastStationDataHandler	= new Handler();

	/**
	 * Runnable used by handler timer to thread off update checks, the isPlaying flag has been intentionally left out of this version
	 * of the timer. this allows us to perform a specific check of the data both on activity start and activity resume.
	 * NOTE: updateShoutcastStationDataTimer() needs to be called WHENEVER the player state changes
	 */
	private final Runnable	shoutcastStationDataUpdater		= new Runnable()
															{
																// The next check is posted only from onComplete. If
																// the info type is not 2, the path is empty,
																// updateNowPlaying never calls back, or anything
																// throws before that point, the loop stops until
																// updateShoutcastStationDataTimer is called again.
																@Override
																public void run()
																{
																	try
																	{
																		//Shoutcast 1. check If its shoutcast station then check if the song metadata has changed
																		mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();
																		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION
																		&& mPlayerService != null && StringUtil.isNullOrEmpty(mPlayerService.getPath()) == false)
																		{
																			mNowPlayingInfo.updateNowPlaying(mPlayerService.getPath(),
																			new IAsyncTaskCompletedListener()
																			{
																					@Override
																					public void onComplete(boolean result)
																					{
																						mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();
																						// A change means either an empty old song and a
																						// non-empty new one, or a non-empty old song that
																						// differs ignoring case. Two empty values are no
																						// change. A non-empty old song against a null new
																						// one is a change.
																						if ((StringUtil.isNullOrEmpty(mOldNowPlayingStationSong) && !StringUtil.isNullOrEmpty(mNowPlayingInfo.getStationNowPlaying()))
																								|| (!StringUtil.isNullOrEmpty(mOldNowPlayingStationSong) && !mOldNowPlayingStationSong.equalsIgnoreCase(mNowPlayingInfo.getStationNowPlaying())))
																						{
																							mOldNowPlayingStationSong = mNowPlayingInfo.getStationNowPlaying();
																							onReadyToPlay();
																						
																							NowPlayingInfo npi = MusicUtils.updateNowPlayingData();
																							String songName = "";
																							if(npi.getStationNowPlaying() != null)
																								songName = npi.getStationNowPlaying();
																							else
																								songName = "";
																							
																							String stationName = "";
																							if(npi.getStationName() != null)
																								stationName = npi.getStationName();
																							else
																								stationName = "";
																							
																							Utils.setNotification(getApplicationContext(),stationName, songName, "");											
																						}
																							
																						shoutcastStationDataHandler.postDelayed(
																								shoutcastStationDataUpdater,
																								SC_STATION_DATA_REFRESH_LOOP);
																					}
																			});
																		}
																	}
																	catch (RemoteException e)
																	{
																	}
																	catch (Exception e)
																	{
																	}
																}
															};

	private final BroadcastReceiver	mStatusListener				= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(Context context, Intent intent)
																	{
																		String action = intent.getAction();
																		// Progress and pause also push a status string, so
																		// subclasses tracking onMediaStateChanged stay
																		// current without overriding each hook.
																		if (action.equals("com.garrobex.mobile.playMusic.service.asyncopenprogress"))
																		{
																			onPlaybackProgress();
																			onMediaStateChanged(getString(R.string.now_playing));
																		}
																		else if (action.equals("com.garrobex.mobile.playMusic.service.playbackcomplete"))
																		{
																			onPlaybackComplete();
																		}
																		else if (action.equals("com.garrobex.mobile.playMusic.service.musicservicecommand.pause"))
																		{
																			onPaused();
																			onMediaStateChanged(getString(R.string.paused_caps));
																		}
																		else
																		{
																			if (action.equals("com.garrobex.mobile.playMusic.service.asyncopencomplete"))
																				onReadyToPlay();
																			if (action.equals("com.garrobex.mobile.playMusic.service.playstatechanged"))
																			{
																				try
																				{
																					if (mPlayerService != null && mPlayerService.isPlaying())
																					{
																						onPlay();
																					}
																				}
																				catch (RemoteException e)
																				{
																					e.printStackTrace();

																				}

																			}
																		}
																	}
																};

	/**
	 * mNowPlayingInfo is set only by the station timer code. Info types other than 1 and 2 open
	 * nothing. Both screens use request code 50, which onActivityResult acts on.
	 */
	protected void launchPlayerActivity()
	{
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG)
		{
			Intent intent = new Intent(this, NowPlayingActivity.class);
			startActivityForResult(intent, Constants.MEDIA_BANNER_ACTIONS);
		}
		else if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION)
		{
			Intent intent = new Intent(this, NowPlayingStationActivity.class);
			startActivityForResult(intent, Constants.MEDIA_BANNER_ACTIONS);
		}
	}
	
	/*Method to open the share view*/
	protected void launchShareActivity()
	{
		Utils.goToShareView(this);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// An OK result for request code 50 or 73 finishes this activity with OK as well, passing
		// the result further up. The activity matching the selected tab (1 to 4) is kept open.
		if (resultCode == RESULT_OK)
		{
			if (this instanceof MusicActivity && Globals.getSelectedTab() == Constants.MUSIC_TAB)
			{
				// only block finishing of a instance of music activity if it's the music tab
				;
			}
			else if (this instanceof FeedActivity && Globals.getSelectedTab() == Constants.FEED_TAB)
			{
				// only block finishing of a instance of feed activity if it's the feed tab
				;

			}else if (this instanceof AlertsListActivity && Globals.getSelectedTab() == Constants.ALERT_TAB)
			{
				// only block finishing of a instance of alerts list activity if it's the Alerts List tab
				;															
			}else if (this instanceof ProfileActivity && Globals.getSelectedTab() == Constants.PROFILE_TAB)
			{
				// only block finishing of a instance of profile activity if it's the profile tab
				;															
			}else
				switch (requestCode)
				{
					case Constants.MEDIA_BANNER_ACTIONS:
					case Constants.WELCOME_SIGNUP_ACTIVITY:
						this.setResult(RESULT_OK);
						this.finish();
						break;

				}
		}
	}
}
