/*
 * Shows and edits the user's privacy settings (private profile, hide location) and lists the users
 * they have blocked. On creation the activity asks the service helper for the settings and for the
 * blocked-user list, and both replies come back through the shared State receiver to
 * onReceiveResult. Settings replies fill the checkboxes and record a baseline. Blocked-list
 * replies trigger a local content-provider query whose cursor feeds the list adapter. On pause,
 * any checkbox that differs from the baseline is sent back as an update, and the baseline moves to
 * the new values.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.GetSettingsData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Dialog id handled by onCreateDialog; any other id falls through to the superclass.
     */
    private static final int                     PROGRESS_DIALOG      = 0;
    private ServiceHelper                        mServiceHelper;
    /**
     * Holds the result receiver and is handed to the next instance across configuration changes,
     * so replies to requests already in flight still have somewhere to land.
     */
    private State                                mState;
    /**
     * Baseline values from the last settings load or save, compared with the checkboxes to decide
     * whether onPause must send an update.
     */
    private boolean                              mPreviousState;
    private boolean                              mIsPrivateProfile;
    private boolean                              mIsHideLocation;
    private TitleBarView                         mTitleBarView;
    private ListView                             mListView;
    private NotifyingAsyncQueryHandler           mQueryHandler;
    private CursorAdapter                        mAdapter;

    private CheckBox                             mPrivateProfile;
    private CheckBox                             mHideLocation;
    private ProgressBar                          mBlockListLoader;
    /**
     * Stays false until settings arrive, so a pause before the first load never pushes the
     * checkboxes' layout defaults to the server.
     */
    private boolean                              mHasSettingData      = false;

    @Override
    protected void onDestroy() {
        if (mState != null) {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServiceHelper = ServiceHelper.getServiceHelper(this);
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        // A retained State from a rotation is reattached to this instance; otherwise a fresh State
        // and receiver are made.
        mState = (State) getLastNonConfigurationInstance();
        mPreviousState = mState != null;
        if (mPreviousState) {
            mState.mReceiver.setReceiver(this);
        } else {
            resetState();
        }

        // The view must exist before the fetches, because fetchBlockedList shows mBlockListLoader
        // and the replies write into the checkboxes.
        createView();

        fetchSetting();
        fetchBlockedList();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers leaving the screen by any route, since there is no explicit save
        // button.
        savePrivacySetting();
    }

    private void fetchSetting() {
        mServiceHelper.getSettings(mState.mReceiver);
    }

    public void fetchBlockedList() {
        // The loader is hidden again only by a non-null query cursor or a STATUS_ERROR reply.
        mBlockListLoader.setVisibility(View.VISIBLE);
        mServiceHelper.getBlockedUserList(mState.mReceiver);
    }

    private void resetState() {
        mState = new State();
        mState.mReceiver.setReceiver(this);
    }

    private void createView() {
        setContentView(R.layout.activity_privacy);

        mTitleBarView = (TitleBarView) findViewById(R.id.privacy_titlebar);
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.account_privacy, false);
        Globals.sTitleBarView = mTitleBarView;

        mListView = (ListView) findViewById(android.R.id.list);
        // The settings checkboxes live in a list header, so they scroll together with the blocked
        // users below them.
        mListView.addHeaderView(buildHeader());
        mAdapter = new BlockedUserAdapter(this);
        mListView.setAdapter(mAdapter);

        mBlockListLoader = (ProgressBar) findViewById(R.id.block_list_loader);
    }

    private View buildHeader() {
        View view = getLayoutInflater().inflate(R.layout.privacy_header, null);
        mPrivateProfile = (CheckBox) view.findViewById(R.id.privacy_check);
        mHideLocation = (CheckBox) view.findViewById(R.id.hide_location_check);

        return view;
    }

    /**
     * Column indexes match positions in PROJECTION: "_id" is 0, "username" 1, "id" 2, "image" 3,
     * "firstname" 4, "lastname" 5; reordering PROJECTION requires updating these constants.
     */
    public interface BlockUserQuery {

        String[] PROJECTION      = { "_id", "username", "id", "image", "firstname", "lastname" };

        int USER_ID              = 2;
        int USER_NAME            = 1;
        int USER_IMAGE           = 3;
        int USER_FIRST_NAME      = 4;
        int USER_LAST_NAME       = 5;

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves the loader spinning and the old list in place.
        if (cursor != null) {
            mBlockListLoader.setVisibility(View.GONE);
            startManagingCursor(cursor);

            Cursor oldCursor = mAdapter.getCursor();
            // changeCursor closes the previous cursor, so it is also released from activity
            // management to keep the activity from touching a closed cursor.
            mAdapter.changeCursor(cursor);
            stopManagingCursor(oldCursor);
        }
    }

    /**
     * Runs after the service reports the blocked list synced, reading locally stored users whose
     * _user_is_blocked column equals "1"; the result arrives in onQueryComplete.
     */
    public void queryBlockedList() {
        mQueryHandler.startQuery(-1, Contract.User.CONTENT_URI, BlockUserQuery.PROJECTION, "_user_is_blocked=?",
                new String[] { "1" }, "");
    }

    private static class State {
        public DetachableResultReceiver mReceiver    = new DetachableResultReceiver(new Handler());
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Clears the receiver before handing State over, so replies during the restart are not
        // sent to this finishing instance; onCreate of the new one calls setReceiver again.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case PROGRESS_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading_please_wait));
            // Not cancelable, so the user cannot dismiss the spinner while waiting.
            progressDialog.setCancelable(false);

            break;
        }

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void showSetting(GetSettingsData data) {
        // Stores each value as the new baseline before setting the checkbox, so the loaded state
        // does not count as a user change.
        mIsPrivateProfile = data.isPrivateProfile();
        mPrivateProfile.setChecked(mIsPrivateProfile);

        mIsHideLocation = data.isHideLocation();
        mHideLocation.setChecked(mIsHideLocation);

        mHasSettingData = true;
        ProfileManager pm = ProfileManager.get(getApplicationContext());
        // Keeps the app-wide profile flag in step with the server's value.
        pm.setPrivateProfile(mIsPrivateProfile);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
        case SyncService.STATUS_FINISHED:
            if (resultData != null) {
                int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");

                switch (type) {
                case SyncService.GET_SETTINGS:
                    ErrorData errData = ErrorData.createFromBundle(resultData);

                    GetSettingsData data = resultData.getParcelable("data");
                    // An error reply leaves the checkboxes and baseline untouched and
                    // mHasSettingData unchanged, so no save follows; a missing data parcel is
                    // replaced by a default GetSettingsData.
                    if (errData == null) {
                        if (data == null)
                            data = new GetSettingsData();
                        showSetting(data);
                    }

                    break;

                case SyncService.GET_BLOCKED_USER_LIST:
                    // The service only signals completion here; the actual rows are read from the
                    // provider.
                    queryBlockedList();
                    break;
                }

            }
            break;
        case SyncService.STATUS_ERROR:
            // Any error hides the blocked-list loader, whichever request failed.
            mBlockListLoader.setVisibility(View.GONE);
        }
    }

    private boolean isSettingsDirty() {
        // Dirty only once settings were loaded and at least one checkbox differs from its
        // baseline.
        return mHasSettingData
                && (mIsPrivateProfile != mPrivateProfile.isChecked() || mIsHideLocation != mHideLocation.isChecked());
    }

    private void savePrivacySetting() {
        if (isSettingsDirty()) {
            JSONArray settings = new JSONArray();
            try {
                JSONObject privacySetting = new JSONObject();
                JSONObject hideLocationSetting = new JSONObject();

                // Example payload when only the profile box is checked:
                // [{"key":"private_profile","value":"1"},{"key":"hide_location","value":"0"}];
                // both settings are always sent together.
                privacySetting.put("key", "private_profile");
                privacySetting.put("value", (mPrivateProfile.isChecked() ? "1" : "0"));

                hideLocationSetting.put("key", "hide_location");
                hideLocationSetting.put("value", (mHideLocation.isChecked() ? "1" : "0"));

                settings.put(privacySetting);
                settings.put(hideLocationSetting);
                Bundle updateSettingsBundle = new Bundle();
                updateSettingsBundle.putString("settings", settings.toString());
                mServiceHelper.updateSettings(mState.mReceiver, updateSettingsBundle);
                // The baseline moves to the sent values, so a later pause without changes sends
                // nothing more.
                mIsPrivateProfile = mPrivateProfile.isChecked();
                mIsHideLocation = mHideLocation.isChecked();
                ProfileManager.get(getApplicationContext()).setPrivateProfile(mIsPrivateProfile);
            } catch (Exception ex) {

            }
        }
    }

}
