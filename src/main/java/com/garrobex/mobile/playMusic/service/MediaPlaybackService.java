/*
 * Plays audio from a bound Android service, from three kinds of input. A queue of local MediaStore
 * songs or show-table tracks is read through a cursor, a single song or station stream is
 * described by the NowPlayingInfo singleton, and a stream is opened through RdioHelper. Queued
 * playback runs playAsyncList → startQuery → onQueryComplete → openAsync(path), and the prepared
 * listener then calls play. MultiPlayer wraps one MediaPlayer and reports track completion and
 * server death as messages to mMediaplayerHandler, which applies repeat, next and fade-in. Most
 * methods that touch mCursor, mPlayPos or mHistory synchronize on the service, and every state
 * change is broadcast with metadata read from the current cursor row or from NowPlayingInfo.
 */
package com.garrobex.mobile.playMusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.ui.NowPlayingActivity;
import com.garrobex.mobile.playMusic.ui.NowPlayingStationActivity;
import com.garrobex.mobile.playMusic.ui.SongListActivity;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.RdioHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

/**
 * Implements the query listener so that NotifyingAsyncQueryHandler can hand the finished queue
 * cursor to onQueryComplete; clients reach the public methods through mBinder.
 */
public class MediaPlaybackService extends Service implements NotifyingAsyncQueryHandler.AsyncQueryListener {
    private static final String LOGTAG = "MediaPlaybackService";
    /**
     * One minute, in milliseconds, that mDelayedStopHandler waits before it checks whether the
     * service may stop itself.
     */
    private static final int IDLE_DELAY = 60000;
    /**
     * Id of the single status-bar notification; startNotification posts under it, so each call
     * replaces the last, and cancel with it removes it.
     */
    public static final int PLAYBACKSERVICE_STATUS = 1;
    
    /**
     * Broadcast actions sent by notifyChange; every one carries the current artist, album, track,
     * path, poster and source id as extras.
     */
    public static final String PLAYBACK_COMPLETE = "com.garrobex.mobile.playMusic.service.playbackcomplete";
    public static final String PLAYSTATE_CHANGED = "com.garrobex.mobile.playMusic.service.playstatechanged";
    public static final String ASYNC_OPEN_COMPLETE = "com.garrobex.mobile.playMusic.service.asyncopencomplete";
    public static final String ASYNC_OPEN_PROGRESS = "com.garrobex.mobile.playMusic.service.asyncopenprogress";
    public static final String PLAY_FAILED = "com.garrobex.mobile.playMusic.service.playfaled";
    public static final String PAUSE_ACTION = "com.garrobex.mobile.playMusic.service.musicservicecommand.pause";
    public static final String PREVIOUS_ACTION = "com.garrobex.mobile.playMusic.service.musicservicecommand.previous";
    public static final String NEXT_ACTION = "com.garrobex.mobile.playMusic.service.musicservicecommand.next";
    
    /**
     * Message codes handled only by mMediaplayerHandler; both player classes send TRACK_ENDED,
     * RELEASE_WAKELOCK and SERVER_DIED to it.
     */
    private static final int TRACK_ENDED = 1;
    private static final int RELEASE_WAKELOCK = 2;
    private static final int SERVER_DIED = 3;
    private static final int FADEIN = 4;
    /**
     * next drops the oldest entry once the history grows past this size, so prev can step back at
     * most about this many tracks.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    
    
	public static final int LAST = 3;    
    public static final int NEXT = 2;
    public static final int NOW = 1;    
    
    /**
     * Chooses the query in startQuery and the cursor columns the getters read; source 1 is the
     * MediaStore external audio table, and every other source reads the path from column 6 and a
     * poster URL from column 4.
     */
    private int mSourceId;

    private AudioManager mAudioManager;

    /**
     * Player in use; it is mDefaultPlayer except after a stream opened by RdioPlayer succeeds,
     * when the background task points it at that player.
     */
    private MultiPlayer mPlayer;

    /**
     * Non-null while a stream from openRdioStream is active; each open path stops and releases it
     * before switching back to mDefaultPlayer.
     */
    private RdioPlayer mRdioPlayer;

    /**
     * Path or key of the item being opened; stop clears it, getPath returns it, and the prepared
     * listener compares it after ten seconds to see whether the same item is still current.
     */
    private String mFileToPlay;

    /**
     * NowPlayingInfo.INFO_TYPE_SONG or INFO_TYPE_STATION; startNotification fills in text only for
     * these two values.
     */
    private int mNowPlayingType;
    
	private NowPlayingInfo mNowPlayingInfo;
	
	private String mSourceName;
	private String mAlbumName;
	private int mArtistId;

	/**
	 * The MultiPlayer created in onCreate, kept so that the open methods can restore mPlayer after
	 * a stream player replaced it.
	 */
	private MultiPlayer mDefaultPlayer;
    
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    private int mMediaMountedCount = 0;
    /**
     * Play queue; getters read the row the cursor is positioned on, and a null cursor makes them
     * fall back to mNowPlayingInfo.
     */
    private Cursor mCursor;
    /**
     * Queue positions already played, oldest first; shuffle draws only positions not in it, and
     * prev in shuffle mode pops from its end.
     */
    private final Vector<Integer> mHistory = new Vector<Integer>(MAX_HISTORY_SIZE);
    private final Shuffler mRand = new Shuffler();
    /**
     * Counts consecutive failed synchronous opens in open, which stops advancing after ten
     * failures in a row.
     */
    private int mOpenFailedCounter = 0;

    private BroadcastReceiver mUnmountReceiver = null;
    private PowerManager.WakeLock mWakeLock;
    private int mServiceStartId = -1;
    /**
     * True while a client is bound; mDelayedStopHandler will not stop the service while it is set.
     */
    private boolean mServiceInUse = false;
    
    /**
     * Set by quit so that the next onUnbind stops the service at once instead of waiting out the
     * idle delay.
     */
    private boolean mQuitService = false;

    /**
     * Set only when transient focus loss paused playback, so that regaining focus resumes only
     * what the focus loss itself paused.
     */
    private boolean pausedByFocusLoss = false;
    
    /**
     * Set when a call interrupts playback; the call-idle state then fades playback back in, and
     * the idle stop is held off meanwhile.
     */
    private boolean mResumeAfterCall = false;
    /**
     * What isPlaying reports: whether playback is meant to run, not whether MediaPlayer is running
     * at this moment.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * True when a single item plays with no queue; next and prev then restart it, and at track end
     * it repeats only under REPEAT_ALL.
     */
    private boolean mOneShot;

    /**
     * When true, open logs its failure without showing a toast.
     */
    private boolean mQuietMode = false;

    public static final int REPEAT_NONE = 0;

    public static final int REPEAT_CURRENT = 1;

    public static final int REPEAT_ALL = 2;

    public static final int SHUFFLE_NONE = 0;

    public static final int SHUFFLE_NORMAL = 1;

    /**
     * Index of the current queue row in mCursor; -1 when no row is selected.
     */
    private int mPlayPos = -1;
    
    private NotificationManager mNotificationManager;    
    private NotifyingAsyncQueryHandler mQueryHandler;
    /**
     * Path chosen by the client in playAsyncList; getPlayPos looks for it in the new cursor, and
     * onQueryComplete opens it.
     */
    private String mSelectedSongPath;

	/**
	 * Pending stream-open task; RdioPlayer.start cancels it before starting another, so only the
	 * newest open publishes its player.
	 */
	private AsyncTask<Void, Void, Void> mRdioAsyncTask;

    /**
     * Binder given to every client; ServiceStub refers to the service only weakly.
     */
    private final IBinder mBinder = new ServiceStub(this);

	/**
	 * A transient loss pauses and remembers it, and regaining focus resumes only in that case. A
	 * permanent loss pauses and gives focus up, so the next play from a non-paused state asks for
	 * it again.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
	        	if (isPlaying()) {
		        	pausedByFocusLoss = true;
		        	pause();
	        	}
	        }
	        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	        	if (pausedByFocusLoss) {
	        		play();
	        		pausedByFocusLoss = false;
	        	}
	        }
	        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	        	if (isPlaying()) {
	        		pause();
	        	}
	        	mAudioManager.abandonAudioFocus(afChangeListener);
	        }
	    }
	};
    
    /**
     * Pauses for a call and, when the phone goes idle, fades playback back in if it had been
     * playing and a track with an artist name is loaded.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
            	AudioManager audioManagger = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            	int ringvolume = audioManagger.getStreamVolume(AudioManager.STREAM_RING);
            	// A silent ringer leaves playback running until the call is answered.
            	if (ringvolume > 0) {
            		// The OR keeps an earlier true: when ringing paused playback, isPlaying is
            		// false by the time the call goes off-hook, so only mResumeAfterCall carries
            		// the resume on to the idle state.
            		mResumeAfterCall = (isPlaying() || mResumeAfterCall) && !StringUtil.isNullOrEmpty(getArtistName());
                    pause();
            	}
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                mResumeAfterCall = (isPlaying() || mResumeAfterCall) && !StringUtil.isNullOrEmpty(getArtistName());
                pause();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The flag is cleared after scheduling so that a later idle state without a call
                // does not restart playback.
                if (mResumeAfterCall) {
                	startAndFadeIn();
                    mResumeAfterCall = false;
                }
            }
        }
    };

    /**
     * Runs player events on the service's main looper, so completion and error callbacks change
     * queue state in one place.
     */
    private final Handler mMediaplayerHandler = new Handler() {
        // Current fade level, from 0 to 1, kept across FADEIN messages.
        float mCurrentVolume = 1.0f;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The first FADEIN finds playback stopped, so it sets the volume to 0 and starts
                // it. Each later message adds 0.01 every 10 ms, which takes about 100 steps,
                // roughly one second, to reach full volume; the last step clamps to 1.0 and
                // schedules no more.
                case FADEIN:
                    if (!isPlaying()) {
                        mCurrentVolume = 0f;
                        mPlayer.setVolume(mCurrentVolume);
                        play();
                        mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
                    } else {
                        mCurrentVolume += .01f;
                        if (mCurrentVolume < 1.0f) {
                            mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
                        } else {
                            mCurrentVolume = 1.0f;
                        }
                        mPlayer.setVolume(mCurrentVolume);
                    }
                    break;
                case TRACK_ENDED:
                    // Under REPEAT_CURRENT, or for a single item under REPEAT_ALL, the same track
                    // restarts from 0 rather than moving on.
                    if (mRepeatMode == REPEAT_CURRENT || 
                    	(mOneShot && mRepeatMode == REPEAT_ALL)) {
                        seek(0);
                        play();
                    } else if (!mOneShot) {
                        // A queue advances without force, so the end of the list ends playback
                        // unless a repeat mode says otherwise.
                        next(false);
                    } else {
                        // A single item that may not repeat ends: listeners are told, the
                        // notification is removed and audio focus is given up.
                        notifyChange(PLAYBACK_COMPLETE);
                        mNotificationManager.cancel(PLAYBACKSERVICE_STATUS);
                        mIsSupposedToBePlaying = false;
                        mAudioManager.abandonAudioFocus(afChangeListener);
                    }
                    break;
                case RELEASE_WAKELOCK:
                    // Sent right after TRACK_ENDED, so the lock taken in onCompletion is held
                    // until the track change has been handled.
                    mWakeLock.release();
                    break;
                    
                // Sent two seconds after the media server died. Playback that should be running
                // moves to the next track with force, so even the end of the list wraps; otherwise
                // the current queue row is reopened.
                case SERVER_DIED:
                	mNotificationManager.cancel(PLAYBACKSERVICE_STATUS);
                    if (mIsSupposedToBePlaying) {
                        next(true);
                    } else {
                        openCurrent();
                    }
                	break;
            }
        }
    };

    /**
     * Returns a random queue position not in mHistory, or -1 when there is no cursor, the cursor
     * is empty, or the history already holds as many entries as the cursor has rows.
     */
    private int getNextShuffledTrackIndex() {
        synchronized (this) {
            int index = -1;
            if (mCursor != null && mCursor.getCount() > 0)
            {
                // The history has fewer distinct entries than there are rows, so an unused
                // position exists and the loop ends; with 5 rows and history {0, 3}, draws repeat
                // until they give 1, 2 or 4.
                if (mHistory.size() < mCursor.getCount()) {
                    // keep generating new random values until one is found that hasn't been used
                    while (true) {
                        index = mRand.nextInt(mCursor.getCount());                        
                        if (!mHistory.contains(index)) {
                            break;
                        }
                    }
                }
            }
            return index;
        }
    }

    /**
     * Fades in through mMediaplayerHandler after 10 ms; the first FADEIN message mutes the player
     * before starting it.
     */
    private void startAndFadeIn() {
        mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
    }

    /**
     * Sets up the query handler, storage, screen, headset and call listeners, the player and the
     * wake lock, and schedules the first idle check so that a service no client binds stops after
     * a minute.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
        
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
               
        registerExternalStorageListener();
        

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The player posts its events to mMediaplayerHandler, so that handler must exist before
        // any data source is set.
        mPlayer = new MultiPlayer();
        mPlayer.setHandler(mMediaplayerHandler);
        mDefaultPlayer = mPlayer;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenReceiver, intentFilter);

        registerReceiver(mHeadSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference counted, so one release frees the lock however many times onCompletion
        // acquired it.
        mWakeLock.setReferenceCounted(false);
        
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        
        // Obtained last; play, pause and the track-end paths use it to request and abandon focus.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Releases the player in use, drops pending handler messages so that no delayed fade,
     * track-end or idle callback runs after teardown, closes the queue and unregisters every
     * listener that onCreate added.
     */
    @Override
    public void onDestroy() {        
        if (isPlaying()) {
            Log.e(LOGTAG, "Service being destroyed while still playing.");
        }

        if (mRdioPlayer != null) {
            mRdioPlayer.stop();
            mRdioPlayer.release();
            mRdioPlayer = null;
        } else {
        	mPlayer.release();
            mPlayer = null;
        }
        
        // Removing the messages with a null token clears all of them, including a FADEIN step or
        // SERVER_DIED still waiting.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaplayerHandler.removeCallbacksAndMessages(null);

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Listening with 0 cancels all call-state events for this listener.
        tmgr.listen(mPhoneStateListener, 0);

        unregisterReceiver(mHeadSetReceiver);
        unregisterReceiver(mScreenReceiver);
        

        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }

        mWakeLock.release();

        super.onDestroy();
    }

    /**
     * A bound client cancels any pending idle stop and keeps the service alive until it unbinds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
    }


    /**
     * After quit, stops at once. Otherwise, when nothing plays and no call resume is pending, a
     * queue with rows or a pending track end earns the one-minute grace period, and anything else
     * stops immediately. Returning true asks the system to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;

        if (mQuitService) {
        	stopSelf(mServiceStartId);
        } else if (!isPlaying() && !mResumeAfterCall) {        	
        	if ((mCursor != null && mCursor.getCount() > 0) || 
        		mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
	            Message msg = mDelayedStopHandler.obtainMessage();
	            mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        	} else {
        		stopSelf(mServiceStartId);
        	}
        }
        return true;
    }

    /**
     * Stops whatever is playing and removes the notification; the storage path is not used.
     */
    public void closeExternalStorageFiles(String storagePath) {
        stop(true);        
    }    

    /**
     * Registers at most one receiver, since it checks mUnmountReceiver first. An eject marks the
     * current item as a single item and stops it, while each mount only adds to
     * mMediaMountedCount, which clients can read.
     */
    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    	mOneShot = true;
                        closeExternalStorageFiles(intent.getData().getPath());
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        mMediaMountedCount++;
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Storage broadcasts carry a file URI, and a filter with no data scheme would not
            // match them.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }
    
    /**
     * Metadata is read when the broadcast is sent, so the cursor must already sit on the row being
     * reported.
     */
    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("artist", getArtistName());
        intent.putExtra("album", getAlbumName());
        intent.putExtra("track", getTrackName());
        intent.putExtra("path", getPath());
        intent.putExtra("posterId", getPosterId());
        intent.putExtra("posterUrl", getPosterUrl());
        intent.putExtra("sourceId", getSourceId());

        sendBroadcast(intent);
    }

    /**
     * Opens the queue row at mPlayPos if it lies between 0 and count−1; it positions the cursor
     * first because getCursorSongPath and the getters read the current row. A row with an empty
     * path is skipped without opening anything.
     */
    private void openCurrent() {
    	synchronized (this) {
    		if (mCursor != null) {
	    		if (mPlayPos < mCursor.getCount() && mPlayPos >= 0) {
		        	// Stops without removing the notification or clearing the playing flag, since
		        	// a new track follows.
		        	stop(false);       			         		
		        	mCursor.moveToPosition(mPlayPos);
		        	String path = getCursorSongPath();
		        	if (!StringUtil.isNullOrEmpty(path)) {
		        		openAsync(path);
		        	}
	        	}
    		}
    	}
    }
   
    /**
     * Opens a queue path without blocking: it drops any stream player, broadcasts progress,
     * restores the default player and starts asynchronous preparation. Setting mOneShot to false
     * lets next and prev walk the queue. A null path changes nothing.
     */
    private void openAsync(String path) {
        synchronized(this) {
            if (path == null) {
                return;
            }

            if (mRdioPlayer != null) {
                mRdioPlayer.stop();
                mRdioPlayer.release();
                mRdioPlayer = null;
            }
                       
			notifyChange(ASYNC_OPEN_PROGRESS);
            mPlayer = mDefaultPlayer;
            mFileToPlay = path;
            mOneShot = false;
            
            if (mOneShot) {
            	if (mCursor != null) {
            		mCursor.close();
            		mCursor = null;
            	}
            }
            
            mPlayer.setDataSourceAsync(mFileToPlay);
        }
    }

    /**
     * Opens the item described by NowPlayingInfo as a single item, with no queue. The cursor is
     * closed so that getters read NowPlayingInfo. A song uses its file name and source type; a
     * station uses the server at the current attempt index, so with three servers attempt 1 opens
     * the second, and attempt 3 or more opens nothing.
     */
    public void openAsync() {
        synchronized(this) {
        	mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();	
        	mNowPlayingType = mNowPlayingInfo.getInfoType();
        	
            if (mRdioPlayer != null) {
                mRdioPlayer.stop();
                mRdioPlayer.release();
                mRdioPlayer = null;
            }

        	notifyChange(ASYNC_OPEN_PROGRESS);
            
            mOneShot = true;
            
            if (mOneShot) {
            	if (mCursor != null) {
            		mCursor.close();
            		mCursor = null;
            	}
            }

            mPlayer = mDefaultPlayer;
            
            if (mNowPlayingType == NowPlayingInfo.INFO_TYPE_SONG) {    
            	mSourceId = mNowPlayingInfo.getSourceType();
                mFileToPlay = mNowPlayingInfo.getFileName();                
                mPlayer.setDataSourceAsync(mFileToPlay);
            } else if (mNowPlayingType == NowPlayingInfo.INFO_TYPE_STATION) {
            	ArrayList<String> servers = mNowPlayingInfo.getStationServers();

            	if (servers != null
            			&& servers.size() > 0
            			&& mNowPlayingInfo.getCurrentAttempt() < servers.size()) {
            		// Round-trips the server string through Uri before it becomes the data source.
            		mFileToPlay = Uri.parse(servers.get((mNowPlayingInfo.getCurrentAttempt()))).toString();

            		mPlayer.setDataSourceAsync(mFileToPlay);
            	}
            }
        }
    }
   
    /**
     * Opens a path synchronously on the calling thread. On success the failure counter resets. On
     * failure it stops, and if fewer than ten opens in a row have failed and the queue has more
     * than one row, it tries the next track; if the player is still not initialized after that,
     * the counter resets and the failure is reported.
     */
    public void open(String path, boolean oneshot) {
    	synchronized (this) {
            if (path == null) {
                return;
            }

            if (mRdioPlayer != null) {
                mRdioPlayer.stop();
                mRdioPlayer.release();
                mRdioPlayer = null;
            }
    		
    		mPlayer = mDefaultPlayer;
    		
    		mFileToPlay = path;
            mPlayer.setDataSource(mFileToPlay);
            mOneShot = oneshot;
            
            if (!mPlayer.isInitialized()) {
                stop(true);
            	// The post-increment tests the old value, so the tenth consecutive failure (old
            	// value 9) still advances and the eleventh does not.
            	if (mOpenFailedCounter++ < 10 && mCursor != null && mCursor.getCount() > 1) {
                    next(false);
                }
            	
                if (!mPlayer.isInitialized() && mOpenFailedCounter != 0) {
                    mOpenFailedCounter = 0; 
                    if (!mQuietMode) {
                        Toast.makeText(this, R.string.msg_playback_failed, Toast.LENGTH_SHORT).show();
                    }
                    Log.d(LOGTAG, "Failed to open file for playback");
                }
            } else {                
            	mOpenFailedCounter = 0;
            }
    	}

    }

    
    /**
     * Focus is requested only when not resuming from pause; the stream player plays directly, and
     * every other case goes through syncPlay.
     */
    public void play() {
        if (!isPaused())
        	mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    	if (mRdioPlayer != null)
        	mRdioPlayer.play();
        else
        	syncPlay();
    }
    
    /**
     * Starts the loaded track, or reopens the current queue row when nothing is loaded; in that
     * case playback begins once the prepared listener runs.
     */
    private void syncPlay() {
        if (mPlayer.isInitialized()) {
            long duration = mPlayer.duration();
            // A track resumed within its last two seconds moves on first: with a duration of
            // 180000 ms and a position of 179000, 179000 ≥ 178000, so next(true) runs. Tracks of
            // 2000 ms or less, including unprepared ones whose duration reads 0, are never
            // skipped.
            if (mRepeatMode != REPEAT_CURRENT && duration > 2000 &&
                mPlayer.position() >= duration - 2000) {
                next(true);
            }      
            
            mPlayer.start();
            
            if (!mIsSupposedToBePlaying) {
                mIsSupposedToBePlaying = true;
                notifyChange(PLAYSTATE_CHANGED);
            }               

            startNotification();            
        } else {
    		openCurrent();
    	}
    }
    
    /**
     * Resets the player if it holds a source and forgets the current path. Passing true also
     * removes the notification, restarts the idle countdown and clears the playing flag; passing
     * false, as between tracks, keeps both.
     */
    private void stop(boolean remove_status_icon) {     
        if (mPlayer.isInitialized()) {
            mPlayer.stop();
        }
        
        mFileToPlay = null;
        
        if (remove_status_icon)
        	gotoIdleState();
                
        if (remove_status_icon) {
            mIsSupposedToBePlaying = false; 
        }
    }

    public void stop() {
        stop(true);
    }
    
    /**
     * The flag makes the next onUnbind stop the service instead of waiting out the idle delay.
     */
    public void quit() {
    	mQuitService = true;
    	stop(true);
    }
    
    /**
     * Does nothing unless playback is meant to be running; otherwise it pauses, starts the idle
     * countdown and sends both a state change and a pause broadcast.
     */
    public void pause() {
        synchronized(this) {
        	if (isPlaying()) {
	            mPlayer.pause();           
	            gotoIdleState();
	            mIsSupposedToBePlaying = false;
	            
	            notifyChange(PLAYSTATE_CHANGED);
	            notifyChange(PAUSE_ACTION);                                            
        	}
        }
    }
    
    /**
     * Reads the player's own flag, which pause sets and which start and setFilePath clear; it is
     * false when there is no player.
     */
    public boolean isPaused() {
    	synchronized(this) {
            return mPlayer != null && mPlayer.mIsPaused;
    	}
        
    }
    
    /**
     * Reports intent, not MediaPlayer state: openRdioStream sets it before its stream has started,
     * and the stop, pause and end paths clear it.
     */
    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
    }
    
    /**
     * A single item restarts from the beginning. In a queue, shuffle mode goes back to the last
     * entry in the history and removes it (history [4, 1, 7] plays 7 and leaves [4, 1]); otherwise
     * it steps back one row and stops at row 0. An empty history in shuffle mode changes nothing.
     */
    public void prev() {
    	synchronized (this) {
            if (mOneShot) {
                seek(0);
                play();
                return;
            }
            
            if (mCursor != null && mCursor.getCount() > 0 && mPlayPos >= 0) {
                // Only shuffle mode uses the history to go back; in order mode prev ignores it.
                if (mShuffleMode == SHUFFLE_NORMAL) {
                    // go to previously-played track and remove it from the history
                    int histsize = mHistory.size();
                    if (histsize == 0) {
                        // prev is a no-op
                        return;
                    }
                    Integer pos = mHistory.remove(histsize - 1);
                    mPlayPos = pos.intValue();
                } else {
                    mPlayPos--;
                                        
                    if (mPlayPos < 0) {
                        mPlayPos = 0;
                    }
                }
                stop(false);
                openCurrent();                
            }
    	}
    }

    /**
     * Records the current row in the history, then picks the next row by the shuffle and repeat
     * rules and opens it. A single item restarts instead. force, used after a server failure or a
     * near-finished resume, keeps playing where the end of the list would otherwise stop.
     */
    public void next(boolean force) {
    	synchronized (this) {
            if (mOneShot) {
                seek(0);
                play();
                return;                
            }
            
            if (mCursor != null && mCursor.getCount() > 0) {
	            if (mPlayPos >= 0) {
	                mHistory.add(Integer.valueOf(mPlayPos));
	            }
	            
	            // Trims to MAX_HISTORY_SIZE; with 101 entries the oldest is dropped.
	            if (mHistory.size() > MAX_HISTORY_SIZE) {
	                mHistory.removeElementAt(0);
	            }
	            
	            if (mShuffleMode == SHUFFLE_NORMAL) {
	                // Pick random next track from the not-yet-played ones
	                if (mHistory.size() >= mCursor.getCount()) {
                        // Every row has been played in this round; unless repeating all or forced,
                        // playback ends and focus is given up, and otherwise a fresh round starts
                        // with an empty history.
                        if (mRepeatMode != REPEAT_ALL && !force) {
	                        gotoIdleState();                       
	                        stop(false);
                            notifyChange(PLAYBACK_COMPLETE);
                            mIsSupposedToBePlaying = false;
                            mAudioManager.abandonAudioFocus(afChangeListener);

	                        return;
                        }
	                    mHistory.clear();
	                }
	                // After the history is cleared, an unused row always exists because the count
	                // is above 0.
	                mPlayPos = getNextShuffledTrackIndex();
	            } else {
	                // At or past the last row: with REPEAT_NONE and no force, playback ends. With
	                // REPEAT_ALL or force it wraps to 0, so 5 rows at position 4 go to 0. With
	                // REPEAT_CURRENT and no force, neither branch changes the position, so the
	                // last row is reopened.
	                if (mPlayPos >= mCursor.getCount() - 1) {                    
	                    // we are at the end of the list
                        if (mRepeatMode == REPEAT_NONE && !force) {
	                        // Stops the same way as the shuffle case above.
	                        gotoIdleState();
	                        stop(false);
                            notifyChange(PLAYBACK_COMPLETE);
                            mIsSupposedToBePlaying = false;
                            mAudioManager.abandonAudioFocus(afChangeListener);

	                        return;
                        }
                        
                        if (mRepeatMode == REPEAT_ALL || force) {
	                        mPlayPos = 0;
	                    } 
	                } else {
	                    // Not at the end, so the next row follows in cursor order whatever the
	                    // repeat mode.
	                    mPlayPos += 1;
	                }                
	            } 	            
	            stop(false);
	            openCurrent();
            }
    	}
    }

    /**
     * Private, but ServiceStub is nested, so clients reach it through the binder.
     */
    private int getShuffleMode() {
        return mShuffleMode;
    }

    /**
     * Switches between the two shuffle modes and broadcasts; the history is kept, so rows already
     * played stay excluded from shuffle draws.
     */
    private void toggleShuffle() {
        if (mShuffleMode == SHUFFLE_NONE) {
            mShuffleMode = SHUFFLE_NORMAL;            
        } else if (mShuffleMode == SHUFFLE_NORMAL) {            
            mShuffleMode = SHUFFLE_NONE;            
        }
        
        notifyChange(PLAYSTATE_CHANGED);   
    }
    
    private int getRepeatMode() {
        return mRepeatMode;
    }

    /**
     * Cycles NONE → ALL → CURRENT → NONE and broadcasts the change.
     */
    private void toggleRepeat() {
        if (mRepeatMode == REPEAT_NONE) {
            mRepeatMode = REPEAT_ALL;            
        } else if (mRepeatMode == REPEAT_ALL) {           
            mRepeatMode = REPEAT_CURRENT;
        } else {
            mRepeatMode = REPEAT_NONE;            
        } 

        notifyChange(PLAYSTATE_CHANGED);   
    }

    /**
     * Replaces any pending idle message so the one-minute countdown starts over, and removes the
     * notification.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);        
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        mNotificationManager.cancel(PLAYBACKSERVICE_STATUS);
    }

    /**
     * When the idle delay ends, stops the service unless playback runs, a call resume is pending,
     * a client is bound, or a track end is still queued. It does not reschedule itself; a later
     * gotoIdleState or onUnbind does.
     */
    private final Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isPlaying() || mResumeAfterCall ||
            	mServiceInUse || mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
                return;
            }

            stopSelf(mServiceStartId);
        }
    };

    private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A headset state of 0 means it was unplugged, so playback pauses rather than
                // switching to the speaker.
                if (intent.getExtras().getInt("state") == 0) {
                    if (isPlaying()) {
                        pause();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {        	
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (isPlaying() && PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("use_lockscreen_player", false)) {
                }
            }            
        }
    };

    /**
     * Number of media-mounted broadcasts received since the service was created.
     */
    public int getMediaMountedCount() {
        return mMediaMountedCount;
    }

    public String getPath() {
        return mFileToPlay;
    }
    
    /**
     * Path of the row the cursor is on: column 5 for source 1 and column 6 for every other source,
     * or null with no cursor.
     */
    public String getCursorSongPath() {
    	String path = null;
    	
    	if (mCursor != null) {
        	if (mSourceId == 1) {
    			path = mCursor.getString(5);
    		} else {
    			path = mCursor.getString(6);
    		} 
    	}    		
    	return path;
    }
    
    /**
     * Column 1 of the current row for every source; with no cursor, the artist from
     * NowPlayingInfo, or null if neither is set.
     */
    public String getArtistName() {
    	synchronized (this) {
    		String artistName = null;
    		
    		if (mCursor == null) {
    			if (mNowPlayingInfo != null)
    				artistName = mNowPlayingInfo.getArtistName();
    		} else {
    			if (mSourceId == 1) {
    				artistName = mCursor.getString(1);
    			} else {
    				artistName = mCursor.getString(1);
    			}
    		}
            return artistName;
    	}
    }
    
    /**
     * Column 2 of the current row for every source, falling back to NowPlayingInfo like
     * getArtistName.
     */
    public String getAlbumName() {
    	synchronized (this) {
    		String albumName = null;
    		
    		if (mCursor == null) {
    			if (mNowPlayingInfo != null)
    				albumName = mNowPlayingInfo.getAlbumName();
    		} else {
    			if (mSourceId == 1) {
    				albumName = mCursor.getString(2);
    			} else {
		    				albumName = mCursor.getString(2);
		    	}
    		}
    		
            return albumName;
    	}
    }
    
    /**
     * Column 3 of the current row for every source, falling back to NowPlayingInfo like
     * getArtistName.
     */
    public String getTrackName() {
    	synchronized (this) {
    		String trackName = null;
    		
    		if (mCursor == null) {
    			if (mNowPlayingInfo != null)
    				trackName = mNowPlayingInfo.getSongName();
    		} else {
    			if (mSourceId == 1) {
    				trackName = mCursor.getString(3);
    			} else {
		    				trackName = mCursor.getString(3);
		    	}
    		}
    		
            return trackName;
    	}
    }
    
    /**
     * Only source-1 rows hold a numeric poster id, in column 4; rows of other sources give -1, and
     * with no cursor the value comes from NowPlayingInfo.
     */
    public long getPosterId() {
    	synchronized (this) {
    		long posterId = -1;
    		
    		if (mCursor == null) {
    			if (mNowPlayingInfo != null)
    				posterId = mNowPlayingInfo.getPosterId();
    		} else {
    			if (mSourceId == 1) {
    				posterId = mCursor.getLong(4);
    			}
    		}
                        
            return posterId;
    	}
    }
    
    /**
     * The complement of getPosterId: column 4 holds a URL for every source except 1, which gives
     * null.
     */
    public String getPosterUrl() {
    	synchronized (this) {   		
    		String posterUrl = null;
    		
    		if (mCursor == null) {
    			if (mNowPlayingInfo != null)
    				posterUrl = mNowPlayingInfo.getPosterUrl();
    		} else {
    			if (mSourceId != 1) {
    				posterUrl = mCursor.getString(4);
    		} 
    	}
    	
            return posterUrl;
    	}
    }
    
    public int getSourceId() {
    	synchronized (this) {
    		return mSourceId;
    	}
    }
    
    public int getNowPlayingType() {
    	synchronized (this) {
    		return mNowPlayingType;
    	}
    }
    
    /**
     * -1 when no source is loaded; a loaded but unprepared player reports 0.
     */
    public long duration() {
        return mPlayer.isInitialized() ? mPlayer.duration() : -1;
    }

    public long position() {
        return mPlayer.isInitialized() ? mPlayer.position() : -1;
    }

    /**
     * Clamps the target into the track: with a duration of 200000, a request of 250000 seeks to
     * 200000 and -5 seeks to 0. Returns the clamped target, or -1 when nothing is loaded.
     */
    public long seek(long pos) {
        if (mPlayer.isInitialized()) {
            if (pos < 0) pos = 0;
            if (pos > mPlayer.duration()) pos = mPlayer.duration();
            return mPlayer.seek(pos);
        }
        return -1;
    }

    /**
     * Finds the row whose path equals mSelectedSongPath by scanning from the first row. It returns
     * that row's index and leaves the cursor on it; when no row matches it returns -1 and the
     * cursor ends past the last row.
     */
    private int getPlayPos() {
    	if (mCursor == null || mCursor.getCount() <= 0)
    		return -1;
    	
    	int notFoundPos = -1;
    	Cursor c = mCursor;
		String songFileName = null;
    	
		// Reads the same column as getCursorSongPath, so the match agrees with the path that
		// openCurrent would open.
		for (boolean validCursor= c.moveToFirst(); validCursor; validCursor= c.moveToNext()) {
			if (mSourceId == 1)
				songFileName = c.getString(5); 
			else
				songFileName = c.getString(6);
			
			if (songFileName.equals(mSelectedSongPath))
				return c.getPosition();
		}
    	
    	return notFoundPos;
    }
    
    /**
     * Stores the selection that startQuery needs and starts the query. Playback begins later in
     * onQueryComplete, so this returns before anything plays.
     */
    public void playAsyncList(String songPath, int sourceId, String songAlbum, 
    				String sourceName, int artistId) {
    	mSourceId = sourceId;
        mNowPlayingType = NowPlayingInfo.INFO_TYPE_SONG;
        
        mAlbumName = songAlbum;
        mSelectedSongPath = songPath;
        mSourceName = sourceName;
    	mArtistId = artistId;
    	mOneShot = false;
    	
    	startQuery();
    }
                 
    /**
     * Closes the old queue and starts an asynchronous query for the new one. For source 1 with an
     * album: an unknown artist name with an artist id filters by id and album, a known id filters
     * by artist name and album, and no id filters by album alone. Without an album: an unknown
     * name filters by id if present, else by name, and any other name lists the whole library by
     * title.
     */
    private void startQuery() {    	
    	Uri uri = null;
    	String[] projection = null;
    	String selection = null;
    	String[] selectionArgs = null;
    	String orderBy = null;
    	
    	if (mCursor != null) {
    		mCursor.close();
    		mCursor = null;
    	}
    	
    	switch (mSourceId) {    		
	        case 1: {    	        	
	    		mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();	

	    		projection = SongListActivity.LocalQuery.PROJECTION;
	    		uri = Media.EXTERNAL_CONTENT_URI;
	    		
	        	if (!StringUtil.isNullOrEmpty(mAlbumName)) {
	        		if (mSourceName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)
	        			&& mArtistId != -1) {
	        			// For example, artist id 12 gives the arguments {"12", album}.
	        			selection = Media.ARTIST_ID + "=? AND " + Media.ALBUM + "=?";
	        			selectionArgs = new String[] { Integer.toString(mArtistId), mAlbumName };
	        		} else if (mArtistId != -1) {
	        			selection = Media.ARTIST + "=? AND " + Media.ALBUM + "=?";
	        			selectionArgs = new String[] { mSourceName, mAlbumName };
	        		} else {
	        			selection = Media.ALBUM + "=?";
	        			selectionArgs = new String[] { mAlbumName };
	        		}
	        	} else {
	        		if (mSourceName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
	        			if (mArtistId != -1) {
	        				selection = Media.ARTIST_ID + "=? ";
	        				selectionArgs = new String[] { Integer.toString(mArtistId) };
	        			} else {
	        				selection = Media.ARTIST + "=? ";
	        				selectionArgs = new String[] { mSourceName };
	        			}
	        		} else {
	        			// No selection here, so every row in the external audio table is queued.
	        			orderBy = Media.TITLE + " COLLATE LOCALIZED ASC";
	        	}        		
	        	}
	            break;
	        }
	        case 5:
	        	projection	= SongListActivity.ShowQuery.PROJECTION;
	        	uri			= Contract.Show.CONTENT_URI;
	        	// Sources 3, 4 and 5 read the same show table by tag; source 5 keeps to the album of
	        	// the chosen track, and source 4 is also ordered by artist.
	        	selection	= "tag = ? AND album = ?";
	        	selectionArgs = new String[] { "cdlp", NowPlayingInfo.getNowPlayingInfo().getAlbumName() };
	            break;
	        case 3:
	        	projection	= SongListActivity.ShowQuery.PROJECTION;
	        	uri			= Contract.Show.CONTENT_URI;
	        	selection	= "tag = ? ";
	        	selectionArgs = new String[] { "mp3otd" };
	            break;
	        case 4: 
	        	projection	= SongListActivity.ShowQuery.PROJECTION;
	        	uri			= Contract.Show.CONTENT_URI;
	        	selection	= "tag = ? ";
	        	selectionArgs = new String[] { "sxsw" };
	        	orderBy		= "artist COLLATE LOCALIZED ASC";
	        	break;
	    }
    	
        mQueryHandler.startQuery(-1, uri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * Replaces the queue with the new cursor, finds the selected song's row and clears the history
     * so shuffle starts a fresh round. A null cursor is ignored, leaving no queue.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            mCursor = cursor;
            mPlayPos = getPlayPos();
            
            mHistory.clear();       
            
	        // Opens the selected path directly rather than through openCurrent; when getPlayPos
	        // found the row, the cursor still sits on it, so the broadcast metadata matches.
	        openAsync(mSelectedSongPath);
        }
    }

    /**
     * Plays one stream identified by key as a single item. The playing flag and notification are
     * set before the stream opens, and the stream player posts its events to the same handler as
     * the default player.
     */
    public void openRdioStream(String key, boolean manualPlay) {
    	mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();
    	mSourceId = mNowPlayingInfo.getSourceType();
    	mNowPlayingType = NowPlayingInfo.INFO_TYPE_SONG;

        if (mRdioPlayer != null) {
            mRdioPlayer.stop();
            mRdioPlayer.release();
            mRdioPlayer = null;
        }

        mFileToPlay = key;
        mOneShot = true;

        if (mOneShot) {
        	if (mCursor != null) {
        		mCursor.close();
        		mCursor = null;
        	}
        }

        mIsSupposedToBePlaying = true;
        startNotification();

        mRdioPlayer = new RdioPlayer(key, manualPlay, mMediaplayerHandler);
        mRdioPlayer.start();
    }
    
    /**
     * Its MediaPlayer comes from RdioHelper on a background thread rather than from a data source,
     * so both setDataSource methods and setFilePath are overridden to do nothing when the shared
     * open paths call them.
     */
    private class RdioPlayer extends MultiPlayer {
    	private String mKey;
    	private boolean mManualPlay;
    	
    	public RdioPlayer(String key, boolean manualPlay, Handler handler) {
    		super();
    			    			    		
    			mKey = key;
    			mManualPlay = manualPlay;
    			mHandler = handler;
    			
		}

		/**
		 * On server death the player is released without a replacement, and SERVER_DIED follows
		 * two seconds later. Only that error counts as handled; for any other, MediaPlayer goes on
		 * to call the completion listener, which sends TRACK_ENDED.
		 */
		protected MediaPlayer.OnErrorListener myErrorListener = 
                new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	boolean handled = false;
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            mIsInitialized = false;
                            mMediaPlayer.release();                                                        
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(SERVER_DIED), 2000);
                            handled = true;
                        break;
                    default:
                        Log.d("MultiPlayer", "Error: " + what + "," + extra);
                        break;
                }
                return handled;
            }
        };  
           
        public void setDataSourceAsync(String path) {    	
        	
        }
        
        @Override
        public void setDataSource(String path) {
        	
        }

        /**
         * Resumes the stream and broadcasts a state change only if the flag was not already set.
         */
        public void play() {
        	   mMediaPlayer.start();
	            if (!mIsSupposedToBePlaying) {
	                mIsSupposedToBePlaying = true;
	                notifyChange(PLAYSTATE_CHANGED);
	            }               
        }
        
        protected void setFilePath(String path) {
        	
        }
        
        /**
         * Cancels any earlier open, then in the background obtains, prepares and starts the stream
         * player. Only once it is running does it become mPlayer, with the queue dropped.
         */
        public void start() {
        	if (mRdioAsyncTask != null) {
    			mRdioAsyncTask.cancel(true);
    		}
        	
    		mRdioAsyncTask = new AsyncTask<Void,Void,Void>() { 

    			@Override
    			protected Void doInBackground(Void... params) {
    				try {
    					mMediaPlayer = RdioHelper.getPlayerForTrack(mKey, null, mManualPlay);
    					
    					mMediaPlayer.setOnCompletionListener(listener);
    					mMediaPlayer.setOnPreparedListener(preparedlistener);
    					mMediaPlayer.setOnErrorListener(myErrorListener);
    					// prepare blocks, which is why this runs in doInBackground rather than on
    					// the main thread.
    					mMediaPlayer.prepare();
    					mMediaPlayer.setWakeMode(MediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);

    		            mMediaPlayer.start();
    		            if (!mIsSupposedToBePlaying) {
    		                mIsSupposedToBePlaying = true;
    		                notifyChange(PLAYSTATE_CHANGED);
    		            }               

    					mIsInitialized = true;        
    		            mOneShot = true;
    		            mCursor = null;        
    		            mPlayer = RdioPlayer.this;                
    					
    				} catch (Exception e) {
    					mIsInitialized = false;
    					// A stream that cannot be opened, such as a song that may not be streamed,
    					// plays nothing: playback pauses unless a newer open cancelled this one.
    					if (!isCancelled())
    						MediaPlaybackService.this.pause();
    				}
    				return null;
    			}

    			// Clears the task reference, so start sees no task to cancel; onCancelled routes
    			// through here too.
    			protected void onPostExecute(Void result) {
    		    	mRdioAsyncTask = null;
    				
    			}
    			
    			@Override
    			protected void onCancelled() {
    				super.onCancelled();
    				onPostExecute(null);
    			}
    		};
    		
    		mRdioAsyncTask.execute();
        }
    };

    /**
     * Forwards each binder call to the service, which it holds only through a weak reference, so
     * the binder kept by clients does not keep the service object alive.
     */
    static class ServiceStub extends IMediaPlaybackService.Stub {
        
    	WeakReference<MediaPlaybackService> mService;
        
        ServiceStub(MediaPlaybackService service) {
            mService = new WeakReference<MediaPlaybackService>(service);
        }

        public void openRdioStream(String key, boolean manualPlay) {
        	mService.get().openRdioStream(key, manualPlay);
        }
        
        public void openFileAsync() {
        	mService.get().openAsync();	
        }
        
        public void openFile(String path, boolean oneShot)
        {
            mService.get().open(path, oneShot);
        }
        
        public boolean isPlaying()
        {
            return mService.get().isPlaying();
        }
        
        public boolean isPaused()
        {
            return mService.get().isPaused();
        }
        
        public void stop() {
            mService.get().stop();
        }
        
        public void quit(){
        	mService.get().quit();
        }
        
        public void pause() {
            mService.get().pause();
        }
        
        public void play() {
            mService.get().play();
        }
        
        public void prev() {
            mService.get().prev();
        }
        /**
         * A client skip never forces, so at the end of the list with REPEAT_NONE playback ends
         * rather than wrapping.
         */
        public void next() {
            mService.get().next(false);
        }
        
        public String getTrackName() {
            return mService.get().getTrackName();
        }
        
        public String getAlbumName() {
            return mService.get().getAlbumName();
        }
        
        public String getArtistName() {
            return mService.get().getArtistName();
        }
        
        public String getPath() {
            return mService.get().getPath(); 
        }
        
        public long position() {
            return mService.get().position();
        }
        
        public long duration() {
            return mService.get().duration();
        }
        
        public long seek(long pos) {
            return mService.get().seek(pos);
        }
        
        public int getMediaMountedCount() {
            return mService.get().getMediaMountedCount();
        }
        
        public void playAsyncList(String songPath, int sourceId, String songAlbum, 
					String sourceName, int artistId) {
        	mService.get().playAsyncList(songPath, sourceId, songAlbum, sourceName, artistId);
        }
        
        public String getPosterUrl() {
        	return mService.get().getPosterUrl();        	
        }
        
        public long getPosterId() {
        	return mService.get().getPosterId();
        }
        
        public int getSourceId() {
        	return mService.get().getSourceId();
        }
        
        public int getNowPlayingType() {
        	return mService.get().getNowPlayingType();
        }
        
        public void toggleShuffle() {
            mService.get().toggleShuffle();
        }
        
        public int getShuffleMode() {
            return mService.get().getShuffleMode();
        }
        
        public void toggleRepeat() {
            mService.get().toggleRepeat();
        }      
        
        public int getRepeatMode() {
            return mService.get().getRepeatMode();
        }        
    }
    
    /**
     * Wraps one MediaPlayer. mIsInitialized means a source is set and preparation has started or
     * finished; mIsPrepared means preparation finished, which duration depends on.
     */
    private class MultiPlayer
    {
        protected MediaPlayer mMediaPlayer = new MediaPlayer();
        protected boolean mIsInitialized = false;
        protected boolean mIsPrepared = false;
        protected Handler mHandler;
        protected String mFilePath;
    	protected boolean mIsPaused;
        
        public MultiPlayer() {
            mMediaPlayer.setWakeMode(MediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        
        /**
         * Starts preparation without blocking, and the prepared listener later starts playback.
         * Any exception leaves both flags false and returns before the completion and error
         * listeners are attached. On success it marks the player initialized while preparation is
         * still running.
         */
        public void setDataSourceAsync(String path) {
        	
        	try {
                setFilePath(path);
                mMediaPlayer.reset();

                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMediaPlayer.setOnPreparedListener(preparedlistener);
                mMediaPlayer.prepareAsync();
                
                // The notification goes up as soon as preparation starts, before any sound.
                startNotification();
            } catch (IOException ex) {
                mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (IllegalArgumentException ex) {
                mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (IllegalStateException ex) {
            	mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (Exception ex) {
            	mIsInitialized = false;
                mIsPrepared = false;
                return;
            }
            
            mMediaPlayer.setOnCompletionListener(listener);
            mMediaPlayer.setOnErrorListener(errorListener);
            mIsInitialized = true;
		}
        
        public void setDataSource(String path) {
            try {
                setFilePath(path);
                mMediaPlayer.reset();
                // Clearing the prepared listener keeps its auto-play and its ten-second check from
                // running for synchronous opens.
                mMediaPlayer.setOnPreparedListener(null);
                if (path.startsWith("content://") || path.startsWith("file://") 
                		|| path.startsWith("android.resource://")) {
                    mMediaPlayer.setDataSource(MediaPlaybackService.this, Uri.parse(path));
                } else {
                    mMediaPlayer.setDataSource(path);
                }
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.prepare();
                mIsPrepared = true;
            } catch (IOException ex) {
                mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (IllegalArgumentException ex) {
                mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (IllegalStateException ex) {
            	mIsInitialized = false;
                mIsPrepared = false;
                return;
            } catch (Exception ex) {
            	mIsInitialized = false;
                mIsPrepared = false;
                return;
            }
            
            mMediaPlayer.setOnCompletionListener(listener);
            mMediaPlayer.setOnErrorListener(errorListener);
            mIsInitialized = true;
        }
        
        /**
         * Clears the pause flag and records the file-system path. For a URI it reads the DATA
         * column through the content resolver, leaving null when the row, the column or the
         * provider is missing; other strings are stored as they are.
         */
        protected void setFilePath(String path) {
        	mFilePath = null;
        	mIsPaused = false;
        	
        	if (path.startsWith("content://") || path.startsWith("file://")
        			|| path.startsWith("android.resource://")) {
	        	Uri uri = Uri.parse(path);
	        	
	            Cursor cursor = null;
	            try {
	                cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
	                        null, null, null);
	                if (cursor != null && cursor.moveToFirst()) {
	                    String data = cursor.getString(0);
	                    if (!StringUtil.isNullOrEmpty(data)) {
	                    	mFilePath = data;
	                    }
	                }
	            } catch (UnsupportedOperationException ex) {
	            } finally {                
	                if (cursor != null && !cursor.isClosed()) {
	                    cursor.close();
	                }           
	        }
        	} else {
        		mFilePath = path;
        	}
        }

        public boolean isInitialized() {
            return mIsInitialized;
        }
        
        public boolean isPrepared() {
        	return mIsPrepared;
        }
        
        public void start() {
        	if (!mIsPaused && !StringUtil.isNullOrEmpty(mFilePath) && mCursor != null) {
        		         		
        	}
    		// Starting always clears the pause flag, so isPaused is false while playing.
    		mIsPaused = false;
            mMediaPlayer.start();
        }
        
        /**
         * reset returns MediaPlayer to its idle state, so the same object can take a new source.
         */
        public void stop() {
            mMediaPlayer.reset();
            mIsInitialized = false;
            mIsPrepared = false;
        }
        
        /**
         * After release the MediaPlayer cannot be used again; callers drop their reference.
         */
        public void release() {
            stop();
            mMediaPlayer.release();
        }
        
        /**
         * A pause in a state MediaPlayer rejects is logged, and mIsPaused keeps its old value.
         */
        public void pause() {
        	try {
        		mMediaPlayer.pause();                
        		mIsPaused = true;
        	} catch (IllegalStateException ex) {
        		Log.d(LOGTAG, "Exception while pause: " + ex.getMessage());
        	}
        }
        
        public void setHandler(Handler handler) {
            mHandler = handler;
        }
        
        /**
         * Holds the wake lock for at most 30 seconds so the device stays awake while the handler
         * moves to the next track. RELEASE_WAKELOCK is queued behind TRACK_ENDED, so the lock is
         * freed once that track change has been handled.
         */
        protected MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            	Log.d(LOGTAG, "onCompletion - mPlayPos:" + mPlayPos);            	

            	mWakeLock.acquire(30000);
                mHandler.sendEmptyMessage(TRACK_ENDED);
                mHandler.sendEmptyMessage(RELEASE_WAKELOCK);
            }
        };
        
    	/**
    	 * Broadcasts that the open finished and plays unless paused. Ten seconds later it counts
    	 * one play, but only if the same item is still current, it is not a station and playback
    	 * is still meant to run.
    	 */
    	protected MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {

    		public void onPrepared(MediaPlayer mp) {
    			mIsPrepared = true;
    			// Captured at prepare time so the delayed check can tell whether another item was
    			// opened in between.
    			final String prevFile = mFileToPlay;
    			
    			Handler checker = new Handler();
    			checker.postDelayed(new Runnable() {
    				
    				@Override
    				public void run() {
    					NowPlayingInfo now = NowPlayingInfo.getNowPlayingInfo();
    					String nowFile = mFileToPlay;
    					
    					if (now != null && 
    						now.getInfoType() != NowPlayingInfo.INFO_TYPE_STATION) {
    						
    						String prevSongName = prevFile;
    						// Null paths become empty strings so that the case-insensitive
    						// comparison can run; two nulls count as the same item.
    						if (prevSongName == null) {
    							prevSongName = "";
    						}
    						
    						if (nowFile == null) {
    							nowFile = "";
    						}
    						
    						if (prevSongName.equalsIgnoreCase(nowFile)) {
    							if (isPlaying()) {
    								// track has played for over 10 seconds - add it to playcount in this session
    		                    	ServiceHelper.getServiceHelper(getApplicationContext()).incrementPlayCount(null);
    							}
    						}
    					}
    				}
    			}, 10000);
    			
    			notifyChange(ASYNC_OPEN_COMPLETE);

    			// A player paused while preparing stays paused once ready.
    			if (!isPaused()) {
    				play();
    			}
    		}
    	};

        /**
         * On server death the dead MediaPlayer is replaced by a new one with the same wake mode,
         * and SERVER_DIED is sent after two seconds so the handler can reopen or advance. Other
         * errors return false, so MediaPlayer then calls the completion listener.
         */
        protected MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        mIsInitialized = false;
                        mMediaPlayer.release();
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setWakeMode(MediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(SERVER_DIED), 2000);
                        return true;
                    default:
                        Log.d("MultiPlayer", "Error: " + what + "," + extra);
                        break;
                }
                return false;
            }
        };
        
        /**
         * Returns 0 until preparation has finished, which makes the near-end check in syncPlay
         * skip unprepared tracks.
         */
        public long duration() {
            long duration = 0L;
            if (isPrepared()) {
            	duration = mMediaPlayer.getDuration();
			}
            return duration;
        }
        
        /**
         * Asks MediaPlayer directly; the service's position wrapper returns -1 first when nothing
         * is loaded.
         */
        public long position() {
            return mMediaPlayer.getCurrentPosition();
        }
        
        /**
         * Milliseconds, cast to int for MediaPlayer; returns the requested position, not the one
         * reached.
         */
        public long seek(long whereto) {
            mMediaPlayer.seekTo((int) whereto);
            return whereto;
        }

        /**
         * Same gain on both channels, from 0 to 1, as the fade-in steps use.
         */
        public void setVolume(float vol) {
            mMediaPlayer.setVolume(vol, vol);
        }
    }
 
    /**
     * nextInt(n) gives 0 to n−1 and needs n above 0; getNextShuffledTrackIndex calls it only when
     * the cursor has rows.
     */
    private static class Shuffler {
        private final Random mRandom = new Random();

        public int nextInt(int interval) {
            return mRandom.nextInt(interval);
        }
    }
    
    /**
     * Builds the custom status-bar view for the current item and posts it under
     * PLAYBACKSERVICE_STATUS, replacing any earlier one. Types other than song and station get
     * only the icon, with no text and no tap target.
     */
    private void startNotification()
    {
    	RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.statusbar);
        views.setImageViewResource(R.id.icon, R.drawable.notification_icon);
        
        Notification status = new Notification();
        status.contentView = views;
        status.icon = R.drawable.notification_icon;         
        
        if (mNowPlayingType == NowPlayingInfo.INFO_TYPE_SONG) {
            String artist = getArtistName();
            views.setTextViewText(R.id.trackname, getTrackName());
            
            // Missing artist or album text falls back to fixed placeholders, so the second line is
            // never blank for a song.
            if (StringUtil.isNullOrEmpty(artist)) {
                artist = "unknown artist";
            } 
            
            String album = getAlbumName();
            
            if (StringUtil.isNullOrEmpty(album)) {
                album = "unknown album";
            }
            
            views.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, artist, album));

            status.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
            		new Intent(this, NowPlayingActivity.class)
            			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            		0);
        } else if (mNowPlayingType == NowPlayingInfo.INFO_TYPE_STATION) {
            // A station shows its name, and its now-playing text in the album slot with an empty
            // artist.
            views.setTextViewText(R.id.trackname, mNowPlayingInfo.getStationName());
            views.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, "", StringUtil.isNullOrEmpty(mNowPlayingInfo.getStationNowPlaying()) ? "" : mNowPlayingInfo.getStationNowPlaying()));

            status.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
            		new Intent(this, NowPlayingStationActivity.class)
            				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            		0);
        }
        	    
        // Posting with the same id updates the notification in place, so each track change or open
        // replaces rather than adds.
        mNotificationManager.notify(PLAYBACKSERVICE_STATUS, status);
    }
}
