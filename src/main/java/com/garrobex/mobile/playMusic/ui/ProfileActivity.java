/*
 * Shows the signed-in user's profile (play, follower, following and share counts, names and photo)
 * and acts as the menu hub for account screens, logout and notification settings. Every resume
 * checks that the same user is still authenticated, re-reads the profile row from the local
 * content provider and asks the service helper to fetch the profile again. Service replies reach
 * onReceiveResult through the receiver held in State: a logout reply tears down the session, a
 * settings reply opens the notifications screen, and any other finished reply re-runs the local
 * query so fresh rows appear. The media banner is shown or hidden from the player callbacks
 * inherited from PlayerActivity.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.GetSettingsData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

public class ProfileActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    private NotifyingAsyncQueryHandler mQueryHandler;

    private ServiceHelper              mServiceHelper;
    private TextView                   mNumPlays;
    private TextView                   mNumFollowers;
    private TextView                   mNumFollowings;
    private TextView                   mNumShares;
    private TextView                   mTxtUsername;
    private TextView                   mTxtFullname;
    private ImageView                  mUserPhoto;
    private Button                     mBtnLogout;

    private RelativeLayout             mFollowContainer;
    private RelativeLayout             mFollowerContainer;

    private RelativeLayout             mSharesContainer;

    /**
     * Captured once in onCreate; onResume compares it with the current signed-in id so a screen
     * built for another account closes itself.
     */
    private String                     mUserId;
    private TitleBarView               mTitleBarView;

    private NowPlayingInfo             mNowPlayingInfo;
    private MediaBannerView            mMediaBannerView;

    /**
     * Set only in onCreate, so when nothing was retained every resume builds a new State and
     * receiver.
     */
    private boolean                    mPreviousState;
    private State                      mState;
    /**
     * Guards the notifications entry so repeated taps send only one settings request; cleared on a
     * finished GET_SETTINGS reply or on any error.
     */
    private boolean                    mFetchingNotificationSettings;

    @Override
    protected void onPlayerServiceBound() {
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // The banner appears only when music is loaded, now-playing data exists and the player is
        // playing or paused.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null) {
            if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
                mMediaBannerView.showMediaBanner();
            }
        }
    }

    @Override
    protected void onPlaybackProgress() {
        // The title-bar spinner shows while playback is preparing; onReadyToPlay hides it and
        // refreshes the banner.
        mTitleBarView.showSpinner();
    }

    @Override
    protected void onReadyToPlay() {
        mTitleBarView.hideSpinner();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            mMediaBannerView.showMediaBanner();
        }
    }

    @Override
    protected void onPlaybackComplete() {
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Log.d("ACTFLOW", "onCreate for : " + ProfileActivity.this.getClass().getName());

        mServiceHelper = ServiceHelper.getServiceHelper(this);
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        mUserId = ProfileManager.get(this).getUserId();
        createView();
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        // The retained State is only read here; its receiver is attached in onResume, just before
        // the first request that uses it.
        mState = (State) getLastNonConfigurationInstance();
        mPreviousState = (mState != null);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaving the screen when signed out or when another account is now signed in (ids
        // compared ignoring case) keeps stale profile data from showing.
        if (!ProfileManager.get(this).isAuthenticated()) {
            finish();
        } else if (!mUserId.equalsIgnoreCase(ProfileManager.get(this).getUserId())) {
            finish();
        } else {
            // Local data is shown at once, and the profile fetch below triggers a second
            // refreshProfile when its reply arrives.
            refreshProfile();
            mNowPlayingInfo = MusicUtils.updateNowPlayingData();
            if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null) {
                if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
                    mMediaBannerView.showMediaBanner();
                }
            }

            if (mPreviousState) {
                mState.mReceiver.setReceiver(this);
            } else {
                resetState();
            }

            // Called on every resume, so counts are refreshed each time the user returns to this
            // screen.
            mServiceHelper.getUserProfile(mState.mReceiver, mUserId);
        }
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
    protected void onDestroy() {
        if (mState != null) {
            // Detaches this activity from the receiver so replies after destruction are not
            // delivered to it.
            mState.mReceiver.setReceiver(null);
        }
        super.onDestroy();
    }

    private void createView() {
        mNumPlays = (TextView) findViewById(R.id.profile_num_plays);
        mNumFollowers = (TextView) findViewById(R.id.profile_num_followers);
        mNumFollowings = (TextView) findViewById(R.id.profile_num_following);
        mNumShares = (TextView) findViewById(R.id.profile_num_shares);
        mTxtUsername = (TextView) findViewById(R.id.profile_user_name);
        mTxtFullname = (TextView) findViewById(R.id.profile_fullname);
        mUserPhoto = (ImageView) findViewById(R.id.profile_user_photo);
        mBtnLogout = (Button) findViewById(R.id.profile_option_button);

        mBtnLogout.setBackgroundResource(R.drawable.custom_green_button);
        mBtnLogout.setTextColor(getResources().getColor(R.color.white));
        mBtnLogout.setVisibility(View.VISIBLE);
        mBtnLogout.setText(getResources().getText(R.string.profile_logout));

        mBtnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleLogout(v);
            }
        });

        mFollowContainer = (RelativeLayout) findViewById(R.id.profile_following_container);
        mFollowContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent viewPeopleList = new Intent(ProfileActivity.this, PeopleListActivity.class);
                // The following and followers lists share one target screen and differ only in the
                // title type extra; both pass the user id and displayed full name.
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType", PeopleListActivity.TYPE_FOLLOWING);
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
                        mTxtFullname.getText().toString());
                // Opened for result so onActivityResult can close this screen when the user
                // switched tabs inside the child.
                startActivityForResult(viewPeopleList, Constants.PEOPLE_LIST_ACTIVITY);
            }
        });

        mFollowerContainer = (RelativeLayout) findViewById(R.id.profile_followers_container);
        mFollowerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent viewPeopleList = new Intent(ProfileActivity.this, PeopleListActivity.class);
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType", PeopleListActivity.TYPE_FOLLOWERS);
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
                viewPeopleList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
                        mTxtFullname.getText().toString());
                startActivityForResult(viewPeopleList, Constants.PEOPLE_LIST_ACTIVITY);
            }
        });

        mSharesContainer = (RelativeLayout) findViewById(R.id.profile_shares_container);
        mSharesContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent viewShareList = new Intent(ProfileActivity.this, ShareListActivity.class);
                viewShareList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
                viewShareList.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
                        mTxtFullname.getText().toString());
                startActivityForResult(viewShareList, Constants.SHARE_LIST_ACTIVITY);
            }

        });

        mTitleBarView = (TitleBarView) findViewById(R.id.my_profile_title);
        Globals.sTitleBarView = mTitleBarView;

        mMediaBannerView = (MediaBannerView) findViewById(R.id.media_banner_container);
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchPlayerActivity();
            }
        });
        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchShareActivity();
            }
        });
    }

    private void setupView(Cursor cursor) {

        // Only the first row is used; an empty cursor leaves the views as they were.
        if (cursor.moveToFirst()) {

            mNumPlays.setText("" + cursor.getInt(cursor.getColumnIndex("play_count")));

            mNumFollowers.setText(""
                    + cursor.getInt(cursor.getColumnIndex("follower_count")));

            mNumFollowings.setText(""
                    + cursor.getInt(cursor.getColumnIndex("following_count")));

            mNumShares.setText("" + cursor.getInt(cursor.getColumnIndex("share_count")));

            mTxtUsername.setText(cursor.getString(cursor.getColumnIndex("username")));

            String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastname"));

            // Missing names become empty strings, so first name "Ana" with no last name displays
            // as "Ana " with a trailing space.
            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            String fullName = firstName + " " + lastName;
            mTxtFullname.setText(fullName);

            // image
            final String userImageUrl = cursor.getString(cursor.getColumnIndex("image"));

            // The placeholder colour is set first so an earlier photo never lingers while the new
            // one loads.
            mUserPhoto.setImageResource(R.color.placeholderbuddycolor);
            if (!StringUtil.isNullOrEmpty(userImageUrl)) {
                ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
                    @Override
                    public void onResult(String url, Bitmap image) {
                        // Ignores images delivered for any other URL (compared ignoring case),
                        // such as a load started for an older profile row.
                        if (StringUtil.isNullOrEmpty(url) || !url.equalsIgnoreCase(userImageUrl)) {
                            return;
                        }

                        mUserPhoto.setImageBitmap(image);
                    }
                });
            }

        }
    }

    private void handleLogout(View v) {
        try {
            // The spinner is hidden again by the reply in onReceiveResult, or right away if the
            // request throws.
            mTitleBarView.showSpinner();
            mServiceHelper.logoutUser(mState.mReceiver);
        } catch (Exception e) {
            mTitleBarView.hideSpinner();
            Log.e("ProfileActivity", e.toString(), e);
        }

    }

    private void onLoggedout() {
        // Tokens are invalidated first; the remaining steps stop playback, clear and unregister
        // push notifications, reset the selected tab to play and open the play view.
        ProfileManager.get(ProfileActivity.this).invalidateAuthTokens();
        finish();
        stopPlayingMusic();
        C2DMUtils.clearNotifications();
        C2DMUtils.unregisterWithC2DM(this);
        Globals.setSelectedTab(Constants.PLAY_TAB);
        Utils.goToPlayView(this);
    }

    private void stopPlayingMusic() {
        // mPlayerService comes from PlayerActivity; it is stopped only if it reports playing, and
        // any exception from the player is swallowed.
        if (mPlayerService != null) {
            try {
                if (mPlayerService.isPlaying()) {
                    mPlayerService.stop();
                }
            } catch (Exception e) {

            }
        }
    }

    private void handleFindFriends(View v) {
        Intent intent = new Intent(this, FindFriendsActivity.class);
        intent.putExtra("find_from_profile_screen", true);
        startActivity(intent);
    }

    /**
     * Dispatches taps on the profile menu entries by view id; ids not listed do nothing.
     */
    public void onContainerClickedHandler(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.my_edit_profile: {
            Intent intent = new Intent(ProfileActivity.this, EditUserActivity.class);
            startActivityForResult(intent, Constants.EDIT_USER_ACTIVITY);
            break;
        }
        case R.id.my_social_network: {
            startActivity(new Intent(ProfileActivity.this, SocialNetworksActivity.class));
        }
            break;

        case R.id.my_notifications: {
            if (!mFetchingNotificationSettings) {
                mFetchingNotificationSettings = true;
                mTitleBarView.showSpinner();
                // Instead of opening the notifications screen directly, the settings are fetched
                // first; the screen opens from onReceiveResult once they arrive.
                mServiceHelper.getSettings(mState.mReceiver);
            }
        }
            break;

        case R.id.privacy: {
            startActivity(new Intent(ProfileActivity.this, PrivacyActivity.class));
        }
            break;

        case R.id.my_find_friend: {
            handleFindFriends(v);
        }
            break;
        case R.id.my_invite_friend: {
            inviteFriends();
        }
            break;
        case R.id.my_alerts:
            startActivity(new Intent(ProfileActivity.this, AlertsListActivity.class));
            break;
        case R.id.my_tutorial:
            startActivity(new Intent(ProfileActivity.this, TutorialActivity.class));
            // The tutorial opens with a zoom transition instead of the default animation.
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_exit);
            break;
        case R.id.my_rdio:
            startActivity(new Intent(ProfileActivity.this, AboutRdioActivity.class));
            break;
        case R.id.my_feedback:
            sendFeedback();
            break;
        case R.id.my_about:
            startActivity(new Intent(ProfileActivity.this, AboutActivity.class));
            break;
        case R.id.more_apps:
            startActivity(new Intent(ProfileActivity.this, MoreAppsActivity.class));

            break;
        }
    }

    private void sendFeedback() {
        // Opens a chooser for an ACTION_SEND message to a fixed feedback address, with the
        // displayed full name in the subject.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PLAY by AOL Feedback from "
                + mTxtFullname.getText().toString());
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves the profile views unchanged.
        if (cursor != null) {
            startManagingCursor(cursor);
            setupView(cursor);
        }

    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
        case SyncService.STATUS_FINISHED:
            // Any finished reply hides the spinner, whether it was started by logout, the
            // notifications entry or playback.
            mTitleBarView.hideSpinner();
            if (resultData != null) {
                int methodId = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");

                switch (methodId) {
                case SyncService.LOGOUT_USER:
                    onLoggedout();
                    break;
                case SyncService.GET_SETTINGS:
                    ErrorData errData = ErrorData.createFromBundle(resultData);

                    GetSettingsData data = resultData.getParcelable("data");
                    if (errData == null) {
                        // Launched only when the reply carries no error; the settings parcel is
                        // passed on as received, even if it is null.
                        launchNotificationsActivity(data);
                    }
                    mFetchingNotificationSettings = false;
                    break;
                default:
                    // Covers the profile fetch started in onResume: the service has updated the
                    // provider, so the local query is run again.
                    refreshProfile();
                    break;
                }

            }
            break;
        case SyncService.STATUS_ERROR: {
            mTitleBarView.hideSpinner();
            mFetchingNotificationSettings = false;
            String errorDesc = getResources().getString(R.string.error_performing_action);
            // Network failures get a connection hint; all other errors share one generic message.
            boolean isNetworkError = resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false);
            if (isNetworkError) {
                errorDesc = getResources().getString(R.string.check_network_connection);
            }

            Toast.makeText(this, errorDesc, Toast.LENGTH_LONG).show();
            break;  
        }
        }

    }

    private void launchNotificationsActivity(GetSettingsData data) {
        Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
        notificationsIntent.putExtra("com.garrobex.mobile.playMusic.extra.SETTINGS_BUNDLE", data);
        startActivity(notificationsIntent);
    }

    private void refreshProfile() {
        // Columns read by name in setupView; the row is chosen by id=? with mUserId, and no sort
        // order is given.
        String[] projection = { "_id", "username", "firstname", "lastname", "image", "play_count",
                "follower_count", "following_count", "share_count" };
        Uri uri = Contract.User.CONTENT_URI;
        String selection = "id=?";
        mQueryHandler.startQuery(-1, uri, projection, selection, new String[] { mUserId }, null);
    }

    private void inviteFriends() {
        Intent intent = new Intent(this, InviteFriendsActivity.class);
        // Passes the username as currently displayed, which is empty until the profile row has
        // loaded.
        intent.putExtra("com.garrobex.mobile.playMusic.ui.InviteFriendsActivity.username", mTxtUsername.getText());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case Constants.EDIT_USER_ACTIVITY: {
                // If the user switched to another tab inside the child screen, RESULT_OK is passed
                // up and this screen closes, so the caller can follow the new tab; while the
                // profile tab is still selected the screen stays open.
                if (Globals.getSelectedTab() != Constants.PROFILE_TAB) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
            case Constants.PEOPLE_LIST_ACTIVITY:
            case Constants.SHARE_LIST_ACTIVITY:
                if (Globals.getSelectedTab() != Constants.PROFILE_TAB) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onMediaStateChanged(String boldText) {
        // The banner text follows the player's media state, using the bold text supplied by
        // PlayerActivity.
        mMediaBannerView.setNowPlayingLable(boldText);
    }

    /**
     * Holds the result receiver that survives configuration changes through
     * onRetainNonConfigurationInstance.
     */
    private static class State {
        public DetachableResultReceiver mReceiver    = new DetachableResultReceiver(new Handler());
    }
}
