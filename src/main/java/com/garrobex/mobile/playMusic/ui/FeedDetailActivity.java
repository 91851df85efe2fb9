/*
 * Shows one feed entry, either a song post or a shoutcast station post, with its owner, likes,
 * comments and play controls. On resume it reads the entry from the local content provider through
 * an async query. It first asks the sync service for the entry when a refresh is required or the
 * row is missing. Service replies arrive in onReceiveResult through a retained
 * DetachableResultReceiver, which then re-queries the provider or rebuilds the comments. setupView
 * binds the cursor to the views, and each play handler fills the shared NowPlayingInfo before
 * play() calls the bound player service; the base activity's player callbacks keep the toggles,
 * banner and drawer in step, including trying a station's servers one by one.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.AmazonMp3Utils;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that shows the details of a feed.
 * Also has option to like the feed and comment on the feed
 * Also contains feed data.
 */
public class FeedDetailActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	/**
	 * Boolean intent extra; when true, onResume skips the local query once and fetches the feed
	 * entry from the sync service first.
	 */
	public static final String EXTRAS_REFRESH_REQUIRED = "com.garrobex.mobile.playMusic.ui.FeedDetailActivity.extras.refres_required";

	private final static String TAG = "PLAY:FeedDetailActivity";

	/**
	 * Columns and cursor indexes for reading comments in setupComments; each constant is the
	 * column's position in PROJECTION, with _ID at 0.
	 */
	public interface CommentQuery {
		String[] PROJECTION = { BaseColumns._ID, "comment", "user_id", "tagged_user_ids" };
		int COMMENT = 1;
		int USER_ID = 2;
		int TAGGED_USER_IDS = 3;
	}

	/**
	 * Columns for the user lookup in setupComments, where USER_ID and USER_NAME become the keys
	 * and values of a map from user id to display name.
	 */
	public interface UserQuery {
		String[] PROJECTION = { BaseColumns._ID, "username", "id" };
		int USER_NAME = 1;
		int USER_ID = 2;
	}

	/**
	 * Columns read from a feed row. Each index constant below must equal its column's position in
	 * PROJECTION, counting _ID as 0, so adding or reordering a column means renumbering every
	 * constant after it.
	 */
	public interface FeedDetailQuery {
		String[] PROJECTION = { BaseColumns._ID,
				"id", // feed id
				"feed_type", // song feed, station feed, etc.
				"user_id", // Feed owner
				"user_comment", // comment provided by feed owner
				"song_name", // song name
				"artist", // artist name
				"timestamp",
				"image",
				"city",
				"state",
				"genre",
				"release_date",
				"like_count", // like count that we need to resolve
								// to
								// names
				"label",
				"album",
				"created_on",
				"comment_count",
				"song_url",
				"rdio_id",
				"tagged_user_ids",
				"station_name",
				"bitrate",
				"mimetype",
				"server_urls",
				"station_id",
				"isFav",
				"_i_like_this", "itunes_url"

		};
		int FEED_ID = 1;
		int FEED_TYPE = 2;
		int USER_ID = 3;
		int USER_COMMENT = 4;
		int SONG_NAME = 5;
		int ARTIST = 6;
		int TIMESTAMP = 7;
		/**
		 * Example: IMAGE is 8 because "image" follows _ID, id, feed_type, user_id, user_comment,
		 * song_name, artist and timestamp, which take positions 0 to 7.
		 */
		int IMAGE = 8;
		int CITY = 9;
		int STATE = 10;
		int GENRE = 11;
		int RELEASE_DATE = 12;
		int LIKE_COUNT = 13;
		int LABEL = 14;
		int ALBUM = 15;
		int CREATED_ON = 16;
		int COMMENT_COUNT = 17;
		int SONG_URL = 18;
		int RDIO_ID = 19;
		int TAGGED_USER_IDS = 20;
		int STATION_NAME = 21;
		int BITRATE = 22;
		int MIMETYPE = 23;
		int SERVER_URLS = 24;
		int STATION_ID = 25;
		int IS_FAV = 26;
		int I_LIKE_THIS = 27;
		int ITUNES_URL = 28;
	}

	/**
	 * Request code for the comment screen; a RESULT_OK reply with this code schedules a comment
	 * refetch in onActivityResult.
	 */
	private static final int ACTIVITY_COMMENT = 0;

	/**
	 * Held per instance, so each screen keeps the feed id it was opened with.
	 */
	private String mFeedId;

	/**
	 * Id of the signed-in user from ProfileManager; setupView compares it with the entry owner to
	 * hide the like control on the user's own entries.
	 */
	private String mOwnerUserId;
	/**
	 * Song fields kept after setupView so the play and search click handlers can read them later;
	 * artist and album hold "N/A" when the row leaves them empty.
	 */
	private String mAlbumName;
	private String mArtist;
	private String mSongName;
	/**
	 * Station fields read in setupView for station entries and used when the shoutcast button
	 * starts a stream; mBitrate is parsed as an int at that point.
	 */
	private String mStationName;
	private String mBitrate;

	private LinearLayout mCommentsContainer;
	private LinearLayout mSongNameContainer;

	private RelativeLayout mSongPhotoContainer;
	private RelativeLayout mStationPhotoContainer;

	private View mLikeContainer;
	private ImageView mLikeDrawable;
	private TextView mLikeText;
	private ImageButton mAmazonContainer;
	private View mOwnerCommentButton;

	private TextView mOwnerComment;
	private TextView mNumLikes;

	private TextView mUserName;
	private TextView mLocaltion;
	private TextView mTimestamp;

	// Song UI
	private TextView mBitrateMediaTypeView;
	private TextView mStationNameView;
	private TextView mSongNameView;
	private TextView mArtistAlbumView;

	private ImageView mSongAlbumImage;

	private ImageView mUserImage;
	private ImageView mStationAlbumImage;

	private RelativeLayout mLoadingOverlay;
	private ServiceHelper mServiceHelper;
	private RelativeLayout mPlayButtonContainer;
	private RelativeLayout mRdioButtonContainer;
	private RelativeLayout miTunesButtonContainer;

	private ToggleButton mFeedPlayButton;
	private ToggleButton mRdioPlayButton;
	private ToggleButton miTunesPlayButton;
	private ToggleButton mShoutcastPlayButton;

	private ImageView miTunesLogoView;
	private NowPlayingInfo mNowPlayingInfo;
	private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
	private View mDummyOverlay;
	private MediaBannerView mMediaBannerView;

	/**
	 * Station id and favorite flag copied into NowPlayingInfo when the station is played; the id
	 * is also compared with the playing station to preset the shoutcast button.
	 */
	private int mStationId;
	private boolean mIsStationFavorite;
	private String mMimeType;

	/**
	 * Holds the result receiver; onRetainNonConfigurationInstance passes it to the next instance,
	 * so service replies still arrive after a configuration change.
	 */
	private State mState;

	private TitleBarView mTitleBarView;

	private NotifyingAsyncQueryHandler mQueryHandler;

	/**
	 * Set from the intent and forced true for notification launches; onResume clears it after one
	 * server fetch, so later resumes use the local query.
	 */
	private boolean mRequireFresh = false;

	/**
	 * Wrapper for the receiver that is handed to the next activity instance; the receiver's
	 * Handler is bound to the thread that builds the State.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}

	/**
	 * True when onCreate got a retained State, telling onResume to reattach that receiver instead
	 * of creating a new one.
	 */
	private boolean mPreviousState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feed_detail);
		mTitleBarView = (TitleBarView) findViewById(R.id.feed_detail_titlebar);
		mTitleBarView.hideAllTabs();

		ProfileManager pm = ProfileManager.get(this);
		mOwnerUserId = pm.getUserId();

		// All data setup happens only when the intent carries extras; the feed id extra names the
		// entry to show.
		if (getIntent().getExtras() != null) {

			mServiceHelper = ServiceHelper.getServiceHelper(this);
			// Null on a fresh start; after a configuration change it is the State returned by
			// onRetainNonConfigurationInstance.
			mState = (State) getLastNonConfigurationInstance();

			mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
			mPreviousState = mState != null;

			mFeedId = getIntent().getExtras().getString("com.garrobex.mobile.playMusic.ui.feed_id");

			// Views are looked up only for a non-empty feed id; the view fields stay null
			// otherwise.
			if (Utils.notNullAndNotEmpty(mFeedId))
				createView();

			boolean isLaunchedThroughNotification = getIntent().getExtras().getBoolean(
					"com.garrobex.mobile.playMusic.LaunchThroughNotification");

			mRequireFresh = getIntent().getBooleanExtra(EXTRAS_REFRESH_REQUIRED, false);

			// A notification launch clears the app's notifications and forces a server fetch,
			// whatever the refresh extra said.
			if (isLaunchedThroughNotification) {
				C2DMUtils.clearNotifications();
				mRequireFresh = true;
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Detach the receiver so replies arriving after destruction are not delivered to this
		// instance.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	/**
	 * Looks up the views and attaches the player service and banner listeners; it must run before
	 * setupView and the player callbacks, which use these fields without null checks.
	 */
	private void createView() {

		mSongPhotoContainer = (RelativeLayout) findViewById(R.id.song_photo_container);
		mStationPhotoContainer = (RelativeLayout) findViewById(R.id.station_photo_container);

		mSongNameContainer = (LinearLayout) findViewById(R.id.feed_song_name_container);
		mStationNameView = (TextView) findViewById(R.id.station_data);
		mBitrateMediaTypeView = (TextView) findViewById(R.id.bitrate_media_data);

		mUserName = (TextView) findViewById(R.id.feed_username);
		mLocaltion = (TextView) findViewById(R.id.feed_label);
		mTimestamp = (TextView) findViewById(R.id.feed_timestamp);
		mSongAlbumImage = (ImageView) findViewById(R.id.song_album_photo);
		mStationAlbumImage = (ImageView) findViewById(R.id.station_album_photo);

		mUserImage = (ImageView) findViewById(R.id.feed_user_photo);

		mLoadingOverlay = (RelativeLayout) findViewById(R.id.loading_overlay);

		mLikeContainer = findViewById(R.id.detail_like_container);
		mLikeDrawable = (ImageView) findViewById(R.id.detail_feed_like_button);
		mLikeText = (TextView) findViewById(R.id.detail_feed_like_text);

		mAmazonContainer = (ImageButton) findViewById(R.id.amazon_container);

		mOwnerCommentButton = findViewById(R.id.feed_detail_comment_container);

		mNumLikes = (TextView) findViewById(R.id.feed_like_count);
		mOwnerComment = (TextView) findViewById(R.id.feed_user_comment_text);

		mCommentsContainer = (LinearLayout) findViewById(R.id.feed_comment_container);

		mPlayButtonContainer = (RelativeLayout) findViewById(R.id.play_button_container);
		mRdioButtonContainer = (RelativeLayout) findViewById(R.id.rdio_button_container);
		miTunesButtonContainer = (RelativeLayout) findViewById(R.id.itunes_button_container);
		miTunesLogoView = (ImageView) findViewById(R.id.itunes_brand);

		mFeedPlayButton = (ToggleButton) findViewById(R.id.feed_play_button);
		mRdioPlayButton = (ToggleButton) findViewById(R.id.feed_rdio_play_button);
		miTunesPlayButton = (ToggleButton) findViewById(R.id.feed_itunes_play_button);

		mShoutcastPlayButton = (ToggleButton) findViewById(R.id.shoutcast_button);

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);

		// onPlayerServiceBound sets the service again on both the drawer and the banner once the
		// connection is made.
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);

		mDummyOverlay = findViewById(R.id.dummyunderlay);

		mMediaBannerView = (MediaBannerView) findViewById(R.id.feed_detail_media_banner);
		mMediaBannerView.setPlayerService(mPlayerService);
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The media link toggles the now-playing drawer open or closed.
				if (mNowPlayingSlidingDrawer.isOpened())
					mNowPlayingSlidingDrawer.close();
				else
					mNowPlayingSlidingDrawer.open();
			}
		});
		mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchShareActivity();
			}
		});
		mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches between pause and play on the service, then redraws the banner's
				// button; any exception, including a null service, is swallowed and leaves the
				// banner as it was.
				try {
					if (mPlayerService.isPlaying())
						mPlayerService.pause();
					else
						mPlayerService.play();
					mMediaBannerView.updatePlayPause();
				} catch (Exception e) {
				}
			}
		});

		mSongNameView = (TextView) findViewById(R.id.song_name);
		mArtistAlbumView = (TextView) findViewById(R.id.artistalbum_name);

	}

	/**
	 * Asks the sync service for this entry's comments; the reply reaches onReceiveResult as
	 * GET_COMMENTS, which rebuilds the list from the provider. Needs mState, so it runs only after
	 * onResume has set it.
	 */
	private void fetchComments() {
		// fetch Comments
		mServiceHelper.requestComments(mState.mReceiver, mFeedId, 0L, 0L, 20);
	}

	@SuppressWarnings("deprecation")
	private void setupView(Cursor cursor) {
		if (cursor.moveToFirst()) {
			// Load comments now that we have a feed present

			fetchComments();

			String feedType = cursor.getString(FeedDetailQuery.FEED_TYPE);

			String userId = cursor.getString(FeedDetailQuery.USER_ID);
			// Synchronous provider query for the owner; with no user row the name and image stay
			// empty strings, so the title shows an empty name and no photo is loaded.
			Cursor userCursor = getContentResolver().query(Contract.User.buildUri(userId), null, null, null, null);
			String userImage = "";
			String userName = "";
			if (userCursor.moveToFirst()) {
				userName = userCursor.getString(userCursor.getColumnIndex("username"));
				userImage = userCursor.getString(userCursor.getColumnIndex("image"));
			}

			userCursor.close();

			mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_feed, userName, false);

			String userCity = cursor.getString(FeedDetailQuery.CITY);
			String userState = cursor.getString(FeedDetailQuery.STATE);

			mLikeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Liking goes through the service; its LIKE_FEED_ITEM reply triggers a
					// re-query that redraws the like state and count.
					mServiceHelper.likeFeedItem(mState.mReceiver, mFeedId, null);
				}
			});

			mAmazonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Searches the store with the song name followed by the artist, separated by
					// one space.
					String searchString = String.format("%s %s", mSongName, mArtist);
					AmazonMp3Utils.launchFindSong(FeedDetailActivity.this, searchString);
				}
			});

			mOwnerCommentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent postComment = new Intent(FeedDetailActivity.this, CommentActivity.class);
					// The comment screen gets the feed id under the commentId key and is started
					// for a result, so a successful post triggers a comment refetch.
					postComment.putExtra("com.garrobex.mobile.playMusic.ui.commentId", mFeedId);
					FeedDetailActivity.this.startActivityForResult(postComment, ACTIVITY_COMMENT);
				}
			});
			if (feedType.equals("station")) {
				mSongPhotoContainer.setVisibility(View.GONE);
				mStationPhotoContainer.setVisibility(View.VISIBLE);
			} else {
				mSongPhotoContainer.setVisibility(View.VISIBLE);
				mStationPhotoContainer.setVisibility(View.GONE);

			}
			String songImage = cursor.getString(FeedDetailQuery.IMAGE);

			if (!StringUtil.isNullOrEmpty(userImage)) {
				final String userImgUrl = userImage;
				ImageLoader.load(userImgUrl, new ImageLoader.Listener() {

					@Override
					public void onResult(String url, Bitmap image) {
						// The url check makes the listener ignore any result whose url differs
						// from the one requested, so only this image is set.
						if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(userImgUrl)) {
							mUserImage.setImageBitmap(image);
						}
					}
				});
			}

			if (!StringUtil.isNullOrEmpty(songImage)) {
				// Stations whose image ends with the default shoutcast picture use a bundled
				// drawable instead of a download.
				if (feedType.equals("station") && songImage.endsWith("default_shoutcast.png")) {
					mStationAlbumImage.setImageResource(R.drawable.feed_shout_player);
				} else {
					final String albumImgUrl = songImage;

					ImageLoader.load(albumImgUrl, new ImageLoader.Listener() {

						@Override
						public void onResult(String url, Bitmap image) {
							if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(albumImgUrl)) {
								if (feedType.equals("station"))
									mStationAlbumImage.setImageBitmap(image);
								else
									mSongAlbumImage.setImageBitmap(image);
							}
						}
					});
				}
			}

			// The owner id is kept in the view's tag so the click handler can open that user's
			// profile.
			mUserName.setTag(userId);
			mUserName.setText(userName);

			mUserName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String id = (String) v.getTag();
					Intent viewUserProfile = new Intent(FeedDetailActivity.this, UserProfileActivity.class);
					viewUserProfile.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", id);
					FeedDetailActivity.this.startActivityForResult(viewUserProfile, Constants.USER_PROFILE_ACTIVITY);
				}
			});

			// The location line is set only when a city is present; otherwise the view keeps its
			// previous text.
			if (Utils.notNullAndNotEmpty(userCity))
				mLocaltion.setText("Listening in " + userCity + ", " + userState);
			// CREATED_ON is read as a long and turned into relative text by
			// Utils.getTimeAgoString.
			mTimestamp.setText(Utils.getTimeAgoString(cursor.getLong(FeedDetailQuery.CREATED_ON)));

			if (feedType.equals("station")) {
				mSongNameContainer.setVisibility(View.GONE);

				mStationName = cursor.getString(FeedDetailQuery.STATION_NAME);
				mStationNameView.setText(Utils.buildFeedPrimaryDataString(mStationName));
				mBitrate = cursor.getString(FeedDetailQuery.BITRATE);
				mMimeType = cursor.getString(FeedDetailQuery.MIMETYPE);
				// Puts the bitrate and the media type derived from the mime type into a resource
				// format string.
				String shout_cast_details = String.format(Globals.sRes
						.getString(R.string.shoutcast_station_list_no_listener_info), mBitrate, ShoutcastUtils
						.getMediaType(mMimeType));

				mBitrateMediaTypeView.setText(Utils.buildFeedSecondaryDataString(null, shout_cast_details));

				mStationId = cursor.getInt(FeedDetailQuery.STATION_ID);
				// IS_FAV is read as text: "1" means favorite, any other integer does not, and text
				// that is not an integer throws NumberFormatException.
				mIsStationFavorite = Integer.parseInt(cursor.getString(FeedDetailQuery.IS_FAV)) == 1 ? true : false;

			} else {
				mSongNameContainer.setVisibility(View.VISIBLE);

				mArtist = cursor.getString(FeedDetailQuery.ARTIST);
				mSongName = cursor.getString(FeedDetailQuery.SONG_NAME);

				mAlbumName = cursor.getString(FeedDetailQuery.ALBUM);
				String NA = "N/A";
				// An empty artist or album becomes "N/A" before display, and that value is also
				// what the play handlers copy into NowPlayingInfo.
				mArtist = StringUtil.isNullOrEmpty(mArtist) ? NA : mArtist;
				mAlbumName = StringUtil.isNullOrEmpty(mAlbumName) ? NA : mAlbumName;

				mSongNameView.setText(mSongName);
				mArtistAlbumView.setText(Utils.buildNowPlayingArtistAlbumString(mArtist, mAlbumName));
			}

			final int likeCount = cursor.getInt(FeedDetailQuery.LIKE_COUNT);

			// A non-zero _i_like_this gives the button its liked look: grey icon, white text, the
			// liked label and the selected background.
			final boolean ilikedThis = cursor.getInt(FeedDetailQuery.I_LIKE_THIS) != 0 ? true : false;

			mLikeDrawable.setImageResource(ilikedThis ? R.drawable.like_grey : R.drawable.like_red);
			mLikeText.setTextColor(getResources().getColor(ilikedThis ? R.color.white : R.color.app_text_color_primary));
			mLikeText.setText(ilikedThis ? R.string.liked : R.string.like);
			mLikeContainer.setBackgroundResource(ilikedThis ? R.drawable.custom_red_button_selected
					: R.drawable.custom_red_button);

			// The count view starts hidden and is shown only when at least one like exists; its
			// text arrives later from LikesLoader.
			mNumLikes.setVisibility(View.GONE);
			if (likeCount > 0) {
				mNumLikes.setVisibility(View.VISIBLE);

				LikesLoader.loadLikesForFeed(FeedDetailActivity.this, mFeedId, new LikesLoader.LikesListener() {

					@Override
					public void onResult(String feedId, String likesNamesCSV) {
						// likesNamesCSV is used as a format string with likeCount - 9 as its
						// argument; for 12 likes the argument is 3.
						String likesText = String.format(likesNamesCSV, likeCount - 9);
						mNumLikes.setText(likesText);
					}

				});
			}

			mNumLikes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browseLikes = new Intent(FeedDetailActivity.this, BrowseLikeActivity.class);
					browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeId", mFeedId);
					MetricsApplication.pageview("Feed Like Count Clicked");
					FeedDetailActivity.this.startActivityForResult(browseLikes, Constants.BROWSE_LIKE_ACTIVITY);
				}
			});

			// The owner's own entries hide the like control; ids are compared without regard to
			// case.
			if (mOwnerUserId.equalsIgnoreCase(userId))
				mLikeContainer.setVisibility(View.GONE);

			String comment = cursor.getString(FeedDetailQuery.USER_COMMENT);
			String taggedUserId = cursor.getString(FeedDetailQuery.TAGGED_USER_IDS);
			mOwnerComment.setTag(userId);

			// Built with the same helper as the thread comments; LinkMovementMethod makes its
			// links clickable, and the view is hidden when the comment is empty.
			mOwnerComment.setText(Utils.buildCommentString(userName, comment, userId, taggedUserId, this));

			mOwnerComment.setMovementMethod(LinkMovementMethod.getInstance());
			int commentVisibility = StringUtil.isNullOrEmpty(comment) ? View.GONE : View.VISIBLE;
			mOwnerComment.setVisibility(commentVisibility);

			String itunesUrl = cursor.getString(FeedDetailQuery.ITUNES_URL);
			final String song_url = cursor.getString(FeedDetailQuery.SONG_URL);
			int visibility = View.GONE;
			// The plain play button shows only for a song with an http url and no iTunes url. The
			// iTunes button below uses the same test but needs the iTunes url present, so at most
			// one of the two shows.
			if (!feedType.equals("station") && !StringUtil.isNullOrEmpty(song_url) && song_url.contains("http")
					&& StringUtil.isNullOrEmpty(itunesUrl)) {
				visibility = View.VISIBLE;
			}
			mPlayButtonContainer.setVisibility(visibility);

			mFeedPlayButton.setChecked(false);
			// Preset the toggle: checked only when this entry's url, ignoring case, is the file
			// now playing and the service is playing.
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			if (song_url != null && song_url.equalsIgnoreCase(mNowPlayingInfo.getFileName()) && isPlaying())
				mFeedPlayButton.setChecked(true);

			final String albumImageUrl = songImage;
			mFeedPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ToggleButton toggle = (ToggleButton) v;
					// A ToggleButton flips its checked state before the listener runs. An
					// unchecked button here means the user just turned it off, so the song is
					// paused; otherwise this song is started.
					boolean play = !toggle.isChecked();

					if (play) {

						pauseSong();
					} else {
						mNowPlayingInfo = MusicUtils.updateNowPlayingData();
						// The record is refreshed, marked as a song and filled with this entry's
						// fields before play() reads it to pick how to open the stream.
						mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
						mNowPlayingInfo.setAlbumName(mAlbumName);
						mNowPlayingInfo.setArtistName(mArtist);
						mNowPlayingInfo.setFileName(song_url);
						mNowPlayingInfo.setSourceType((byte) 6);
						mNowPlayingInfo.setSongName(mSongName);
						mNowPlayingInfo.setPosterUrl(albumImageUrl);

						play();
					}
				}
			});

			visibility = View.GONE;
			if (!feedType.equals("station") && !StringUtil.isNullOrEmpty(song_url) && song_url.contains("http")
					&& !StringUtil.isNullOrEmpty(itunesUrl)) {
				visibility = View.VISIBLE;
			}
			miTunesButtonContainer.setVisibility(visibility);

			miTunesPlayButton.setChecked(false);
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			if (song_url != null && song_url.equalsIgnoreCase(mNowPlayingInfo.getFileName()) && isPlaying())
				miTunesPlayButton.setChecked(true);

			miTunesPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ToggleButton toggle = (ToggleButton) v;
					boolean play = !toggle.isChecked();

					if (play) {

						pauseSong();
					} else {
						mNowPlayingInfo = MusicUtils.updateNowPlayingData();
						mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
						mNowPlayingInfo.setAlbumName(mAlbumName);
						mNowPlayingInfo.setArtistName(mArtist);
						mNowPlayingInfo.setFileName(song_url);
						mNowPlayingInfo.setSourceType((byte) 6);
						mNowPlayingInfo.setSongName(mSongName);
						mNowPlayingInfo.setPosterUrl(albumImageUrl);
						// Same fields as the plain play button, plus the iTunes url.
						mNowPlayingInfo.setiTunesUrl(itunesUrl);

						play();
					}
				}
			});
			// The iTunes logo runs the same store search as the Amazon button.
			miTunesLogoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String searchString = String.format("%s %s", mSongName, mArtist);
					AmazonMp3Utils.launchFindSong(FeedDetailActivity.this, searchString);
				}
			});

			final String rdio_id = cursor.getString(FeedDetailQuery.RDIO_ID);

			visibility = View.GONE;
			// The Rdio button shows only for songs whose rdio id starts with "t".
			if (!feedType.equals("station") && !StringUtil.isNullOrEmpty(rdio_id) && rdio_id.startsWith("t"))
				visibility = View.VISIBLE;
			mRdioButtonContainer.setVisibility(visibility);

			mRdioPlayButton.setChecked(false);
			// Checked only while this item's Rdio track is the one playing.
			if (rdio_id != null && rdio_id.equalsIgnoreCase(mNowPlayingInfo.getRdioId()) && isPlaying())
				mRdioPlayButton.setChecked(true);

			mRdioPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ToggleButton toggle = (ToggleButton) v;
					boolean play = !toggle.isChecked();

					if (play) {

						pauseSong();
					} else {
						mNowPlayingInfo = MusicUtils.updateNowPlayingData();
						mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
						mNowPlayingInfo.setAlbumName(mAlbumName);
						mNowPlayingInfo.setArtistName(mArtist);
						// Sets the Rdio id instead of a file name, so play() takes its
						// openRdioStream branch.
						mNowPlayingInfo.setRdioId(rdio_id);
						mNowPlayingInfo.setSourceType((byte) 6);
						mNowPlayingInfo.setSongName(mSongName);
						mNowPlayingInfo.setPosterUrl(albumImageUrl);

						play();
					}
				}
			});

			final String csvServerUrls = cursor.getString(FeedDetailQuery.SERVER_URLS);

			visibility = View.GONE;
			// The shoutcast button shows only for stations with a non-empty server list that does
			// not contain "no_url".
			if (feedType.equals("station") && !StringUtil.isNullOrEmpty(csvServerUrls)
					&& !csvServerUrls.contains("no_url"))
				visibility = View.VISIBLE;
			mShoutcastPlayButton.setVisibility(visibility);

			mShoutcastPlayButton.setChecked(false);
			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			// Checked only when the player is playing, and the playing station has this name,
			// ignoring case, and this id.
			if (!StringUtil.isNullOrEmpty(mStationName) && isPlaying()
					&& mStationName.equalsIgnoreCase(mNowPlayingInfo.getStationName())
					&& mStationId == mNowPlayingInfo.getStationId())
				mShoutcastPlayButton.setChecked(true);

			mShoutcastPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ToggleButton toggle = (ToggleButton) v;
					boolean play = !toggle.isChecked();

					if (play) {

						pauseSong();
					} else {
						mNowPlayingInfo = MusicUtils.updateNowPlayingData();
						mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_STATION);
						// mBitrate must be a decimal integer string, or parseInt throws
						// NumberFormatException. The attempt counter starts at 0 so
						// onPlaybackComplete can step through the servers.
						mNowPlayingInfo.setStationData(mStationId, mStationName, "", "", 0, mMimeType, Integer
								.parseInt(mBitrate));
						mNowPlayingInfo.setStationServers(csvServerUrls);
						mNowPlayingInfo.setCurrentAttempt(0);
						mNowPlayingInfo.setFavoriteStation(mIsStationFavorite);
						ArrayList<String> stationList = mNowPlayingInfo.getStationServers();
						String loading = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
						// The toast names the first of the servers, e.g. "(1/3)" for three;
						// onPlaybackComplete shows the later attempts.
						loading += (" (" + "1/" + stationList.size() + ")");
						Utils.showError(FeedDetailActivity.this, loading, Toast.LENGTH_SHORT);

						// Adds the station to the user's recents through the service, sending the
						// id and bitrate as strings.
						Bundle station = new Bundle();
						station.putString("id", Integer.toString(mNowPlayingInfo.getStationId()));
						station.putString("name", mNowPlayingInfo.getStationName());
						station.putString("br", Integer.toString(mNowPlayingInfo.getStationBitrate()));
						station.putString("mt", mNowPlayingInfo.getStationMediaType());
						station.putString("genre", mNowPlayingInfo.getStationGenre());
						station.putString("userid", ProfileManager.get(getApplicationContext()).getUserId());
						mServiceHelper.addToRecents(mState.mReceiver, station);

						// Starts the base activity's shoutcast station data timer before playback
						// begins.
						FeedDetailActivity.super.updateShoutcastStationDataTimer(true);

						play();
					}
				}
			});
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the receiver from this instance before the State goes to the next one, which
		// reattaches it in onResume.
		mState.mReceiver.clearReceiver();

		return mState;
	}

	/**
	 * Rebuilds the comment list from the provider: this feed's comments ordered by created_on
	 * ascending, ignoring case, each shown as a link-enabled TextView. Names come from a map of
	 * every stored user, so a comment whose author is not stored gets a null name.
	 */
	private void setupComments() {
		mCommentsContainer.removeAllViews();
		Cursor commentCursor = getContentResolver().query(Contract.Comment.CONTENT_URI, CommentQuery.PROJECTION,
				"feed_id = ?", new String[] { String.valueOf(mFeedId) }, "created_on COLLATE NOCASE ASC");

		Cursor userCursor = getContentResolver().query(Contract.User.CONTENT_URI, UserQuery.PROJECTION, null, null,
				null);
		HashMap<String, String> userMap = new HashMap<String, String>();

		if (userCursor.moveToFirst()) {
			do {
				// A later row with the same user id replaces the earlier name in the map.
				userMap.put(userCursor.getString(UserQuery.USER_ID), userCursor.getString(UserQuery.USER_NAME));
			} while (userCursor.moveToNext());
		}

		if (commentCursor.moveToFirst()) {
			do {
				String userId = commentCursor.getString(CommentQuery.USER_ID);
				String userName = userMap.get(userId);
				String comment = commentCursor.getString(CommentQuery.COMMENT);
				String taggedUserCsv = commentCursor.getString(CommentQuery.TAGGED_USER_IDS);

				TextView tx = new TextView(this);
				// Padding is in pixels: 10 on top, 7 on the right.
				tx.setPadding(0, 10, 7, 0);
				tx.setClickable(true);
				tx.setTag(userId);
				tx.setText(Utils.buildCommentString(userName, comment, userId, taggedUserCsv, this));

				tx.setMovementMethod(LinkMovementMethod.getInstance());
				mCommentsContainer.addView(tx);

			} while (commentCursor.moveToNext());
		}

		commentCursor.close();
		userCursor.close();

	}

	/**
	 * A new State whose receiver points at this activity; used when nothing was retained.
	 */
	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}

	@Override
	protected void onPlayerServiceBound() {
		// Refresh music when service is connected
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// Pass the now-connected service to both the drawer and the banner.
		mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
		mMediaBannerView.setPlayerService(mPlayerService);

		if (mNowPlayingSlidingDrawer.isOpened())
			mNowPlayingSlidingDrawer.onPlayerServiceBound();

		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()) {
			// show banner only while the player is playing or paused
			if (mMediaBannerView != null && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
				mMediaBannerView.showMediaBanner();
				mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
				mDummyOverlay.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onReadyToPlay() {
		// Forward to the drawer only while it is open; the banner, drawer and underlay are shown
		// whenever playback is ready.
		if (mNowPlayingSlidingDrawer.isOpened())
			mNowPlayingSlidingDrawer.onReadyToPlay();

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		if (mMediaBannerView != null) {
			mMediaBannerView.showMediaBanner();
			mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
			mDummyOverlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPlaybackComplete() {
		if (mNowPlayingSlidingDrawer.isOpened())
			mNowPlayingSlidingDrawer.onPlaybackComplete();

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// station playback: try the next server of the station
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			// Example with three servers: attempt 0 ends, the counter becomes 1, 3 > 1, so the
			// toast shows "(2/3)" and play() tries again. Once the counter reaches 3 the list is
			// used up and the banner, drawer and underlay are hidden.
			int currentAttempt = mNowPlayingInfo.getCurrentAttempt();
			currentAttempt++;
			mNowPlayingInfo.setCurrentAttempt(currentAttempt);

			ArrayList<String> stationList = mNowPlayingInfo.getStationServers();

			if (stationList != null && stationList.size() > currentAttempt) {

				String loading = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
				int attemptToDisplay = currentAttempt + 1;
				loading += (" (" + attemptToDisplay + "/" + stationList.size() + ")");

				Utils.showError(FeedDetailActivity.this, loading, Toast.LENGTH_SHORT);
				play();

			} else if (stationList != null && stationList.size() <= currentAttempt) {

				refreshPlayButton();

				if (mMediaBannerView != null) {
					mMediaBannerView.hideMediaBanner();
					mNowPlayingSlidingDrawer.setVisibility(View.GONE);
					mDummyOverlay.setVisibility(View.GONE);
				}

			} else {
				// A null server list leaves nothing to retry, so a failure toast is shown instead.
				String loadingFailed = getString(R.string.msg_fail_to_start_stream);

				Utils.showError(FeedDetailActivity.this, loadingFailed, Toast.LENGTH_LONG);
			}

		} else {

			// A finished song resets the toggles and hides the banner, drawer and underlay.
			refreshPlayButton();
			if (mMediaBannerView != null) {
				mMediaBannerView.hideMediaBanner();
				mNowPlayingSlidingDrawer.setVisibility(View.GONE);
				mDummyOverlay.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reattach the retained receiver or create a new State; this must come before the fetch
		// below, which uses mState.mReceiver.
		if (mPreviousState)
			mState.mReceiver.setReceiver(this);
		else
			resetState();

		// A required refresh goes to the server once; otherwise the provider is queried, and
		// onQueryComplete falls back to the server if the row is missing.
		if (mRequireFresh) {
			mRequireFresh = false;
			fetchFeedItem(mFeedId);
		} else
			mQueryHandler.startQuery(Contract.Feed.buildUri(mFeedId), FeedDetailQuery.PROJECTION);

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable()) {
			// show banner only while the player is playing or paused
			if (mMediaBannerView != null && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
				mMediaBannerView.showMediaBanner();
			}
		}

		refreshPlayButton();

	}

	protected void onPlayerStateChanged() {
		refreshPlayButton();
	}

	/**
	 * Sets all four play toggles to one state, skipping any that were never looked up.
	 */
	private void setToggleButtons(boolean state) {

		if (mShoutcastPlayButton != null)
			mShoutcastPlayButton.setChecked(state);
		if (mFeedPlayButton != null)
			mFeedPlayButton.setChecked(state);
		if (mRdioPlayButton != null)
			mRdioPlayButton.setChecked(state);
		if (miTunesPlayButton != null)
			miTunesPlayButton.setChecked(state);

	}

	@Override
	protected void onPaused() {

		// When the drawer is open it handles the pause; otherwise the toggles are refreshed from
		// the player. Either way the banner is refreshed and all toggles end unchecked.
		if (mNowPlayingSlidingDrawer.isOpened())
			mNowPlayingSlidingDrawer.onPaused();
		else {
			refreshPlayButton();
		}

		if (mMediaBannerView != null) {
			mMediaBannerView.refreshMediaBanner();
		}
		setToggleButtons(false);
	}

	@Override
	protected void onPlay() {
		if (mMediaBannerView != null) {
			mMediaBannerView.refreshMediaBanner();
		}
		setToggleButtons(true);
	}

	/**
	 * False when the service is null or the remote call fails.
	 */
	private boolean isPlaying() {
		boolean isPlaying = false;
		try {
			isPlaying = mPlayerService != null && mPlayerService.isPlaying();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return isPlaying;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode) {
		case SyncService.STATUS_ERROR:
			hideLoading();
			break;
		case SyncService.STATUS_FINISHED:
			ErrorData err = ErrorData.createFromBundle(resultData);

			int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");

			switch (type) {
			case SyncService.GET_COMMENTS:
				setupComments();

				break;
			case SyncService.GET_FEED_ITEM:
				hideLoading();
				if (err != null) {
					Utils.showError(FeedDetailActivity.this, err.getMessage(), Toast.LENGTH_LONG);
					finish();
				} else {
					mQueryHandler.startQuery(Contract.Feed.buildUri(mFeedId), FeedDetailQuery.PROJECTION);
				}
				break;
			case SyncService.LIKE_FEED_ITEM:
				mQueryHandler.startQuery(Contract.Feed.buildUri(mFeedId), FeedDetailQuery.PROJECTION);
				break;

			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	private void showLoading() {
		mLoadingOverlay.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mLoadingOverlay.setVisibility(View.GONE);
	}

	/**
	 * Sets the plain, Rdio and shoutcast toggles to match whether the service is playing; any
	 * exception, such as a null service, leaves them as they were before the redraw.
	 */
	private void refreshPlayButton() {
		try {
			if (mPlayerService.isPlaying()) {
				mFeedPlayButton.setChecked(true);
				mRdioPlayButton.setChecked(true);
				mShoutcastPlayButton.setChecked(true);
			} else {
				mFeedPlayButton.setChecked(false);
				mRdioPlayButton.setChecked(false);
				mShoutcastPlayButton.setChecked(false);
			}
		} catch (Exception e) {

		}

		mFeedPlayButton.invalidate();
		mRdioPlayButton.invalidate();
		mShoutcastPlayButton.invalidate();
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

		// Uses the first row if there is one; startManagingCursor ties the cursor's lifecycle to
		// the activity. A null or empty result closes the cursor and asks the server for the entry
		// instead.
		if (cursor != null && cursor.moveToFirst()) {
			hideLoading();
			startManagingCursor(cursor);
			setupView(cursor);
		} else {
			if (cursor != null)
				cursor.close();
			fetchFeedItem(mFeedId);
		}

	}

	private void fetchFeedItem(String feedId) {
		// Shows the overlay until onReceiveResult hides it, on GET_FEED_ITEM or on an error.
		showLoading();
		mServiceHelper.requestFeedItem(mState.mReceiver, feedId);
	}

	/**
	 * Stops any current playback, then opens an Rdio stream when the record is a song with an Rdio
	 * id, and calls openFileAsync otherwise. Remote failures are logged only when Logger.D is set.
	 */
	public void play() {

		try {

			if (mPlayerService.isPlaying()) {
				mPlayerService.stop();
			}
			if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG && !StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())) {
				mPlayerService.openRdioStream(mNowPlayingInfo.getRdioId(), true);
			} else {
				mPlayerService.openFileAsync();
			}
		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while playing:" + e.getMessage());
			}
		}
	}

	public void pauseSong() {
		try {
			// Pauses the service; remote failures are logged only when Logger.D is set.
			mPlayerService.pause();
		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A posted comment refetches the comments 3000 ms later through a Handler on this thread.
		// A successful profile or likes screen passes RESULT_OK up to this screen's caller and
		// closes this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_COMMENT:
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						fetchComments();
					}
				}, 3000);
				break;

			case Constants.USER_PROFILE_ACTIVITY:
			case Constants.BROWSE_LIKE_ACTIVITY:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	protected void onMediaStateChanged(String label) {
		// Passes the media label from the base activity to the banner.
		mMediaBannerView.setNowPlayingLable(label);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The first Back press while the drawer is open closes it and consumes the key; other keys
		// and repeats go to the base activity.
		if (mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mNowPlayingSlidingDrawer.close();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
