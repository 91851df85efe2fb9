/*
 * Drives the now-playing screen: it reads the current track from MusicUtils.updateNowPlayingData,
 * shows it, and sends button, seek-bar and scan input to the playback service held in
 * mPlayerService. Callbacks from PlayerActivity (service bound, ready to play, paused, complete)
 * refresh the text, artwork, branding, pause/play state and cached duration. A single
 * self-re-posting SHOW_PROGRESS message on mHandler moves the progress bar and time labels once
 * per second, and only while playing and not dragging. mSongDuration, mDragging and mFFW_REW are
 * shared between the handler, the listeners and the callbacks, so the order in which they are set
 * matters.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.Formatter;
import java.util.Locale;

public class NowPlayingActivity extends PlayerActivity {
	
	private static final String logTag = "PLAY:NowPlayingActivity";
	
	private NowPlayingInfo mNowPlayingInfo;

	/**
	 * mPlayedByBrand shows which source supplied the track; its click is handled by
	 * onBrandListener, according to mBrandState.
	 */
	private ImageView mPosterView, mPlayedByBrand;
	
	private ToggleButton mPausePlayButton, mShuffleButton;
	private Button mPlayListButton, mShareButton, mRepeatToggle;
	private RepeatingButton mRewButton, mFwdButton;
	private TextView mSongNameView, mArtistAlbumNameView;
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	/**
	 * Track length in milliseconds, cached from the service. It stays 0 until known, and while it
	 * is 0 setProgress leaves the bar and time labels untouched.
	 */
	private long mSongDuration;
	/**
	 * The builder is cleared and reused by stringForTime on every call, so the formatted text
	 * never piles up across ticks.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	/**
	 * True while the user drags the seek bar; it stops setProgress and the handler from
	 * overwriting the thumb position under the finger.
	 */
	private boolean mDragging;
	private static final int SHOW_PROGRESS = 1;

	private static final int PLAY_BRAND = 1;
	private static final int RDIO_BRAND = 2;
	private static final int ITUNES_BRAND = 3;
	
	/**
	 * Stays -1 until updateView picks a brand; only ITUNES_BRAND gives the brand image a click
	 * action.
	 */
	private int mBrandState = -1;
	
	private ScrollView mNowPlayingBody, mRadioBody;
	private RelativeLayout mPanelContainer;
	private LinearLayout mRadioPanelContainer;

	/**
	 * Processes the progress tick on the main thread, so the view updates in setProgress need no
	 * extra synchronisation.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
				case SHOW_PROGRESS:
					long pos = setProgress();
					try{
						if (!mDragging && mPlayerService.isPlaying()){
							msg = obtainMessage(SHOW_PROGRESS);
							// Re-posts so the next tick falls on the next whole second of
							// playback: at position 12340 ms the delay is 1000 - 340 = 660 ms.
							// When playback stops or a drag starts, no message is posted and the
							// loop ends until something sends SHOW_PROGRESS again.
							sendMessageDelayed(msg, 1000 - (pos % 1000));
						}
					}catch (Exception e){
						if (Logger.D)
							Logger.d(logTag, "Exception in " + "SHOW_PROGRESS:" + e.getMessage());
					}
					break;
			}
		}
	};
	
	/**
	 * Swaps the song panels for the station panels; showNonRadioView below does the reverse, and
	 * createView picks between them by info type.
	 */
	private void showRadioView(){
		mPanelContainer.setVisibility(View.GONE);
		mNowPlayingBody.setVisibility(View.GONE);
		mRadioPanelContainer.setVisibility(View.VISIBLE);
		mRadioBody.setVisibility(View.VISIBLE);
	}
	
	private void showNonRadioView(){
		mRadioPanelContainer.setVisibility(View.GONE);
		mRadioBody.setVisibility(View.GONE);
		mPanelContainer.setVisibility(View.VISIBLE);
		mNowPlayingBody.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPlayerServiceBound(){

		// The service was not available while onCreate ran, so the pause/play state, the view and
		// the duration are refreshed here now that it is.
		updatePausePlay();

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		updateView();

		try{
			if (mPlayerService != null) mSongDuration = mPlayerService.duration();
		}catch (Exception ex){
			if (Logger.D)
				Logger.d(logTag, "Exception while binding to media player service" + ex.getMessage());
		}
		// Runs after the duration is read so that the bar scaling in setProgress has a non-zero
		// divisor.
		setProgress();
	}

	@Override
	protected void onPlaybackProgress(){	
	}

	@Override
	protected void onPaused(){
		updatePausePlay();
	}
	
	@Override
	protected void onReadyToPlay(){
		
		// The track may have changed, so its info is fetched again before redrawing.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		updateView();
		
		try{
			if (mPlayerService != null && mPlayerService.isPlaying()) {
				mSongDuration = mPlayerService.duration();
			}
		}catch (Exception e){}

		setProgress();
		// Restarts the once-per-second loop, which may have stopped while nothing was playing.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		// Prev/next set mFFW_REW. If the button is unchecked, playback was paused before the skip,
		// so the new track is paused again and the flag cleared; otherwise the button just follows
		// the service state.
		if(mFFW_REW && !mPausePlayButton.isChecked()){
			try{
			mFFW_REW = false;
			mPlayerService.pause();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		else
			updatePausePlay();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			switch (requestCode){
				// The song list launched from onPlayList uses this same request code, so an OK
				// result from either screen closes this one and passes OK back to the caller.
				case Constants.SHARE_ACTION:
					setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onPlaybackComplete(){
		// Resets the bar to its start at end of playback; the time labels keep their last values
		// until the next setProgress.
		mProgress.setProgress(0);
		updatePausePlay();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.now_playing_view);
        MetricsApplication.pageview("Go to Player View");
        // The info must be loaded before createView, which reads its source type and info type.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        
        createView();
        updateView();
    }

	@Override
	protected void onResume(){
		super.onResume();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
	}

	private View.OnClickListener onBrandListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Only the iTunes brand does anything on click: a search for "<song> <artist>" is
			// opened through AmazonMp3Utils.
			if (mBrandState == ITUNES_BRAND){
				String searchTerm = String.format("%s %s", mNowPlayingInfo.getSongName(),
						mNowPlayingInfo.getArtistName());
				AmazonMp3Utils.launchFindSong((Activity) v.getContext(), searchTerm);
			}
		}
	};

	private View.OnClickListener onPlayList = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MetricsApplication.pageview("Go to Play Queue List");

			// Fresh info is read so the list opens on the current source, not the one cached when
			// the screen was drawn.
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			Intent intent = new Intent(NowPlayingActivity.this, SongListActivity.class);
			intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", mNowPlayingInfo.getSourceType());
			intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", mNowPlayingInfo.getSourceName());
			// Source types 1 and 5 also pass album name and artwork: type 1 as the numeric poster
			// id turned into a string, type 5 as the poster URL.
			if (mNowPlayingInfo.getSourceType() == 1){
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", mNowPlayingInfo.getSongListAlbum());
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", mNowPlayingInfo.getPosterId()+"");
			} else if (mNowPlayingInfo.getSourceType() == 5) {
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", mNowPlayingInfo.getAlbumName());
				intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", mNowPlayingInfo.getPosterUrl());
			}
			intent.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true); 
			// Started for a result so that onActivityResult can close this screen when the list
			// returns OK.
			startActivityForResult(intent, Constants.SHARE_ACTION);
		}
	};

	private View.OnClickListener onShare = new View.OnClickListener(){
		public void onClick(View v){
			// Signed-in users go straight to sharing; everyone else goes through signup with
			// ShareActivity as the destination.
			if (ProfileManager.get(NowPlayingActivity.this).isAuthenticated()){
				Utils.goToShareView(NowPlayingActivity.this);
			}else{
				Utils.launchSignupActivity(NowPlayingActivity.this, ShareActivity.class);
			}
		}
	};

	/**
	 * Set by prev and next so that the next onReadyToPlay can tell a user skip apart from ordinary
	 * playback.
	 */
	private boolean mFFW_REW = false;
	private View.OnClickListener onPrevListener = new View.OnClickListener(){
		public void onClick(View v){
			try{
				if (mPlayerService != null){
					mFFW_REW = true;
					mPlayerService.prev();

					// For source type 6 the progress and button are refreshed right after prev,
					// rather than waiting for onReadyToPlay.
					if(mNowPlayingInfo.getSourceType() == 6){
						setProgress();
						mHandler.sendEmptyMessage(SHOW_PROGRESS);
						updatePausePlay(); // updatePausePlay checks if playback is playing for
											// either radio or regular playback. pause button is shown if playing
					}
				}
			}catch (Exception ex){
				if (Logger.D)
					Logger.d(logTag, "Exception while playing the previous song:" + ex.getMessage());
			}
		}
	};

	private View.OnClickListener onNextListener = new View.OnClickListener(){
		public void onClick(View v){
			
			try{
				if (mPlayerService != null) {
					mFFW_REW = true;
					mPlayerService.next();
				}
			}catch (Exception ex){
				if (Logger.D)
					Logger.d(logTag, "Exception while playing the next song:" + ex.getMessage());
			}
		}
	};
	
	/**
	 * Held-down rewind and fast-forward go through the repeat listeners; a plain click on the same
	 * buttons means prev/next through the click listeners set in createView.
	 */
	private RepeatingButton.RepeatListener onRewListener = new RepeatingButton.RepeatListener(){
		public void onRepeat(View v, boolean last){
			scanBackward(last);
		}
	};
	
	private RepeatingButton.RepeatListener onFwdListener = new RepeatingButton.RepeatListener(){
		public void onRepeat(View v, boolean last){
			scanForward(last);
		}
	};

	private View.OnClickListener onPausePlay = new View.OnClickListener(){
		public void onClick(View v){
			try{
				// Flips playback based on the service's own state rather than the button's, then
				// makes the button match and restarts the tick.
				if (mPlayerService.isPlaying()) {
					mPlayerService.pause();
				} else {
					mPlayerService.play();
				}
				updatePausePlay();
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			}catch (Exception e){
				if (Logger.D)
					Logger.d(logTag, "Exception in onPausePlay:" + e.getMessage());
			}
		}
	};

	private View.OnClickListener onShuffle = new View.OnClickListener(){
		public void onClick(View v){
			
			if (mPlayerService == null) return;
			
			try{
				int mode = mPlayerService.getShuffleMode();
				// The toast names the state that toggleShuffle below will switch to, because the
				// mode is read before toggling.
				if (mode == MediaPlaybackService.SHUFFLE_NONE){
					mShuffleButton.setChecked(false);
					Toast.makeText(NowPlayingActivity.this, getString(R.string.shuffle_on),Toast.LENGTH_SHORT).show();
				}else{
					mShuffleButton.setChecked(true);
					Toast.makeText(NowPlayingActivity.this, getString(R.string.shuffle_off),Toast.LENGTH_SHORT).show();
				}
				mPlayerService.toggleShuffle();
			}catch (Exception e){
				if (Logger.D)
					Logger.d(logTag, "Exception while Shuffle:" + e.getMessage());
			}
		}
	};

	private View.OnClickListener onRepeat = new View.OnClickListener(){

		public void onClick(View v){

			IMediaPlaybackService service = mPlayerService;
			try{
				// The toggle is only made VISIBLE by updateView when the service is bound, so a
				// hidden toggle ignores clicks.
				if (service != null && mRepeatToggle.getVisibility() == View.VISIBLE){
					int resId;
					int mode = mPlayerService.getRepeatMode();
					// Icon and toast show the next mode in the cycle all → current → none → all,
					// chosen from the mode read before toggleRepeat is called.
					if (mode == MediaPlaybackService.REPEAT_ALL){
						resId = R.drawable.repeat_current;
						Toast.makeText(NowPlayingActivity.this, getString(R.string.repeat_current),Toast.LENGTH_SHORT).show();
					}
					else if (mode == MediaPlaybackService.REPEAT_CURRENT){
						resId = R.drawable.repeat_none;
						Toast.makeText(NowPlayingActivity.this, getString(R.string.repeat_off),Toast.LENGTH_SHORT).show();
					}
					else{
						resId = R.drawable.repeat_all;
						Toast.makeText(NowPlayingActivity.this, getString(R.string.repeat_all),Toast.LENGTH_SHORT).show();
					}
					mRepeatToggle.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
					mPlayerService.toggleRepeat();
				}
			}catch (Exception e){
				if (Logger.D)
					Logger.d(logTag, "Exception while RepeatToggle:" + e.getMessage());
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener(){
		public void onStartTrackingTouch(SeekBar bar){
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch){
			if (fromtouch){
				mDragging = true;
				long newposition = 0;
				try{
					// Maps the 0..1000 bar back to milliseconds: progress 250 on a 180000 ms track
					// seeks to 45000 ms.
					newposition = (mSongDuration * progress) / 1000;
					mPlayerService.seek(newposition);

					// The time label is set straight from the seek target, because setProgress
					// skips updates while mDragging is true.
					if (mCurrentTime != null)
						mCurrentTime.setText(stringForTime((int) newposition));
				}catch (Exception e){
					if (Logger.D)
						Logger.d(logTag, "Exception in onStartTrackingTouch:" + e.getMessage());
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar){
			// Clears the drag flag before setProgress so the service position is shown again.
			// Pending ticks are removed before one new tick is sent, so only one loop runs.
			mDragging = false;
			setProgress();
			updatePausePlay();
			mHandler.removeMessages(SHOW_PROGRESS);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	private void createView() {
		
		mPanelContainer = (RelativeLayout) findViewById(R.id.panelContainer);
		mNowPlayingBody = (ScrollView)findViewById(R.id.nowPlayingBody);
		
		mRadioPanelContainer = (LinearLayout) findViewById(R.id.panelRadioContainer);
		mRadioBody = (ScrollView) findViewById(R.id.radioBody);
		
        mPosterView = (ImageView) findViewById(R.id.poster);
        mShareButton = (Button) findViewById(R.id.share_button);
        mPlayListButton = (Button) findViewById(R.id.play_list_button);

		mRewButton = (RepeatingButton) findViewById(R.id.rew);
		mFwdButton = (RepeatingButton) findViewById(R.id.ffwd);
		
		mPausePlayButton = (ToggleButton) findViewById(R.id.pause);
		
		mShuffleButton = (ToggleButton) findViewById(R.id.shuffle_toggle);

		mProgress = (ProgressBar) findViewById(R.id.mediacontroller_progress);

		mSongNameView = (TextView) findViewById(R.id.playing_song_name);
		mArtistAlbumNameView = (TextView) findViewById(R.id.playing_artist_album_name);
		mArtistAlbumNameView.setSelected(true);
		mRepeatToggle = (Button) findViewById(R.id.repeat_toggle);

		mCurrentTime = (TextView) findViewById(R.id.playing_current_time);
		mEndTime = (TextView) findViewById(R.id.playing_end_time);

        mShareButton.setOnClickListener(onShare);
        
        // the play queue button is only offered for these source types
        if(mNowPlayingInfo.getSourceType() != 1
        && mNowPlayingInfo.getSourceType() != 5
        && mNowPlayingInfo.getSourceType() != 3
        && mNowPlayingInfo.getSourceType() != 4){
        	mPlayListButton.setVisibility(View.INVISIBLE);
        }else
        	mPlayListButton.setVisibility(View.VISIBLE);
        
        mPlayListButton.setOnClickListener(onPlayList);
        
        mRewButton.setOnClickListener(onPrevListener);
        // Both scan buttons repeat every 260 ms while held.
        mRewButton.setRepeatListener(onRewListener, 260);
        mFwdButton.setOnClickListener(onNextListener);
        mFwdButton.setRepeatListener(onFwdListener, 260);
        mPausePlayButton.setOnClickListener(onPausePlay);
        
        mShuffleButton.setOnClickListener(onShuffle);
        mRepeatToggle.setOnClickListener(onRepeat);
		
		mFormatBuilder = new StringBuilder();
		// A new StringBuilder is never null, so the formatter is always created here;
		// stringForTime returns an empty string if either is missing.
		if (mFormatBuilder != null){
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		}
		if (mProgress instanceof SeekBar){
			SeekBar seeker = (SeekBar) mProgress;
			seeker.setThumbOffset(0);
			seeker.setOnSeekBarChangeListener(onSeekBar);
		}
		// Bar range is 0..1000, the same scale used by setProgress and onProgressChanged.
		mProgress.setMax(1000);

		// Starts the first tick; the handler keeps going only while the service reports playback.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		mPlayedByBrand = (ImageView) findViewById(R.id.song_branding_image);
		mPlayedByBrand.setOnClickListener(onBrandListener);
		
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// Info types other than song or station leave both panel sets as the layout declared them.
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG)
			showNonRadioView();
		else if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION)
			showRadioView();
	}
	
	private void updateView(){
		
		if (mNowPlayingInfo != null){
			mSongNameView.setText(mNowPlayingInfo.getSongName());
			mArtistAlbumNameView.setText(Utils.buildNowPlayingArtistAlbumString(mNowPlayingInfo.getArtistName(),
					mNowPlayingInfo.getAlbumName()));
			
			// Source type 1 takes artwork from a local lookup by poster id; every other type shows
			// the default image, then loads the poster URL asynchronously.
			if (mNowPlayingInfo.getSourceType() == 1) {
				Bitmap posterImage = Utils.getAlbumArt(this, mNowPlayingInfo.getPosterId());
				if (posterImage != null)
					mPosterView.setImageBitmap(posterImage);
				else
					mPosterView.setImageResource(R.drawable.album_default_art);
			} else {
				mPosterView.setImageResource(R.drawable.album_default_art);
				if (!StringUtil.isNullOrEmpty(mNowPlayingInfo.getPosterUrl())) {
					mPosterView.setImageResource(R.drawable.album_default_art);
					ImageLoader.load(mNowPlayingInfo.getPosterUrl(), new ImageLoader.Listener() {

						@Override
						public void onResult(String url, Bitmap image) {
							// The URL is checked against the current info so that a slow load for
							// an earlier track does not replace newer artwork.
							if (!StringUtil.isNullOrEmpty(url)
									&& url.equalsIgnoreCase(mNowPlayingInfo.getPosterUrl())) {
								mPosterView.setImageBitmap(image);
							}
						}

					});
				}
			}
			
			// Branding priority: an Rdio id comes first, then an iTunes URL, and otherwise the
			// app's own brand.
			if (!StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())){
				mPlayedByBrand.setImageResource(R.drawable.now_playing_by_rdio);
				mBrandState = RDIO_BRAND;
			}else{
				String possibleiTunesURL = mNowPlayingInfo.getiTunesUrl();
				if (StringUtil.isNullOrEmpty(possibleiTunesURL)){
					mPlayedByBrand.setImageResource(R.drawable.now_playing_by_play);
					mBrandState = PLAY_BRAND;
				}else{
					mPlayedByBrand.setImageResource(R.drawable.feed_player_bg_itunes_logo);
					mBrandState = ITUNES_BRAND;
				}
			}
			
			if (mPlayerService != null){
				int imageResId = R.drawable.repeat_none;
				// Falls back to REPEAT_NONE if reading the mode throws, so the icon still shows a
				// valid state.
				int mode = MediaPlaybackService.REPEAT_NONE;
				try{
					mode = mPlayerService.getRepeatMode();
				}catch (RemoteException e){
					e.printStackTrace();
				}
				if (mode == MediaPlaybackService.REPEAT_ALL)
					imageResId = R.drawable.repeat_all;
				else if (mode == MediaPlaybackService.REPEAT_CURRENT)
					imageResId = R.drawable.repeat_current;
				mRepeatToggle.setCompoundDrawablesWithIntrinsicBounds(0, imageResId, 0, 0);
				mRepeatToggle.setVisibility(View.VISIBLE);
				
				try {
					if (mPlayerService.getShuffleMode() == MediaPlaybackService.SHUFFLE_NONE) {
						mShuffleButton.setChecked(true);
					} else {
						mShuffleButton.setChecked(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				// With no bound service, repeat is hidden entirely.
				mRepeatToggle.setVisibility(View.GONE);
				mShuffleButton.setChecked(true);
			}
		}
	}
	
	private void scanBackward(boolean last){

		if (mPlayerService == null) return;
		try{
			long pos = mPlayerService.position();
			// At or before the start there is nothing to rewind; the button is refreshed and the
			// method returns.
			if(pos <= 0){
				updatePausePlay();
				return;
			}
			// Each repeat steps back 5 seconds, clamped at 0: from 3000 ms the seek goes to 0.
			pos -= 5000;
			if (pos < 0){
				pos = 0;
			}
			// Ticks are cancelled during the scan so the handler does not move the bar between
			// steps. On the final repeat (last) the loop is restarted.
			mHandler.removeMessages(SHOW_PROGRESS);
			mPlayerService.seek(pos);
			setProgress();
			if(last)
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			
			updatePausePlay();
		}catch (Exception e){
			if (Logger.D)
				Logger.d(logTag, "Exception in onRewind:" + e.getMessage());
		}
	}
	
	private void scanForward(boolean last){

		if (mPlayerService == null) return;
		try{
			long pos = mPlayerService.position();
			// At or past the cached duration, forward scanning stops. With duration 0 (unknown),
			// any position of 0 or more stops here.
			if(pos >= mSongDuration) {
				updatePausePlay();
				return;
			}
			// Each repeat steps 15 seconds forward, clamped to the duration: at 170000 ms of a
			// 180000 ms track, the seek goes to 180000.
			pos += 15000;
			if (pos > mSongDuration){
				pos = mSongDuration;
			}
			mHandler.removeMessages(SHOW_PROGRESS);
			mPlayerService.seek(pos);
			setProgress();
			if(last)
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			
			updatePausePlay();
		}catch (Exception e){
			if (Logger.D)
				Logger.d(logTag, "Exception in onForward:" + e.getMessage());
		}
	}
	
	/**
	 * Reads the service position, shows it, and returns it in milliseconds so the handler can
	 * align its next tick. It returns 0 without touching the UI when unbound or dragging.
	 */
	private long setProgress(){

		long position = 0;
		
		if (mPlayerService != null && !mDragging) {
			
			try{
				position = mPlayerService.position();
	        }catch (Exception e){
	            if (Logger.D)
	                Logger.d(logTag, "Exception in updatePausePlay:" +e.getMessage());
	        }
	        
	        if (mProgress != null && mSongDuration > 0){
	        	// Scales to the 0..1000 bar: 45000 ms of a 180000 ms track gives 250.
	        	long pos = 1000 * position / mSongDuration;
	            mProgress.setProgress((int)pos); 
	        }
	        String duration = stringForTime(mSongDuration);
	        String currentPos = stringForTime(position);
	        
	        if (mEndTime != null && mSongDuration != 0)
	            mEndTime.setText(duration);
	        
	        if (mCurrentTime != null && mSongDuration != 0)
	            mCurrentTime.setText(currentPos);
	      
	        // When position and duration format to the same text, playback is at the end to the
	        // second, so the pause/play button is refreshed.
	        if (duration.equalsIgnoreCase(currentPos)) updatePausePlay();
		}
		return position;
    }

	
    /**
     * Makes the toggle follow the service and refreshes the cached duration only while playing.
     * Any exception, including one from an unbound mPlayerService, is caught and logged.
     */
    private void updatePausePlay(){
		
		try{
			if (mPlayerService.isPlaying()){
				mSongDuration = mPlayerService.duration();
				mPausePlayButton.setChecked(true);
			} else {
				mPausePlayButton.setChecked(false);
			}
		}catch (Exception e){
			if (Logger.D)
				Logger.d(logTag, "Exception in updatePausePlay:" + e.getMessage());
		}
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour: 65000 gives "1:05" and 3725000 gives
	 * "1:02:05". Minutes wrap at 60 only when hours are shown.
	 */
	private String stringForTime(long timeMs)
    {
		String retval = "";
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours   = totalSeconds / 3600;
        if (mFormatBuilder == null || mFormatter == null) return retval;
        
        // The shared builder is cleared first, because Formatter appends to it.
        mFormatBuilder.setLength(0);
        
        if (hours > 0)
            retval = mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        else
            retval = mFormatter.format("%d:%02d",minutes, seconds).toString();

    	return retval;
    }

    @Override
    protected void onDestroy(){
        // Removes pending ticks so the handler does not update views after the activity is
        // destroyed.
        mHandler.removeMessages(SHOW_PROGRESS);
        super.onDestroy();
    }
}
