/*
 * Lists the Facebook or Twitter friends returned for the network named in the intent extra. Each
 * row has a button that follows, unfollows or unblocks that user, and one action follows everyone
 * at once. onCreate calls ServiceHelper.findFriends through mState.mReceiver. The answer reaches
 * onReceiveResult, which appends the users to mState.mUsers and refreshes the adapter, or reports
 * an error. Row clicks change the row state at once and send the request through mFollowReceiver,
 * which undoes the change if the server reports an error. The shared State object carries the
 * list, pending unblock ids and both receivers across configuration changes: receivers are
 * detached when State is handed over and reattached in onCreate.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.FindFriendsData;
import com.garrobex.mobile.playMusic.io.SearchUsersData.UserData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * As the NotifyingAsyncQueryHandler listener it only receives finished cursors, which
 * onQueryComplete hands to the activity to manage.
 */
public class FollowFriendsActivity extends PlayerActivity
        implements NotifyingAsyncQueryHandler.AsyncQueryListener {
    private static final String LOG_TAG = "FollowFriendsActivity";

    /**
     * Only "fb" and "tw" set the title and follow-all label in onCreate. Any other value leaves
     * the title empty but is still passed to findFriends.
     */
    public static final String EXTRA_NETWORK = "network"; // fb or tw

    private ServiceHelper mServiceHelper;
    private EnhancedListView mListSearches;
    private TextView mFollowAllLabel;
    private TextView mFollowAllButton;
    private View mFollowAllContainer;

    private TitleBarView mTitleBarView;
    private LayoutInflater mInflater;

    /**
     * Holds everything that must outlive one activity instance across a configuration change. Each
     * receiver wraps a Handler created on the thread that builds State, which is the thread
     * running onCreate, so results are delivered there.
     */
    private static class State {
        public List<UserData> mUsers = new ArrayList<UserData>();
        /**
         * Ids whose unblock request has not yet answered. mFollowReceiver removes one occurrence
         * per answer and uses that to tell a failed unblock from a failed follow. Two quick clicks
         * on the same user add the id twice.
         */
        public List<String> mUnblockIds = new ArrayList<String>();
        /**
         * mReceiver carries findFriends and follow-all answers to this activity's onReceiveResult.
         * mFollowReceiver carries per-row follow, unfollow and unblock answers to the
         * mFollowReceiver field.
         */
        public DetachableResultReceiver mReceiver;
        public DetachableResultReceiver mFollowReceiver;

        public State() {
            mReceiver = new DetachableResultReceiver(new Handler());
            mFollowReceiver = new DetachableResultReceiver(new Handler());
        }
    }

    private State mState;
    private AlertDialog mErrorDialog;

    private TextView mErrorText;
    private String mErrorTitle;
    private String mErrorMessage;

    private String mNetwork;

    private static final int PROGRESS_DIALOG = 0;
    /**
     * Dialog ids that onCreateDialog and onPrepareDialog switch on.
     */
    private static final int ERROR_DIALOG = 10;

    /**
     * Reads mState.mUsers live rather than keeping a copy. Any code that changes that list must
     * call notifyDataSetChanged afterwards.
     */
    private class FindListAdapter extends BaseAdapter {
        /**
         * Stored as each row's tag. It looks up child views on first use and keeps the position
         * the row currently shows, which the button click reads.
         */
        private class ViewWrapper {
            View base;

            ImageView image;
            TextView label = null;
            TextView sublabel = null;
            TextView playCount = null;
            Button button = null; // Follow/Unfollow/Pending button

            /**
             * getView sets this to -1 while rebinding and to the real index at the end, so a click
             * in between finds no user and is ignored.
             */
            int position;

            String imageUrl;

            /**
             * Records the url as the row's current image and starts an async load. The result is
             * applied only if its url still matches imageUrl, ignoring case. A recycled row
             * rebound to another user therefore ignores the old user's late bitmap. A null bitmap
             * shows the placeholder colour.
             */
            public void loadImage(String url) {
                imageUrl = url;
                if (StringUtil.isNullOrEmpty(url)) {
                    getImage().setImageResource(R.color.placeholderbuddycolor);
                }
                ImageLoader.load(imageUrl, new ImageLoader.Listener() {
                    final String resUrl = imageUrl;
                    @Override
                    public void onResult(String url, Bitmap image) {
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

            ViewWrapper(View base) {
                this.base = base;
            }

            ImageView getImage() {
                if (image == null) {
                    image = (ImageView) base.findViewById(R.id.profile_image);
                }

                return (image);
            }

            TextView getLabel() {
                if (label == null) {
                    label = (TextView) base.findViewById(R.id.row_text);
                }

                return (label);
            }

            TextView getSubLabel() {
                if (sublabel == null) {
                    sublabel = (TextView) base.findViewById(R.id.row_secondary_text);
                }

                return (sublabel);
            }

            TextView getPlayCount() {
                if (playCount == null) {
                    playCount = (TextView) base.findViewById(R.id.row_play_count);
                }

                return (playCount);
            }

            /**
             * The listener is attached only when the button is first looked up. It reads position
             * when clicked, so on a recycled row it acts on whichever user the row shows now.
             */
            Button getButton() {
                if (button == null) {
                    button = (Button) base.findViewById(R.id.follow_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (position >= 0) {
                                String userId = null;
                                boolean iamFollowing = false;
                                boolean isPrivate = false;
                                boolean allowed = true;
                                UserData userData = null;
                                // The index is checked against the list size before reading the
                                // user. A pending user ignores clicks until the server answers.
                                if (position >= 0 && position < mState.mUsers.size()) {
                                    userData = mState.mUsers.get(position);
                                    if (userData.isPending()) {
                                        return;
                                    }
                                    iamFollowing = userData.iamFollowing();
                                    userId = userData.getId();
                                    isPrivate = userData.isPrivateProfile();
                                    allowed = userData.canViewProfile();
                                }

                                // A blocked user is handled first: a click unblocks and the label
                                // returns to Follow. Otherwise the click toggles follow. The label
                                // and flag change before the server answers; mFollowReceiver
                                // restores the earlier state if the call fails.
                                if (userId != null && !userData.isPending()) {
                                    // A blocked user is marked unblocked at once. Its id is
                                    // recorded so that the follow receiver can restore the block
                                    // if the call fails.
                                    if (userData.userIsBlocked()) {
                                        ServiceHelper.getServiceHelper(FollowFriendsActivity.this).unblockUser(mState.mFollowReceiver, userId);
                                        mState.mUnblockIds.add(userId);
                                        button.setText(R.string.follow);
                                        userData.setUserIsBlocked(false);
                                    } else {
                                        // Example: a public profile the user can view becomes
                                        // Following right away. A private or non-viewable profile
                                        // becomes Pending instead. In both cases the same
                                        // followUser call is sent.
                                        if (!iamFollowing) {
                                            ServiceHelper.getServiceHelper(FollowFriendsActivity.this).followUser(mState.mFollowReceiver, userId);
                                            // Private or hidden profiles need approval first
                                            if (allowed && !isPrivate) {
                                                button.setText(R.string.following);
                                                userData.setIamFollowing(true);
                                            } else {
                                                button.setText(R.string.pending);
                                                userData.setPending(true);
                                            }
                                        } else {
                                            // Unfollow sets the label back to Follow right away;
                                            // the receiver flips the flag back if the server
                                            // rejects it.
                                            ServiceHelper.getServiceHelper(FollowFriendsActivity.this).unfollowUser(mState.mFollowReceiver, userId);
                                            button.setText(R.string.follow);
                                            userData.setIamFollowing(false);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                return (button);
            }
        }

        public FindListAdapter() {

        }

        public boolean areAllItemsEnabled() {
            return (true);
        }

        public boolean isEnabled(int position) {
            return (true);
        }

        public int getCount() {
            return (mState.mUsers.size());
        }

        /**
         * Returns null for an index outside the list instead of throwing.
         */
        public Object getItem(int position) {
            Object res = null;
            if (position >= 0 && position < mState.mUsers.size()) {
                res = mState.mUsers.get(position);
            }
            return (res);
        }

        /**
         * The row's position doubles as its id, so ids are not stable when the list changes.
         */
        public long getItemId(int position) {
            return (position);
        }

        /**
         * Reuses a recycled row together with its wrapper when one is given; otherwise it inflates
         * a new row and tags it with a fresh wrapper.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewWrapper wrapper;

            if (row == null) {
                row = mInflater.inflate(R.layout.search_people_list_row, parent, false);
                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (ViewWrapper) row.getTag();
            }

            wrapper.position = -1;

            UserData userData = (UserData) getItem(position);

            // first name + last name
            String fullName = "";
            // The space is added only when both parts are present. Example: first "First" and last
            // "Last" give "First Last"; a last name alone gives "Last".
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

            // username
            wrapper.getSubLabel().setText(userData.getUsername());

            // total plays
            wrapper.getPlayCount().setText(getString(R.string.total_plays, userData.getPlayCount()));

            // Set Follow button label
            int resBtnLabel = R.string.follow;
            // Later checks override earlier ones, so the label priority is Unblock, then Pending,
            // then Following, then Follow. A user who is both following and pending shows Pending.
            if (userData.iamFollowing()) {
                resBtnLabel = R.string.following;
            }
            if (userData.isPending()) {
                resBtnLabel = R.string.pending;
            }
            if (userData.userIsBlocked()) {
                resBtnLabel = R.string.unblock;
            }
            wrapper.getButton().setText(resBtnLabel);

            // Set only after the label is bound, so the button stays inert while the row is being
            // rebound.
            wrapper.position = position;
            wrapper.loadImage(userData.getImageUrl());

            return row;
        }
    }

    private FindListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_friends);

        mInflater = LayoutInflater.from(this);
        mServiceHelper = ServiceHelper.getServiceHelper(this);

        // Non-null only when this instance replaces one that handed its State over in
        // onRetainNonConfigurationInstance.
        mState = (State) getLastNonConfigurationInstance();

        if (mState == null) {
            mState = new State();
        }

        // Points the receivers kept in State at this instance. onRetainNonConfigurationInstance
        // and onDestroy detach them again.
        mState.mReceiver.setReceiver(this);
        mState.mFollowReceiver.setReceiver(mFollowReceiver);

        mNetwork = getIntent().getStringExtra(EXTRA_NETWORK);

        mFollowAllContainer = findViewById(R.id.follow_all_container);
        mFollowAllLabel = (TextView) findViewById(R.id.follow_all_label);
        mFollowAllButton = (TextView) findViewById(R.id.follow_all_button);
        mFollowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeFollowAll();
            }
        });


        mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
        mTitleBarView.hideAllTabs();
        String label = "";
        if ("fb".equals(mNetwork)) {
            label = getString(R.string.facebook_friends);
            mFollowAllLabel.setText(getString(R.string.facebook_friends_on_play));
        } else if ("tw".equals(mNetwork)) {
            label = getString(R.string.twitter_friends);
            mFollowAllLabel.setText(getString(R.string.twitter_friends_on_play));
        }
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, label, true, 4);

        mListSearches = (EnhancedListView) findViewById(R.id.follow_friends_list);
        mAdapter = new FindListAdapter();
        mListSearches.setAdapter(mAdapter);

        mListSearches.showProgressFooter(false);

        // Fetches unless State was retained. A configuration change shows the retained list as it is.
        if (getLastNonConfigurationInstance() == null) {
            mListSearches.showNotFound(false);
            mListSearches.showProgressFooter(true);
            mServiceHelper.findFriends(mState.mReceiver, mNetwork);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches both receivers so answers that arrive later are not delivered to this destroyed
        // activity.
        if (mState != null) {
            mState.mReceiver.clearReceiver();
            mState.mFollowReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    /**
     * Collects the ids of users not yet followed, including pending or blocked ones. Example:
     * users a, b and c where only b is followed produce "a,c,", and the trailing comma is cut to
     * send "a,c". When the list holds no such user, no request is sent.
     */
    private void executeFollowAll() {
        if (mState != null && mState.mUsers != null) {
            StringBuffer sb = new StringBuffer();
            for (UserData userData : mState.mUsers) {
                if (!userData.iamFollowing()) {
                    sb.append(userData.getId()+",");
                }
            }
            if (sb.length() != 0) {
                String usersCSV = sb.substring(0, sb.length()-1);
            	mServiceHelper.followAllUsers(mState.mReceiver, usersCSV);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        mState.mReceiver.clearReceiver();
        mState.mFollowReceiver.clearReceiver();
        return (mState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ERROR_DIALOG:
                View layout = mInflater.inflate(R.layout.error, null);

                mErrorText = (TextView) layout.findViewById(R.id.error_text);
                mErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.error_dlg_title).setView(layout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do Nothing
                            }
                        }).create();

                dialog = mErrorDialog;
                break;

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.find_friends_validating));
                progressDialog.setCancelable(true);
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ERROR_DIALOG:
                mErrorDialog.setTitle(mErrorTitle);
                mErrorText.setText(mErrorMessage);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        ErrorData errData;
        switch (resultCode) {
            case SyncService.STATUS_ERROR: {
                removeDialog(PROGRESS_DIALOG);
                showError(resultData.getString(Intent.EXTRA_TEXT));
                break;
            }
            case SyncService.STATUS_FINISHED: {
                removeDialog(PROGRESS_DIALOG);
                errData = ErrorData.createFromBundle(resultData);
                if (errData == null) {
                    // IF successful
                    int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
                    switch (type) {
                        case SyncService.FOLLOW_ALL_USERS: {
                            // Reload the page to get the correct Follow Status for each user.
                            mState.mUsers.clear();
                            mAdapter.notifyDataSetChanged();
                            mServiceHelper.findFriends(mState.mReceiver, mNetwork);
                            break;
                        }
                        default: {
                            // Any other method id is treated as a friend-list answer, and its
                            // users are added to those already shown.
                            FindFriendsData data = resultData.getParcelable("data");
                            List<UserData> usersData = data.getUsers();
                            // Show the no users found message if no users are returned
                            if (usersData == null || usersData.size() == 0) {
                                mListSearches.showNotFound(true);
                                mListSearches.showProgressFooter(false);
                                mFollowAllButton.setVisibility(View.GONE);
                                break;
                            }

                            if (usersData != null) {
                                mFollowAllContainer.setVisibility(View.VISIBLE);
                                mState.mUsers.addAll(usersData);
                                mAdapter.notifyDataSetChanged();
                                mListSearches.showProgressFooter(false);
                                mFollowAllButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                } else {
                    // IF failure
                    mListSearches.showProgressFooter(false);
                    showError(errData.getCode(), errData.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    private void showError(String message) {
        // The message is inserted into the R.string.error format text and shown as a long toast.
        Toast.makeText(this, String.format(getString(R.string.error), message), Toast.LENGTH_LONG).show();
    }

    /**
     * 9050 and 9051 select network-specific texts. Any other code uses the generic error title and
     * the given message.
     */
    private void showError(int code, String message) {
        switch (code) {
            case ErrorData.ERR_FB_AUTH_ERROR: {
                mErrorTitle = getString(R.string.fb_auth_error_title);
                mErrorMessage = String.format(getString(R.string.fb_auth_error_msg), message);
                break;
            }
            case ErrorData.ERR_TWITTER_AUTH_ERROR: {
                mErrorTitle = getString(R.string.tw_auth_error_title);
                mErrorMessage = String.format(getString(R.string.tw_auth_error_msg), message);
                break;
            }
            default: {
                mErrorTitle = getString(R.string.error_dlg_title);
                mErrorMessage = message;
                break;
            }
        }
        // The title and message fields must be set before showDialog, because onPrepareDialog
        // copies them into the dialog on every show.
        showDialog(ERROR_DIALOG);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor is ignored; any other cursor is handed to the activity to manage.
        if (cursor != null) {
            startManagingCursor(cursor);
        }
    }

    /**
     * Handles answers to row follow, unfollow and unblock calls. A finished answer that carries an
     * error shows a toast and undoes the change made when the button was pressed.
     */
    private DetachableResultReceiver.Receiver mFollowReceiver = new DetachableResultReceiver.Receiver() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case SyncService.STATUS_ERROR:
                    showError(resultData.getString(Intent.EXTRA_TEXT));
                    break;
                case SyncService.STATUS_FINISHED:
                    // Removed before the error check, so the id leaves mUnblockIds on success as
                    // well as on failure. The returned true marks the answer as an unblock.
                    boolean unblocking = mState.mUnblockIds.remove(resultData.getString("id"));
                    ErrorData errData = ErrorData.createFromBundle(resultData);
                    if (errData != null) {
                        showError(errData.getMessage());

                        // Undo the follow state that was toggled when the button was pressed,
                        // except for error code 6004
                        if (ErrorData.ERR_RELATIONSHIP_EXISTS != errData.getCode()) {

                            // Undo rules: a failed unblock makes the user blocked again, and a
                            // failed request to a pending user clears the pending flag. Otherwise
                            // the following flag is inverted, which undoes either a follow or an
                            // unfollow.
                            String buddyId = resultData.getString("id");
                            UserData userData = getUserData(buddyId);
                            if (userData != null) {
                                if (unblocking) {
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

                    break;
                default:
                    break;
            }

        }

        // Linear search for the first user whose id equals buddyId. It returns null for a null or
        // empty id, or when no user matches.
        private UserData getUserData(String buddyId) {
            UserData res = null;
            if (!StringUtil.isNullOrEmpty(buddyId)) {
                for (UserData userData : mState.mUsers) {
                    if (StringUtil.equals(userData.getId(), buddyId)) {
                        res = userData;
                        break;
                    }
                }
            }
            return res;
        }
    };
}
