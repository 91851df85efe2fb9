/*
 * Shows a paged list of the users that a given user follows, or of that user's followers,
 * depending on the type extra. Pages are requested through ServiceHelper and arrive in
 * onReceiveResult by way of a DetachableResultReceiver kept in a State object, together with the
 * user list, page number, limit and loading flag. State is handed across configuration changes
 * through onRetainNonConfigurationInstance: the receiver is detached there and reattached in
 * fetchList. Each non-empty page is appended and advances the page number, and the adapter asks
 * for the next page whenever the last row is bound. Row buttons follow, unfollow or unblock at
 * once in the UI, and taps on a row's name, username or photo open that user's profile unless it
 * is the logged-in user.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.io.SearchUsersData.UserData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class PeopleListActivity extends PlayMetricsActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	public static final String TAG = "PeopleListActivity";
	/**
	 * These values are passed under PEOPLE_LIST_TITLE_TYPE and choose both the title text and
	 * which ServiceHelper list request is made.
	 */
	public static final int TYPE_FOLLOWING = 0;
	public static final int TYPE_FOLLOWERS = 1;
	public static final String PEOPLE_LIST_USER_ID = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId";
	public static final String PEOPLE_LIST_TITLE_TYPE = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType";
	public static final String PEOPLE_LIST_FULL_NAME = "com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem";
	private PeopleListAdapter mAdapter;
	private EnhancedListView mListView;
	private TitleBarView mTitleBarView;
	private ProgressBar mLoader;
	/**
	 * The value -1 means no type was given, and onCreate finishes the activity in that case.
	 */
	private int mType = -1;
	/**
	 * This is true when a State was handed back after a configuration change, so fetchList
	 * reattaches to it instead of starting again from page 1.
	 */
	private boolean mPreviousState = false;
	/**
	 * This is set once an empty or missing page arrives. It lives outside State, so it starts as
	 * false again when the activity is recreated.
	 */
	private boolean mDoneLoading = false;
	private String mLoggedUserId;
	private ServiceHelper mServiceHelper;
	private State mState;
	private String mFullName;
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras there is no user or list type to show, so the method returns before any
		// view or request is set up.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}
		mType = getIntent().getExtras().getInt(PEOPLE_LIST_TITLE_TYPE, -1);
		mUserId = getIntent().getExtras().getString(PEOPLE_LIST_USER_ID);
		mFullName = getIntent().getExtras().getString(PEOPLE_LIST_FULL_NAME);
		
		if (mType == -1 || StringUtil.isNullOrEmpty(mUserId))
			finish();
		ProfileManager pm = ProfileManager.get(this);
		mLoggedUserId = pm.getUserId();
		mServiceHelper = ServiceHelper.getServiceHelper(this);
		// This returns the State given by onRetainNonConfigurationInstance in the previous
		// instance, or null on a first launch.
		mState = (State) getLastNonConfigurationInstance();
		mPreviousState = (mState != null);
		createView();
		fetchList();
	}

	@Override
	protected void onDestroy() {
		// The receiver is detached so that results arriving after destruction are not delivered to
		// this instance.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	@Override
   protected void onResume()
   {
	   super.onResume();
   }
	
	/**
	 * This must run after createView because it uses mLoader. On a first start it builds a fresh
	 * State and requests page 1. After a rotation it only reattaches the receiver, so a request
	 * still in flight delivers its result here.
	 */
	private void fetchList() {
		mLoader.setVisibility(View.VISIBLE);
		if (mPreviousState) {
			mState.mReceiver.setReceiver(this);
		} else {
			resetState();
			if (mState.mUsers == null || mState.mUsers.isEmpty()) {
				switch (mType) {
				case TYPE_FOLLOWING:
					mServiceHelper.requestFollowedList(mState.mReceiver, mUserId, mState.mLimit, mState.mPage);
					break;
				case TYPE_FOLLOWERS:
					mServiceHelper.requestFollowerList(mState.mReceiver, mUserId, mState.mLimit, mState.mPage);
					break;
				}
			}
		}
	}

	/**
	 * The receiver is detached before State is passed to the next instance, which reattaches it in
	 * fetchList.
	 */
	public Object onRetainNonConfigurationInstance() {
		mState.mReceiver.clearReceiver();
		return mState;
	}

	private void resetState() {
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}
	
	private void createView() {
		setContentView(R.layout.activity_people_list);
		mListView = (EnhancedListView) findViewById(R.id.list_people);
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mLoader = (ProgressBar) findViewById(R.id.people_list_loader);
		mAdapter = new PeopleListAdapter();
		mListView.setAdapter(mAdapter);
		// The footer stays hidden until getView binds the last row and more pages may follow.
		mListView.showProgressFooter(false);
		mTitleBarView.hideAllTabs();
		String label;
		switch (mType) {
		case TYPE_FOLLOWING:
			// For example, mFullName "Ana" gives "Ana is " followed by the following string.
			label = mFullName + " is " + Globals.sRes.getString(R.string.following);
			mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, label, false);
			break;
		case TYPE_FOLLOWERS:
			label = mFullName + "'s " + Globals.sRes.getString(R.string.followers);
			mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, label, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode) {
		// Result code 2 hides the spinner and ends a pending page request. Code 3 with a method id
		// of 14 or 24 carries a page of users.
		case SyncService.STATUS_ERROR:
			mLoader.setVisibility(View.GONE);
			mState.mLoading = false;
			break;
		case SyncService.STATUS_FINISHED:
			if (resultData != null) {
				// The same receiver also carries results of follow, unfollow and unblock calls.
				// The method id picks out list pages, and other finished results change nothing
				// here.
				int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
				switch (type) {
				case SyncService.GET_FOLLOWED_LIST:
				case SyncService.GET_FOLLOWER_LIST:
					mLoader.setVisibility(View.GONE);
					SearchUsersData data = (SearchUsersData) resultData.getParcelable("data");
					mState.mLoading = false;
					// An empty or missing page ends paging for good and hides the footer.
					if (data == null || data.getUsers() == null || data.getUsers().isEmpty()) {
						mDoneLoading = true;
						mListView.showProgressFooter(false);
					} else {
						// The page advances only when users arrive, so after page 1 is filled the
						// next request asks for page 2.
						mState.mPage++;
						mAdapter.notifyDataSetChanged();
						mState.mUsers.addAll(data.getUsers());
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	/**
	 * The bounds check ignores stale positions. The ids are compared case-insensitively, so
	 * tapping your own entry opens nothing.
	 */
	private void launchProfile(int position) {
		if (position >= 0 && position < mState.mUsers.size()) {
			UserData userData = mState.mUsers.get(position);
			if (!userData.getId().equalsIgnoreCase(mLoggedUserId)) {
				Intent viewProfile = new Intent(PeopleListActivity.this, UserProfileActivity.class);
				viewProfile.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", userData.getId());
				startActivityForResult(viewProfile, Constants.USER_PROFILE_ACTIVITY);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the opened profile returns RESULT_OK, this list also finishes with RESULT_OK and
		// passes the result up.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.USER_PROFILE_ACTIVITY:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}
	
	/**
	 * The adapter reads straight from mState.mUsers, so it sees users as soon as they are added.
	 */
	private class PeopleListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PeopleListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// mState is still null while createView runs on a first start, so the count is 0 until
			// fetchList creates it.
			return (mState == null) ? 0 : mState.mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			Object res = null;
			if (position >= 0 && position < mState.mUsers.size())
				res = mState.mUsers.get(position);
			return res;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep their ViewWrapper in the view tag, so child lookups and click
			// listeners are set up once per row view.
			View row = convertView;
			ViewWrapper wrapper = null;
			if (row == null) {
				row = mInflater.inflate(R.layout.people_list_row, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}
			wrapper.position = -1;
			// The click listeners read this field when clicked, so they act on whichever user the
			// recycled row now shows.
			wrapper.position = position;
			UserData userData = mState.mUsers.get(position);
			
			// First name "Ana" and last name "Lee" give "Ana Lee", a last name alone gives "Lee",
			// and with neither the text is empty.
			String fullName;
			if (StringUtil.isNullOrEmpty(userData.getFirstName()))
				fullName = "";
			else
				fullName = userData.getFirstName();
			if (!StringUtil.isNullOrEmpty(userData.getLastName())) {
				if (!StringUtil.isNullOrEmpty(fullName))
					fullName += " ";
				fullName += userData.getLastName();
			}
			wrapper.getLabel().setText(userData.getUsername());
			// Later checks override earlier ones. Blocked beats pending, which beats following, so
			// a user who is both followed and pending shows the pending label.
			int labelText = R.string.follow;
			
			if (userData.iamFollowing())
				labelText = R.string.following;
			if (userData.isPending())
				labelText = R.string.pending;
			if (userData.userIsBlocked())
				labelText = R.string.unblock;
			
			wrapper.getButton().setText(labelText);
			wrapper.getUserName().setText(fullName);
			int visibility = View.VISIBLE;
			// The follow button is hidden on the logged-in user's own row.
			if (mLoggedUserId.equalsIgnoreCase(userData.getId()))
				visibility = View.GONE;
			
			wrapper.getButton().setVisibility(visibility);
		
			// The placeholder is set first so that a recycled row does not keep the previous
			// user's photo while the new one loads.
			wrapper.getImage().setImageResource(R.color.placeholderbuddycolor);
			wrapper.loadImage(userData.getImageUrl());
			wrapper.getPlaycount().setText(getString(R.string.total_plays, userData.getPlayCount()));
			// Binding the last row asks for the next page, unless one is still loading or an empty
			// page has already set mDoneLoading.
			if (position == getCount() - 1) {
				if (!mDoneLoading) {
					mListView.showProgressFooter(true);
					// mLoading stops duplicate requests when the last row is bound again while a
					// page is pending. It is cleared on STATUS_FINISHED for a list page or on
					// STATUS_ERROR.
					if (!mState.mLoading) {
						mState.mLoading = true;
						switch (mType) {
						case TYPE_FOLLOWING:
							mServiceHelper.requestFollowedList(mState.mReceiver, mUserId, mState.mLimit, mState.mPage);
							break;
						case TYPE_FOLLOWERS:
							mServiceHelper.requestFollowerList(mState.mReceiver, mUserId, mState.mLimit, mState.mPage);
							break;
						}
					}
				} else {
					mListView.showProgressFooter(false);
				}
			}
			return row;
		}

		/**
		 * The row's child views are found lazily on first use, and that is when their click
		 * listeners are attached.
		 */
		private class ViewWrapper  {
			View base;
			TextView label = null;
			TextView username = null;
			TextView playCount = null;
			Button button = null;
			ImageView image = null;
			String imageUrl;
			int position;
			ViewWrapper(View base) {
				this.base = base;
			}

			/**
			 * imageUrl is replaced on every bind. The callback compares the returned URL with the
			 * current imageUrl, so a late image for a previous user of this row is dropped.
			 */
			public void loadImage(String url) {
				imageUrl = url;
				getImage().setImageResource(R.color.placeholderbuddycolor);
				ImageLoader.load(imageUrl, new ImageLoader.Listener() {
					final String resUrl = imageUrl;
					public void onResult(String url, Bitmap image) {
						if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(imageUrl) && image != null) {
							getImage().setImageBitmap(image);
						}
					}
				});
			}

			TextView getUserName() {
				if (username == null) {
					username = (TextView) base.findViewById(R.id.people_full_name);
					username.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (position >= 0 && position < mState.mUsers.size())
								launchProfile(position);
						}
					});
				}
				return username;
			}
			
			TextView getLabel() {
				if (label == null) {
					label = (TextView) base.findViewById(R.id.people_user_name);
				}
				label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position >= 0 && position < mState.mUsers.size())
							launchProfile(position);
					}
				});
				return label;
			}

			TextView getPlaycount() {
				if (playCount == null) {
					playCount = (TextView) base.findViewById(R.id.people_play_count);
				}
				return playCount;
			}

			ImageView getImage() {
				if (image == null) {
					image = (ImageView) base.findViewById(R.id.people_user_photo);
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (position >= 0 && position < mState.mUsers.size())
								launchProfile(position);
						}
					});
				}
				return image;
			}

			Button getButton() {
				if (button == null) {
					button = (Button) base.findViewById(R.id.people_follow_button);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Pending users are ignored. A blocked user is unblocked, an
							// unfollowed user is followed, and a followed user is unfollowed. The
							// label and UserData change before the service answers.
							if (position >= 0) {
								String userId = null;
								boolean imFollowing = false;
								boolean isPrivateProfile = false;
								boolean canViewProfile = true;
								boolean iamBlocked = false;
								UserData userData = mState.mUsers.get(position);
								if (position >= 0 && position < mState.mUsers.size()) {
									if (userData.isPending()) {
										return;
									}
									imFollowing = userData.iamFollowing();
									userId = userData.getId();
									isPrivateProfile = userData.isPrivateProfile();
									canViewProfile = userData.canViewProfile();
									iamBlocked = userData.iamBlocked();
								}
								if (userId != null && !userData.isPending()) {
									if (userData.userIsBlocked()) {
										ServiceHelper.getServiceHelper(getApplicationContext()).unblockUser(mState.mReceiver, userId);
										button.setText(R.string.follow);
										userData.setUserIsBlocked(false);
									} else if (!imFollowing) {
										// A private, unviewable or blocking profile turns the
										// follow into a pending request instead of an immediate
										// follow.
										if (isPrivateProfile || !canViewProfile || iamBlocked) {
											button.setText(R.string.pending);
											userData.setPending(true);
										} else {
											button.setText(R.string.following);
											userData.setIamFollowing(true);
										}
										ServiceHelper.getServiceHelper(PeopleListActivity.this).followUser(mState.mReceiver, userId);
									} else {
										ServiceHelper.getServiceHelper(PeopleListActivity.this).unfollowUser(mState.mReceiver, userId);
										button.setText(R.string.follow);
										userData.setIamFollowing(false);
									}
								}
							}
						}
					});
				}
				return button;
			}

		}
	}

	/**
	 * This holds everything that must survive recreation. The Handler is created on the thread
	 * that builds State, which is the main thread in resetState, so results are delivered there.
	 */
	private static class State {
		public List<UserData> mUsers = new ArrayList<UserData>();
		/**
		 * Each request asks for 20 users, and page numbers start at 1.
		 */
		public int mLimit = 20;
		public int mPage = 1;
		public boolean mLoading = false;
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}
}
