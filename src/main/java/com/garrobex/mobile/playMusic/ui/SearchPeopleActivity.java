/*
 * Searches users by text, one page of mLimit at a time, lists them, and lets the user follow,
 * unfollow or unblock each one from its row. A retained State holds the query, the page counter,
 * the loaded users and two result receivers. mReceiver feeds search pages to the activity's
 * onReceiveResult, and mFollowReceiver feeds relationship replies to the listener field of the
 * same name. doSearch resets State and asks for page 1, and the adapter asks for the next page
 * when the last row is bound while mCanLoad holds. Row buttons change a user's flags at once, and
 * a failed reply reverts them.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.io.SearchUsersData.UserData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchPeopleActivity extends PlayMetricsActivity {
	private TitleBarView mTitleBarView;
	private EnhancedListView mListSearches;
	private EditText mSearchText;
	private Button mBtnSearch;
	private SearchListAdapter mAdapter;
	/**
	 * Id of the signed-in user; that user's own row hides the follow button.
	 */
	private String mLoggedUserId;



	private static class State {
		/**
		 * mLimit is the page size. mPage is the page expected next: replies are accepted only for
		 * it, and getView requests it.
		 */
		public int mLimit = 20;
		public int mPage = 1;
		public String mSearchText;
		/**
		 * Sum of users received for the current query; zero after a reply means nothing was found.
		 */
		public int mTotal = 0;
		/**
		 * Cleared when a page comes back empty, which stops getView from requesting more.
		 */
		public boolean mCanLoad = true;

		/**
		 * Rows in display order; adapter and row positions index into this list.
		 */
		public List<SearchUsersData.UserData> mUsers = new ArrayList<SearchUsersData.UserData>();
		// Ids of users whose latest row action was an unblock.
		public Set<String> mUnblocked = new HashSet<String>();

		/**
		 * Separate receivers keep search replies and follow replies on different handlers.
		 */
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
		public DetachableResultReceiver mFollowReceiver = new DetachableResultReceiver(new Handler());
	}

	private State mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_people);
		// Non-null only when a previous instance retained its State, so the list and paging
		// survive.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}

		ProfileManager pm = ProfileManager.get(this);
		mLoggedUserId = pm.getUserId();
		mState.mReceiver.setReceiver(this);
		// The mFollowReceiver listener field is initialised at construction, before onCreate runs,
		// so it is set here.
		mState.mFollowReceiver.setReceiver(mFollowReceiver);
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, getString(R.string.search_names), false);
		

		mListSearches = (EnhancedListView) findViewById(R.id.list_searches);
		mAdapter = new SearchListAdapter();
		mListSearches.setAdapter(mAdapter);
		// The footer stays hidden until a search starts.
		mListSearches.showProgressFooter(false);

		mSearchText = (EditText) findViewById(R.id.search_text);
		mSearchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on key release runs one search per press; returning false lets the
				// EditText still handle the key.
				if (event.getAction() == KeyEvent.ACTION_UP) {

					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							doSearch();
							break;
						default:
					}
				}
				return false;
			}
		});
		
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                doSearch();                
            }
			
		});
	}

	@Override
	protected void onDestroy() {
		if (mState != null) {
			mState.mReceiver.clearReceiver();
			mState.mFollowReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
			case SyncService.STATUS_ERROR: {
				// The activity's own onReceiveResult only hears replies from mReceiver, so this
				// error belongs to a search.
				showError(resultData.getString(Intent.EXTRA_TEXT));
			}
			break;

			case SyncService.STATUS_FINISHED: {
				ErrorData errData = ErrorData.createFromBundle(resultData);
				if (errData == null) {
					SearchUsersData data = resultData.getParcelable("data");
					// Stale replies are dropped. For example, if "ab" is searched and then "abc"
					// before the "ab" reply arrives, mSearchText is "abc" and the "ab" page is
					// ignored. A repeated page number is dropped the same way.
					if (StringUtil.equals(data.getRequestedSearchText(), mState.mSearchText) && data.getRequestedPage() == mState.mPage) {
						List<UserData> usersData = data.getUsers();
						mState.mTotal += usersData.size();
						// Zero only when no page of this query returned users, so the not-found
						// view is shown.
						if (mState.mTotal == 0) {
							mListSearches.showNotFound(true);
						} else {
							if (usersData != null && !usersData.isEmpty()) {
								// Advancing mPage makes the next getView request fetch the
								// following page, and makes a second reply for this page fail the
								// check above.
								mState.mPage++;
								mState.mUsers.addAll(usersData);
								mAdapter.notifyDataSetChanged();
								if (mState.mTotal < mState.mUsers.size()) {
									mListSearches.showProgressFooter(true);
								} else {
									mListSearches.showProgressFooter(false);
								}
							} else {
								// An empty page after earlier results ends paging for this query.
								mState.mCanLoad = false;
								mListSearches.showProgressFooter(false);
							}
						}
					}
				} else {
					showError(errData.getMessage());
				}
			}
			break;
		}

	}

	private void showError(String message) {
		Toast.makeText(this, String.format(getString(R.string.error), message), Toast.LENGTH_LONG).show();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		mState.mReceiver.clearReceiver();
		mState.mFollowReceiver.clearReceiver();
		return mState;
	}

        /**
         * Empty text is ignored. Otherwise paging and the list are reset before page 1 is
         * requested, so the check in onReceiveResult drops replies still coming for the earlier
         * query.
         */
        private void doSearch() {
                String searchText = mSearchText.getText().toString();
                if (!StringUtil.isNullOrEmpty(searchText)) {
                        mState.mSearchText = searchText;
                        mState.mPage = 1;
                        mState.mCanLoad = true;
                        mState.mUsers.clear();
                        mState.mTotal = 0;
                        // Notifying now removes the old rows at once, before any reply arrives.
                        mAdapter.notifyDataSetChanged();
                        mListSearches.showNotFound(false);
                        mListSearches.showProgressFooter(true);
                        ServiceHelper.getServiceHelper(SearchPeopleActivity.this).searchUsers(
                                        mState.mReceiver, searchText, mState.mLimit, mState.mPage);

                }
        }

	/**
	 * Handles replies to follow, unfollow and unblock requests. Only errors are acted on; a
	 * success keeps the flags the button already set.
	 */
	private DetachableResultReceiver.Receiver mFollowReceiver = new DetachableResultReceiver.Receiver() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				// Transport errors are only shown; the optimistic row change is not reverted on
				// this path.
				case SyncService.STATUS_ERROR: {
					showError(resultData.getString(Intent.EXTRA_TEXT));
				}
				break;

				case SyncService.STATUS_FINISHED: {
					ErrorData errData = ErrorData.createFromBundle(resultData);
					if (errData != null) {
						showError(errData.getMessage());

						// For any error code other than 6004, the local change is reverted to
						// its previous value.
						if (ErrorData.ERR_RELATIONSHIP_EXISTS != errData.getCode()) {
							// Revert the state that was changed before the request
							UserData userData = getUserData(resultData.getString("id"));
							// The reply's "id" names the user whose row is reverted; no match, for
							// example after a new search cleared the list, reverts nothing.
							if (userData != null) {
								// The checks mirror the button. An unblock recorded in mUnblocked
								// is undone first, then a pending follow; otherwise the follow
								// flag is flipped back. For example, a failed unfollow that had
								// set iamFollowing to false sets it to true again.
								if (mState.mUnblocked.remove(userData.getId())) {
									userData.setUserIsBlocked(true);
								} else if (userData.isPending()) {
									userData.setPending(false);
								} else {
									userData.setIamFollowing(!userData.iamFollowing());
								}
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
		}

		// Linear scan of the loaded users. It returns the first match by id, or null for an empty
		// id or no match.
		private UserData getUserData(String userId) {
			UserData userData = null;
			if (!StringUtil.isNullOrEmpty(userId)) {
				for (UserData user : mState.mUsers) {
					if (StringUtil.equals(user.getId(), userId)) {
						userData = user;
						break;
					}
				}
			}
			return userData;
		}

	};

	private class SearchListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Every row is enabled, so each accepts the row click set in ViewWrapper.
		 */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return mState.mUsers.size();
		}

		@Override
		public Object getItem(int position) {

			Object res = null;
			// Out-of-range positions yield null instead of throwing.
			if (position >= 0 && position < mState.mUsers.size())
				res = mState.mUsers.get(position);
			return res;
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, so ids are only meaningful within the current list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewWrapper wrapper = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_people_list_row, parent, false);
				wrapper = new ViewWrapper(convertView);
				convertView.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) convertView.getTag();
			}

			// A position of -1 makes the click handlers ignore this row until it is bound to a
			// real position at the end of binding.
			wrapper.position = -1;

			UserData userData = (UserData) getItem(position);
			// The names are joined with one space only when both are present; a user with only the
			// last name "Lee" shows "Lee".
			String fullName = "";
			if (!StringUtil.isNullOrEmpty(userData.getFirstName())) {
				fullName = userData.getFirstName();
			}
			if (!StringUtil.isNullOrEmpty(userData.getLastName())) {
				if (!StringUtil.isNullOrEmpty(fullName)) {
					fullName += " ";
				}
				fullName += userData.getLastName();
			}

			wrapper.getLabel().setText(fullName);
			wrapper.getSubLabel().setText(userData.getUsername());
			wrapper.getButton().setVisibility(mLoggedUserId.equalsIgnoreCase(userData.getId())? View.GONE : View.VISIBLE);

	

			// Later checks override earlier ones: blocked beats pending, which beats following. A
			// user flagged both following and pending shows pending.
			int text = R.string.follow;
			if (userData.iamFollowing()) {
				text = R.string.following;
			}
			if (userData.isPending()) {
				text = R.string.pending;
			}
			if (userData.userIsBlocked()) {
				text = R.string.unblock;
			}

			wrapper.getButton().setText(text);

			wrapper.position = position;

			wrapper.loadImage(userData.getImageUrl());
                        wrapper.getPlayCount().setText(getString(R.string.total_plays, userData.getPlayCount()));


			// Binding the last row requests page mPage of the current query while mCanLoad holds;
			// onReceiveResult discards replies for a page it already accepted.
			if (position == getCount() - 1) {
				if (mState.mCanLoad) {
					mListSearches.showProgressFooter(true);
					ServiceHelper.getServiceHelper(SearchPeopleActivity.this).searchUsers(
							mState.mReceiver, mState.mSearchText, mState.mLimit, mState.mPage);

				} else {
					mListSearches.showProgressFooter(false);
				}
			}

			return convertView;
		}

		/**
		 * Caches one row's child views, each looked up on first use, plus the position the row
		 * shows. It is stored as the row's tag so recycled rows reuse it.
		 */
		private class ViewWrapper {
			View base;
			TextView label = null;
			TextView sublabel = null;
			TextView playCount = null;
			Button button = null;
			ImageView image = null;
			String imageUrl;

			int position;

			ViewWrapper(View base) {
				this.base = base;

				// The position is read at click time, so a recycled row opens the profile of the
				// user it currently shows.
				base.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                                if (position >= 0) {
                                                        UserData userData = mState.mUsers.get(position);
                                                        Intent intent = new Intent(SearchPeopleActivity.this, UserProfileActivity.class);
                                                        intent.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", userData.getId());
                                                        startActivity(intent);
                                                }
                                        }

                                });
			}

			/**
			 * The row shows the placeholder first. The callback applies a result only if its URL
			 * still equals this wrapper's current imageUrl, so a recycled row never gets an image
			 * meant for its previous user.
			 */
			public void loadImage(String url) {
				imageUrl = url;
				getImage().setImageResource(R.color.placeholderbuddycolor);
				ImageLoader.load(imageUrl, new ImageLoader.Listener() {
					final String resUrl = imageUrl;

					@Override
					public void onResult(String url, Bitmap image) {

						// An empty URL or a URL from an earlier binding is ignored.
						if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(imageUrl)) {
							if (image == null) {
								getImage().setImageResource(R.color.placeholderbuddycolor);
							} else {
								getImage().setImageBitmap(image);
							}
						}
					}
				});
			}

			ImageView getImage() {
				if (image == null) {
					image = (ImageView) base.findViewById(R.id.profile_image);
				}
				return image;
			}

			TextView getLabel() {
				if (label == null) {
					label = (TextView) base.findViewById(R.id.row_text);
				}
				return label;
			}

			TextView getSubLabel() {
				if (sublabel == null) {
					sublabel = (TextView) base.findViewById(R.id.row_secondary_text);
				}
				return sublabel;
			}

			TextView getPlayCount() {
                                if (playCount == null) {
                                        playCount = (TextView) base.findViewById(R.id.row_play_count);
                                }
                                return playCount;
                        }

           

			/**
			 * The click listener is attached once, when the button is first looked up. It reads
			 * position at click time, so it follows the row through recycling.
			 */
			Button getButton() {
				if (button == null) {
					button = (Button) base.findViewById(R.id.follow_button);
					button.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							if (position >= 0) {
								boolean imFollowing = false;
								boolean isPrivateProfile = false;
								boolean canViewProfile = true;
								boolean imBlocked = false;
								UserData userData = null;
								String userId = null;
								if (position >= 0 && position < mState.mUsers.size()) {
									userData = mState.mUsers.get(position);
									// A row with a pending follow ignores taps until its reply
									// reverts or confirms it.
									if (userData.isPending()) {
										return;
									}
									imFollowing = userData.iamFollowing();
									userId = userData.getId();
									isPrivateProfile = userData.isPrivateProfile();
									canViewProfile = userData.canViewProfile();
									imBlocked = userData.iamBlocked();
								}
	
								// The label and flags are updated before the reply arrives.
								// mFollowReceiver reverts the change if the request fails.
								if (userId != null && !userData.isPending()) {
									// Clears any earlier unblock mark, so a later failure reverts
									// only what this tap changed.
									mState.mUnblocked.remove(userId);
									if (userData.userIsBlocked()) {
										ServiceHelper.getServiceHelper(SearchPeopleActivity.this).unblockUser(
												mState.mFollowReceiver, userId);
										((UserData) userData).setUserIsBlocked(false);
										mState.mUnblocked.add(userId);
										button.setText(R.string.follow);
									} else if (!imFollowing) {
										ServiceHelper.getServiceHelper(SearchPeopleActivity.this).followUser(
												mState.mFollowReceiver, userId);
	
										// Following a user whose profile cannot be viewed, is
										// private, or who has blocked the current user becomes
										// pending rather than following.
										if (!canViewProfile || isPrivateProfile || imBlocked) {
											button.setText(R.string.pending);
											((UserData) userData).setPending(true);
	
										} else {
											button.setText(R.string.following);
											((UserData) userData).setIamFollowing(true);
	
										}
	
									} else {
										ServiceHelper.getServiceHelper(SearchPeopleActivity.this).unfollowUser(
												mState.mFollowReceiver, userId);
										button.setText(R.string.follow);
										((UserData) userData).setIamFollowing(false);
	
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

}
