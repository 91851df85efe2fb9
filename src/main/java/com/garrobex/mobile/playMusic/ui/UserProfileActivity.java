/*
 * Shows one user's profile: a header with counts and follow, approval and block controls, above a
 * paged list of that user's shared feed items whose songs and stations can be played in place.
 * onCreate reads the user id and builds the views. onResume, unless a State was retained, sends
 * feed and profile requests through ServiceHelper using the State's DetachableResultReceiver.
 * onReceiveResult turns finished requests into content-provider queries on mQueryHandler.
 * onQueryComplete routes each cursor by token, sending feed rows to the adapter and the user row
 * to setupView. Scrolling to the end asks for the next page from mState.mBefore, and playback goes
 * through the inherited mPlayerService, with per-server retries for stations.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.ArrayList;

/**
 * Implements AsyncQueryListener so mQueryHandler delivers every finished query to onQueryComplete
 * on this activity.
 */
public class UserProfileActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	private static final String TAG = "PLAY:UserProfileActivity";
	/**
	 * Required string extra; onCreate finishes the activity when the extras or this value are
	 * absent.
	 */
	public static final String PROFILE_USER_ID = "com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId";

	/**
	 * Query tokens passed to startQuery and matched in onQueryComplete: QUERY_DEFAULT marks the
	 * feed list, QUERY_USER the single profile row.
	 */
	private static final int QUERY_DEFAULT = -1;
	private static final int QUERY_USER = 0;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_BLOCK_SUCCESSUL = 0;
	private static final int DIALOG_BLOCK_FAILED = 1;

	// View References
	private ListView mListView;
	private TitleBarView mTitleBarView;
	private FeedAdapter mAdapter;
	/**
	 * Hidden when inflated and shown by setupView only once a user row has been read.
	 */
	private View mHeader;

	// cross activity data members
	private NowPlayingInfo mNowPlayingInfo;
	private MediaBannerView mMediaBannerView;

	// Header options
	private ImageView mUserProfilePhoto;

	private TextView mUserFullname;
	private TextView mUsername;

	private TextView mNumPlays;
	private TextView mNumFollowers;
	private TextView mNumFollowings;
	private TextView mNumShares;
	private Button mFollowToggle;
	private RelativeLayout mFollowingContainer;
	private RelativeLayout mFollowerContainer;
	private RelativeLayout mSharesContainer;

	/**
	 * The play toggle tapped most recently; onPlaybackComplete unchecks it when playback ends or
	 * every station server has been tried.
	 */
	private ToggleButton mCurrentPlayToggleButton;

	// Private
	private TextView mPrivateProfileLabel;
	/**
	 * Hidden by disableView when the profile cannot be viewed.
	 */
	private View mProfileInfoContainerA;

	private Button mRejectButton;
	private Button mApprovalButton;
	private TextView mApprovalLabel;
	/**
	 * Shown only when this user has asked to follow the logged-in user and is not blocked.
	 */
	private View mApprovalContainer;

	private String mUserId;
	private String mUsernameString;
	/**
	 * These flags are copied from the user row in setupView and read at click time by the follow
	 * button, setFollowToggleText and onPrepareOptionsMenu; onReceiveResult clears some of them
	 * after unblock and approve.
	 */
	private boolean mFollowed;
	private boolean mPrivateProfile = false;
	/**
	 * Stays false until the first user row arrives, which keeps the block and unblock menu items
	 * hidden until then.
	 */
	private boolean mUserDataAvailable = false;
	private boolean mCanViewProfile = true;
	/**
	 * Compared case-insensitively with mUserId to hide the follow button and the block items, and
	 * to skip disableView, on the user's own profile.
	 */
	private String mLoggedUserId;

	// loading stuff
	private boolean mLoading = false;
	private View mLoadingFooter;
	/**
	 * Set once a page load adds no rows, which ends scroll paging; onResume clears it when it
	 * builds a fresh State.
	 */
	private boolean mStopLoading = false;
	private boolean mHasPendingRequest = false;
	private boolean mNeedApproval = false;
	private boolean mIsBlocked = false;
	private boolean mIamBlocked = false;

	private Menu mMenu;

	// service calls
	private ServiceHelper mServiceHelper;

	/**
	 * Runs provider queries off the main thread and calls back onQueryComplete with the token
	 * given to startQuery.
	 */
	private NotifyingAsyncQueryHandler mQueryHandler;

	/**
	 * Handed back by getLastNonConfigurationInstance when the activity is recreated; otherwise
	 * onResume creates a new one.
	 */
	private State mState;
	/**
	 * True when a State was handed back; onResume then only reattaches the receiver instead of
	 * sending the requests again.
	 */
	private boolean mPreviousState;

	/**
	 * Paging position and result receiver kept together so they can outlive one activity instance.
	 */
	private static class State {

		/**
		 * Page size sent with each scroll-triggered feed request.
		 */
		public int mLimit = 20;

		/**
		 * Paging bound for the next request, taken from column 12 of the last row of the newest
		 * feed cursor; 0 for the first page.
		 */
		public long mBefore = 0;
		/**
		 * Row count of the previous feed cursor, used by onQueryComplete to detect a page that
		 * added nothing.
		 */
		public int mItemCount = 0;
		public DetachableResultReceiver mReceiver;

		public State() {
			// The Handler binds to the thread that builds the State (the main thread in onCreate
			// and onResume), so service results arrive on that thread.
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() == null) {
			// finish() inside onCreate makes the platform skip onResume and go to onDestroy, so
			// the fields set in the else branch stay null; onDestroy's null check on mState allows
			// for this.
			finish();
		} else if (getIntent().getExtras().getString(PROFILE_USER_ID) == null) {
			finish();

		} else {
			mServiceHelper = ServiceHelper.getServiceHelper(this);
			mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

			mUserId = getIntent().getExtras().getString(PROFILE_USER_ID);
			mLoggedUserId = ProfileManager.get(getApplicationContext()).getUserId();

			boolean isLaunchedThroughNotification = getIntent().getExtras().getBoolean(
					"com.garrobex.mobile.playMusic.LaunchThroughNotification");

			if (isLaunchedThroughNotification) {
				// Clears pending push notifications when the screen was opened from one.
				C2DMUtils.clearNotifications();
			}

			// Null on a normal start; non-null only after a configuration change that retained the
			// State.
			mState = (State) getLastNonConfigurationInstance();

			mPreviousState = mState != null;

			createView();
		}
	}

	@Override
	protected void onReadyToPlay() {
		// Hides the spinner that playSong's callers show while a stream is loading.
		mTitleBarView.hideSpinner();
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// The banner is shown here as well as in onResume, because a stream only has data to show
		// once playback has started.
		if (mMediaBannerView != null) { // shoutcast requires to show the
										// mini-player after playback
										// started...
			mMediaBannerView.showMediaBanner();
		}
	}

	@Override
	protected void onPlaybackComplete() {
		mNowPlayingInfo = MusicUtils.updateNowPlayingData();
		// A station stream that ends is taken as a failed server, so the next one in the list is
		// tried. Example: with 3 servers, the first failure raises the attempt to 1 and shows
		// "(2/3)"; the third failure raises it to 3, and since 3 <= 3 the button and banner are
		// reset.
		if (mNowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_STATION) {
			// if Shoutcast
			// the stream is terminated in middle of playback
			// we will attempt to find another server for this
			// station before giving up
			mTitleBarView.hideSpinner();

			int currentAttempt = mNowPlayingInfo.getCurrentAttempt();
			currentAttempt++;
			mNowPlayingInfo.setCurrentAttempt(currentAttempt);

			ArrayList<String> stationList = mNowPlayingInfo.getStationServers();
			if (stationList != null && stationList.size() > currentAttempt) // means
																			// we
																			// not
																			// done
																			// yet
			{
				String msg = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
				// currentAttempt is 0-based, so 1 is added for display.
				msg += (" (" + (currentAttempt + 1) + "/" + stationList.size() + ")");
				Utils.showError(this, msg, Toast.LENGTH_SHORT);
				mTitleBarView.showSpinner();
				// The incremented attempt is already stored in mNowPlayingInfo before the stream
				// is reopened.
				playSong();
			} else if (stationList != null && stationList.size() <= currentAttempt) // means
																					// we
																					// done
																					// trying
			{

				if (mCurrentPlayToggleButton != null) {
					mCurrentPlayToggleButton.setChecked(false);
				}

				if (mMediaBannerView != null) {
					mMediaBannerView.hideMediaBanner();
				}
			} // else - something went wrong
			else {
				String msg = getString(R.string.msg_fail_to_start_stream);
				Utils.showError(this, msg, Toast.LENGTH_LONG);
			}

		} else {
			if (mCurrentPlayToggleButton != null) {
				mCurrentPlayToggleButton.setChecked(false);
			}

			if (mMediaBannerView != null) {
				mMediaBannerView.hideMediaBanner();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// The banner appears only when music is loaded with data and the player is playing or
		// paused.
		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
				&& (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
			mMediaBannerView.showMediaBanner();
		}

		if (mPreviousState) {
			mState.mReceiver.setReceiver(this);
		} else {
			// A fresh State starts paging again from mBefore 0 and mItemCount 0.
			resetState();
			mStopLoading = false;
			// needsRefresh returns true, so the first page is always fetched from the network; the
			// local query then runs once GET_FEEDS finishes.
			if (needsRefresh()) {
				// First page: no bound, 20 items, filtered to this profile's user.
				mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, mUserId);
			} else {
				queryShareFeeds();
			}
			// Its GET_USER_PROFILE result triggers refreshProfileHeader, which fills the header
			// from the local user row.
			mServiceHelper.getUserProfile(mState.mReceiver, mUserId);

		}

		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
				&& (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
			mMediaBannerView.showMediaBanner();
		}
	}

	private void queryShareFeeds() {
		// Reads this user's feed items from the local provider, newest first with case-insensitive
		// ordering; the cursor returns under QUERY_DEFAULT.
		mQueryHandler.startQuery(QUERY_DEFAULT, Contract.Feed.CONTENT_URI, FeedActivity.FeedQuery.PROJECTION,
				"filter_user_id=?", new String[] { mUserId }, "created_on COLLATE NOCASE DESC");
	}

	private boolean needsRefresh() {
		return true;
	}

	private void resetState() {
		// The old receiver is not detached here; callers use this only when no receiver is
		// attached yet.
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}

	@Override
	protected void onDestroy() {
		if (mState != null) {
			// Detaches the receiver so results arriving after destruction are not delivered to
			// this instance.
			mState.mReceiver.setReceiver(null);
		}
		super.onDestroy();
	}

	private void createView() {

		setContentView(R.layout.activity_user_profile);

		mTitleBarView = (TitleBarView) findViewById(R.id.user_profile_title);
		// Publishes this screen's title bar through a shared static for code outside this
		// activity.
		Globals.sTitleBarView = mTitleBarView;
		mTitleBarView.hideAllTabs();

		mListView = (ListView) this.findViewById(android.R.id.list);
		// false makes the header unselectable; it must be added before setAdapter.
		mListView.addHeaderView(createHeader(), null, false);

		mLoadingFooter = getLayoutInflater().inflate(R.layout.progress_view, null);
		// The footer spinner stays hidden until a scroll-triggered page request starts.
		mLoadingFooter.setVisibility(View.GONE);
		mListView.addFooterView(mLoadingFooter);

		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);

		// onPlayerServiceBound passes the service to the adapter again once binding completes.
		mAdapter = new FeedAdapter(this, mPlayerService);
		mListView.setAdapter(mAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int index, int visibleCount, int totalCount) {
				// totalCount includes header and footer rows. Example: index 5 with 4 visible and
				// 9 total gives 9 >= 9, so the end is reached.
				boolean end = (index + visibleCount) >= totalCount;
				if (end && !mStopLoading) {
					if (!mLoading) {
						mLoading = true;
						mLoadingFooter.setVisibility(View.VISIBLE);
						// Pages backwards from the boundary that onQueryComplete recorded for the
						// last loaded row.
						mServiceHelper.requestFeeds(mState.mReceiver, 0, mState.mBefore, mState.mLimit, mUserId);
					}
				}
			}
		});

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		// show mini-play banner
		mMediaBannerView = (MediaBannerView) findViewById(R.id.user_profile_media_banner);
		mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				launchPlayerActivity();
			}
		});

		mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchShareActivity();
			}
		});

	}

	private View createHeader() {
		// Inflated without a parent because ListView.addHeaderView supplies the layout parameters.
		mHeader = getLayoutInflater().inflate(R.layout.profile_header, null);
		mHeader.setVisibility(View.GONE);

		mProfileInfoContainerA = mHeader.findViewById(R.id.profile_info_container_a);

		mPrivateProfileLabel = (TextView) mHeader.findViewById(R.id.private_profile_label_text);

		mUserProfilePhoto = (ImageView) mHeader.findViewById(R.id.profile_user_photo);
		mUsername = (TextView) mHeader.findViewById(R.id.profile_user_name);
		mUserFullname = (TextView) mHeader.findViewById(R.id.profile_fullname);
		mNumPlays = (TextView) mHeader.findViewById(R.id.profile_num_plays);
		mNumFollowers = (TextView) mHeader.findViewById(R.id.profile_num_followers);
		mNumFollowings = (TextView) mHeader.findViewById(R.id.profile_num_following);
		mNumShares = (TextView) mHeader.findViewById(R.id.profile_num_shares);
		mFollowToggle = (Button) mHeader.findViewById(R.id.profile_option_button);
		mFollowingContainer = (RelativeLayout) mHeader.findViewById(R.id.profile_following_container);
		mFollowerContainer = (RelativeLayout) mHeader.findViewById(R.id.profile_followers_container);
		mSharesContainer = (RelativeLayout) mHeader.findViewById(R.id.profile_shares_container);

		mApprovalContainer = mHeader.findViewById(R.id.approval_container);
		mApprovalLabel = (TextView) mHeader.findViewById(R.id.approve_name);
		mRejectButton = (Button) mHeader.findViewById(R.id.reject_button);
		mRejectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Its REJECT_FOLLOW_REQUEST result hides the approval container.
				mServiceHelper.rejectFollowRequest(mState.mReceiver, mUserId);
			}
		});

		mApprovalButton = (Button) mHeader.findViewById(R.id.approve_button);
		mApprovalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mServiceHelper.approveFollowRequest(mState.mReceiver, mUserId);
			}
		});

		mFollowingContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewPeopleList = new Intent(UserProfileActivity.this, PeopleListActivity.class);
				// Passes the header's full-name text; a RESULT_OK from the list closes this screen
				// in onActivityResult.
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType", PeopleListActivity.TYPE_FOLLOWING);
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
						mUserFullname.getText().toString());
				startActivityForResult(viewPeopleList, Constants.PEOPLE_LIST_ACTIVITY);
			}
		});

		mFollowerContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewPeopleList = new Intent(UserProfileActivity.this, PeopleListActivity.class);
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType", PeopleListActivity.TYPE_FOLLOWERS);
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
				viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
						mUserFullname.getText().toString());
				startActivityForResult(viewPeopleList, Constants.PEOPLE_LIST_ACTIVITY);
			}
		});

		mSharesContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewShareList = new Intent(UserProfileActivity.this, ShareListActivity.class);
				viewShareList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
				viewShareList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
						mUserFullname.getText().toString());
				startActivityForResult(viewShareList, Constants.SHARE_LIST_ACTIVITY);
			}
		});

		return mHeader;
	}

	/**
	 * Consumes the one-row user cursor from refreshProfileHeader and always closes it. The
	 * private-profile check after closing runs even when the cursor is empty, using the flags from
	 * an earlier row or their defaults, and mCanViewProfile starts true.
	 */
	private void setupView(Cursor cursor) {

		if (cursor.moveToFirst()) {
			mHeader.setVisibility(View.VISIBLE);

			// Counts are concatenated to "" so setText gets a string rather than a resource id.
			mNumPlays.setText("" + cursor.getInt(cursor.getColumnIndex("play_count")));
			mNumFollowers.setText("" + cursor.getInt(cursor.getColumnIndex("follower_count")));
			mNumFollowings.setText("" + cursor.getInt(cursor.getColumnIndex("following_count")));
			mNumShares.setText("" + cursor.getInt(cursor.getColumnIndex("share_count")));

			mUsernameString = cursor.getString(cursor.getColumnIndex("username"));

			mUsername.setText(mUsernameString);
			mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, mUsernameString, false);

			final String userImageUrl = cursor.getString(cursor.getColumnIndex("image"));
			String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
			String lastName = cursor.getString(cursor.getColumnIndex("lastname"));

			// Missing names become empty strings, so first name "Ann" with no last name shows as
			// "Ann " rather than containing "null".
			if (StringUtil.isNullOrEmpty(firstName)) {
				firstName = "";
			}

			if (StringUtil.isNullOrEmpty(lastName)) {
				lastName = "";
			}

			mUserFullname.setText(firstName + " " + lastName);

			// Integer flag columns map to booleans, with any nonzero value meaning true.
			mFollowed = (cursor.getInt(cursor.getColumnIndex("followed")) != 0);
			mPrivateProfile = (cursor.getInt(cursor.getColumnIndex("_profile_is_private")) != 0);
			mHasPendingRequest = (cursor.getInt(cursor
					.getColumnIndex("_i_have_pending_request_to_follow_this_user")) != 0);
			mNeedApproval = (cursor.getInt(cursor.getColumnIndex("_pending_request_to_follow_me")) != 0);
			mIsBlocked = (cursor.getInt(cursor.getColumnIndex("_user_is_blocked")) != 0);
			mIamBlocked = (cursor.getInt(cursor.getColumnIndex("_i_am_blocked")) != 0);
			mCanViewProfile = (cursor.getInt(cursor.getColumnIndex("_i_can_view_profile")) != 0);
			mUserDataAvailable = true;

			// Hidden first so that a refresh after the request is handled removes the bar.
			mApprovalContainer.setVisibility(View.GONE);
			if (mNeedApproval && !mIsBlocked) {
				mApprovalLabel.setText(mUsernameString + " ");
				mApprovalContainer.setVisibility(View.VISIBLE);
			}

			setFollowToggleText();
			// Re-registered on every refresh and reads the flags at click time. A pending request
			// blocks any action; otherwise the order is unblock, approve, unfollow, then follow.
			mFollowToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ServiceHelper sh = ServiceHelper.getServiceHelper(UserProfileActivity.this);
					if (!mHasPendingRequest) {
						if (mIsBlocked) {
							sh.unblockUser(mState.mReceiver, mUserId);
						} else if (mNeedApproval) {
							sh.approveFollowRequest(mState.mReceiver, mUserId);
						} else if (mFollowed) {
							sh.unfollowUser(mState.mReceiver, mUserId);
						} else {
							// a profile we can't view needs approval, so the request stays pending
						    if (!mCanViewProfile || mPrivateProfile|| mIamBlocked) {
								// The button is disabled here and not re-enabled by this listener.
								mFollowToggle.setText(R.string.pending);
								v.setEnabled(false);
							}
							sh.followUser(mState.mReceiver, mUserId);
						}
					}

				}

			});

			// Placeholder colour shown until the image arrives, and kept when there is no URL.
			mUserProfilePhoto.setImageResource(R.color.placeholderbuddycolor);
			if (!StringUtil.isNullOrEmpty(userImageUrl)) {
				ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
					@Override
					public void onResult(String key, Bitmap image) {
						// Applies only a bitmap whose key matches this row's URL, ignoring case.
						if (!StringUtil.isNullOrEmpty(key) && key.equalsIgnoreCase(userImageUrl)) {
							mUserProfilePhoto.setImageBitmap(image);
						}
					}
				});
			}
		}

		// Stops managing before closing, because onQueryComplete started managing this cursor.
		stopManagingCursor(cursor);
		cursor.close();

		// disable for private profile that we can not view.
		if (!mCanViewProfile && !mUserId.equalsIgnoreCase(mLoggedUserId)) {
		    disableView();
		}
	}

	/**
	 * Hides the profile details and paging footer, shows the private label and removes the feed
	 * rows from the adapter.
	 */
	private void disableView() {
        mProfileInfoContainerA.setVisibility(View.GONE);
        mLoadingFooter.setVisibility(View.GONE);
        mPrivateProfileLabel.setVisibility(View.VISIBLE);
        // CursorAdapter.changeCursor closes the previous cursor, so the activity stops managing it
        // first.
        stopManagingCursor(mAdapter.getCursor());
        mAdapter.changeCursor(null);
        mNumPlays.setText("");
    }

    private void setFollowToggleText(){
	    // Blocked wins over pending, and pending wins over the follow state. Example: a blocked
	    // user who is also followed shows "unblock".
	    int buttonText = mFollowed ? R.string.following : R.string.follow;

        if (mIsBlocked) {
            buttonText = R.string.unblock;
        } else if (mHasPendingRequest) {
            buttonText = R.string.pending;
            // Disabling only happens here; this method never re-enables the button.
            mFollowToggle.setEnabled(false);
        }

        mFollowToggle.setVisibility(View.VISIBLE);
        mFollowToggle.setText(buttonText);
        // Hidden on the user's own profile after the text is set, so the text stays current.
        if (mUserId.equalsIgnoreCase(mLoggedUserId)) {
            mFollowToggle.setVisibility(View.GONE);
        }
    
	}

	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			// Managed so the activity lifecycle handles the cursor until it is swapped out or
			// closed.
			startManagingCursor(cursor);

			switch (token) {
			case QUERY_DEFAULT:
				int itemCount = cursor.getCount();
				// Only a scroll-triggered load can end paging. Example: 40 rows before, a page is
				// requested, and the re-query still returns 40, so mStopLoading is set.
				if (mState.mItemCount == itemCount && mLoading) {
					mStopLoading = true;
				}
				mLoading = false;

				mState.mItemCount = cursor.getCount();

				// Moves to the last row to read the paging boundary, then back to the first before
				// the adapter gets the cursor.
				if (cursor.moveToLast()) {
					// column 12 of the feed projection holds the creation time
					mState.mBefore = cursor.getLong(12);
					cursor.moveToFirst();
				}

				Cursor oldCursor = mAdapter.getCursor();
				// changeCursor closes the replaced cursor, and the activity then stops managing
				// it.
				mAdapter.changeCursor(cursor);
				stopManagingCursor(oldCursor);

				break;
			case QUERY_USER:
				setupView(cursor);
				break;
			default:
				break;
			}
		}
	}

	//
	// Event handlers
	//------------------------------------------------------------------
	// feedItemOnClickHandler(View v) 
	// - The onClick function for most of the controls in the feed list
	//   
	//------------------------------------------------------------------
	public void feedItemOnClickHandler(View v) {
		// Dispatches on the id of the tapped view; FeedAdapter's tags carry the item id, song
		// holder or station holder that each branch reads.
		int baseId = v.getId();
		switch (baseId) {
		case R.id.like_container:
			FeedAdapter.ButtonViewHolder bvh = (FeedAdapter.ButtonViewHolder) v.getTag();
			String fId = bvh.mId;
			// The LIKE_FEED_ITEM result re-queries the feed to show the new like state.
			mServiceHelper.likeFeedItem(mState.mReceiver, fId, mUserId);
			MetricsApplication.pageview("Feed Like Clicked");
			break;

		case R.id.comment_container:
			bvh = (FeedAdapter.ButtonViewHolder) v.getTag();
			fId = bvh.mId;
			Intent postComment = new Intent(this, CommentActivity.class);
			postComment.putExtra("com.garrobex.mobile.playMusic.ui.commentId", fId);
			MetricsApplication.pageview("Feed Comment Clicked");
			startActivity(postComment);
			break;

		case R.id.feed_like_count:
			bvh = (FeedAdapter.ButtonViewHolder) v.getTag();
			fId = bvh.mId;
			String uId = bvh.mUid;

			Intent browseLikes = new Intent(this, BrowseLikeActivity.class);
			browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeId", fId);
			browseLikes.putExtra("com.garrobex.mobile.playMusic.ui.browseLikeUId", uId);
			MetricsApplication.pageview("Feed Like Count Clicked");
			// A RESULT_OK from the likes screen closes this screen as well.
			startActivityForResult(browseLikes, Constants.BROWSE_LIKE_ACTIVITY);

			break;

		case R.id.amazon_container:// Amazon handler
		case R.id.itunes_brand:
			FeedAdapter.SongInfoHolder song = null;
			// The song holder is looked up on the parent first and on the view itself only when
			// the parent has none.
			View parentView = (View) v.getParent();
			
			if(parentView != null)
			{
			    song = (FeedAdapter.SongInfoHolder) parentView.getTag();			
			   
				// if all fails try one more time
				if (song == null) {
					song = (FeedAdapter.SongInfoHolder) v.getTag();
				}
				
				if (song != null) {
				    // The search text is the song name, a space, then the artist name.
				    String query = String.format("%s %s", song.songName, song.artistName);
				    AmazonMp3Utils.launchFindSong(this, query);
				}
			}
			
			
			break;

		case R.id.feed_play_button:
		case R.id.feed_rdio_play_button:
		case R.id.feed_itunes_play_button:
			
			mCurrentPlayToggleButton = (ToggleButton) v;
			// CompoundButton toggles before click listeners run, so true here means the tap has
			// just unchecked the button, which is how a stop request on the current track is
			// recognised.
			boolean playIconChecked = !mCurrentPlayToggleButton.isChecked();

			parentView = (View) v.getParent();
			if(parentView != null){

				song = (FeedAdapter.SongInfoHolder) parentView.getTag();

				if (song != null) {
					
					// A tap that unchecks the toggle of the song already playing only pauses it.
					if (isSelectedSongPlaying(playIconChecked, song)) 
					{
						pauseSong();
						return;
					}

					// Shared now-playing data is refilled from the holder before playSong opens
					// the stream.
					mNowPlayingInfo = MusicUtils.updateNowPlayingData();
					mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
					mNowPlayingInfo.setSourceType(song.feedType);

					mNowPlayingInfo.setRdioId(song.rdioId);
					mNowPlayingInfo.setAlbumName(song.albumName);
					mNowPlayingInfo.setArtistName(song.artistName);
					mNowPlayingInfo.setFileName(song.songUrl);
					mNowPlayingInfo.setSongName(song.songName);
					mNowPlayingInfo.setPosterUrl(song.posterUrl);
					mNowPlayingInfo.setiTunesUrl(song.itunesUrl);

					MetricsApplication.pageview("Song Selected");

					playSong();
				}
			}
			
			break;

		case R.id.shoutcast_button:
		
			mCurrentPlayToggleButton = (ToggleButton) v;
			playIconChecked = !mCurrentPlayToggleButton.isChecked();

			// The station holder is read from the button's own tag, not its parent's.
			FeedAdapter.StationInfoHolder stationInfo = (FeedAdapter.StationInfoHolder) v.getTag();
			if (isSelectedStationPlaying(playIconChecked, stationInfo)) 
			{
				pauseSong();
				return;
			}

			mNowPlayingInfo = MusicUtils.updateNowPlayingData();
			mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_STATION);
			// stationInfo.bitrate must be a decimal integer string; Integer.parseInt throws
			// NumberFormatException otherwise.
			mNowPlayingInfo.setStationData(stationInfo.stationId, stationInfo.stationName, "", "", 0,
					stationInfo.mimetype, Integer.parseInt(stationInfo.bitrate));
			mNowPlayingInfo.setStationServers(stationInfo.csvServerUrls);
			// Attempt 0 makes onPlaybackComplete's retry count start from the first server.
			mNowPlayingInfo.setCurrentAttempt(0); // starting to do this
			mNowPlayingInfo.setFavoriteStation(stationInfo.isFavorite);

			ArrayList<String> servers = mNowPlayingInfo.getStationServers();
			String msg = getString(R.string.msg_streamloadingtext, mNowPlayingInfo.getStationName());
			// The first server is always shown as "1/N", with N the number of servers.
			msg += (" (1/" + servers.size() + ")");
			Utils.showError(this, msg, Toast.LENGTH_SHORT);
			
			Bundle stationBundle = new Bundle();
			stationBundle.putString("id", Integer.toString(mNowPlayingInfo.getStationId()));
			stationBundle.putString("name", mNowPlayingInfo.getStationName());
			stationBundle.putString("br", Integer.toString(mNowPlayingInfo.getStationBitrate()));
			stationBundle.putString("mt", mNowPlayingInfo.getStationMediaType());
			stationBundle.putString("genre", mNowPlayingInfo.getStationGenre());
			stationBundle.putString("userid", mLoggedUserId);
			// Records the station in the user's recents through the service, with ids and bitrate
			// sent as strings.
			mServiceHelper.addToRecents(mState.mReceiver, stationBundle);

			MetricsApplication.pageview("Selected Station From Feed");

			// Starts the inherited station-data timer before the stream is opened.
			super.updateShoutcastStationDataTimer(true);
			playSong();

			break;

		default:
			break;
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The superclass sees each result first, then this screen reacts by status.
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
		case SyncService.STATUS_RUNNING:
			showSpinner();
			break;
		
		case SyncService.STATUS_ERROR:
			mTitleBarView.hideSpinner();
			mLoading = false;
			mLoadingFooter.setVisibility(View.GONE);
			// The method id says which request the result belongs to.
			int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
			switch( type )
			{
				case SyncService.BLOCK_USER:
					
					// A failed block shows a dialog; every other failure only shows a generic
					// toast.
					showDialog(DIALOG_BLOCK_FAILED);
					break;
					
				default:
					 Toast.makeText(UserProfileActivity.this, "Error", Toast.LENGTH_LONG).show();
					 break;
					
			}
			break;
		case SyncService.STATUS_FINISHED:
			mTitleBarView.hideSpinner();
			// A finished request can still carry error data; the toast is shown and, for a feed
			// request, paging is unlocked so scrolling can retry.
			ErrorData err = ErrorData.createFromBundle(resultData);
			if (err != null) {
				Utils.showError(this, err.getMessage(), Toast.LENGTH_LONG);
				if (resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID") == SyncService.GET_FEEDS) {
					mLoading = false;
					mLoadingFooter.setVisibility(View.GONE);
				}
				break;
			}
			type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
			switch (type) {
			
			case SyncService.GET_FEEDS:
				// The loading flag set in onScroll stays set until onQueryComplete has compared the
				// row counts, and is cleared there so the next page can be requested.
				mLoadingFooter.setVisibility(View.GONE);
				// New rows reach the list only through this local query, which also runs the
				// paging check in onQueryComplete.
				queryShareFeeds();
				break;

			case SyncService.LIKE_FEED_ITEM:
				queryShareFeeds();
				break;

			case SyncService.FOLLOW_USER:
				// Re-reading the user row reruns setupView, which redraws the header and the
				// follow button.
				refreshProfileHeader();
				break;
			case SyncService.UNFOLLOW_USER:
				refreshProfileHeader();
				break;
			case SyncService.GET_USER_PROFILE:
				refreshProfileHeader();
				break;
			case SyncService.BLOCK_USER:
				// The success dialog's OK button closes this screen.
				showDialog(DIALOG_BLOCK_SUCCESSUL);
				break;
			case SyncService.UNBLOCK_USER:
				// Flags are reset at once so the button reads correctly before the re-queried row
				// arrives.
				mIsBlocked = false;
				mFollowed = false;
				refreshProfileHeader();
				break;
			case SyncService.APPROVE_FOLLOW_REQUEST:
				// Updated locally without a re-query, so the header keeps its other values until
				// the next refresh.
				mNeedApproval = false;
				mFollowed = false;
				mApprovalContainer.setVisibility(View.GONE);
				break;
			case SyncService.REJECT_FOLLOW_REQUEST:
				mApprovalContainer.setVisibility(View.GONE);
				break;
			default:
				break;

			}
			break;
		default:
			break;
		}

	}

	private void refreshProfileHeader() {
		// A null projection returns every column of the user row, which setupView reads by name;
		// the cursor returns under QUERY_USER.
		mQueryHandler.startQuery(QUERY_USER, Contract.User.CONTENT_URI, null, "id=?", new String[] { mUserId },
				null);

	}

	@Override
	protected void onPlayerServiceBound() {
		// show mini-play banner

		mNowPlayingInfo = MusicUtils.updateNowPlayingData();

		if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
				&& (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
			mMediaBannerView.showMediaBanner();
		}

		// The adapter was built before the service was bound, so it gets the service here.
		mAdapter.setPlayerService(mPlayerService);

	}

	private void showSpinner() {
		mTitleBarView.showSpinner();
	}

	// Play Controlls

	public void playSong() {
		// Stops any current playback, then opens the stream by its rdio id when set, or otherwise
		// as a file through openFileAsync. A RemoteException is only logged, and only when debug
		// logging is on.
		try {
			if (mPlayerService.isPlaying()) {
				mPlayerService.stop();
			}

			if (!StringUtil.isNullOrEmpty(mNowPlayingInfo.getRdioId())) {
				mPlayerService.openRdioStream(mNowPlayingInfo.getRdioId(), true);
			} else {
				mPlayerService.openFileAsync();
			}

		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
			}
		}
	}

	public void pauseSong() {
		try {
			// A RemoteException is only logged, and only when debug logging is on.
			mPlayerService.pause();
		} catch (RemoteException e) {
			if (Logger.D) {
				Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenu = menu;
		mMenu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.user_profile_menu, mMenu);

		if (mUserDataAvailable && !mUserId.equalsIgnoreCase(mLoggedUserId)) {
			if (mIsBlocked) {
				mMenu.findItem(R.id.menu_unblock).setVisible(true);
			} else {
				mMenu.findItem(R.id.menu_block).setVisible(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			showSpinner();
			// Refetches the first page, then scrolls to the first row below the header.
			mServiceHelper.requestFeeds(mState.mReceiver, 0, 0, 20, mUserId);
			mListView.setSelectionAfterHeaderView();
			break;
		case R.id.menu_block:
			// Its result opens DIALOG_BLOCK_SUCCESSUL or DIALOG_BLOCK_FAILED in onReceiveResult.
			mServiceHelper.blockUser(mState.mReceiver, mUserId);
			break;

		case R.id.menu_unblock:
			mServiceHelper.unblockUser(mState.mReceiver, mUserId);
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from any of the three child screens closes this one with RESULT_OK too,
		// passing the result up the chain.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case Constants.PEOPLE_LIST_ACTIVITY:
			case Constants.BROWSE_LIKE_ACTIVITY:
			case Constants.SHARE_LIST_ACTIVITY:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onMediaStateChanged(String label) {
		// Forwards the inherited media-state label to the mini-player banner.
		mMediaBannerView.setNowPlayingLable(label);
	}

	/**
	 * Returns true only when the toggle was just unchecked, the holder and service exist, the
	 * service is playing, and the metadata checks do not return early. Any exception while reading
	 * the service's metadata is caught and yields false.
	 */
	private boolean isSelectedSongPlaying(boolean playToggleButton, FeedAdapter.SongInfoHolder songInfo)
	{
		boolean result = false;
		
	    if(playToggleButton && songInfo != null && mPlayerService != null){
	        
	        try{
	            if(mPlayerService.isPlaying()){
	                if ((mPlayerService.getArtistName() != null || songInfo.artistName != null)
	                        && (!mPlayerService.getArtistName().equals(songInfo.artistName)
	                        || mPlayerService.getAlbumName() != null || songInfo.albumName != null)
	                        && (!mPlayerService.getAlbumName().equals(songInfo.albumName)
	                        || mPlayerService.getTrackName() != null || songInfo.songName != null)
	                        && !mPlayerService.getTrackName().equals(songInfo.songName)) {
	                    return result;
	                }
	              
	                result = true;
	            }
	            
	        }catch(Exception e){
	            if(Logger.D){
	                Logger.d(TAG, "Exception:  isSelectedSongPlaying"); 
	            }
	            
	        }
	        
	    }
	    
	    
	    return result;
	}

	/**
	 * Returns true only when the toggle was just unchecked, the service is playing, and both the
	 * station id and the station name match the now-playing data. Exceptions are caught and yield
	 * false.
	 */
	private  boolean isSelectedStationPlaying(boolean playToggleButton, FeedAdapter.StationInfoHolder stationInfo)
	{
	    boolean result = false;

	    if(playToggleButton && stationInfo != null && mPlayerService != null)
	    {

	        try
	        {
	            if (mPlayerService.isPlaying() && stationInfo.stationId == (mNowPlayingInfo.getStationId())) 
	            {
	                if(!stationInfo.stationName.equals(mNowPlayingInfo.getStationName()))
	                {
	                    return result;
	                }

	                result = true;

	            }

	        } catch (Exception e)
	        {
	            if (Logger.D)
	            {
	                Logger.d(TAG, "Exception:  isSelectedStationPlaying");
	            }
	        }

	    }

	    return result;

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog d;
		switch (id) {
		case DIALOG_BLOCK_SUCCESSUL:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.blocked)
			.setCancelable(false)
			.setMessage(R.string.blocked_successful)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{	
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
                    // Leaves the profile after a block succeeds.
                    finish();
				}
			})		
			.create();
			
			break;
		case DIALOG_BLOCK_FAILED:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.uhoh)
			.setCancelable(false)
			.setMessage(R.string.blocked_failed)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{	
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			})		
			.create();
			break;
		default:
			d = super.onCreateDialog(id);
		}
			
				
		return d;
	}
}
