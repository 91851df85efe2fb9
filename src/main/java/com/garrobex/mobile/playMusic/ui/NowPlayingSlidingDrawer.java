/*
 * Shows a now-playing screen inside a sliding drawer, in either a song layout (seek bar,
 * transport, shuffle and repeat) or a radio-station layout (station text and favorite toggle), and
 * drives it from an IMediaPlaybackService. Each time the drawer opens it reloads the current info
 * from MusicUtils.updateNowPlayingData, looks up the views for the chosen layout, fills them, and
 * shows that layout's panel pair while hiding the other pair. The service is set through
 * setPlayerService, and the protected hooks refresh the screen as playback changes. A
 * self-rescheduling Handler message updates the seek bar and time labels about once per second
 * while playing. Favorite changes go through ServiceHelper, and their results return through
 * onReceiveResult.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.Formatter;
import java.util.Locale;

public class NowPlayingSlidingDrawer extends SlidingDrawer implements DetachableResultReceiver.Receiver{

    private static final String TAG = "PLAY:NowPlayingActivity";

    /**
     * Tag that marks a handle child whose touches must reach the child instead of starting a
     * drawer drag; isAnyClickableChildHit compares child tags against it.
     */
    private static final String TAG_CLICK_INTERCEPTED = "click_intercepted";

    /**
     * Song-layout containers; showRadioView and showNonRadioView toggle these against the two
     * radio containers below.
     */
    private RelativeLayout mPanelContainer;
    private ScrollView mNowPlayingBody;
    private LinearLayout mRadioPanelContainer;
    private ScrollView mRadioBody;

    private Button mShareButton;
    private Button mRepeatToggle;
    private Button mPlayListButton;
    private TextView mBitrateMediaTypeView;
    private ToggleButton mShuffleButton;
    private ToggleButton mPlayPauseRadioButton;
    private ToggleButton mFavUnfavButton;
    private ToggleButton mPausePlayButton;
    private TextView mArtistAlbumNameView;
    private TextView mRadioSongNameView;
    private TextView mSongNameView;
    private TextView mStationNameView;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private ImageView mPosterView;
    private RepeatingButton mRewButton;
    private RepeatingButton mFwdButton;

    private ProgressBar mProgress;

    /**
     * Stays null until setPlayerService is called. Some methods check for null, while
     * updatePausePlay and onPausePlay depend on their catch blocks to absorb the failure.
     */
    protected IMediaPlaybackService mPlayerService = null;
    private ViewGroup mHandleLayout;
    /**
     * One rectangle reused by every hit test, so touch handling does not allocate.
     */
    private final Rect mHitRect = new Rect();

    /**
     * Set from the info type when the drawer opens, and it selects which layout's views are looked
     * up and updated. An info type that is neither song nor station leaves the previous value in
     * place.
     */
    private boolean isNowPlayingRadio = false;
    /**
     * Raised by the prev and next clicks so onReadyToPlay can pause again a track that began while
     * the pause/play toggle was unchecked.
     */
    private boolean mFFW_REW = false;
    /**
     * Track length in the same unit as position(). stringForTime reads it as milliseconds, and 0
     * hides the time labels and freezes the progress bar.
     */
    private long mSongDuration;

    private NowPlayingInfo mNowPlayingInfo;

    private ProfileManager mProfileManager;
    private String mLoginUserId;
    private ServiceHelper mServiceHelper;
    /**
     * Brand codes stored in mBrandState, which stays -1 until updateNowPlayingView picks one;
     * onBrandListener reacts only to ITUNES_BRAND.
     */
    private static final int PLAY_BRAND = 1;
    private static final int RDIO_BRAND = 2;
    private static final int ITUNES_BRAND = 3;

    /**
     * The only message code mHandler handles; each one triggers a progress refresh and may queue
     * the next.
     */
    private static final int SHOW_PROGRESS = 1;
    /**
     * True while the user drags the seek bar. setProgress then returns early and the progress loop
     * stops rescheduling itself.
     */
    private boolean mDragging;
    /**
     * Backing buffer of mFormatter, emptied on every stringForTime call. Both stay null until
     * createNowPlayingView runs, and until then stringForTime returns an empty string.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private ImageView mPlayedByBrand;
    private int mBrandState = -1;

    /**
     * Receives ServiceHelper favorite results, which are posted to a Handler made on the
     * constructing thread. The drawer attaches itself on open and detaches on
     * onDetachedFromWindow.
     */
    public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

    /**
     * The listener fields are created by field initializers, which run after super() returns and
     * before these calls, so they are non-null here.
     */
    public NowPlayingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnDrawerOpenListener(mDrawerOpenListener);
        setOnDrawerCloseListener(mDrawerCloseListener);

    }

    /**
     * Rebuilds the whole screen on every open. The open step also fetches the profile, the user id
     * and the service helper that the favorite actions need later.
     */
    private OnDrawerOpenListener mDrawerOpenListener = new OnDrawerOpenListener() {

        @Override
        public void onDrawerOpened() {

            // The cast assumes the handle view is a MediaBannerView.
            if(mHandleLayout != null)
                ((MediaBannerView) mHandleLayout).updateBannerForOpenDrawer();

            mProfileManager = ProfileManager.get(getContext());
            if (mProfileManager != null) {
                mLoginUserId = mProfileManager.getUserId();
            }
            mServiceHelper = ServiceHelper.getServiceHelper(getContext());
            mReceiver.setReceiver(NowPlayingSlidingDrawer.this);

            MetricsApplication.pageview("Go to Player View");
            mNowPlayingInfo = MusicUtils.updateNowPlayingData();

            if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG) {
                isNowPlayingRadio = false;
            } else if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
                isNowPlayingRadio = true;
            }

            // Order matters: updateView and the show methods use fields that only these lookups
            // assign.
            createCommonView();
            createView();
            updateView();

            if (isNowPlayingRadio)
                showRadioView();
            else
                showNonRadioView();

        }

    };

    /**
     * Returns the handle banner to its closed-state look and refreshes it.
     */
    private OnDrawerCloseListener mDrawerCloseListener = new OnDrawerCloseListener() {

        @Override
        public void onDrawerClosed() {

            if(mHandleLayout != null) {
                ((MediaBannerView) mHandleLayout).updateBannerForClosedDrawer();
                ((MediaBannerView) mHandleLayout).refreshMediaBanner();
            }

        }

    };

    private void showRadioView() {

        mPanelContainer.setVisibility(View.GONE);
        mNowPlayingBody.setVisibility(View.GONE);
        mRadioPanelContainer.setVisibility(View.VISIBLE);
        mRadioBody.setVisibility(View.VISIBLE);
    }

    private void showNonRadioView() {

        mRadioPanelContainer.setVisibility(View.GONE);
        mRadioBody.setVisibility(View.GONE);

        mPanelContainer.setVisibility(View.VISIBLE);
        mNowPlayingBody.setVisibility(View.VISIBLE);

    }

    /**
     * Refreshes the screen, then reads the duration before setProgress, because setProgress needs
     * a nonzero duration to move the bar.
     */
    protected void onPlayerServiceBound() {

        updatePausePlay();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        updateView();

        try {
            if (mPlayerService != null)
                mSongDuration = mPlayerService.duration();

        } catch (Exception ex) {
            if (Logger.D)
                Logger.d(TAG, "Exception while binding to media player service" + ex.getMessage());
        }

        setProgress();

    }

    protected void onPlaybackProgress() {

    }

    protected void onPaused() {
        updatePausePlay();

    }

    /**
     * Called when a track is ready. The duration is read only if the service already reports
     * playing; otherwise the previous duration is kept.
     */
    protected void onReadyToPlay() {

        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        updateView();

        try {
            if (mPlayerService != null)
                if (mPlayerService.isPlaying())
                    mSongDuration = mPlayerService.duration();
        } catch (Exception e) {
        }
        setProgress();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // if playing due to a call to previous or next while paused,
        // pause the newly ready song again
        if (mFFW_REW && !mPausePlayButton.isChecked()) {
            try {
                mFFW_REW = false;
                mPlayerService.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            updatePausePlay();
        }

    }

    /**
     * Song mode only, because the progress bar is looked up only by createNowPlayingView.
     */
    protected void onPlaybackComplete() {
        if (!isNowPlayingRadio)
            mProgress.setProgress(0);

        updatePausePlay();

    }

    private void createCommonView() {

        mPanelContainer = (RelativeLayout) findViewById(R.id.panelContainer);
        mNowPlayingBody = (ScrollView)findViewById(R.id.nowPlayingBody);
        mRadioPanelContainer = (LinearLayout)findViewById(R.id.panelRadioContainer);
        mRadioBody = (ScrollView)findViewById(R.id.radioBody);
    }

    /**
     * Looks up and wires the radio controls. The favorite toggle is hidden for signed-out users,
     * since favorites need a user id.
     */
    private void createRadioView() {

        mShareButton = (Button) findViewById(R.id.share_radio_button);
        mShareButton.setOnClickListener(onShare);

        mPlayPauseRadioButton = (ToggleButton) findViewById(R.id.playPauseRadio);
        mPlayPauseRadioButton.setOnClickListener(onPausePlay);

        mFavUnfavButton = (ToggleButton) findViewById(R.id.fav_unfav);
        mFavUnfavButton.setOnClickListener(onFavUnfav);

        mStationNameView = (TextView) findViewById(R.id.playing_station_name);
        mRadioSongNameView = (TextView) findViewById(R.id.playing_radio_song_name);

        mStationNameView.setSelected(true);

        mBitrateMediaTypeView = (TextView) findViewById(R.id.bitrate_media_type);

        if (!(ProfileManager.get(getContext()).isAuthenticated())) {
            mFavUnfavButton.setVisibility(View.INVISIBLE);
        } else {
            mFavUnfavButton.setVisibility(View.VISIBLE);
        }

    }

    private void createView() {

        if (isNowPlayingRadio) {
            createRadioView();
        } else {
            createNowPlayingView();
        }

    }

    /**
     * Looks up and wires the song controls, sizes the seek bar and starts the progress loop.
     */
    private void createNowPlayingView() {

        mShareButton = (Button) findViewById(R.id.share_button);
        mShareButton.setOnClickListener(onShare);

        mPosterView = (ImageView) findViewById(R.id.poster);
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

        // The playlist button is shown only for source types 1, 3, 4 and 5, matching the cases
        // onPlayList handles.
        if ((mNowPlayingInfo.getSourceType() == 1)
                || (mNowPlayingInfo.getSourceType() == 5)
                || (mNowPlayingInfo.getSourceType() == 3)
                || (mNowPlayingInfo.getSourceType() == 4)) {
            mPlayListButton.setVisibility(View.VISIBLE);
        } else {
            mPlayListButton.setVisibility(View.INVISIBLE);
        }

        mPlayListButton.setOnClickListener(onPlayList);
        mRewButton.setOnClickListener(onPrevListener);
        // A plain click on rew or ffwd skips a track. Holding the button fires the repeat
        // listeners with the argument 260, and these scan within the track.
        mRewButton.setRepeatListener(onRewListener, 260);
        mFwdButton.setOnClickListener(onNextListener);
        mFwdButton.setRepeatListener(onFwdListener, 260);
        mPausePlayButton.setOnClickListener(onPausePlay);
        mShuffleButton.setOnClickListener(onShuffle);
        mRepeatToggle.setOnClickListener(onRepeat);

        mFormatBuilder = new StringBuilder();
        if (mFormatBuilder != null) {
            mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        }

        if (mProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setThumbOffset(0);
            seeker.setOnSeekBarChangeListener(onSeekBar);
        }
        // The bar works in thousandths of the track; setProgress and onSeekBar both scale by 1000.
        mProgress.setMax(1000);

        // start a recurring timer to update progressbar
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // The brand image acts only in the iTunes state; see onBrandListener.
        mPlayedByBrand = (ImageView) findViewById(R.id.song_branding_image);
        mPlayedByBrand.setOnClickListener(onBrandListener);
    }

    private void updateView() {

        if (isNowPlayingRadio) {
            updateRadioView();
        } else {
            updateNowPlayingView();
        }

    }

    /**
     * Fills the song layout from mNowPlayingInfo and the service state. With no service, repeat is
     * hidden and shuffle is shown as off.
     */
    private void updateNowPlayingView() {

        if (mNowPlayingInfo != null) {

            mSongNameView.setText(mNowPlayingInfo.getSongName());

            mArtistAlbumNameView.setText(Utils.buildNowPlayingArtistAlbumString(mNowPlayingInfo.getArtistName(),
                    mNowPlayingInfo.getAlbumName()));

            // Source type 1 loads album art from the poster id. Other types show the default art
            // at once and then load the poster URL asynchronously.
            if (mNowPlayingInfo.getSourceType() == 1) {
                Bitmap songImage = Utils.getAlbumArt(getContext(), mNowPlayingInfo.getPosterId());
                if (songImage != null) {
                    mPosterView.setImageBitmap(songImage);
                } else {
                    mPosterView.setImageResource(R.drawable.album_default_art);
                }

            } else {
                mPosterView.setImageResource(R.drawable.album_default_art);

                if (!StringUtil.isNullOrEmpty(mNowPlayingInfo.getPosterUrl())) {
                    mPosterView.setImageResource(R.drawable.album_default_art);
                    ImageLoader.load(mNowPlayingInfo.getPosterUrl(), new ImageLoader.Listener() {

                        @Override
                        public void onResult(String url, Bitmap image) {
                            // A late image for an earlier track is dropped, because the URL must
                            // still match the current poster URL.
                            if (!StringUtil.isNullOrEmpty(url)
                                    && url.equalsIgnoreCase(mNowPlayingInfo.getPosterUrl())) {
                                mPosterView.setImageBitmap(image);
                            }
                        }
                    });
                }
            }

            // Brand precedence: an Rdio id wins, then an iTunes link, then the default play brand.
            if (!StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())) {
                mPlayedByBrand.setImageResource(R.drawable.now_playing_by_rdio);
                mBrandState = RDIO_BRAND;
            } else {
                String itunesLink = mNowPlayingInfo.getiTunesUrl();
                if (!StringUtil.isNullOrEmpty(itunesLink)) {
                    mPlayedByBrand.setImageResource(R.drawable.feed_player_bg_itunes_logo);
                    mBrandState = ITUNES_BRAND;
                } else {
                    mPlayedByBrand.setImageResource(R.drawable.now_playing_by_play);
                    mBrandState = PLAY_BRAND;
                }
            }

            // The repeat icon defaults to none, which also covers a failed getRepeatMode call.
            if (mPlayerService != null) {
                int drawableState = R.drawable.repeat_none;
                int curRepeat = MediaPlaybackService.REPEAT_NONE;
                try {
                    curRepeat = mPlayerService.getRepeatMode();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (curRepeat == MediaPlaybackService.REPEAT_ALL) {
                    drawableState = R.drawable.repeat_all;
                } else if (curRepeat == MediaPlaybackService.REPEAT_CURRENT) {
                    drawableState = R.drawable.repeat_current;
                }
                mRepeatToggle.setCompoundDrawablesWithIntrinsicBounds(0, drawableState, 0, 0);
                mRepeatToggle.setVisibility(View.VISIBLE);
                try {
                    int shuffleState = mPlayerService.getShuffleMode();
                    // The shuffle toggle's checked state is inverted: checked means SHUFFLE_NONE.
                    // onShuffle keeps the same convention.
                    if (shuffleState == MediaPlaybackService.SHUFFLE_NONE) {
                        mShuffleButton.setChecked(true);
                    } else {
                        mShuffleButton.setChecked(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mRepeatToggle.setVisibility(View.GONE);
                mShuffleButton.setChecked(true);
            }

            updatePausePlay();
        }
    }

    /**
     * Fills the radio layout. Empty station text hides that view instead of leaving a blank line.
     */
    private void updateRadioView() {

        if (mNowPlayingInfo != null) {

            String stationName = mNowPlayingInfo.getStationName();

            if (StringUtil.isNullOrEmpty(stationName)) {
                mStationNameView.setVisibility(View.GONE);
            } else {
                mStationNameView.setText(stationName);
                mStationNameView.setVisibility(View.VISIBLE);
            }

            SpannableStringBuilder stationNowPlayingMetaData = Utils.buildNowPlayingStationString(mNowPlayingInfo
                    .getStationNowPlaying());
            if (StringUtil.isNullOrEmpty(stationNowPlayingMetaData)) {
                mRadioSongNameView.setVisibility(View.GONE);
            } else {
                mRadioSongNameView.setText(stationNowPlayingMetaData);
                mRadioSongNameView.setVisibility(View.VISIBLE);
            }

            int bitRate = mNowPlayingInfo.getStationBitrate();
            String mediaType = mNowPlayingInfo.getStationMediaType();

            String coded = Globals.sRes.getString(R.string.shoutcast_station_list_no_listener_info);
            // The localized pattern receives the bitrate as an int and the media type mapped by
            // ShoutcastUtils.
            String bitrateMediaInfo = String.format(coded, bitRate, ShoutcastUtils.getMediaType(mediaType));
            mBitrateMediaTypeView.setText(bitrateMediaInfo);

            // Inverted like the shuffle toggle: checked means the station is not a favorite.
            // onFavUnfav and onReceiveResult use the same meaning.
            if (mNowPlayingInfo.isFavoriteStation()) {
                mFavUnfavButton.setChecked(false);
            } else {
                mFavUnfavButton.setChecked(true);
            }

            updatePausePlay();

        }

    }

    /**
     * Sends an add or remove request keyed by station id and user id. mNowPlayingInfo's favorite
     * flag changes only when onReceiveResult reports success.
     */
    private void setFavoriteStation(boolean setFavorite) {

        if (setFavorite) {
            Bundle stationInfo = new Bundle();

            stationInfo.putString("id", Integer.toString(mNowPlayingInfo.getStationId()));
            stationInfo.putString("name", mNowPlayingInfo.getStationName());
            stationInfo.putString("br", Integer.toString(mNowPlayingInfo.getStationBitrate()));
            stationInfo.putString("mt", mNowPlayingInfo.getStationMediaType());
            stationInfo.putString("genre", mNowPlayingInfo.getStationGenre());
            stationInfo.putString("userid", mLoginUserId);

            mServiceHelper.addToFavorites(mReceiver, stationInfo);

        } else {

            mServiceHelper.removeFromFavorites(mReceiver, mNowPlayingInfo.getStationId(), mLoginUserId);

        }

    }

    /**
     * Each repeat steps back 5000, clamped at 0; for example, position 3200 seeks to 0. The
     * progress loop is paused during the scan and restarted only on the last repeat, so updates do
     * not pile up.
     */
    private void scanBackward(boolean last) {

        if (mPlayerService != null) {
            try {
                long pos = mPlayerService.position();
                if (pos <= 0) {
                    // at start of track

                    updatePausePlay();
                } else {
                    long temp = pos - 5000;
                    if (temp < 0)
                        temp = 0;

                    mHandler.removeMessages(SHOW_PROGRESS);
                    mPlayerService.seek(temp);
                    setProgress();
                    if (last) {
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    }
                    updatePausePlay();
                }
            } catch (Exception e) {
                if (Logger.D)
                    Logger.d(TAG, "Exception in onRewind:" + e.getMessage());
            }
        }
    }

    /**
     * Each repeat steps forward 15000, clamped to the duration; for example, 170000 of 180000
     * seeks to 180000. With an unknown duration of 0, any position counts as the end and no seek
     * happens.
     */
    private void scanForward(boolean last) {

        if (mPlayerService != null) {
            try {
                long pos = mPlayerService.position();
                if (pos >= mSongDuration) {
                    // at end of song

                    updatePausePlay();
                } else {
                    long temp = pos + 15000;
                    if (temp > mSongDuration)
                        temp = mSongDuration;

                    mHandler.removeMessages(SHOW_PROGRESS);
                    mPlayerService.seek(temp);
                    setProgress();
                    if (last) {
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    }
                    updatePausePlay();
                }
            } catch (Exception e) {
                if (Logger.D)
                    Logger.d(TAG, "Exception in onForward:" + e.getMessage());
            }
        }
    }

    /**
     * Updates the bar and labels from the service position and returns that position. It returns 0
     * with no service or while dragging. For example, 45000 of 180000 gives bar value
     * 1000*45000/180000 = 250.
     */
    private long setProgress() {

        if (mPlayerService == null || mDragging) {
            return 0;
        }
        long position = 0;
        try {
            position = mPlayerService.position();
        } catch (Exception e) {
            if (Logger.D)
                Logger.d(TAG, "Exception in updatePausePlay:" + e.getMessage());
        }

        if ((mProgress != null) && (mSongDuration > 0)) {
            long pos = 1000L * position / mSongDuration;
            mProgress.setProgress((int) pos);
        }

        // Display the total time.
        String duration = stringForTime(mSongDuration);
        String curTime = stringForTime(position);

        if ((mEndTime != null) && (mSongDuration != 0))
            mEndTime.setText(duration);

        if ((mCurrentTime != null) && (mSongDuration != 0))
            mCurrentTime.setText(curTime);

        // At the end of a track both strings show the same second, so the play toggle is refreshed
        // to catch the stop.
        if (duration.equalsIgnoreCase(curTime)) {
            updatePausePlay();
        }

        return position;

    }

    /**
     * Mirrors the service's playing state on the radio toggle.
     */
    private void updatePausePlayRadio() {
        try {
            if (mPlayerService.isPlaying()) {
                mPlayPauseRadioButton.setChecked(true);
            } else {
                mPlayPauseRadioButton.setChecked(false);
            }
        } catch (Exception e) {
            if (Logger.D)
                Logger.d(TAG, "Exception in updatePlayPauseRadio:" + e.getMessage());
        }
    }
    /**
     * Keeps the toggle in line with the service and, while playing, rereads the duration. A null
     * service fails inside the try and is only logged.
     */
    private void updatePausePlay() {

        if (isNowPlayingRadio) {
            updatePausePlayRadio();
        } else {
            try {
                if (mPlayerService.isPlaying()) {
                    mSongDuration = mPlayerService.duration();
                    mPausePlayButton.setChecked(true);
                } else {
                    mPausePlayButton.setChecked(false);
                }
            } catch (Exception e) {
                if (Logger.D)
                    Logger.d(TAG, "Exception in updatePausePlay:" + e.getMessage());
            }
        }

    }

    /**
     * A signed-out click puts the toggle back to its not-favorite state. Otherwise the request
     * follows the stored flag instead of the toggle, because the toggle has already flipped on
     * click.
     */
    private final OnClickListener onFavUnfav = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!(mProfileManager.isAuthenticated())) {
                Toast.makeText(
                        getContext(),
                        getResources().getString(R.string.msg_favorite_shoutcast_prompt)
                        , Toast.LENGTH_SHORT).show();
                mFavUnfavButton.setChecked(true);
            } else {
                try {
                    if (mNowPlayingInfo.isFavoriteStation()) {
                        setFavoriteStation(false);
                    } else {
                        setFavoriteStation(true);
                    }
                    updatePausePlay();
                } catch (Exception e) {
                    if (Logger.D)
                        Logger.d(TAG, "Exception in onPlayPauseRadio:" + e.getMessage());
                }
            }
        }
    };

    /**
     * In the iTunes state, searches for the song by "song artist" text. This assumes the view's
     * context is an Activity.
     */
    private final OnClickListener onBrandListener= new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mBrandState == ITUNES_BRAND) {
                String searchText = String.format("%s %s", mNowPlayingInfo.getSongName(),
                        mNowPlayingInfo.getArtistName());
                AmazonMp3Utils.launchFindSong((Activity) v.getContext(), searchText);
            }
        }
    };

    /**
     * Opens the queue list with the current source. The album extras depend on the source type:
     * type 1 sends the poster id as a string, and type 5 sends the poster URL.
     */
    private final OnClickListener onPlayList = new OnClickListener() {
        @Override
        public void onClick(View v) {

            MetricsApplication.pageview("Go to Play Queue List");

            mNowPlayingInfo = MusicUtils.updateNowPlayingData();

            Intent intent = new Intent(getContext(), SongListActivity.class);
            intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", mNowPlayingInfo.getSourceType());
            intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", mNowPlayingInfo.getSourceName());
            if (mNowPlayingInfo.getSourceType() == 1) {
                intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", mNowPlayingInfo.getSongListAlbum());
                intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", "" + mNowPlayingInfo.getPosterId());
            } else if (mNowPlayingInfo.getSourceType() == 5){
                intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_NAME", mNowPlayingInfo.getAlbumName());
                intent.putExtra("com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL", mNowPlayingInfo.getPosterUrl());
            }
            intent.putExtra("com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST", true);
            ((Activity) getContext()).startActivityForResult(intent, Constants.SHARE_ACTION);

        }
    };

    private final OnClickListener onShare = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (ProfileManager.get(getContext()).isAuthenticated()) {
                Utils.goToShareView((Activity) getContext());
            } else {
                Utils.launchSignupActivity((Activity) getContext(), ShareActivity.class);
            }

        }
    };

    /**
     * For source type 6, progress is refreshed and the loop restarted right away instead of
     * waiting for the ready hook.
     */
    private final OnClickListener onPrevListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (mPlayerService != null) {
                    mFFW_REW = true;
                    mPlayerService.prev();
                    if (mNowPlayingInfo.getSourceType() == 6) {
                        setProgress();
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                        updatePausePlay();
                    }
                }
            } catch (Exception ex) {

                if (Logger.D)
                    Logger.d(TAG, "Exception while playing the previous song:" + ex.getMessage());

            }

        }
    };

    private final OnClickListener onNextListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (mPlayerService != null) {
                    mFFW_REW = true;
                    mPlayerService.next();
                }
            } catch (Exception ex) {

                if (Logger.D)
                    Logger.d(TAG, "Exception while playing the next song:" + ex.getMessage());

            }
        }
    };

    private RepeatingButton.RepeatListener onRewListener = new RepeatingButton.RepeatListener() {

        @Override
        public void onRepeat(View v, boolean last) {
            scanBackward(last);
        }
    };

    private RepeatingButton.RepeatListener onFwdListener = new RepeatingButton.RepeatListener() {

        @Override
        public void onRepeat(View v, boolean last) {
            scanForward(last);
        }
    };

    /**
     * Shared by the song and radio play toggles. Only song mode restarts the progress loop,
     * because only that mode has a bar.
     */
    private final OnClickListener onPausePlay = new OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                if (mPlayerService.isPlaying()) {
                    mPlayerService.pause();
                } else {
                    mPlayerService.play();
                }

                updatePausePlay();

                if (!isNowPlayingRadio) {
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                }

            } catch (Exception e) {
                if (Logger.D)
                    Logger.d(TAG, "Exception in onPausePlay:" + e.getMessage());
            }

        }
    };

    /**
     * Sets the toggle and toast to the state after the change, then asks the service to toggle.
     * For example, mode SHUFFLE_NONE leads to unchecked and "on".
     */
    private final OnClickListener onShuffle = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPlayerService != null) {
                try {
                    int shuffleMode = mPlayerService.getShuffleMode();
                    if (shuffleMode == MediaPlaybackService.SHUFFLE_NONE) {
                        mShuffleButton.setChecked(false);
                        Toast.makeText(getContext(), getContext().getString(R.string.shuffle_on),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mShuffleButton.setChecked(true);
                        Toast.makeText(getContext(), getContext().getString(R.string.shuffle_off),
                                Toast.LENGTH_SHORT).show();
                    }
                    mPlayerService.toggleShuffle();
                } catch (Exception e) {
                    if (Logger.D)
                        Logger.d(TAG, "Exception while Shuffle:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Acts only when the repeat toggle is visible, that is, when a service existed at the last
     * refresh. The icon and toast move ALL to CURRENT, CURRENT to NONE, and anything else to ALL,
     * before toggleRepeat is called.
     */
    private final OnClickListener onRepeat = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IMediaPlaybackService service = mPlayerService;
            try {
                if (service != null && mRepeatToggle.getVisibility() == View.VISIBLE) {

                    int mode = mPlayerService.getRepeatMode();
                    int repeatDrawableState;
                    if (mode == MediaPlaybackService.REPEAT_ALL) {
                        repeatDrawableState = R.drawable.repeat_current;
                        Toast.makeText(getContext(), getContext().getString(R.string.repeat_current),
                                Toast.LENGTH_SHORT).show();
                    } else if (mode == MediaPlaybackService.REPEAT_CURRENT) {
                        repeatDrawableState = R.drawable.repeat_none;
                        Toast.makeText(getContext(), getContext().getString(R.string.repeat_off), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        repeatDrawableState = R.drawable.repeat_all;
                        Toast.makeText(getContext(), getContext().getString(R.string.repeat_all), Toast.LENGTH_SHORT)
                                .show();
                    }

                    mRepeatToggle.setCompoundDrawablesWithIntrinsicBounds(0, repeatDrawableState, 0, 0);
                    mPlayerService.toggleRepeat();
                }
            } catch (Exception e) {
                if (Logger.D)
                    Logger.d(TAG, "Exception while RepeatToggle:" + e.getMessage());
            }
        }
    };

    /**
     * Seeks on every touch-driven change during a drag. For example, progress 250 with duration
     * 180000 seeks to 180000*250/1000 = 45000.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(final SeekBar bar) {
        }

        public void onProgressChanged(final SeekBar bar, int progress, final boolean fromtouch) {
            if (fromtouch) {
                mDragging = true;
                try {
                    final long newposition = mSongDuration * progress / 1000L;
                    mPlayerService.seek(newposition);
                    if (mCurrentTime != null)
                        mCurrentTime.setText(stringForTime((int) newposition));
                } catch (Exception ex) {
                    if (Logger.D)
                        Logger.d(TAG, "Exception in onStartTrackingTouch:" + ex.getMessage());
                }
            }
        }

        public void onStopTrackingTouch(final SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            // Removing pending messages first keeps a single update chain instead of two parallel
            // ones.
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Only stores the service; callers use the hooks, such as onPlayerServiceBound, to refresh the
     * screen.
     */
    public void setPlayerService(IMediaPlaybackService service) {

        mPlayerService = service;

    }

    /**
     * Keeps the handle for hit testing and banner updates only when it is a ViewGroup.
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        View handle = getHandle();
        if (handle instanceof ViewGroup) {
            mHandleLayout = (ViewGroup) handle;
        }
    }

    /**
     * Stops the progress loop and detaches the receiver, so no callback reaches views after
     * detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeMessages(SHOW_PROGRESS);
        mReceiver.clearReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * Converts the touch point into handle coordinates. Returning false for a tagged child lets
     * that child handle the touch instead of the drawer.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (mHandleLayout != null) {
            int x = (int) (event.getX() - mHandleLayout.getLeft());
            int y = (int) (event.getY() - mHandleLayout.getTop());
            boolean consume = isAnyClickableChildHit(mHandleLayout, x, y);
            if (consume) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * determine whether a child view at a specific point was hit by checking
     * for a particular tag.
     *
     * @param parent parent view
     * @param x x coordinate
     * @param y y coordinate
     * @return true or false
     */
    private boolean isAnyClickableChildHit(ViewGroup parent, int x, int y) {

        // default is to allow the slider to switch
        boolean clickableViewFound = false;

        // Each recursive call shifts the point into the child's own coordinates. For example,
        // (50,20) inside a child at left 40, top 10 becomes (10,10).
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (TAG_CLICK_INTERCEPTED.equals(child.getTag())) {
                child.getHitRect(mHitRect);
                if (mHitRect.contains(x, y)) {
                    clickableViewFound = true;
                    break;
                }
            }
            if (child instanceof ViewGroup) {
                if (isAnyClickableChildHit((ViewGroup) child, x - child.getLeft(), y - child.getTop())) {
                    clickableViewFound = true;
                    break;
                }
            }
        }
        return clickableViewFound;
    }

    /**
     * Formats whole seconds as m:ss, or h:mm:ss from one hour up. For example, 3725000 becomes
     * 1:02:05 and 45000 becomes 0:45.
     */
    private String stringForTime(long timeMs) {

        String timeString = "";

        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        if (mFormatBuilder != null && mFormatter != null) {
            mFormatBuilder.setLength(0);
            if (hours > 0) {
                timeString = mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                timeString = mFormatter.format("%d:%02d", minutes, seconds).toString();
            }

        }

        return timeString;
    }

    /**
     * Handles favorite results. The method id comes from the bundle, with -1 when absent. On
     * success the stored flag is updated; on error the toggle is reset to the inverse of the
     * unchanged flag.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        int methodId = -1;
        if ((resultData != null) && (resultData.containsKey("com.garrobex.mobile.playMusic.METHOD_ID")))
            methodId = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");

        switch (resultCode) {

            case SyncService.STATUS_ERROR:

                Toast.makeText(getContext(), resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG).show();
                break;

            case SyncService.STATUS_FINISHED:

                // A null ErrorData means the request succeeded.
                ErrorData error = ErrorData.createFromBundle(resultData);

                if (error == null) {

                    if (methodId == SyncService.ADD_TO_FAVORITES) {

                        mNowPlayingInfo.setFavoriteStation(true);
                        Toast.makeText(getContext(), getContext().getString(R.string.msg_shoutcast_added_to_favorites),
                                Toast.LENGTH_SHORT).show();

                    } else if (methodId == SyncService.REMOVE_FROM_FAVORITES) {

                        mNowPlayingInfo.setFavoriteStation(false);
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.msg_shoutcast_removed_from_favorites),
                                Toast.LENGTH_SHORT).show();

                    }

                } else {
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    mFavUnfavButton.setChecked(!mNowPlayingInfo.isFavoriteStation());
                }
                break;

            default:
                break;

        }

    }
    /**
     * Refreshes progress, then, while playing and not dragging, schedules the next refresh at the
     * next whole second of playback. For example, position 45300 waits 700. The loop ends when
     * playback stops or the service call throws.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case SHOW_PROGRESS:

                    pos = setProgress();
                    try {
                        if (!mDragging && mPlayerService.isPlaying()) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            sendMessageDelayed(msg, 1000 - (pos % 1000));
                        }
                    } catch (Exception ex) {
                        if (Logger.D)
                            Logger.d(TAG, "Exception in SHOW_PROGRESS:" + ex.getMessage());
                    }
                    break;
            }
        }
    };
}
