package com.garrobex.mobile.playMusic.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;

/**
 * The signed-in user's session: user id, session token (the server's user_auth_hash) and network
 * tokens, kept in PreferenceStore so a sign-in survives restarts, plus access to the user's
 * profile row. Signed out, the id and token read as "".
 */
public class ProfileManager
{
    private static final String PREF_USER_ID = "configUserId";
    private static final String PREF_AUTH_TOKEN = "configUserAuthHash";
    private static final String PREF_FACEBOOK_TOKEN = "configFacebookAuthToken";
    private static final String PREF_TWITTER_TOKEN = "configTwitterAuthToken";
    private static final String PREF_PRIVATE_PROFILE = "configPrivateProfile";

    private static ProfileManager sProfileManager;

    private final Context mContext;
    private String mUserId;
    private String mAuthToken;

    /**
     * Called back once with the signed-in user's profile, or with null when it could not be had.
     */
    public interface UserProfileQueryListener
    {
        void onQueryComplete(SearchUsersData.UserData user);
    }

    private ProfileManager(Context context)
    {
        mContext = context.getApplicationContext();
        mUserId = PreferenceStore.getPrefString(mContext, PREF_USER_ID);
        mAuthToken = PreferenceStore.getPrefString(mContext, PREF_AUTH_TOKEN);
    }

    public static synchronized ProfileManager get(Context context)
    {
        if (sProfileManager == null)
        {
            sProfileManager = new ProfileManager(context);
        }
        return sProfileManager;
    }

    public boolean isAuthenticated()
    {
        return !TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mAuthToken);
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * The session token sent as user_auth_hash with every request.
     */
    public String getAuthToken()
    {
        return mAuthToken;
    }

    /**
     * Signs the user in with the id and user_auth_hash the server returned.
     */
    public void completeAuth(String userId, String authToken)
    {
        mUserId = userId;
        mAuthToken = authToken;
        PreferenceStore.savePrefString(mContext, PREF_USER_ID, userId);
        PreferenceStore.savePrefString(mContext, PREF_AUTH_TOKEN, authToken);
    }

    /**
     * Signs the user out: the id, the session token and the network tokens are forgotten.
     */
    public void invalidateAuthTokens()
    {
        mUserId = "";
        mAuthToken = "";
        PreferenceStore.savePrefString(mContext, PREF_USER_ID, null);
        PreferenceStore.savePrefString(mContext, PREF_AUTH_TOKEN, null);
        PreferenceStore.savePrefString(mContext, PREF_FACEBOOK_TOKEN, null);
        PreferenceStore.savePrefString(mContext, PREF_TWITTER_TOKEN, null);
        PreferenceStore.savePrefBoolean(mContext, PREF_PRIVATE_PROFILE, false);
    }

    public void saveFacebookAuthToken(String oauthToken)
    {
        PreferenceStore.savePrefString(mContext, PREF_FACEBOOK_TOKEN, oauthToken);
    }

    public void saveTwitterAuthToken(String token)
    {
        PreferenceStore.savePrefString(mContext, PREF_TWITTER_TOKEN, token);
    }

    /**
     * Mirrors the private-profile flag of the user's server settings.
     */
    public void setPrivateProfile(boolean privateProfile)
    {
        PreferenceStore.savePrefBoolean(mContext, PREF_PRIVATE_PROFILE, privateProfile);
    }

    /**
     * Fetches the user's profile from the server, which stores it in the user table, and then
     * reads it back as startUserQuery does. A failed request or a server error gives null. Call
     * on a thread with a Looper; the listener runs there.
     */
    public void requestUserData(final UserProfileQueryListener listener)
    {
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler());
        receiver.setReceiver(new DetachableResultReceiver.Receiver()
        {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData)
            {
                switch (resultCode)
                {
                    // finished
                    case SyncService.STATUS_FINISHED:
                        if (ErrorData.createFromBundle(resultData) == null)
                        {
                            startUserQuery(listener);
                        }
                        else
                        {
                            listener.onQueryComplete(null);
                        }
                        break;
                    // error
                    case SyncService.STATUS_ERROR:
                        listener.onQueryComplete(null);
                        break;
                    default:
                        break;
                }
            }
        });

        ServiceHelper.getServiceHelper(mContext).getUserProfile(receiver, mUserId);
    }

    /**
     * Reads the user's stored row in the background. No row gives null. Call on a thread with a
     * Looper; the listener runs there.
     */
    public void startUserQuery(final UserProfileQueryListener listener)
    {
        NotifyingAsyncQueryHandler handler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(),
                new NotifyingAsyncQueryHandler.AsyncQueryListener()
                {
                    @Override
                    public void onQueryComplete(int token, Object cookie, Cursor cursor)
                    {
                        SearchUsersData.UserData user = null;
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                user = new SearchUsersData.UserData(
                                        cursor.getString(UserQuery.ID),
                                        cursor.getString(UserQuery.USERNAME),
                                        cursor.getString(UserQuery.FIRSTNAME),
                                        cursor.getString(UserQuery.LASTNAME),
                                        cursor.getInt(UserQuery.FOLLOWED) != 0,
                                        cursor.getInt(UserQuery.PENDING_REQUEST) != 0,
                                        cursor.getInt(UserQuery.PRIVATE_PROFILE) != 0,
                                        cursor.getInt(UserQuery.CAN_VIEW_PROFILE) != 0,
                                        cursor.getInt(UserQuery.I_AM_BLOCKED) != 0,
                                        cursor.getInt(UserQuery.USER_BLOCKED) != 0,
                                        cursor.getString(UserQuery.IMAGE),
                                        cursor.getInt(UserQuery.FACEBOOK_CONNECTED) != 0,
                                        cursor.getInt(UserQuery.TWITTER_CONNECTED) != 0,
                                        cursor.getInt(UserQuery.AOL_CONNECTED) != 0,
                                        cursor.getInt(UserQuery.PLAY_COUNT));
                            }
                            cursor.close();
                        }
                        listener.onQueryComplete(user);
                    }
                });

        handler.startQuery(-1, Contract.User.CONTENT_URI, UserQuery.PROJECTION, "id=?", new String[] { mUserId }, null);
    }

    /**
     * The indexes below are positions in PROJECTION.
     */
    private interface UserQuery
    {
        String[] PROJECTION = { "id", "username", "firstname", "lastname", "followed",
                "_i_have_pending_request_to_follow_this_user", "_profile_is_private", "_i_can_view_profile",
                "_i_am_blocked", "_user_is_blocked", "image", "facebook_connected", "twitter_connected",
                "aol_connected", "play_count" };

        int ID = 0;
        int USERNAME = 1;
        int FIRSTNAME = 2;
        int LASTNAME = 3;
        int FOLLOWED = 4;
        int PENDING_REQUEST = 5;
        int PRIVATE_PROFILE = 6;
        int CAN_VIEW_PROFILE = 7;
        int I_AM_BLOCKED = 8;
        int USER_BLOCKED = 9;
        int IMAGE = 10;
        int FACEBOOK_CONNECTED = 11;
        int TWITTER_CONNECTED = 12;
        int AOL_CONNECTED = 13;
        int PLAY_COUNT = 14;
    }
}
