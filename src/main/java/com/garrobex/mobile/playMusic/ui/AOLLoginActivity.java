/*
 * Collects a username and password, rejects blank ones, and sends them through an OpenAuthRequest,
 * returning a combined auth code and the username to the calling activity on success. The request
 * object outlives configuration changes: onRetainNonConfigurationInstance detaches its handler and
 * onCreate reattaches the current one. A spinner dialog covers the time from the login call until
 * the response handler or a thrown exception removes it. Failed responses end in a toast, with
 * network errors told apart by a message prefix.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.mobile.core.openauth.IOpenAuthResponseHandler;
import com.garrobex.mobile.core.openauth.OpenAuthRequest;
import com.garrobex.mobile.core.openauth.OpenAuthResponse;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;

public class AOLLoginActivity extends NoAuthMetricsActivity {
	private static final int PROGRESS_DIALOG = 0;
	private ViewTitle mViewTitle;
	private EditText mTxtUserName;
	private EditText mTxtPassword;
	private OpenAuthRequest mAuthRequest;

	public static final String EXTRA_AUTH_CODE = "auth_code";
	public static final String EXTRA_AUTH_USERNAME = "auth_username";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aol_signin);

		// Reusing a retained request keeps a login in progress across rotation; a new one is built
		// only when nothing was retained.
		mAuthRequest = (OpenAuthRequest)getLastNonConfigurationInstance();
		if (mAuthRequest == null) {
			mAuthRequest = new OpenAuthRequest("YOUR_DEV_ID");
		}
		// Reattached on every create because the retain step clears it.
		mAuthRequest.setResponseHandler(mAuthHandler);

		mViewTitle = (ViewTitle)findViewById(R.id.aol_signin_title);
		mViewTitle.setText(getString(R.string.aim_aol_signin));
		mTxtUserName = (EditText)findViewById(R.id.signin_username);
		mTxtPassword = (EditText)findViewById(R.id.signin_password);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Cleared so the retained request keeps no handler bound to the outgoing activity until
		// the next instance sets its own.
		mAuthRequest.setResponseHandler(null);
		return mAuthRequest;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				d.setMessage(getString(R.string.signin_authenticating));
				// The user cannot dismiss it, so it stays until the handler or the exception path
				// removes it.
				d.setCancelable(false);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	public void handleLogin(View view) {
		final String username = mTxtUserName.getText().toString();
		final String password = mTxtPassword.getText().toString();

		// Username is checked first, so when both fields are blank only the username error
		// appears.
		if (StringUtil.isNullOrEmpty(username)) {
			showUsernameError(getString(R.string.signin_username_must_not_be_blank));
		}
		else if (StringUtil.isNullOrEmpty(password)) {
			showPasswordError(getString(R.string.signin_password_must_not_be_blank));
		}
		else {
			showDialog(PROGRESS_DIALOG);
			try {
				mAuthRequest.login(username, password);
			} catch (Exception ex) {
				// A synchronous failure would otherwise leave the non-cancelable spinner up; it is
				// only logged, with no message to the user.
				removeDialog(PROGRESS_DIALOG);
				Log.e("LoginActivity", ex.toString(), ex);
			}
		}
	}

	private IOpenAuthResponseHandler mAuthHandler = new IOpenAuthResponseHandler()
	{
		public void onResponseCompleted(OpenAuthResponse response) {
			removeDialog(PROGRESS_DIALOG);

			// Both the HTTP status and the service's own status must be 200.
			if (response.httpStatusCode == 200 && response.statusCode == 200) {
				// Session key A, token B and host time C give "A|%BK%|B|%BK%|C".
				String auth_code = response.sessionKey
								   + "|%BK%|" + response.authToken
								   + "|%BK%|" + response.hostTime;
				
				setResult
				(RESULT_OK
				,	new Intent()
					.putExtra(EXTRA_AUTH_CODE, auth_code)
					.putExtra(EXTRA_AUTH_USERNAME, mTxtUserName.getText().toString()));
				finish();
			}
			else {
				// Falls back to the HTTP status text when the service's status text is null or
				// empty.
				showAuthError(StringUtil.isNullOrEmpty(response.statusText) ? response.httpStatusText : response.statusText);
			}
		}
	};

	/**
	 * Show a "invalid username" error message on the UI
	 * 
	 * @param errormsg error message
	 */
	private void showUsernameError(String errormsg) {
		Drawable dr = getResources( ).getDrawable(R.drawable.indicator_input_error);
		// A drawable passed to setError needs bounds set, or it is drawn with no size.
		dr.setBounds( 0, 0, dr.getIntrinsicWidth( ), dr.getIntrinsicHeight( ) );
		mTxtUserName.setError(errormsg, dr );
	}

	/**
	 * Show a "invalid password" error message on the UI
	 * 
	 * @param errormsg error message
	 */
	private void showPasswordError(String errormsg) {
		Drawable dr = getResources( ).getDrawable(R.drawable.indicator_input_error);
		dr.setBounds( 0, 0, dr.getIntrinsicWidth( ), dr.getIntrinsicHeight( ) );
		mTxtPassword.setError(errormsg, dr);
	}

	/**
	 * Show a "auth failed" error message on the UI
	 * 
	 * @param errormsg error message
	 */
	private void showAuthError(String errormsg) {
		// A null or empty message skips the network check and is formatted into the auth error
		// text.
		if (StringUtil.isNullOrEmpty(errormsg) == false && errormsg.startsWith(getString(R.string.network_error))) {
			Log.e("AOLLoginActivity", errormsg);
			Toast.makeText(this, getString(R.string.signin_network_error), Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, String.format(getString(R.string.signin_auth_error), errormsg), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A 32-bit window format gives smoother gradients than the default.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
