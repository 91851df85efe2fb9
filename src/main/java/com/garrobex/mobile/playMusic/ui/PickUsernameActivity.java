/*
 * Runs a screen where a user enters or confirms a username while signing up or logging in through
 * a network. onCreate reads the launching extras, prefills the field and picks the prompt text.
 * handleNext either returns at once when the name is unchanged, or shows a progress dialog and
 * asks ServiceHelper to validate the name. Results come back through onReceiveResult via a
 * receiver kept in a State object that survives configuration changes. After validation it either
 * edits the user or logs in with the network, and on success returns RESULT_OK, stores a
 * preference flag and finishes.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

/**
 * Allows a signing up or returning user who doesn't have a nick name to pick one
 */
public class PickUsernameActivity extends NoAuthMetricsActivity {
   /**
    * Extra keys read from the launching intent; the network and auto-follow keys are also written
    * into each RESULT_OK intent.
    */
   public static final String EXTRA_NETWORK = "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK";
   public static final String EXTRA_NETWORK_AUTH_CODE = "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK_AUTH_CODE";
   public static final String EXTRA_USERNAME = "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.USERNAME";
   public static final String EXTRA_AUTO_FOLLOW_FRIENDS = "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.AUTO_FOLLOW_FRIENDS";
   /**
    * Key under which mErrorWasShown is written in onSaveInstanceState.
    */
   private static final String EXTRA_ERROR_WAS_SHOWN = "com.garrobex.mobile.playMusic.ui.PickUsernameActivity.ERROR_WAS_SHOWN";

   private ViewTitle mViewTitle;
   private EditText mTxtUserName;

   private CheckBox mAutoFollowCheckBox;

   private String mOrigUserName;
   private String mNetwork;
   private String mNetworkAuthCode;

   /**
    * True when the launching extras carry no ErrorData; after validation this chooses editUser
    * over loginWithNetwork.
    */
   private boolean mEditingUserName;

   private boolean mErrorWasShown;

   /**
    * Copied from the checkbox in handleNext and echoed back in every RESULT_OK intent.
    */
   private boolean mAutoFollowFriends = false;

   /**
    * Holds the result receiver; it is retained across a configuration change so a service result
    * still in flight reaches the recreated activity.
    */
   private State mState;

   /**
    * Launching extras, copied into the result intent on the unchanged-name and EDIT_USER paths.
    */
   private Bundle mOrigBundle;

   /**
    * Dialog id shared by showDialog, removeDialog and onCreateDialog.
    */
   private static final int PROGRESS_DIALOG = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_pick_username);

      mViewTitle = (ViewTitle) findViewById(R.id.pick_user_title);
      mViewTitle.setText(getString(R.string.pick_username_title));

      // text info message
      final TextView pickNameLabel = (TextView) findViewById(R.id.pick_username_msg);
      mAutoFollowCheckBox = (CheckBox) findViewById(R.id.chkbox_autofollow_friends);
      // force unchecked
      mAutoFollowFriends = false;

      // retrieve info from calling Activity
      mOrigBundle = getIntent().getExtras();
      mNetwork = mOrigBundle.getString(PickUsernameActivity.EXTRA_NETWORK);
      mNetworkAuthCode = mOrigBundle.getString(PickUsernameActivity.EXTRA_NETWORK_AUTH_CODE);

      final ErrorData oldErrorData = ErrorData.createFromBundle(mOrigBundle);
      // Launching extras that carry ErrorData mean a network login failed for lack of a username,
      // so the later request is a network login, not an edit.
      mEditingUserName = oldErrorData == null;

      mTxtUserName = (EditText) findViewById(R.id.signup_username);

      // prefill username if one was passed in
      mOrigUserName = mOrigBundle.getString(PickUsernameActivity.EXTRA_USERNAME);
      // For "ann@x", indexOf returns 3 and substring(0, 3) leaves "ann" in the field.
      if (!StringUtil.isNullOrEmpty(mOrigUserName)) {
         // strip off email domain if supplied
         final int idx = mOrigUserName.indexOf("@");
         if (idx != -1) {
            mOrigUserName = mOrigUserName.substring(0, idx);
         }
         mTxtUserName.setText(mOrigUserName);
         pickNameLabel.setText(R.string.msg_choose_username);
      } else {
         // A missing extra (null) shows the username-taken text, while an empty string keeps the
         // layout's default label.
         if (mOrigUserName == null) {
            pickNameLabel.setText(R.string.msg_username_taken);
         }
      }
      // show network specific message for choosing username
      if (!StringUtil.isNullOrEmpty(mNetwork)) {
         if (mNetwork.equalsIgnoreCase("aol")) {
            pickNameLabel.setText(R.string.msg_need_username_aol);
         }
         if (mNetwork.equalsIgnoreCase("fb")) {
            pickNameLabel.setText(R.string.msg_need_username_fb);
         }
      }

      // A retained State exists only when the activity was recreated after a configuration change;
      // otherwise a fresh receiver is made.
      mState = (State) getLastNonConfigurationInstance();
      if (mState == null) {
         mState = new State();
      }

      // Attaches this instance to the receiver; it is detached in onRetainNonConfigurationInstance
      // and onDestroy so results never reach a dead activity.
      mState.mReceiver.setReceiver(this);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putBoolean(PickUsernameActivity.EXTRA_ERROR_WAS_SHOWN, mErrorWasShown);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Detach before handing State to the next instance, which reattaches itself in onCreate.
      mState.mReceiver.clearReceiver();
      return mState;
   }

   @Override
   protected void onDestroy() {
      if (mState != null) {
         mState.mReceiver.clearReceiver();
      }
      super.onDestroy();
   }

   @Override
   public void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);

      switch (resultCode) {
         // Service-level failure: the spinner is removed and the message from EXTRA_TEXT is shown
         // as a toast.
         case SyncService.STATUS_ERROR:

            removeDialog(PickUsernameActivity.PROGRESS_DIALOG);

            final String errorMessage = resultData.getString(Intent.EXTRA_TEXT);
            showError(errorMessage);

            break;

         case SyncService.STATUS_FINISHED:

            if (resultData != null) {
               // METHOD_ID tells which service call finished, since validate, login and edit all
               // report to the same receiver.
               final int method_id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
               switch (method_id) {
                  case SyncService.VALIDATE_USERNAME: {
                     removeDialog(PickUsernameActivity.PROGRESS_DIALOG);
                     final boolean success = resultData.getBoolean("success");

                     if (success) {
                        // get username
                        final String userName = mTxtUserName.getText().toString();
                        boolean do_auth = true;
                        // Editing path: editUser is sent with only the username filled in; its
                        // reply arrives as EDIT_USER.
                        if (mEditingUserName) {
                           ServiceHelper.getServiceHelper(getApplicationContext()).editUser(mState.mReceiver, null, userName, null,
                                 null, null, null, 0, 0, null);
                        } else {
                           if (mNetwork.equals("tw")) {
                              do_auth = false;
                           }
                           if (do_auth) {
                              ServiceHelper.getServiceHelper(getApplicationContext()).loginWithNetwork(mState.mReceiver, mNetwork,
                                    mNetworkAuthCode, userName);
                           }
                        }
                        if (do_auth) {
                           // The spinner is shown again while the follow-up request runs, since it
                           // was removed above.
                           showDialog(PickUsernameActivity.PROGRESS_DIALOG);
                        }
                     } else {
                        // validation error
                        final ErrorData errData = ErrorData.createFromBundle(resultData);
                        // Failed validation with no ErrorData shows nothing; the spinner is
                        // already gone, so the user can retry.
                        if (errData != null) {
                           showUsernameError(errData.getMessage());
                        }
                     }
                  }
                     break;
                  case SyncService.LOGIN_WITH_NETWORK: {
                     removeDialog(PickUsernameActivity.PROGRESS_DIALOG);
                     final ErrorData errData = ErrorData.createFromBundle(resultData);
                     if (errData == null) {
                        // get user id and auth hash from the result
                        final String userId = resultData.getString("id");
                        final String userAuthHash = resultData.getString("user_auth_hash");
                        // Only when both the id and auth hash are non-empty is the login
                        // completed; otherwise the screen stays open without a message.
                        if (!StringUtil.isNullOrEmpty(userId) && !StringUtil.isNullOrEmpty(userAuthHash)) {
                           // update profile manager
                           ProfileManager.get(getApplicationContext()).completeAuth(userId, userAuthHash);
                           // send back any info that we got back
                           final Intent i = new Intent();
                           // The result passes on all login data, with the network under both the
                           // NETWORK_ID key and EXTRA_NETWORK.
                           i.putExtras(resultData);
                           i.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", mNetwork);
                           i.putExtra(PickUsernameActivity.EXTRA_AUTO_FOLLOW_FRIENDS, mAutoFollowFriends);
                           i.putExtra(PickUsernameActivity.EXTRA_NETWORK, mNetwork);
                           setResult(RESULT_OK, i);
                           // Each successful exit path sets this flag, so later code can tell the
                           // user already has a username.
                           PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
                           finish();
                        }
                     } else {
                        showError(errData.getMessage());
                     }
                  }
                     break;

                  case SyncService.EDIT_USER:
                     removeDialog(PickUsernameActivity.PROGRESS_DIALOG);
                     final ErrorData errData = ErrorData.createFromBundle(resultData);
                     if (errData == null) {
                        final Intent i = new Intent();
                        // The edit path returns the original launching extras, not the service
                        // reply.
                        i.putExtras(mOrigBundle);
                        i.putExtra(PickUsernameActivity.EXTRA_AUTO_FOLLOW_FRIENDS, mAutoFollowFriends);
                        i.putExtra(PickUsernameActivity.EXTRA_NETWORK, mNetwork);
                        setResult(RESULT_OK, i);
                        PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
                        finish();
                     } else {
                        showError(errData.getMessage());
                     }
                     break;
               }
            }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dialog;

      switch (id) {
         case PROGRESS_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.signup_validating_username));
            // Not cancelable, so it stays up until removeDialog runs when a result arrives.
            progressDialog.setCancelable(false);
            break;
         default:
            // Unknown ids are left to the base class.
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   public void handleCancel(View view) {
      finish();
   }

   /**
    * Handle Next link: validate username
    *
    * @param view Calling view object
    */
   public void handleNext(View view) {

      final String userName = mTxtUserName.getText().toString();
      mAutoFollowFriends = mAutoFollowCheckBox.isChecked();

      if (StringUtil.isNullOrEmpty(userName)) {
         showUsernameError(getString(R.string.signup_username_must_not_be_blank));
      } else {
         // check for changed username
         if (userName.equalsIgnoreCase(mOrigUserName)) {
            final Intent i = new Intent();
            i.putExtras(mOrigBundle);
            i.putExtra(PickUsernameActivity.EXTRA_AUTO_FOLLOW_FRIENDS, mAutoFollowFriends);
            i.putExtra(PickUsernameActivity.EXTRA_NETWORK, mNetwork);
            setResult(RESULT_OK, i);
            PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
            finish();
         } else {
            // The spinner is shown before the request so it covers the whole wait; onReceiveResult
            // removes it.
            showDialog(PickUsernameActivity.PROGRESS_DIALOG);
            ServiceHelper.getServiceHelper(this).validateUsername(mState.mReceiver, userName);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any RESULT_OK from a child activity ends this screen too; unlike the other exits, the
      // result carries only the auto-follow flag and network.
      if (resultCode == RESULT_OK) {
         final Intent i = new Intent();
         i.putExtra(PickUsernameActivity.EXTRA_AUTO_FOLLOW_FRIENDS, mAutoFollowFriends);
         i.putExtra(PickUsernameActivity.EXTRA_NETWORK, mNetwork);
         setResult(RESULT_OK, i);
         PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
         finish();
      }
   }

   /**
    * Show error on username edit field
    *
    * @param error Error message
    */
   private void showUsernameError(String error) {
      // setError with a drawable needs the bounds already set, so they are sized to the drawable's
      // intrinsic width and height.
      final Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
      dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
      mTxtUserName.setError(error, dr);
   }

   /**
    * Display error in a toast
    *
    * @param message Error message
    */
   private void showError(String message) {
      // signup_reg_error is a format string into which the service message is put.
      Toast.makeText(this, String.format(this.getString(R.string.signup_reg_error), message), Toast.LENGTH_LONG).show();
   }

   private static class State {
      /**
       * The Handler is bound to the thread that builds State, here the UI thread in onCreate, so
       * results are delivered there.
       */
      public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
   }
}
