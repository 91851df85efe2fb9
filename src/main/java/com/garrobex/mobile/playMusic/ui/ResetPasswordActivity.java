/*
 * Takes a username, asks the service helper to reset that account's password, and reports the
 * outcome in dialogs and toasts. A retained State object holds the result receiver across
 * configuration changes. onCreate attaches the current activity to that receiver, and
 * onRetainNonConfigurationInstance and onDestroy clear it again. handleSubmit shows a progress
 * dialog and starts the request. onReceiveResult removes the dialog and shows either a success
 * dialog, whose OK button closes the activity, or an error toast.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;

public class ResetPasswordActivity extends NoAuthMetricsActivity
{
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 0;
    private static final int SUCCESS_DIALOG = 1;

    /**
     * Handed to the next activity instance through onRetainNonConfigurationInstance, so a reset
     * request still in flight can report to it.
     */
    private static class State
    {
        /**
         * The Handler binds to the thread that builds State, which is the UI thread in onCreate,
         * so results are handled there.
         */
        public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    }

    private State mState;

    EditText mTxtUserName;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        mTxtUserName = (EditText) findViewById(R.id.reset_password_username);
        // Non-null only when a previous instance retained its State; reusing it keeps the receiver
        // a pending request was given.
        mState = (State) getLastNonConfigurationInstance();

        if (mState == null)
        {
            mState = new State();
        }

        mState.mReceiver.setReceiver(this);
    }

    @Override
    protected void onDestroy()
    {
        if (mState != null)
        {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Cleared before handing State over; the next instance's onCreate attaches itself again.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);

        switch (resultCode)
        {
            case SyncService.STATUS_ERROR:
            {
                // The progress dialog is removed on both outcomes because it cannot be cancelled
                // by the user.
                removeDialog(PROGRESS_DIALOG);
                showError(resultData.getString(Intent.EXTRA_TEXT));
                break;
            }

            case SyncService.STATUS_FINISHED:
            {
                removeDialog(PROGRESS_DIALOG);
                // A finished request can still carry a server error; a null ErrorData is treated
                // as success.
                ErrorData errData = ErrorData.createFromBundle(resultData);
                if (errData == null)
                {
                    showDialog(SUCCESS_DIALOG);
                }
                else
                {
                    showError(errData.getMessage());
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.processing_));
                // Not cancelable, so only onReceiveResult can take it down.
                progressDialog.setCancelable(false);
                break;
            case SUCCESS_DIALOG:
                result = createAlertDialog(R.string.reset_password, R.string.password_reset_succeeded,
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                // Closing the activity after OK ends the flow once the reset
                                // succeeded.
                                ResetPasswordActivity.this.finish();
                            }
                        });

                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    private AlertDialog createAlertDialog(int title, int msgID, DialogInterface.OnClickListener listener)
    {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(msgID)
                .setPositiveButton(R.string.ok, listener).create();
    }

    public void handleSubmit(View view)
    {
        String username = mTxtUserName.getText().toString();
        // A blank username marks the field with an error and sends no request.
        if (StringUtil.isNullOrEmpty(username))
        {
            showUsernameError(getString(R.string.username_must_not_be_blank));
        }
        else
        {
            showDialog(PROGRESS_DIALOG);
            // The reply comes back through mState.mReceiver to onReceiveResult.
            ServiceHelper.getServiceHelper(this).resetPassword(mState.mReceiver, username);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity returning RESULT_OK makes this one return RESULT_OK to its caller and
        // close; other results leave it open.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showUsernameError(String message)
    {
        Drawable drawable = getResources().getDrawable(R.drawable.indicator_input_error);
        // setError with a drawable only draws it if its bounds are set, here to its intrinsic
        // size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mTxtUserName.setError(message, drawable);
    }

    private void showError(String message)
    {
        // The error string is a format whose single slot receives the message.
        Toast.makeText(this, String.format(getString(R.string.error), message), Toast.LENGTH_LONG).show();
    }

}
