/*
 * Collects a Twitter username and password, hands them to ServiceHelper for authentication, and
 * waits for the outcome on a DetachableResultReceiver. The receiver lives in a State object that
 * is carried across configuration changes through onRetainNonConfigurationInstance and
 * getLastNonConfigurationInstance, so a request started before a rotation still reports to the new
 * activity instance. handleLogin checks the input and shows a spinner that cannot be cancelled.
 * onReceiveResult removes the spinner, then either stores the returned OAuth token through
 * ProfileManager and returns RESULT_OK, or shows a toast and finishes.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class TwitterLoginActivity extends PlayMetricsActivity implements DetachableResultReceiver.Receiver
{
    /**
     * Dialog id passed to showDialog and removeDialog; onCreateDialog builds the spinner for it.
     */
    private static final int PROGRESS_DIALOG = 0;
    private ViewTitle mViewTitle;
    private EditText mTxtUserName;
    private EditText mTxtPassword;
    /**
     * Holds the result receiver and is kept across configuration changes, so an in-flight request
     * is not lost.
     */
    private State mState;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_twitter_signin);
        mViewTitle = (ViewTitle) findViewById(R.id.twitter_signin_title);
        mViewTitle.setText(getString(R.string.twitter_signin));
        mTxtUserName = (EditText) findViewById(R.id.signin_username);
        mTxtPassword = (EditText) findViewById(R.id.signin_password);
        
        // restore any detached state
        mState = (State) getLastNonConfigurationInstance();
        if(mState == null)
        {
            mState = new State();
        }
        // This call sends results that arrive after a rotation to this new instance. It must come
        // after the restore above, because a freshly created State has no target.
        mState.mReceiver.setReceiver(this);
    }
    
    @Override
    protected void onDestroy()
    {
        // Detaching here stops results from reaching an activity that is being destroyed.
        if (mState != null && mState.mReceiver != null)
        {
            mState.mReceiver.clearReceiver();
        }

        super.onDestroy();
    }
    
    /**
     * Save off any long-running state before detaching from activity.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The receiver is detached before it is handed off, so the old instance gets no more
        // callbacks; the next instance's onCreate attaches it again.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
                
        super.onReceiveResult(resultCode, resultData);

        // Any other result code is left to the superclass call above.
        switch (resultCode)
        {
            // The error message arrives under Intent.EXTRA_TEXT. The screen closes after the toast
            // instead of letting the user retry.
            case SyncService.STATUS_ERROR:
                // Authentication error
                removeDialog(PROGRESS_DIALOG);
                showAuthError(resultData.getString(Intent.EXTRA_TEXT));
                finish();
                break;

            case SyncService.STATUS_FINISHED:
                // Result may carry error data; otherwise it holds the token
                removeDialog(PROGRESS_DIALOG);
                // A finished status does not by itself mean success: a non-null result from
                // createFromBundle means the bundle described an error.
                ErrorData errData = ErrorData.createFromBundle(resultData);
                if (errData != null)
                {
                    showAuthError(errData.getMessage());
                    finish();
                }else
                {
                    finishLogin(resultData);
                }

                break;

            default:
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case PROGRESS_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(getString(R.string.signin_authenticating));
                // Because the dialog cannot be cancelled, only onReceiveResult or the catch block
                // in handleLogin removes it.
                pdialog.setCancelable(false);
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    public void handleLogin(View view)
    {
        String username = mTxtUserName.getText().toString();
        String password = mTxtPassword.getText().toString();
        
        //Make sure username and password are valid:
        if (StringUtil.isNullOrEmpty(username))
        {
            // Each check returns early, so only the first blank field gets an error marker; if
            // both fields are empty, only the username is flagged.
            showUsernameError(getString(R.string.signin_username_must_not_be_blank));
            return;
        }
        if (StringUtil.isNullOrEmpty(password))
        {
            showPasswordError(getString(R.string.signin_password_must_not_be_blank));
            return;
        }
        
        showDialog(PROGRESS_DIALOG);
        try
        {
            // The receiver is passed instead of this activity, so the result still arrives after a
            // configuration change.
            ServiceHelper.getServiceHelper(this).authReturnTwitter(mState.mReceiver, username, password);
        } catch (Exception ex)
        {
            // A synchronous failure means no result will come back, so the spinner is removed
            // here. The error is only logged and the user sees no message.
            removeDialog(PROGRESS_DIALOG);
            Log.e("LoginActivity", ex.toString(), ex);
        }
        
    }
    
    private void showUsernameError(String message)
    {
        Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
        // setError with a Drawable draws the icon using its bounds, so they are set to the
        // intrinsic size first.
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        mTxtUserName.setError(message, dr);
        
    }
    
    private void showPasswordError(String message)
    {
        Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        mTxtPassword.setError(message, dr);
    }
    
    private void showAuthError(String message)
    {
        // Messages that begin with the network_error string get a generic network toast. Every
        // other message, including null or empty, is formatted into signin_auth_error.
        if (!StringUtil.isNullOrEmpty(message) && message.startsWith(getString(R.string.network_error)))
        {
            Log.e("TwitterLoginActivity", message);
            Toast.makeText(this, getString(R.string.signin_network_error), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, String.format(getString(R.string.signin_auth_error), message), Toast.LENGTH_LONG).show();
        }
    }

    private void finishLogin(Bundle resultData)
    {
        // Save the result and finish
        String oauthToken = resultData.getString("oauth_token");

        // An absent or empty "oauth_token" counts as a failure even though the bundle carried no
        // error data.
        if (!StringUtil.isNullOrEmpty(oauthToken))
        {
            ProfileManager.get(this).saveTwitterAuthToken(oauthToken);
            // RESULT_OK is set only on this path. Every other exit finishes without setting a
            // result, so the caller sees RESULT_CANCELED.
            this.setResult(RESULT_OK);
            finish();
        }
        else
        {
            showAuthError(getString(R.string.signin_missing_token));
            finish();
        }
    }
    
    private static class State
    {
        public DetachableResultReceiver mReceiver;

        public State()
        {
            // The no-argument Handler binds to the looper of the thread that creates it, here the
            // main thread from onCreate, so results are delivered on that thread.
            mReceiver = new DetachableResultReceiver(new Handler());
        }
    }
}
