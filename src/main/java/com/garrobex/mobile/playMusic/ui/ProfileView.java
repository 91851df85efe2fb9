/*
 * Shows the signed-in user's profile page and routes its actions. onViewSelected builds the view
 * if needed, queries the local user row through NotifyingAsyncQueryHandler, whose onQueryComplete
 * fills the counts, name and photo, and asks ServiceHelper for a fresh profile. Service results
 * come back through the shared DetachableResultReceiver to onReceiveResult: a finished logout runs
 * onLoggedOut, a finished settings call opens NotificationsActivity, and any other finished call
 * re-queries the row so fresh values show. One click listener, keyed by view id, starts the other
 * screens, logout or a settings request. mUserId, set in onViewSelected, feeds both the query and
 * the extras of the follow and share screens.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.GetSettingsData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.C2DMUtils;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

/**
 * Drives the profile tab: the signed-in user's counts, name and photo, links to the follow, share
 * and settings screens, and logout. It is the pager's copy of ProfileActivity. The Context must be
 * a PlayMainViewPagerActivity, which takes over after logout.
 */
public class ProfileView implements NotifyingAsyncQueryHandler.AsyncQueryListener, DetachableResultReceiver.Receiver {

    /**
     * Log tag for an exception thrown while starting logout.
     */
    private static final String TAG = "ProfileView";

    /**
     * The host, cast here to Activity, PlayMainViewPagerActivity and PlayerActivity, so it must be
     * all three.
     */
    private Context mContext;
    /**
     * Null until buildView runs; buildView and onViewSelected test it so the layout is inflated
     * only once.
     */
    private View mProfileView;
    /**
     * Both are set in buildView, so anything using them must run after it; onViewSelected builds
     * first for that reason.
     */
    private ServiceHelper mServiceHelper;
    private NotifyingAsyncQueryHandler mQueryHandler;

    /**
     * Filled from the cursor in setupView; the name fields are also read back as extras for the
     * follow, share, invite and feedback actions.
     */
    private TextView mNumPlays;
    private TextView mNumFollowers;
    private TextView mNumFollowings;
    private TextView mNumShares;
    private TextView mTxtUsername;
    private TextView mTxtFullname;
    private ImageView mUserPhoto;

    /**
     * Set on each onViewSelected while signed in and used as the query argument and the userId
     * extra; it stays null if the page was never selected while signed in.
     */
    private String mUserId;
    /**
     * Cleared when a finished settings result or any error result arrives.
     */
    private boolean mFetchingNotificationSettings;

    /**
     * onViewSelected attaches this object again on every selection, so results keep reaching it.
     */
    public DetachableResultReceiver mReceiver;

    public ProfileView(Context ctx) {
        mContext = ctx;
        // Results are delivered on the thread that built this object.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
    }

    /**
     * Builds the view once. Later calls return the same instance.
     */
    public View buildView() {
        if (mProfileView != null) {
            return mProfileView;
        }

        mProfileView = LayoutInflater.from(mContext).inflate(R.layout.view_my_profile, null);

        mNumPlays = (TextView) mProfileView.findViewById(R.id.profile_num_plays);
        mNumFollowers = (TextView) mProfileView.findViewById(R.id.profile_num_followers);
        mNumFollowings = (TextView) mProfileView.findViewById(R.id.profile_num_following);
        mNumShares = (TextView) mProfileView.findViewById(R.id.profile_num_shares);
        mTxtUsername = (TextView) mProfileView.findViewById(R.id.profile_user_name);
        mTxtFullname = (TextView) mProfileView.findViewById(R.id.profile_fullname);
        mUserPhoto = (ImageView) mProfileView.findViewById(R.id.profile_user_photo);

        // The host has no handler for XML onClick, so every clickable row is wired here.
        int[] clickableIds = { R.id.profile_option_button, R.id.profile_following_container,
                R.id.profile_followers_container, R.id.profile_shares_container, R.id.my_edit_profile,
                R.id.my_social_network, R.id.my_notifications, R.id.privacy, R.id.my_find_friend,
                R.id.my_invite_friend, R.id.my_alerts, R.id.my_tutorial, R.id.my_rdio, R.id.my_feedback,
                R.id.my_about, R.id.more_apps };
        // Each id must exist in view_my_profile, since a missing view makes findViewById return
        // null and this call throw.
        for (int id : clickableIds) {
            mProfileView.findViewById(id).setOnClickListener(mOnClickListener);
        }

        mServiceHelper = ServiceHelper.getServiceHelper(mContext);
        // The query handler reports back to onQueryComplete on this object.
        mQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), this);

        return mProfileView;
    }

    /**
     * Shows what the local provider holds for the signed-in user at once, then refreshes it from
     * the service. Nothing happens while no user is signed in.
     */
    public void onViewSelected() {
        if (mProfileView == null) {
            buildView();
        }

        mReceiver.setReceiver(this);

        ProfileManager profileManager = ProfileManager.get(mContext.getApplicationContext());
        // Returning here leaves mUserId at its earlier value and starts no query or fetch.
        if (!profileManager.isAuthenticated()) {
            return;
        }
        mUserId = profileManager.getUserId();

        refreshProfile();
        // Its finished result falls to the default branch of onReceiveResult, which calls
        // refreshProfile again to read the stored row.
        mServiceHelper.getUserProfile(mReceiver, mUserId);
    }

    private void refreshProfile() {
        // setupView reads columns by name, so every column it reads must be listed here.
        String[] projection = { "_id", "username", "firstname", "lastname", "image", "play_count",
                "follower_count", "following_count", "share_count" };
        // Token -1 and a null cookie are passed, and onQueryComplete reads neither. The row is
        // matched on the id column, not _id, and a null sort order leaves ordering to the
        // provider.
        mQueryHandler.startQuery(-1, Contract.User.CONTENT_URI, projection, "id=?", new String[] { mUserId }, null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves the fields as they were; the host manages a non-null cursor so the
        // activity closes it when it is destroyed.
        if (cursor != null) {
            ((Activity) mContext).startManagingCursor(cursor);
            setupView(cursor);
        }
    }

    private void setupView(Cursor cursor) {
        // Only the first row is used; an empty cursor leaves every field as it was.
        if (cursor.moveToFirst()) {
            // Prefixing "" makes the count a String, so setText takes the text overload and not
            // the one that treats an int as a resource id.
            mNumPlays.setText("" + cursor.getInt(cursor.getColumnIndex("play_count")));
            mNumFollowers.setText("" + cursor.getInt(cursor.getColumnIndex("follower_count")));
            mNumFollowings.setText("" + cursor.getInt(cursor.getColumnIndex("following_count")));
            mNumShares.setText("" + cursor.getInt(cursor.getColumnIndex("share_count")));

            mTxtUsername.setText(cursor.getString(cursor.getColumnIndex("username")));

            String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
            // Missing names become empty, so a user with only the first name "Jo" shows as "Jo "
            // with a trailing space, and one with neither shows a single space.
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }
            mTxtFullname.setText(firstName + " " + lastName);

            final String userImageUrl = cursor.getString(cursor.getColumnIndex("image"));
            // The placeholder goes in first and stays when the URL is null or empty, so a photo
            // from an earlier refresh is never left showing.
            mUserPhoto.setImageResource(R.color.placeholderbuddycolor);
            if (!StringUtil.isNullOrEmpty(userImageUrl)) {
                ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
                    @Override
                    public void onResult(String url, Bitmap image) {
                        // Ignores results for another URL, such as one from an earlier refresh.
                        if (StringUtil.isNullOrEmpty(url) || !url.equalsIgnoreCase(userImageUrl)) {
                            return;
                        }
                        mUserPhoto.setImageBitmap(image);
                    }
                });
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every screen below is started from the host Activity.
            Activity activity = (Activity) mContext;
            switch (v.getId()) {
            case R.id.profile_option_button:
                handleLogout();
                break;
            case R.id.profile_following_container:
            case R.id.profile_followers_container: {
                // titleType 0 lists the people the user follows, 1 the followers.
                Intent intent = new Intent(activity, PeopleListActivity.class);
                // The title type chooses between the two lists; the extra keys are used as they
                // stand, and the share screen gets the same PeopleListActivity keys.
                intent.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.titleType",
                        v.getId() == R.id.profile_following_container ? PeopleListActivity.TYPE_FOLLOWING : PeopleListActivity.TYPE_FOLLOWERS);
                intent.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
                // The name is the text on screen, so before the first query finishes it is
                // whatever the layout holds.
                intent.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
                        mTxtFullname.getText().toString());
                activity.startActivity(intent);
                break;
            }
            case R.id.profile_shares_container: {
                Intent intent = new Intent(activity, ShareListActivity.class);
                intent.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.userId", mUserId);
                intent.putExtra("com.garrobex.mobile.playMusic.ui.PeopleListActivity.fullanem",
                        mTxtFullname.getText().toString());
                activity.startActivity(intent);
                break;
            }
            case R.id.my_edit_profile:
                activity.startActivity(new Intent(activity, EditUserActivity.class));
                break;
            case R.id.my_social_network:
                activity.startActivity(new Intent(activity, SocialNetworksActivity.class));
                break;
            case R.id.my_notifications:
                // Blocks repeat requests until a method 35 result or a failure arrives.
                if (!mFetchingNotificationSettings) {
                    mFetchingNotificationSettings = true;
                    ((PlayMainViewPagerActivity) mContext).showProgressIndicator();
                    mServiceHelper.getSettings(mReceiver);
                }
                break;
            case R.id.privacy:
                activity.startActivity(new Intent(activity, PrivacyActivity.class));
                break;
            case R.id.my_find_friend: {
                Intent intent = new Intent(activity, FindFriendsActivity.class);
                // Tells the friend finder it was opened from the profile screen.
                intent.putExtra("find_from_profile_screen", true);
                activity.startActivity(intent);
                break;
            }
            case R.id.my_invite_friend: {
                Intent intent = new Intent(activity, InviteFriendsActivity.class);
                // Passes the TextView's CharSequence, not a String.
                intent.putExtra("com.garrobex.mobile.playMusic.ui.InviteFriendsActivity.username", mTxtUsername.getText());
                activity.startActivity(intent);
                break;
            }
            case R.id.my_alerts:
                activity.startActivity(new Intent(activity, AlertsListActivity.class));
                break;
            case R.id.my_tutorial:
                activity.startActivity(new Intent(activity, TutorialActivity.class));
                // Called right after startActivity so the zoom animation applies to this
                // transition.
                activity.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_exit);
                break;
            case R.id.my_rdio:
                activity.startActivity(new Intent(activity, AboutRdioActivity.class));
                break;
            case R.id.my_feedback:
                sendFeedback();
                break;
            case R.id.my_about:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
            case R.id.more_apps:
                activity.startActivity(new Intent(activity, MoreAppsActivity.class));
                break;
            }
        }
    };

    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // createChooser below lets the user pick among the apps that accept this send intent,
        // titled "Send mail...".
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        // The subject joins the app name and the full name on screen, so a user shown as "Jo Lee"
        // gives "<app name> Feedback from Jo Lee".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.applicationName) + " Feedback from "
                + mTxtFullname.getText().toString());
        ((Activity) mContext).startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    private void handleLogout() {
        try {
            ((PlayMainViewPagerActivity) mContext).showProgressIndicator();
            // The indicator is hidden again by onReceiveResult on either result; if the call
            // itself throws, it is hidden here.
            mServiceHelper.logoutUser(mReceiver);
        } catch (Exception e) {
            ((PlayMainViewPagerActivity) mContext).hideProgressIndicator();
            // The exception is logged with its stack trace; the user sees no message.
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Tokens are invalidated first, so later checks see the user as signed out. Playback and
     * notifications are then cleared and the host leaves the profile page.
     */
    private void onLoggedOut() {
        ProfileManager.get(mContext.getApplicationContext()).invalidateAuthTokens();
        stopPlayingMusic();
        // Clears shown notifications and unregisters from C2DM push messages before the host
        // leaves the page.
        C2DMUtils.clearNotifications();
        C2DMUtils.unregisterWithC2DM(mContext);
        ((PlayMainViewPagerActivity) mContext).onLoggedOut();
    }

    private void stopPlayingMusic() {
        // The service is null while it is not bound; its errors are ignored so logout goes on.
        IMediaPlaybackService playerService = ((PlayerActivity) mContext).getPlayerService();
        if (playerService != null) {
            try {
                if (playerService.isPlaying()) {
                    // Stop is called only while playing, so an idle player is left untouched.
                    playerService.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method 9 completes logout. Method 35 opens the notification settings when there is no error.
     * Any other method re-queries the profile.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case SyncService.STATUS_FINISHED:
            ((PlayMainViewPagerActivity) mContext).hideProgressIndicator();
            // A finished result without a Bundle only hides the indicator, and the notifications
            // flag then stays set.
            if (resultData != null) {
                switch (resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID")) {
                case SyncService.LOGOUT_USER:
                    onLoggedOut();
                    break;
                case SyncService.GET_SETTINGS:
                    // A null ErrorData counts as success; on an error no screen opens, but the
                    // flag below is still cleared.
                    if (ErrorData.createFromBundle(resultData) == null) {
                        // The settings parcelable under "data" is handed unchanged to
                        // NotificationsActivity.
                        GetSettingsData data = resultData.getParcelable("data");
                        Intent intent = new Intent(mContext, NotificationsActivity.class);
                        intent.putExtra("com.garrobex.mobile.playMusic.extra.SETTINGS_BUNDLE", data);
                        ((Activity) mContext).startActivity(intent);
                    }
                    mFetchingNotificationSettings = false;
                    break;
                default:
                    // A fresh profile stored by the service is read back from the provider this
                    // way.
                    refreshProfile();
                    break;
                }
            }
            break;
        case SyncService.STATUS_ERROR: {
            ((PlayMainViewPagerActivity) mContext).hideProgressIndicator();
            // Any error also unblocks the notifications row, so tapping it sends a new request.
            mFetchingNotificationSettings = false;
            String message = mContext.getResources().getString(R.string.error_performing_action);
            // resultData is read without a null check here, so every error result must carry a
            // Bundle.
            if (resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false)) {
                message = mContext.getResources().getString(R.string.check_network_connection);
            }
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            break;
        }
        }
    }
}
