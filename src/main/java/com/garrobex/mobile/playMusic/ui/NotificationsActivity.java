/*
 * Shows notification preferences as two master checkboxes, one for email and one for status bar,
 * each gating a group of per-event checkboxes, seeded from settings passed in the launching
 * intent. onCreate reads those settings, reattaches any retained State, finds the views and copies
 * the settings into them, and the click handler keeps checked and enabled states in step. On
 * destroy, handleSave compares the checkboxes with the original settings and, if any differ, sends
 * a JSON array of key/value pairs through the service helper with a fresh result receiver.
 * onReceiveResult then removes the progress dialog and either finishes or shows an error toast.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.GetSettingsData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends PlayMetricsActivity {

	/**
	 * Intent extra key for the caller's current settings as a parcelable; when it is absent the
	 * screen starts from a new GetSettingsData.
	 */
	public static final String SETTINGS_BUNDLE = "com.garrobex.mobile.playMusic.extra.SETTINGS_BUNDLE";
	
	// ID for dialogues
	private static final int PROGRESS_DIALOG = 0;
	private ServiceHelper mServiceHelper;

	/**
	 * Owns the result receiver; it is handed across configuration changes by
	 * onRetainNonConfigurationInstance and replaced by resetState before each save request.
	 */
	private State mState;
	private TitleBarView mTitleBarView;
	
	private CheckBox mEmailSubscriptionCheckBox;
	private CheckBox mEmailFollowsCheckBox;
	private TextView mEmailFollowsTextView;
	private CheckBox mEmailHasUpdatesCheckBox;
	private TextView mEmailHasUpdatesTextView;
	private CheckBox mNotificationSubscriptionCheckBox;
	private CheckBox mNotifyOnFollowsCheckBox;
	private TextView mNotifyOnFollowsTextView;
	private CheckBox mNotifyOnLikesCheckBox;
	private TextView mNotifyOnLikesTextView;
	private CheckBox mNotifyOnCommentCheckBox;
	private TextView mNotifyOnCommentTextView;
	private CheckBox mNotifyOnTaggedCheckBox;
	private TextView mNotifyOnTaggedTextView;
	
	/**
	 * Settings as they were when the screen opened; nothing in this class writes to them, so
	 * isSettingsDirty always compares against the starting values.
	 */
	private GetSettingsData mOrgSettingsData;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		
		mOrgSettingsData = getIntent().getParcelableExtra(SETTINGS_BUNDLE);
		if(mOrgSettingsData == null)
			mOrgSettingsData = new GetSettingsData();
		
		mServiceHelper = ServiceHelper.getServiceHelper(this);
		
        // Returns the object from onRetainNonConfigurationInstance of the previous instance, or
        // null on a fresh start; reattaching lets results of a save that is still running reach
        // this instance.
        mState = (State) getLastNonConfigurationInstance();
        final State retained = mState;
        if (retained != null) {
            retained.mReceiver.setReceiver(this);
        }
        
        mTitleBarView = (TitleBarView) findViewById(R.id.notifications_titlebar);
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile , R.string.manage_notifications, false);
        // Publishes this title bar through a static field of Globals, so other code reading it
        // sees this screen's bar.
        Globals.sTitleBarView = mTitleBarView;
		
		// createView must come first because updateView dereferences every field it assigns.
		createView();
		updateView();
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the receiver from the outgoing instance; the next onCreate attaches it again,
		// so results are not delivered to a destroyed activity.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		return mState;
	}
	
	
	/**
	 * Each checkbox except the master checkboxes is looked up together with its label, so both can
	 * be greyed out together when their master is unchecked.
	 */
	private void createView()
	{
		mEmailSubscriptionCheckBox = (CheckBox) findViewById(R.id.play_emails_subscriptions);
		mEmailFollowsCheckBox = (CheckBox) findViewById(R.id.email_someone_follows_me);
		mEmailFollowsTextView = (TextView) findViewById(R.id.label_email_someone_follows_me);
		mEmailHasUpdatesCheckBox = (CheckBox) findViewById(R.id.has_new_updates);
		mEmailHasUpdatesTextView = (TextView) findViewById(R.id.label_has_new_updates);
		mNotificationSubscriptionCheckBox = (CheckBox) findViewById(R.id.play_notifications_subscriptions);
		mNotifyOnFollowsCheckBox = (CheckBox) findViewById(R.id.status_bar_someone_follows_me);
		mNotifyOnFollowsTextView = (TextView) findViewById(R.id.label_status_bar_someone_follows_me);
		mNotifyOnLikesCheckBox = (CheckBox) findViewById(R.id.status_bar_someone_likes_my_post);
		mNotifyOnLikesTextView = (TextView) findViewById(R.id.label_status_bar_someone_likes_my_post);
		mNotifyOnCommentCheckBox = (CheckBox) findViewById(R.id.status_bar_someone_leaves_comment);
		mNotifyOnCommentTextView = (TextView) findViewById(R.id.label_status_bar_someone_leaves_comment);
		mNotifyOnTaggedCheckBox = (CheckBox) findViewById(R.id.status_bar_someone_tags_me);
		mNotifyOnTaggedTextView = (TextView) findViewById(R.id.label_status_bar_someone_tags_me);
	}
	
	
	/**
	 * Child checkboxes are checked from the settings regardless of their master, then the master
	 * decides whether they are enabled; for example, email notifications off with emailOnFollow on
	 * shows the follows box ticked but disabled.
	 */
	private void updateView()
	{
		boolean state = mOrgSettingsData.isEmailOnFollowOn();
		mEmailFollowsCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isEmailListSubscribeOn();
		mEmailHasUpdatesCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isEmailNotificationsOn();
		if(state)
		{
			mEmailSubscriptionCheckBox.setChecked(true);
			mEmailFollowsCheckBox.setEnabled(true);
			mEmailHasUpdatesCheckBox.setEnabled(true);
			mEmailFollowsTextView.setEnabled(true);
			mEmailHasUpdatesTextView.setEnabled(true);
		}
		else
		{
			mEmailSubscriptionCheckBox.setChecked(false);
			mEmailFollowsCheckBox.setEnabled(false);
			mEmailHasUpdatesCheckBox.setEnabled(false);
			mEmailFollowsTextView.setEnabled(false);
			mEmailHasUpdatesTextView.setEnabled(false);
		}
			
		state = mOrgSettingsData.isStatusBarNotifyOnFollowOn();
		mNotifyOnFollowsCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isStatusBarNotifyOnLikeOn();
		mNotifyOnLikesCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isStatusBarNotifyOnCommentOn();
		mNotifyOnCommentCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isStatusBarNotifyOnTaggedOn();
		mNotifyOnTaggedCheckBox.setChecked(state);
		
		state = mOrgSettingsData.isStatusBarNotificationsOn();
		if(state)
		{
			mNotificationSubscriptionCheckBox.setChecked(true);
			mNotifyOnFollowsCheckBox.setEnabled(true);
			mNotifyOnLikesCheckBox.setEnabled(true);
			mNotifyOnCommentCheckBox.setEnabled(true);
			mNotifyOnTaggedCheckBox.setEnabled(true);
			mNotifyOnFollowsTextView.setEnabled(true);
			mNotifyOnLikesTextView.setEnabled(true);
			mNotifyOnCommentTextView.setEnabled(true);
			mNotifyOnTaggedTextView.setEnabled(true);
		}
		else
		{
			mNotificationSubscriptionCheckBox.setChecked(false);
			mNotifyOnFollowsCheckBox.setEnabled(false);
			mNotifyOnLikesCheckBox.setEnabled(false);
			mNotifyOnCommentCheckBox.setEnabled(false);
			mNotifyOnTaggedCheckBox.setEnabled(false);
			mNotifyOnFollowsTextView.setEnabled(false);
			mNotifyOnLikesTextView.setEnabled(false);
			mNotifyOnCommentTextView.setEnabled(false);
			mNotifyOnTaggedTextView.setEnabled(false);
		}
	}
	

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		super.onReceiveResult(resultCode, resultData);
		
		// Result codes other than error and finished are left to the superclass only.
		switch (resultCode) {
		case SyncService.STATUS_ERROR: {
			removeDialog(PROGRESS_DIALOG);
			break;
		}

		case SyncService.STATUS_FINISHED: {
			removeDialog(PROGRESS_DIALOG);
			// A null ErrorData is treated as success: finished with no error data closes the
			// screen, while finished with an error message keeps it open and shows a toast.
			ErrorData errData = ErrorData.createFromBundle(resultData);
			if(errData == null)
			{
				NotificationsActivity.this.finish();
			}
			else
				showRegError(errData.getMessage());
			break;
		}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Saving is tied to destruction, so leaving the screen is what sends changes; when nothing
		// differs handleSave only calls finish.
		handleSave();
		if (mState != null && mState.mReceiver != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}
	
	/**
	 * Creates a new State and receiver for each save request and attaches this activity to it, so
	 * results are delivered to this instance.
	 */
	private void resetState()
	{
		mState = new State();
		mState.mReceiver.setReceiver(this);
	}
	
	
	/**
	 * Retained across configuration changes so a save that is still running can report to the
	 * recreated activity.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver;

		public State() {
			// new Handler() binds to the looper of the calling thread; resetState is reached from
			// onDestroy on the main thread, so results arrive there.
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}
	
	/**
	 * True when any of the eight checkboxes differs from the original settings; for example,
	 * unticking only the likes box while it started ticked makes the sixth comparison differ and
	 * returns true.
	 */
	private boolean isSettingsDirty()
	{
		boolean result = false;
		if(	mOrgSettingsData.isEmailNotificationsOn() != mEmailSubscriptionCheckBox.isChecked()
			|| mOrgSettingsData.isEmailOnFollowOn() != mEmailFollowsCheckBox.isChecked()
			|| mOrgSettingsData.isEmailListSubscribeOn() != mEmailHasUpdatesCheckBox.isChecked()
			|| mOrgSettingsData.isStatusBarNotificationsOn() != mNotificationSubscriptionCheckBox.isChecked()
			|| mOrgSettingsData.isStatusBarNotifyOnFollowOn() != mNotifyOnFollowsCheckBox.isChecked()
			|| mOrgSettingsData.isStatusBarNotifyOnLikeOn() != mNotifyOnLikesCheckBox.isChecked()
			|| mOrgSettingsData.isStatusBarNotifyOnCommentOn() != mNotifyOnCommentCheckBox.isChecked()
			|| mOrgSettingsData.isStatusBarNotifyOnTaggedOn() != mNotifyOnTaggedCheckBox.isChecked())
			result = true;
		
		return result;
	}
	
	
    /**
     * Container rows flip their checkbox by hand, while a direct tap on a master checkbox has
     * already been toggled by the widget, so its case only syncs the enabled state of the
     * children.
     */
    public void onNotificationsClickedHandler(View v) 
    {
	    switch (v.getId()) 
	    {
	    case R.id.play_emails_subscriptions_container:
	    	// Falls through into the next case on purpose, so flipping the master from its row
	    	// also applies the enable or disable logic below.
	    	mEmailSubscriptionCheckBox.setChecked(!mEmailSubscriptionCheckBox.isChecked());
	    case R.id.play_emails_subscriptions:
	    	if(mEmailSubscriptionCheckBox.isChecked())
	    	{
	    		mEmailFollowsCheckBox.setEnabled(true);
	    		mEmailHasUpdatesCheckBox.setEnabled(true);
	    		mEmailFollowsTextView.setEnabled(true);
	    		mEmailHasUpdatesTextView.setEnabled(true);
	    	}
	    	else
	    	{
	    		mEmailFollowsCheckBox.setEnabled(false);
	    		mEmailHasUpdatesCheckBox.setEnabled(false);
	    		mEmailFollowsTextView.setEnabled(false);
	    		mEmailHasUpdatesTextView.setEnabled(false);
	    	}
	    	break;
	    // Child rows toggle only while their master is checked, so a greyed-out row cannot change
	    // its value.
	    case R.id.email_someone_follows_me_container:
	    	if(mEmailSubscriptionCheckBox.isChecked())
	    		mEmailFollowsCheckBox.setChecked(!mEmailFollowsCheckBox.isChecked());
	    	break;
	    case R.id.has_new_updates_container:
	    	if(mEmailSubscriptionCheckBox.isChecked())
	    		mEmailHasUpdatesCheckBox.setChecked(!mEmailHasUpdatesCheckBox.isChecked());
	    	break;
	    case R.id.play_notifications_subscriptions_container:
	    	// Same fall-through as the email master: the toggle here is followed by the enabling
	    	// code of the next case.
	    	mNotificationSubscriptionCheckBox.setChecked(!mNotificationSubscriptionCheckBox.isChecked());
	    case R.id.play_notifications_subscriptions:
	    	if(mNotificationSubscriptionCheckBox.isChecked())
	    	{
	    		mNotifyOnFollowsCheckBox.setEnabled(true);
	    		mNotifyOnLikesCheckBox.setEnabled(true);
	    		mNotifyOnCommentCheckBox.setEnabled(true);
	    		mNotifyOnTaggedCheckBox.setEnabled(true);
	    		mNotifyOnFollowsTextView.setEnabled(true);
	    		mNotifyOnLikesTextView.setEnabled(true);
	    		mNotifyOnCommentTextView.setEnabled(true);
	    		mNotifyOnTaggedTextView.setEnabled(true);
	    	}
	    	else
	    	{
	    		mNotifyOnFollowsCheckBox.setEnabled(false);
	    		mNotifyOnLikesCheckBox.setEnabled(false);
	    		mNotifyOnCommentCheckBox.setEnabled(false);
	    		mNotifyOnTaggedCheckBox.setEnabled(false);
	    		mNotifyOnFollowsTextView.setEnabled(false);
	    		mNotifyOnLikesTextView.setEnabled(false);
	    		mNotifyOnCommentTextView.setEnabled(false);
	    		mNotifyOnTaggedTextView.setEnabled(false);
	    	}
	    	break;
	    case R.id.status_bar_someone_follows_me_container:
	    	if(mNotificationSubscriptionCheckBox.isChecked())
	    		mNotifyOnFollowsCheckBox.setChecked(!mNotifyOnFollowsCheckBox.isChecked());
	    	break;
	    case R.id.status_bar_someone_likes_my_post_container:
	    	if(mNotificationSubscriptionCheckBox.isChecked())
	    		mNotifyOnLikesCheckBox.setChecked(!mNotifyOnLikesCheckBox.isChecked());
	    	break;	
	    case R.id.status_bar_someone_leaves_comment_container:
	    	if(mNotificationSubscriptionCheckBox.isChecked())
	    		mNotifyOnCommentCheckBox.setChecked(!mNotifyOnCommentCheckBox.isChecked());
	    	break;
	    }
    }
	
    /**
     * Does nothing but finish when no checkbox changed; otherwise shows the spinner and sends all
     * eight settings, not only the changed ones.
     */
    private void handleSave()
    {
    	if(isSettingsDirty())
    	{
    		showDialog(PROGRESS_DIALOG);
			
			// Create new settings
			JSONArray settings = new JSONArray();

			try
			{
				{
					// Each block adds one object whose value is the checkbox state as a string,
					// for example a ticked master email box gives
					// {"key":"emailNotifications","value":"1"} and an unticked one "0".
					int flag;
					JSONObject setting = new JSONObject();
					if (mEmailSubscriptionCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "emailNotifications");
					setting.put("value", Integer.valueOf(flag).toString());
					// The array order follows the blocks here; the status-bar master is appended
					// last, after its children.
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mEmailFollowsCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "emailOnFollow");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mEmailHasUpdatesCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "emailListSubscribe");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mNotifyOnFollowsCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "statusBarNotifyOnFollow");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mNotifyOnLikesCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "statusBarNotifyOnLike");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mNotifyOnCommentCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "statusBarNotifyOnComment");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mNotifyOnTaggedCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "statusBarNotifyOnTag");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}
				
				{
					int flag;
					JSONObject setting = new JSONObject();
					if (mNotificationSubscriptionCheckBox.isChecked())
	                {
	                    flag = 1;
	                }
	                else
	                {
	                    flag = 0;
	                }
					setting.put("key", "statusBarNotifications");
					setting.put("value", Integer.valueOf(flag).toString());
					settings.put(setting);
				}


				// The whole array is serialized to one string under the "settings" key rather than
				// stored as separate bundle entries.
				Bundle updateSettingsBundle = new Bundle();
				updateSettingsBundle.putString("settings", settings.toString());
				
                // Must come before updateSettings so the receiver passed to the helper is the new
                // one attached to this activity.
                resetState();
				mServiceHelper.updateSettings(mState.mReceiver, updateSettingsBundle);
			} catch (Exception ex) {
				showRegError("Error: " + ex.getMessage());
				removeDialog(PROGRESS_DIALOG);
			}
    	}
    	else
    	{
    		// Closes the screen directly because there is nothing to send and no result to wait
    		// for.
    		this.finish();
    	}
    			
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case PROGRESS_DIALOG:
			// Not cancelable, so the spinner stays until onReceiveResult or the exception path
			// removes it with removeDialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.updating_notifications));
			progressDialog.setCancelable(false);
			break;

		default:
			// Any other id is left to the default handling of the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
    /**
     * Inserts the message into the notification_error string resource through String.format and
     * shows it as a long toast.
     */
    private void showRegError(String message) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this,
                String.format(getString(R.string.notification_error), message), duration);
        toast.show();
    }
}
