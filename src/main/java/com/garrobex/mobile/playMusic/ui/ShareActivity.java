/*
 * Shows a share screen for either the track or station captured from the current playback, or for
 * song data and cover bytes passed in the launching intent's extras, and posts it as a feed item
 * through ServiceHelper. The user can swap in custom art, type a comment and toggle Facebook and
 * Twitter. Pressing share may first fetch the user profile and run AuthActivity for any toggled
 * network that is not yet connected, with onActivityResult resuming the flow afterwards. Songs may
 * then go through an Rdio track search before postFeed runs, while stations post directly. Service
 * results return through the receiver held in State, which is handed across configuration changes
 * and reattached in onCreate. A successful post opens the feed tab and finishes this activity.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.ByteArrayInputStream;

public class ShareActivity extends PlayMetricsActivity
{
	/**
	 * Ids for the activity-managed dialogs, built in onCreateDialog and shown with showDialog or
	 * dropped with removeDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int ERROR_DIALOG = 10;
	private TitleBarView mTitleBarView;
	private RelativeLayout mSongArtContainer;
	private ImageView mSongAlbumView;
	private ImageView mStationAlbumView;
	private RelativeLayout mSongDataContainer;
	private RelativeLayout mStationDataContainer;
	private Button mReplaceArtButton;
	private TextView mBitrateMediaTypeView;
	private TextView mSongNameView;
	private TextView mArtistAlbumNameView;
	private TextView mStationNameView;
	private EditText mCommentView;
	private ToggleButton mFacebookToggleButton;
	private ToggleButton mTwitterToggleButton;
	private Button mShareButton;
	private NowPlayingInfo mNowPlayingInfo;
	/**
	 * Target size for local album art, which setPoster scales to 160 by 160 before display.
	 */
	private static final int ALBUM_ART_WIDTH = 160;
	private static final int ALBUM_ART_HEIGHT = 160;
	/**
	 * True while a picked image is displayed; it decides whether onReplaceArt restores the earlier
	 * art or opens the picker.
	 */
	private boolean mCustomArtOn = false;
	/**
	 * Art shown before any custom image, kept so onReplaceArt can restore it; only setPoster
	 * assigns it, so it stays null for stations and intent-supplied songs.
	 */
	private Bitmap mPreviousImage;
	private AlertDialog mErrorDialog;
	private String mErrorMessage;
	private String mErrorTitle;
	private TextView mErrorText;
	private LayoutInflater mInflater;
	private ServiceHelper mServiceHelper;
	/**
	 * Holds the result receiver and any Rdio id for the share in progress; it outlives the
	 * activity across configuration changes.
	 */
	private State mState;
	/**
	 * True when the intent carries any extras; then mNowPlayingInfo is never assigned, so the
	 * conditions below test this flag before reading it.
	 */
	private boolean mFromGraceNote = false;
	private String mGNSongName;
	private String mGNArtistName;
	private String mGNAlbumName;
	/**
	 * Profile from the last profile query; the auth-result handling reads its connection flags to
	 * decide whether Twitter still needs a login.
	 */
	private SearchUsersData.UserData mUserData;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_share );

		// Get an inflater
		mInflater = LayoutInflater.from( this );

		// Service calls made here report back through mState.mReceiver to onReceiveResult.
		mServiceHelper = ServiceHelper.getServiceHelper( this );

		// Must run before either setup path, since both write to the views bound here.
		createView();

		if ( getIntent().getExtras() != null )
		{
			mFromGraceNote = true;

			MetricsApplication.pageview( "Gracenote Share View" );

			setupGracenoteData();
		}
		else
		{
			// A single snapshot of playback; later track changes do not update this screen.
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();

			// 1 = song, 2 = SHOUTcast station
			if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
				MetricsApplication.pageview( "Song Share View" );
			if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
				MetricsApplication.pageview( "SHOUTcast Share View" );

			setupView();
		}

		// After a configuration change this returns the State given out by
		// onRetainNonConfigurationInstance, so a search or post still running is reattached to
		// this new instance instead of being lost.
		State retained = mState = (State) getLastNonConfigurationInstance();

		if ( !(retained == null) )
			retained.mReceiver.setReceiver( this );
		else
		{
			// Create state to store running background tasks
			resetState();
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The receiver is detached from the outgoing instance before the state is handed over;
		// onCreate attaches it to the next instance.
		final State state = mState;

		if ( state != null && state.mReceiver != null )
			state.mReceiver.clearReceiver();

		return state;
	}

	private void createView()
	{

		mSongArtContainer = (RelativeLayout) findViewById( R.id.song_art_container );
		mSongAlbumView = (ImageView) findViewById( R.id.album_photo );
		mSongAlbumView.setOnClickListener( onReplaceArt );
		mStationAlbumView = (ImageView) findViewById( R.id.station_art_container );
		mReplaceArtButton = (Button) findViewById( R.id.replace_art_button );
		mSongDataContainer = (RelativeLayout) findViewById( R.id.song_data_container );
		mStationDataContainer = (RelativeLayout) findViewById( R.id.station_data_container );
		mSongNameView = (TextView) findViewById( R.id.song_name );
		mArtistAlbumNameView = (TextView) findViewById( R.id.artist_album_name );
		mStationNameView = (TextView) findViewById( R.id.station_name );
		mBitrateMediaTypeView = (TextView) findViewById( R.id.bitrate_media_type );

		mCommentView = (EditText) findViewById( R.id.comment_box );
		mFacebookToggleButton = (ToggleButton) findViewById( R.id.facebook_button );
		mTwitterToggleButton = (ToggleButton) findViewById( R.id.twitter_button );
		mShareButton = (Button) findViewById( R.id.share_button );

		mTitleBarView = (TitleBarView) findViewById( R.id.share_title );
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName( R.drawable.icon_header_share, R.string.share2, false );
		// Publishes this title bar in a global field for code outside this activity.
		Globals.sTitleBarView = mTitleBarView;
	}

	private void setupGracenoteData()
	{
		// Song fields for the intent-supplied path; they feed the Rdio query, the match check and
		// the feed bundle in place of mNowPlayingInfo.
		mGNSongName = getIntent().getStringExtra( "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.songname" );
		mGNArtistName = getIntent().getStringExtra( "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.artistname" );
		mGNAlbumName = getIntent().getStringExtra( "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.albumname" );
		byte[] imageBytes = getIntent().getByteArrayExtra( "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.imagebytes" );

		// The image bytes are decoded here; missing or undecodable data yields no drawable.
		Drawable coverArt = imageBytes == null ? null : Drawable.createFromStream( new ByteArrayInputStream( imageBytes ), "src" );

		// A null drawable leaves the art view empty.
		mSongAlbumView.setImageDrawable( coverArt );

		// setup art and comment box listeners
		mReplaceArtButton.setOnClickListener( onReplaceArt );
		mReplaceArtButton.requestFocus();
		// Unlike setupView, this path leaves the network toggles in their layout states and sets
		// no station art listener.
		mCommentView.setOnClickListener( onComment );

		// setup share button listener
		mShareButton.setOnClickListener( onShare );
	}

	private void setupView()
	{
		// Local art is set immediately, remote art arrives later through the ImageLoader callback.
		setPoster();

		// All four containers are hidden first and only the pair for the info type is shown again,
		// so an info type that is neither song nor station shows none of them.
		mSongArtContainer.setVisibility( View.GONE );
		mStationAlbumView.setVisibility( View.GONE );
		mSongDataContainer.setVisibility( View.GONE );
		mStationDataContainer.setVisibility( View.GONE );

		String primaryData;
		if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
		{
			primaryData = mNowPlayingInfo.getSongName();
			if ( StringUtil.isNullOrEmpty( primaryData ) )
				mSongNameView.setVisibility( View.GONE );
			else
			{
				mSongNameView.setText( primaryData );
				mSongNameView.setVisibility( View.VISIBLE );
			}

			// A null result from the builder hides the artist and album line entirely.
			SpannableStringBuilder ssbSecondaryData = Utils.buildNowPlayingArtistAlbumString( mNowPlayingInfo.getArtistName(), mNowPlayingInfo.getAlbumName() );
			if ( ssbSecondaryData == null )
				mArtistAlbumNameView.setVisibility( View.GONE );
			else
			{
				mArtistAlbumNameView.setText( ssbSecondaryData );
				mArtistAlbumNameView.setVisibility( View.VISIBLE );
			}

			mSongArtContainer.setVisibility( View.VISIBLE );
			mSongDataContainer.setVisibility( View.VISIBLE );
			mArtistAlbumNameView.setSelected( true );
		}
		else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
		{
			primaryData = mNowPlayingInfo.getStationName();
			if ( StringUtil.isNullOrEmpty( primaryData ) )
				mStationNameView.setVisibility( View.GONE );
			else
			{
				mStationNameView.setText( primaryData );
				mStationNameView.setVisibility( View.VISIBLE );
			}
			String secondaryData;

			int bitrate = mNowPlayingInfo.getStationBitrate();
			String mediaType = mNowPlayingInfo.getStationMediaType();
			// The resource string receives the bitrate and the media type label from
			// ShoutcastUtils.
			secondaryData = String.format( Globals.sRes.getString( R.string.shoutcast_station_list_no_listener_info ), bitrate,
					ShoutcastUtils.getMediaType( mediaType ) );
			if ( StringUtil.isNullOrEmpty( secondaryData ) )
				mBitrateMediaTypeView.setVisibility( View.GONE );
			else
			{
				mBitrateMediaTypeView.setText( secondaryData );
				mBitrateMediaTypeView.setVisibility( View.VISIBLE );
			}

			mStationAlbumView.setVisibility( View.VISIBLE );
			mStationDataContainer.setVisibility( View.VISIBLE );

			mStationNameView.setSelected( true );
		}

		// Restores the network choices that postFeed last saved in Globals.
		if( Globals.isFacebookPost() )
			mFacebookToggleButton.setChecked( true );
		else
			mFacebookToggleButton.setChecked( false );

		if( Globals.isTwitterPost() )
			mTwitterToggleButton.setChecked( true );
		else
			mTwitterToggleButton.setChecked( false );

		// setup art and comment box listeners
		mSongAlbumView.setOnClickListener( onReplaceArt );
		mStationAlbumView.setOnClickListener( onReplaceArt );
		mReplaceArtButton.setOnClickListener( onReplaceArt );
		mCommentView.setOnClickListener( onComment );

		// setup share button listener
		mShareButton.setOnClickListener( onShare );
	}

	/**
	 * Only songs get a poster here; station art comes from the layout or a picked image.
	 */
	private void setPoster()
	{
		// Set poster
		if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
		{
			// With source type 1 the art is read synchronously by poster id; any other source is
			// fetched asynchronously by URL.
			if ( mNowPlayingInfo.getSourceType() == 1 )
			{
				Bitmap albumArt = Utils.getAlbumArt( this, mNowPlayingInfo.getPosterId() );

				if ( albumArt != null )
				{
					String artUri = Utils.getAlbumUriString( this, mNowPlayingInfo.getPosterId() );
					mPreviousImage = ImageLoader.getScaledBitmap( artUri, albumArt, ALBUM_ART_WIDTH, ALBUM_ART_HEIGHT );
					// The full-size bitmap is recycled once scaled; only mPreviousImage is
					// displayed afterwards.
					albumArt.recycle();
					mSongAlbumView.setImageBitmap( mPreviousImage );
				}
			}
			else if ( ! StringUtil.isNullOrEmpty( mNowPlayingInfo.getPosterUrl() ) )
			{
				ImageLoader.load( mNowPlayingInfo.getPosterUrl(), new ImageLoader.Listener()
				{
					@Override
					public void onResult( String key, Bitmap image )
					{
						// The result is applied only when its key equals the current poster URL
						// ignoring case and the image is non-null, so another key's result cannot
						// overwrite the art.
						if ( ! StringUtil.isNullOrEmpty( key ) )
							if ( key.equalsIgnoreCase( mNowPlayingInfo.getPosterUrl() ) )
								if ( image != null )
								{
									mPreviousImage = image;
									mSongAlbumView.setImageBitmap( image );
								}
					}
				} );
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		switch ( requestCode )
		{
			// A picked bitmap goes to the song view for intent-supplied or song shares and to the
			// station view otherwise; mPreviousImage is left untouched so the art can be reverted.
			case Constants.PICK_IMAGE:
				// Handle result from custom art selection
				if ( resultCode == RESULT_OK )
				{
					// Get the image bitmap off the intent
					Bitmap bitmap = data.getParcelableExtra( "com.garrobex.mobile.playMusic.ui.BITMAP" );
					if ( bitmap != null )
					{
						if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
							mSongAlbumView.setImageBitmap( bitmap );
						else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
							mStationAlbumView.setImageBitmap( bitmap );
						mReplaceArtButton.setText( R.string.remove_custom_art );
						mCustomArtOn = true;
					}
				}
				break;
			// Resumes sharing after AuthActivity returns; a failed login unchecks that network's
			// toggle and posts nothing.
			case Constants.AUTH_LOGIN:
				// Handle result from network authentication
				if ( data != null )
				{
					String networkId = data.getStringExtra( "com.garrobex.mobile.playMusic.extra.NETWORK_ID" );
					if ( networkId.equalsIgnoreCase( "fb" ) )
						if ( resultCode != RESULT_OK )
						{
							mFacebookToggleButton.setChecked( false );
						}
						else
						{
							// Facebook is authenticated first; if Twitter is also toggled and
							// unconnected, its login is chained and its result re-enters here as
							// "tw". Example: both toggles on and neither connected gives Facebook
							// login, then Twitter login, then the post.
							if ( mTwitterToggleButton.isChecked() && ! mUserData.isTwitterConnected() )
								launchAuthLogin( "tw" );
							else if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
								performSearchAndPost();
							else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
								postFeed();
						}
					if ( networkId.equalsIgnoreCase( "tw" ) )
						if ( resultCode != RESULT_OK )
						{
							mTwitterToggleButton.setChecked( false );
						}
						else
						{
							if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
								performSearchAndPost();
							else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
								postFeed();
						}
				}
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Clear any receiver on the state object
		final State state = mState;
		// Detaches the receiver so results arriving after destruction are not delivered to this
		// instance.
		if ( state != null && state.mReceiver != null )
			state.mReceiver.clearReceiver();

		super.onDestroy();
	}

	/**
	 * Shared per-share state; the Handler binds to the creating thread's Looper, so results are
	 * dispatched on the main thread.
	 */
	private static class State
	{
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver( new Handler() );
		public String mRdioID;
	}

	/**
	 * A fresh State discards any Rdio id from an earlier attempt before a new search or post
	 * begins.
	 */
	private void resetState()
	{
		mState = new State();
		mState.mReceiver.setReceiver( this );
	}

	/**
	 * Starts an asynchronous track search; onReceiveResult receives it as SERACH_RDIO and then
	 * calls postFeed whether or not it succeeded.
	 */
	private void getRdioId()
	{
		resetState();
		mServiceHelper.searchRdio( mState.mReceiver, getRdioSearchQueryString(), getRdioSearchQueryTypesString(), false, "", 0, 10 );
	}

	/**
	 * Joins artist, album and song with single spaces; for example artist "A", album "B" and song
	 * "C" give "A B C".
	 */
	private String getRdioSearchQueryString()
	{
		StringBuilder query = new StringBuilder();

		if( mFromGraceNote  )
			query.append( mGNArtistName ).append( " " ).append( mGNAlbumName ).append( " " ).append( mGNSongName );
		else
		query.append( mNowPlayingInfo.getArtistName() ).append( " " ).append( mNowPlayingInfo.getAlbumName() ).append( " " )
				.append( mNowPlayingInfo.getSongName() );

		return query.toString();
	}

	/**
	 * The search is always limited to the single type "Track".
	 */
	private String getRdioSearchQueryTypesString()
	{
		StringBuilder rdioTypes = new StringBuilder();

		rdioTypes.append( "Track" );

		return rdioTypes.toString();
	}

	/**
	 * Builds the feed item bundle and sends it; the outcome returns to onReceiveResult as
	 * POST_FEED_ITEM.
	 */
	private void postFeed()
	{
		Bundle feedItemBundle = new Bundle();

		BitmapDrawable bitmapDrawable = null;

		if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
		{
			feedItemBundle.putString( "feed_type", "checkin" );
			feedItemBundle.putString( "song_url", "" );
			if( mFromGraceNote )
			{
				feedItemBundle.putString( "song_name", mGNSongName );
				feedItemBundle.putString( "artist", mGNArtistName );
				feedItemBundle.putString( "album", mGNAlbumName );
			}
			else
			{
				feedItemBundle.putString( "song_name", mNowPlayingInfo.getSongName() );
				feedItemBundle.putString( "artist", mNowPlayingInfo.getArtistName() );
				feedItemBundle.putString( "album", mNowPlayingInfo.getAlbumName() );
				// Without an Rdio id, a non-playback-derived song carries its file name and iTunes
				// URL instead; with one, song_url stays empty.
				if ( mState.mRdioID == null )
				{
					feedItemBundle.putString( "song_url", StringUtil.isNullOrEmpty( mNowPlayingInfo.getFileName() ) ? "" : mNowPlayingInfo.getFileName() );
					feedItemBundle.putString( "itunes_url", mNowPlayingInfo.getiTunesUrl() );
				}
			}
			feedItemBundle.putString( "release_date", Integer.valueOf( 2011 ).toString() );
			feedItemBundle.putString( "genre", "" );
			feedItemBundle.putString( "label", "" );
			feedItemBundle.putString( "rdio_id", mState.mRdioID == null ? "" : mState.mRdioID );

			// The art currently displayed, picked or original, is what gets attached.
			bitmapDrawable = (BitmapDrawable) mSongAlbumView.getDrawable();
		}
		else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
		{
			feedItemBundle.putString( "feed_type", "station" );
			feedItemBundle.putString( "station_name", mNowPlayingInfo.getStationName() );
			feedItemBundle.putInt( "station_id", mNowPlayingInfo.getStationId() );
			feedItemBundle.putString( "bitrate", Integer.toString( mNowPlayingInfo.getStationBitrate() ) );
			feedItemBundle.putString( "mimetype", mNowPlayingInfo.getStationMediaType() );
			feedItemBundle.putString( "server_urls", Utils.getCSVFromStationUrls( mNowPlayingInfo.getStationServers() ) );

			bitmapDrawable = (BitmapDrawable) mStationAlbumView.getDrawable();

			// A station with no server URLs cannot be shared; this returns before the comment,
			// toggle saving, metrics and post.
			if ( mNowPlayingInfo.getStationServers() == null || mNowPlayingInfo.getStationServers().isEmpty() )
			{
				Utils.showError( getApplicationContext(), getString( R.string.msg_unable_to_share ), Toast.LENGTH_SHORT );
				return;
			}
		}

		// Newlines are stripped from the user's comment before posting.
		feedItemBundle.putString( "user_comment", mCommentView.getText().toString().replaceAll( "\n", "" ) );

		int ShouldPostToFacebook = mFacebookToggleButton.isChecked() ? 1 : 0;
		// The toggle choice is sent as "1" or "0" and saved to Globals so setupView restores it
		// next time.
		Globals.setIsFacebookPost( mFacebookToggleButton.isChecked() );
		feedItemBundle.putString( "post_fb", Integer.valueOf( ShouldPostToFacebook ).toString() );

		int ShouldPostToTwitter = mTwitterToggleButton.isChecked() ? 1 : 0;
		Globals.setIsTwitterPost( mTwitterToggleButton.isChecked() );
		feedItemBundle.putString( "post_tw", Integer.valueOf( ShouldPostToTwitter ).toString() );

		// The image goes as bytes under the key named by the "image" entry, with an empty
		// image_url.
		feedItemBundle.putString( "image_url", "" ); // Send in blank image url
		feedItemBundle.putString( "image", "image.jpeg" ); // Post image as a file

		// If the drawable yields no bytes, the post is sent without an image entry.
		if ( bitmapDrawable != null )
		{
			byte[] data = Utils.getBytesFromDrawable( bitmapDrawable );
			if ( data != null )
				feedItemBundle.putByteArray( "image.jpeg", data );
		}

		// Exactly one of four page views is logged according to the two toggles.
		if( mFacebookToggleButton.isChecked() && mTwitterToggleButton.isChecked() )
			MetricsApplication.pageview("Shared to PLAY FB TWITTER");
		else if ( !mFacebookToggleButton.isChecked() && !mTwitterToggleButton.isChecked() )
			MetricsApplication.pageview( "Shared to PLAY" );
		else if ( mFacebookToggleButton.isChecked() )
			MetricsApplication.pageview( "Shared to PLAY FB" );
		else
			MetricsApplication.pageview( "Shared to PLAY TWITTER" );

		mServiceHelper.postFeedItem( mState.mReceiver, feedItemBundle );
	}

	/**
	 * Receives results for both the Rdio search and the feed post; METHOD_ID tells them apart and
	 * stays -1 when absent.
	 */
	public void onReceiveResult( int resultCode, Bundle resultData )
	{

		super.onReceiveResult( resultCode, resultData );

		int methodId = -1;

		if ( resultData != null && resultData.containsKey( "com.garrobex.mobile.playMusic.METHOD_ID" ) )
		{
			methodId = resultData.getInt( "com.garrobex.mobile.playMusic.METHOD_ID" );
		}

		switch( resultCode )
		{
		// Success
		case SyncService.STATUS_FINISHED:
			switch ( methodId )
			{
			// Rdio search
			case SyncService.SERACH_RDIO:
				// The returned Rdio id is kept only when its artist, album and song all match this
				// share ignoring case; either way the post goes ahead.
				if ( resultData.containsKey( "rdio_id" ) )
				{
					String rdioArtist = resultData.getString( "rdio_artist" );
					String rdioAlbum = resultData.getString( "rdio_album" );
					String rdioSong = resultData.getString( "rdio_song" );
					if ( isNowPlayingInfo( rdioArtist, rdioAlbum, rdioSong ) )
						mState.mRdioID = resultData.getString( "rdio_id" );
				}
				postFeed();
				break;

			// Post feed
			case SyncService.POST_FEED_ITEM:
				// A null ErrorData means the post succeeded, so the feed tab opens and this screen
				// closes; otherwise the error is shown and the screen stays for a retry.
				removeDialog( PROGRESS_DIALOG );
				ErrorData errData = ErrorData.createFromBundle( resultData );
				if ( errData == null )
				{
					gotoFeeds();
					finish();
				}
				else
				{
					showError( errData.getCode(), errData.getMessage() );
				}
				break;
			}
			break;

		// Error
		case SyncService.STATUS_ERROR:
			switch ( methodId )
			{
			// A failed search does not block sharing; the item is posted without an Rdio id.
			case SyncService.SERACH_RDIO:
				postFeed();
				break;
			default:
				removeDialog( PROGRESS_DIALOG );
				// Code -1 sends the message to the generic branch of showError.
				showError( -1, resultData.getString( Intent.EXTRA_TEXT ) );
			}
			break;
		}
	}

	private void gotoFeeds()
	{
		// With SINGLE_TOP an existing instance at the top of the stack is reused, and the extra
		// selects its feed tab.
		Intent goTohome = new Intent( this, PlayMainViewPagerActivity.class );
		goTohome.putExtra( "com.garrobex.mobile.playMusic.ui.PlayMainViewPagerActivity.EXTRAS_DEFAULT_TAB", PlayMainPagerAdapter.TAB_INDEX_FEED );
		goTohome.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		startActivity( goTohome );
	}

	/**
	 * Launches the auth activity for the given network.
	 * 
	 * @param networkId
	 *            The networkId(e.g. "fb", "tw").
	 */
	private void launchAuthLogin( final String networkId )
	{
		Intent intent = new Intent( this, AuthActivity.class );
		intent.putExtra( "com.garrobex.mobile.playMusic.extra.NETWORK_ID", networkId );
		startActivityForResult( intent, Constants.AUTH_LOGIN );
	}

	/**
	 * Toggles between picking custom art and reverting it; a picked image returns through
	 * onActivityResult with PICK_IMAGE.
	 */
	private View.OnClickListener onReplaceArt = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			if ( mCustomArtOn )
			{
				// Reset albumArt back to what it was
				switch ( mFromGraceNote ? NowPlayingInfo.INFO_TYPE_SONG : mNowPlayingInfo.getInfoType() )
				{
				case NowPlayingInfo.INFO_TYPE_SONG:
					// With no stored previous image the picked image stays visible, though the
					// button and flag still reset.
					if ( mPreviousImage != null )
						mSongAlbumView.setImageBitmap( mPreviousImage );
					break;

				case NowPlayingInfo.INFO_TYPE_STATION:
					mStationAlbumView.setImageResource( R.drawable.share_shoutcast );
					break;

				default:
					break;
				}

				mReplaceArtButton.setText( R.string.replace_album_art );
				mCustomArtOn = false;
			}
			else
			{
				MetricsApplication.pageview( "Replace Album Art" );

				// Show image selection page for custom art
				Intent intent = new Intent( ShareActivity.this, PickImageActivity.class );
				startActivityForResult( intent, Constants.PICK_IMAGE );
			}
		}
	};

	private View.OnClickListener onComment = new View.OnClickListener()
	{
		public void onClick( View v )
		{

		}
	};

	/**
	 * With no network toggled the profile lookup and logins are skipped and the post starts at
	 * once.
	 */
	private View.OnClickListener onShare = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			if ( ! mFacebookToggleButton.isChecked() && ! mTwitterToggleButton.isChecked() )
			{
				if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
					performSearchAndPost();
				else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
					postFeed();
			}
			else
			{
				// The spinner stays up until onQueryComplete removes it.
				showDialog( PROGRESS_DIALOG );
				ProfileManager profileManager = ProfileManager.get( Globals.sContext );
				profileManager.requestUserData( mUserProfileQueryListener );
			}
		}
	};

	/**
	 * Songs needing a lookup search Rdio first; otherwise any Rdio id already on the playback info
	 * is used and the post starts at once; station shares do nothing here.
	 */
	private void performSearchAndPost()
	{
		if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
		{
			// This dialog is removed only when the POST_FEED_ITEM result or an error arrives,
			// since the search path continues into postFeed.
			showDialog( PROGRESS_DIALOG );
			if ( mFromGraceNote )
				getRdioId();
			else if ( mNowPlayingInfo.getSourceType() == 1 )
				getRdioId();
			else
			{
				resetState();
				if ( !StringUtil.isNullOrEmpty( mNowPlayingInfo.getRdioId() ) )
					mState.mRdioID = mNowPlayingInfo.getRdioId();
				postFeed();
			}
		}
	}

	/**
	 * Continues onShare once the profile arrives; logins take priority over posting, Facebook
	 * before Twitter; a null profile only dismisses the spinner.
	 */
	private ProfileManager.UserProfileQueryListener mUserProfileQueryListener = new ProfileManager.UserProfileQueryListener()
	{
		@Override
		public void onQueryComplete( SearchUsersData.UserData userData )
		{
			removeDialog( ShareActivity.PROGRESS_DIALOG );
			mUserData = userData;
			if ( userData != null )
			{
				if ( mFacebookToggleButton.isChecked() && ! mUserData.isFacebookConnected() )
                    launchAuthLogin( "fb" );
                else if ( mTwitterToggleButton.isChecked() && ! mUserData.isTwitterConnected() )
                    launchAuthLogin( "tw" );
                else if ( mFromGraceNote || mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
                    performSearchAndPost();
                 else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION )
                    postFeed();
			}
		}
	};


	/**
	 * True only when all three values are non-empty and equal this share's artist, album and song
	 * ignoring case; station shares always give false.
	 */
	private boolean isNowPlayingInfo( String artist, String album, String song )
	{
		boolean status = false;

		if ( mFromGraceNote )
		{
			if ( !StringUtil.isNullOrEmpty( artist ) && artist.equalsIgnoreCase( mGNArtistName ) )
				if ( !StringUtil.isNullOrEmpty( album ) && album.equalsIgnoreCase( mGNAlbumName ) )
					if ( !StringUtil.isNullOrEmpty( song ) && song.equalsIgnoreCase( mGNSongName ) )
						status = true;
		}
		else if ( mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG )
			if ( !StringUtil.isNullOrEmpty( artist ) && artist.equalsIgnoreCase( mNowPlayingInfo.getArtistName() ) )
				if ( !StringUtil.isNullOrEmpty( album ) && album.equalsIgnoreCase( mNowPlayingInfo.getAlbumName() ) )
					if ( !StringUtil.isNullOrEmpty( song ) && song.equalsIgnoreCase( mNowPlayingInfo.getSongName() ) )
						status = true;

		return status;

	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		// Landscape leaves the soft input mode unspecified, while portrait resizes the window
		// around the keyboard.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED );
		}

		if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		}
	}

	/**
	 * Sets the title and message fields that onPrepareDialog copies into the error dialog, so they
	 * must be assigned before showDialog.
	 */
	private void showError( int code, String message )
	{
		switch ( code )
		{
		// Facebook auth error
		case ErrorData.ERR_FB_AUTH_ERROR:
			mErrorTitle = getString( R.string.fb_auth_error_title );
			mErrorMessage = String.format( getString( R.string.fb_auth_error_msg ), message );
			break;
		// Twitter auth error
		case ErrorData.ERR_TWITTER_AUTH_ERROR:
			mErrorTitle = getString( R.string.tw_auth_error_title );
			mErrorMessage = String.format( getString( R.string.tw_auth_error_msg ), message );
			break;
		default:
			// A message starting with the network error string is logged and replaced by a generic
			// network message; any other message is formatted into the post error text.
			if ( !StringUtil.isNullOrEmpty( message ) && message.startsWith( getString( R.string.network_error ) ) )
			{
				Log.e( "ShareActivity", message );

				mErrorTitle = getString( R.string.error_dlg_title );
				mErrorMessage = getString( R.string.post_network_error );
			}
			else
			{
				mErrorTitle = getString( R.string.post_error_title );
				mErrorMessage = String.format( getString( R.string.post_error_msg ), message );
			}
			break;
		}

		showDialog( ERROR_DIALOG );
	}

	@Override
	protected Dialog onCreateDialog( final int id )
	{
		switch ( id )
		{
		case PROGRESS_DIALOG:
			ProgressDialog dialog = new ProgressDialog( this );
			dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			dialog.setMessage( getString( R.string.processing ) );
			// Not cancelable, so the user waits for the search, profile or post to finish.
			dialog.setCancelable( false );
			return dialog;

		case ERROR_DIALOG:
			View layout = mInflater.inflate( R.layout.error, null );
			// The text view is kept so onPrepareDialog can update the cached dialog's message each
			// time it is shown.
			mErrorText = (TextView) layout.findViewById( R.id.error_text );
			mErrorDialog = new AlertDialog.Builder( this ).setTitle( R.string.error_dlg_title ).setView( layout )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
						}
					} ).create();

			return mErrorDialog;
		}

		return super.onCreateDialog( id );
	}

	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
		// Runs on every showDialog, so the cached error dialog always displays the latest title
		// and message.
		case ERROR_DIALOG:
			mErrorDialog.setTitle( mErrorTitle );
			mErrorText.setText( mErrorMessage );
		}
	}
}
