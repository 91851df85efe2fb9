/*
 * Sign-in screen. A username and password go through ServiceHelper.loginUser, and the outcome
 * comes back through a DetachableResultReceiver kept in State, which is carried across
 * configuration changes. The Facebook and AOL buttons start AuthActivity for a result. A
 * successful login stores the user id and cookie through ProfileManager, sets RESULT_OK and
 * finishes; failures are shown as toasts. A spinner dialog is shown while a login request is
 * pending and removed on each reply and on a failed call.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class LoginActivity extends NoAuthMetricsActivity {
    /**
     * Shared id for showDialog, onCreateDialog and removeDialog.
     */
    private static final int PROGRESS_DIALOG = 0;

    /**
     * Kept across rotation so a login reply that arrives after a configuration change reaches the
     * new activity instead of a destroyed one.
     */
    private static class State {
        public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    }

    private State mState;
    TextView mTxtResetPassword;
    EditText mTxtUserName;
    EditText mTxtPassword;
    Button mFacebookConnect;
    Button mAOLConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mTxtUserName = (EditText) findViewById(R.id.signin_username);
        mTxtPassword = (EditText) findViewById(R.id.signin_password);
        mTxtResetPassword = (TextView) findViewById(R.id.signin_reset_password_text);
        

        mFacebookConnect = (Button) findViewById(R.id.fb_signin);
        mFacebookConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, AuthActivity.class);
                // The two extras tell AuthActivity which network to use; the request code lets
                // onActivityResult receive the outcome.
                intent.putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_FB", true);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "fb");
                startActivityForResult(intent, Constants.LOGIN_WITH_FACEBOOK);
            }
        });
        
        mAOLConnect = (Button) findViewById(R.id.aol_signin);
        mAOLConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AuthActivity.class);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_AOL", true);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "aol");
                startActivityForResult(intent, Constants.LOGIN_WITH_AOL);                
            }
        });
        
        // The span covers the whole "forgot password" text; updateDrawState is overridden so the
        // default link look is not applied, and ForegroundColorSpan sets the color instead.
        ResetPasswordTextClickableSpan textClickableSpan = new ResetPasswordTextClickableSpan();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String strClickable = getString(R.string.signin_forgot_your_password);
        spannableStringBuilder.append(strClickable);
        spannableStringBuilder.setSpan(textClickableSpan, 0, spannableStringBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_text_color_secondar)), 0, spannableStringBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtResetPassword.setText(spannableStringBuilder);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mTxtResetPassword.setMovementMethod(LinkMovementMethod.getInstance());

        // After a configuration change the retained State is reused and its receiver is pointed at
        // this new activity.
        mState = (State) getLastNonConfigurationInstance();
        if (mState == null) {
            mState = new State();
        }
        mState.mReceiver.setReceiver(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the old activity before it is destroyed; onCreate of the next instance attaches
        // again.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Built before the switch; a non-null value under STATUS_FINISHED means the server
        // reported a failure even though the call completed.
        ErrorData errData = ErrorData.createFromBundle(resultData);
        switch (resultCode) {

            case SyncService.STATUS_ERROR:
                removeDialog(PROGRESS_DIALOG);
                String msg = resultData.getString(Intent.EXTRA_TEXT);
                showAuthError(msg);
                break;

            case SyncService.STATUS_FINISHED:
                removeDialog(PROGRESS_DIALOG);
                if (errData == null) {
                    finishLogin(resultData);
                } else {
                    msg = errData.getMessage();
                    showAuthError(msg);
                }
                break;

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.signin_authenticating));
                // Not cancelable, so it stays until onReceiveResult or the exception path in
                // handleLogin removes it.
                progressDialog.setCancelable(false);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public void handleLogin(View view) {
        String username = mTxtUserName.getText().toString();
        String password = mTxtPassword.getText().toString();

        boolean valid = true;

        // Only one field is flagged at a time: the password is checked only when the username is
        // filled in.
        if (StringUtil.isNullOrEmpty(username)) {
            showUsernameError(getString(R.string.signin_username_must_not_be_blank));
            valid = false;
        } else if (StringUtil.isNullOrEmpty(password)) {
            showPasswordError(getString(R.string.signin_password_must_not_be_blank));
            valid = false;
        }

        if (valid) {
            showDialog(PROGRESS_DIALOG);
            // If the call throws, the dialog is removed and the error is only logged, with no
            // message shown to the user.
            try {
                ServiceHelper.getServiceHelper(LoginActivity.this).loginUser(mState.mReceiver,
                        username, password);
            } catch (Exception ex) {
                removeDialog(PROGRESS_DIALOG);
                Log.e("LoginActivity", ex.toString(), ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so a RESULT_OK from either network sign-in closes this
        // screen with the same result.
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    private void showUsernameError(String msg) {
        // setError with an icon needs the drawable's bounds already set, so they are set to its
        // intrinsic size.
        Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());

        mTxtUserName.setError(msg, dr);
    }

    private void showPasswordError(String msg) {
        Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());

        mTxtPassword.setError(msg, dr);
    }

    private void showAuthError(String msg) {
        // Messages starting with the network_error string get a generic network toast; anything
        // else is put into the auth error template.
        if (!StringUtil.isNullOrEmpty(msg) && msg.startsWith(getString(R.string.network_error))) {
            Log.e("LoginActivity", msg);
            Toast.makeText(this, getString(R.string.signin_network_error), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(this, String.format(getString(R.string.signin_auth_error), msg),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void finishLogin(Bundle resultData) {
        String userId = resultData.getString("id");
        String cookie = resultData.getString("user_auth_hash");
        // Success requires both the id and user_auth_hash values; if either is missing or empty,
        // the missing-token error is shown and the screen stays open.
        if (!StringUtil.isNullOrEmpty(userId) && !StringUtil.isNullOrEmpty(cookie)) {
            ProfileManager.get(LoginActivity.this).completeAuth(userId, cookie); 
            setResult(RESULT_OK);
            finish();
        } else {
            showAuthError(getString(R.string.signin_missing_token));
        }
    }

    private class ResetPasswordTextClickableSpan extends ClickableSpan {

        public ResetPasswordTextClickableSpan() {


        }

        @Override
        public void updateDrawState(TextPaint drawState) {
            // do nothing, leave drawing state as is
        }

        @Override
        public void onClick(View widget) {
            startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
        }
        
    }
}
