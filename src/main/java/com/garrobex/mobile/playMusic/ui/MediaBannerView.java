/*
 * Compound view that shows what is playing now: the track or station text from NowPlayingInfo, a
 * play/pause toggle that reflects IMediaPlaybackService, a share button and a media link button.
 * The host sets the service and click listeners, then calls showMediaBanner or refreshMediaBanner
 * to pull a fresh NowPlayingInfo snapshot into the views. The two drawer methods switch between a
 * compact label-only layout and the full control strip.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

public class MediaBannerView extends LinearLayout {

	IMediaPlaybackService mPlayerService;
	private TextView mNowPlayingTextView;
	private ToggleButton mPlayPause;
	private Button mShareLink;
	private ImageButton mMediaLink;
	private TextView mTrackName;
	private Context mContext;
	private NowPlayingInfo mNowPlayingInfo;
	private ImageView mSep1;
	private ImageView mSep2;
	OnClickListener mShareListener;

	public MediaBannerView(Context context) {
		super(context);
		init(context);
	}

	public MediaBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	private void init(Context context) {
		mContext = context;
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		// attachToRoot is true, so the layout's children become this view's children, which the
		// findViewById calls below rely on.
		li.inflate(R.layout.media_banner, this, true);
		mPlayPause = (ToggleButton) findViewById(R.id.playPause);
		mShareLink = (Button) findViewById(R.id.share_link);
		// Share taps reach mShareListener only for an authenticated profile; others are sent to
		// sign up with ShareActivity as the target. The cast needs the button's context to be an
		// Activity, and with no listener set a tap does nothing.
		mShareLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mShareListener != null){
					if(ProfileManager.get(mContext).isAuthenticated()){
						mShareListener.onClick(v);
					}else{
						Utils.launchSignupActivity((Activity) v.getContext(), ShareActivity.class);
					}
				}
			}
		});
		mMediaLink = (ImageButton) findViewById(R.id.media_link);
		mTrackName = (TextView) findViewById(R.id.track_name);
		mNowPlayingTextView = (TextView) findViewById(R.id.now_playing_textView);
		mSep1 = (ImageView) findViewById(R.id.sep1);
		mSep2 = (ImageView) findViewById(R.id.sep2);
	}

	public void setPlayerService(IMediaPlaybackService playerService) {
		mPlayerService = playerService;
	}
	
	public void setTrackInfo(String name, String spacerText, String infoType) {
		mTrackName.setText(Utils.buildMediaStripSongString(name, spacerText, infoType));
		// The selected state is what lets a marquee-ellipsized TextView scroll long text.
		mTrackName.setSelected(true);
	}

	public void setPlayPauseOnClickListener(View.OnClickListener listener){
		mPlayPause.setOnClickListener(listener);
	}
	
	/**
	 * Does nothing until setPlayerService has been called; any exception is logged only when debug
	 * logging is on, and the toggle keeps its previous state.
	 */
	public void updatePlayPause() {
		if (mPlayerService != null) {
			try {
				if (mPlayerService.isPlaying())
					mPlayPause.setChecked(true);
				else
					mPlayPause.setChecked(false);
			} catch (Exception e) {
				if (Logger.D) {					
					Logger.d("MediaBannerView", "Exception while updating play/pause:" + e.getMessage());
				}
			}
		}
	}
	
	public void setOnMediaLinkClickListener(View.OnClickListener listener){
		mMediaLink.setOnClickListener(listener);
	}
	
	/**
	 * Stored instead of being set on the button, so the sign-in check in init runs before the
	 * listener.
	 */
	public void setOnShareLinkClickListener(View.OnClickListener listener){
		mShareListener = listener;
	}
	
	public void setNowPlayingLable(String lable){

	}
	
	public void showMediaBanner(){
		refreshMediaBanner();
		setVisibility(View.VISIBLE);		
	}
	
	/**
	 * A song reads as "name by artist" and a station as "station playing current item"; any other
	 * info type leaves the track text as it was. updatePlayPause runs last so the toggle matches
	 * the service.
	 */
	public void refreshMediaBanner() {
		mNowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG) {
			String byText = Globals.sRes.getString(R.string.by);
			setTrackInfo(mNowPlayingInfo.getSongName(), byText, mNowPlayingInfo.getArtistName());
		} else if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			String onText = Globals.sRes.getString(R.string.playing);
			setTrackInfo(mNowPlayingInfo.getStationName(), onText,
					mNowPlayingInfo.getStationNowPlaying());
		}
		if (MusicUtils.isPlayerPaused()) {
			setNowPlayingLable(Globals.sRes.getString(R.string.paused_caps));
		} else {
			setNowPlayingLable(Globals.sRes.getString(R.string.now_playing));
		}
		updatePlayPause();
	}
	
	public void hideMediaBanner(){
		setVisibility(View.GONE);		
	}
	
	/**
	 * With the drawer open only the now-playing label and the media link stay visible, and the
	 * link shows the collapse icon; updateBannerForClosedDrawer undoes each of these changes.
	 */
	public void updateBannerForOpenDrawer() {
		mNowPlayingTextView.setVisibility(View.VISIBLE);
		mPlayPause.setVisibility(View.GONE);
		mShareLink.setVisibility(View.GONE);
		mTrackName.setVisibility(View.GONE);
		mSep1.setVisibility(View.GONE);
		mSep2.setVisibility(View.GONE);
		mMediaLink.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.now_playing_collapse));
	}

	public void updateBannerForClosedDrawer() {
		mNowPlayingTextView.setVisibility(View.GONE);
		mPlayPause.setVisibility(View.VISIBLE);
		mShareLink.setVisibility(View.VISIBLE);
		mTrackName.setVisibility(View.VISIBLE);
		mSep1.setVisibility(View.VISIBLE);
		mSep2.setVisibility(View.VISIBLE);
		mMediaLink.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.now_playing_expand));
	}

}
