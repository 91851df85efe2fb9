/*
 * Shows the station or song now playing and lets the user pause or resume it, share it, and add or
 * remove the station as a favorite. Refreshes come from the player-service callbacks of
 * PlayerActivity: onPlayerServiceBound, onReadyToPlay and onPlaybackComplete re-read
 * NowPlayingInfo from MusicUtils and repaint the labels and the play toggle. Favorite requests go
 * out through ServiceHelper with a result receiver kept in a State object that survives
 * configuration changes, and the replies arrive in onReceiveResult, which updates the cached
 * favorite flag and shows a toast. createView must run before updateView or any click handler,
 * since they use the view fields it fills.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.Utils;

public class NowPlayingStationActivity extends PlayerActivity {
	private static final String TAG = "PLAY:NowPlayingStationActivity";

	private Button mShareButton;
	private ToggleButton mPausePlayButton;
	private ToggleButton mFavUnfavButton;
	private TextView mSongNameView;
	private TextView mStationNameView;
	private TextView mBitrateMediaTypeView;

	/**
	 * The first pair of views is shown for song playback and the radio pair for station playback;
	 * showRadioView and showNonRadioView always switch both pairs together.
	 */
	private RelativeLayout mPanelContainer;
	private ScrollView mNowPlayingBody;
	private LinearLayout mRadioPanelContainer;
	private ScrollView mRadioBody;

	private String mLoginUserId;
	/**
	 * True when the State came from the instance that existed before a configuration change, so
	 * its receiver is reused instead of being rebuilt.
	 */
	private boolean mPreviousState;
	private ServiceHelper mServiceHelper;
	private State mState;
	private ProfileManager mProfileManager;
	private NowPlayingInfo mNowPlayingInfo;

	/**
	 * Keeps the result receiver outside the activity so a favorite request sent before a rotation
	 * can still report back to the new instance. The Handler binds to the looper of the thread
	 * that builds the State, here the thread running onCreate.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver;

		public State() {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}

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

	@Override
	protected void onPlayerServiceBound() {
		updatePausePlay();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		updateView();
	}

	@Override
	protected void onPlaybackProgress() {
	}

	@Override
	protected void onReadyToPlay() {
		// Data is reloaded before updateView because updateView only reads the cached
		// mNowPlayingInfo.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		updateView();
		updatePausePlay();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; when sharing succeeds, this screen also closes and
		// passes RESULT_OK back to its own caller.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.SHARE_ACTION:
				// finish this view
				setResult(RESULT_OK);
				finish();

			default:
				break;
			}

		}
	}

	@Override
	protected void onPlaybackComplete() {
		updatePausePlay();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_playing_view);
		MetricsApplication.start(this);
		MetricsApplication.pageview("SHOUTcast Player View");

		// If no ProfileManager is returned, mLoginUserId stays null and is sent unchanged with
		// favorite requests.
		mProfileManager = ProfileManager.get(this);
		if (mProfileManager != null) {
			mLoginUserId = mProfileManager.getUserId();
		}

		mServiceHelper = ServiceHelper.getServiceHelper(this);
		Object object = getLastNonConfigurationInstance();
		// To check the previous object
		mState = (State) object;

		mPreviousState = mState != null;
		if (mPreviousState) {
			// Points the recovered receiver at this new instance so replies reach the current
			// views.
			mState.mReceiver.setReceiver(this);
		} else {
			resetState();
		}

		// Must be loaded before createView, which reads the info type to choose between the song
		// and station layouts.
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		createView();
		updateView();
	}

	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mState;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		if (!ProfileManager.get(getApplicationContext()).isAuthenticated()) {
			// INVISIBLE rather than GONE keeps the button's space in the layout, so other views do
			// not shift when the user signs in.
			mFavUnfavButton.setVisibility(View.INVISIBLE);
		} else {
			mFavUnfavButton.setVisibility(View.VISIBLE);
		}

	}

	private void createView() {
		mPanelContainer = (RelativeLayout) findViewById(R.id.panelContainer);
		mNowPlayingBody = (ScrollView) findViewById(R.id.nowPlayingBody);

		mRadioPanelContainer = (LinearLayout) findViewById(R.id.panelRadioContainer);
		mRadioBody = (ScrollView) findViewById(R.id.radioBody);

		mShareButton = (Button) findViewById(R.id.share_radio_button);
		mPausePlayButton = (ToggleButton) findViewById(R.id.playPauseRadio);
		mFavUnfavButton = (ToggleButton) findViewById(R.id.fav_unfav);

		mStationNameView = (TextView) findViewById(R.id.playing_station_name);
		mSongNameView = (TextView) findViewById(R.id.playing_radio_song_name);
		// Selecting the view lets a marquee ellipsize, if the layout sets one, scroll a long
		// station name.
		mStationNameView.setSelected(true);
		mBitrateMediaTypeView = (TextView) findViewById(R.id.bitrate_media_type);

		mShareButton.setOnClickListener(onShare);
		mPausePlayButton.setOnClickListener(onPausePlay);
		mFavUnfavButton.setOnClickListener(onFavUnfav);

		// For any other info type neither method runs and the visibilities stay as the layout
		// declares them.
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG) {
			showNonRadioView();
		} else if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			showRadioView();
		}
	}

	private void updateView() {
		if (mNowPlayingInfo != null) {
			final String stationName = mNowPlayingInfo.getStationName();
			if (StringUtil.isNullOrEmpty(stationName)) {
				mStationNameView.setVisibility(View.GONE);
			} else {
				mStationNameView.setText(stationName);
				mStationNameView.setVisibility(View.VISIBLE);
			}

			// The station's now-playing text is formatted by Utils; an empty result hides the song
			// line instead of showing a blank row.
			final SpannableStringBuilder songName = Utils
					.buildNowPlayingStationString(mNowPlayingInfo
							.getStationNowPlaying());
			if (StringUtil.isNullOrEmpty(songName)) {
				mSongNameView.setVisibility(View.GONE);
			} else {
				mSongNameView.setText(songName);
				mSongNameView.setVisibility(View.VISIBLE);
			}

			int bitrate = mNowPlayingInfo.getStationBitrate();
			String mediaType = mNowPlayingInfo.getStationMediaType();

			// The format string receives the integer bitrate and the media type after
			// ShoutcastUtils.getMediaType maps it, for example 128 and the mapped value of the
			// station's media type string.
			String info = String.format(
					Globals.sRes.getString(R.string.shoutcast_station_list_no_listener_info),
					bitrate, ShoutcastUtils.getMediaType(mediaType));

			mBitrateMediaTypeView.setText(info);

			// The toggle is inverted: checked means the station is not a favorite, so a favorite
			// station shows unchecked.
			if (mNowPlayingInfo.isFavoriteStation()) {
				mFavUnfavButton.setChecked(false);
			} else {
				mFavUnfavButton.setChecked(true);
			}
		}
	}

	private void updatePausePlay() {
		try {
			// mPlayerService may not be usable yet; any exception is swallowed and logged only
			// when Logger.D is set, leaving the toggle as it was.
			if (mPlayerService.isPlaying()) {
				mPausePlayButton.setChecked(true);
			} else {
				mPausePlayButton.setChecked(false);
			}
		} catch (Exception ex) {
			if (Logger.D)
				Logger.d(TAG, "Exception in updatePausePlay:" + ex.getMessage());
		}
	}

	private View.OnClickListener onShare = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (ProfileManager.get(NowPlayingStationActivity.this)
					.isAuthenticated()) {
				Utils.goToShareView(NowPlayingStationActivity.this);
			} else {
				Utils.launchSignupActivity(NowPlayingStationActivity.this,
						ShareActivity.class);
			}
		}
	};

	private View.OnClickListener onPausePlay = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				// The action follows the service's real state, not the button's checked state, and
				// the toggle is resynced afterwards.
				if (mPlayerService.isPlaying()) {
					mPlayerService.pause();
				} else {
					mPlayerService.play();
				}
				updatePausePlay();
			} catch (Exception ex) {
				if (Logger.D)
					Logger.d(TAG, "Exception in onPausePlay:" + ex.getMessage());
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clears the receiver's target set in onCreate before the activity goes away.
		mState.mReceiver.setReceiver(null);
		MetricsApplication.stop(this);
		super.onDestroy();
	}

	private View.OnClickListener onFavUnfav = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The click has already flipped the toggle, so for a signed-out user it is forced back
			// to checked, the not-favorite state used by updateView.
			if (!mProfileManager.isAuthenticated()) {
				Toast.makeText(
						NowPlayingStationActivity.this,
						getResources().getString(
								R.string.msg_favorite_shoutcast_prompt),
						Toast.LENGTH_SHORT).show();

				mFavUnfavButton.setChecked(true);
			} else {
				try {
					// The direction comes from the cached flag; that flag changes only when the
					// service reply arrives in onReceiveResult, not here.
					if (mNowPlayingInfo.isFavoriteStation()) {
						setFavoriteStation(false);
					} else {
						setFavoriteStation(true);
					}

					updatePausePlay();
				} catch (Exception ex) {
					if (Logger.D)
						Logger.d(TAG,
								"Exception in onPausePlay:" + ex.getMessage());
				}
			}
		}
	};

	private void setFavoriteStation(boolean flag) {
		if (flag) {
			// Station details are sent as strings under short keys, with numeric id and bitrate
			// converted through Integer.toString.
			Bundle bundle = new Bundle();
			bundle.putString(
					"id",
					Integer.toString(mNowPlayingInfo.getStationId()));

			bundle.putString("name",
					mNowPlayingInfo.getStationName());
			
			bundle.putString("br",
					Integer.toString(mNowPlayingInfo.getStationBitrate()));
			
			bundle.putString("mt",
					mNowPlayingInfo.getStationMediaType());
			
			bundle.putString("genre",
					mNowPlayingInfo.getStationGenre());

			bundle.putString("userid", mLoginUserId);
			mServiceHelper.addToFavorites(mState.mReceiver, bundle);
		} else {
			// Removal needs only the station id and the user id.
			mServiceHelper.removeFromFavorites(mState.mReceiver,
					mNowPlayingInfo.getStationId(), mLoginUserId);
		}
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		// Stays -1 when the reply carries no method id, so neither favorite branch below matches
		// and no flag changes.
		int id = -1;
		if ((resultData != null)
				&& resultData.containsKey("com.garrobex.mobile.playMusic.METHOD_ID")) {
			id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
		}

		switch (resultCode) {
		case SyncService.STATUS_ERROR:
			Toast.makeText(this, resultData.getString(Intent.EXTRA_TEXT),
					Toast.LENGTH_LONG).show();
			break;
		case SyncService.STATUS_FINISHED:
			// A null ErrorData means the call succeeded; the method id then tells whether it was
			// an add or a remove.
			final ErrorData errData = ErrorData.createFromBundle(resultData);
			if (errData == null) {
				// 46: station added to favorites, 47: station removed
				if (id == SyncService.ADD_TO_FAVORITES) {
					mNowPlayingInfo.setFavoriteStation(true);
					Toast.makeText(
							this,
							getString(R.string.msg_shoutcast_added_to_favorites),
							Toast.LENGTH_SHORT).show();
				} else if (id == SyncService.REMOVE_FROM_FAVORITES) {
					mNowPlayingInfo.setFavoriteStation(false);
					Toast.makeText(
							this,
							getString(R.string.msg_shoutcast_removed_from_favorites),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, errData.getMessage(), Toast.LENGTH_LONG)
						.show();
				// On failure the toggle is reset from the unchanged cached flag, using the same
				// inverted mapping as updateView.
				mFavUnfavButton.setChecked(!mNowPlayingInfo.isFavoriteStation());
			}
			break;
		}
	}
}
