/*
 * Lets the user type a new password twice and send it to the server. The save button is enabled
 * only while both fields contain text. On save, RegistrationData checks the length and then the
 * match. A spinner is shown, and ServiceHelper.editUser is called with only the password and a
 * location. The result comes back through the receiver held in State, which survives configuration
 * changes, and reaches onReceiveResult. On success the new password goes back to the caller under
 * EXTRA_PASSWORD with RESULT_OK.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.RegistrationData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.Utils;

public class EditPasswordActivity extends PlayMetricsActivity {
	/**
	 * Key for the new password in the result Intent; EditUserActivity reads the password back with
	 * this key.
	 */
	public static final String EXTRA_PASSWORD = "com.garrobex.mobile.playMusic.ui.PASSWORD";

	/**
	 * Dialog id used by showDialog and removeDialog; onCreateDialog builds the spinner for it.
	 */
	private static final int PROGRESS_DIALOG = 0;

	private EditText mPasswordView;
	private EditText mPasswordRetype;

	private Button mSubmitButton;

	private TitleBarView mTitleBarView;

	/**
	 * Holds the result receiver so that the result of a pending request can still arrive after the
	 * activity is recreated.
	 */
	private State mState;

	@Override
	protected void onDestroy() {
		// Detaching stops results that arrive after destruction from being delivered to this
		// activity.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		mPasswordView = (EditText) findViewById(R.id.edit_password);
		mPasswordRetype = (EditText) findViewById(R.id.edit_confirm_password);

		mSubmitButton = (Button) findViewById(R.id.edit_profile_save);
		// The button starts disabled; mTextWatcher enables it once both fields hold text.
		mSubmitButton.setEnabled(false);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSave(v);
			}

		});

		mPasswordView.addTextChangedListener(mTextWatcher);
		mPasswordRetype.addTextChangedListener(mTextWatcher);

		mTitleBarView = (TitleBarView) findViewById(R.id.share_title);
		Globals.sTitleBarView = mTitleBarView;

		// Reuses the State handed over by onRetainNonConfigurationInstance, so a request already
		// sent keeps its receiver. Otherwise a fresh State is created.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}

		// Results from ServiceHelper are delivered to onReceiveResult from here on.
		mState.mReceiver.setReceiver(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The receiver is detached before State is handed over; the new instance attaches itself
		// again in onCreate.
		mState.mReceiver.clearReceiver();
		return mState;
	}

	public void handleSave(View view) {
		String password = mPasswordView.getText().toString();
		String retype = mPasswordRetype.getText().toString();

		RegistrationData registrationData = new RegistrationData();
		registrationData.setPassword(password);

		// Length is checked before the match. Both errors are shown on the first field, not on the
		// retype field.
		if (!registrationData.isPasswordValid()) {
			showFieldError(mPasswordView, R.string.edit_error_password_too_short);
			mPasswordView.requestFocus();
		} else if (!registrationData.doPasswordsMatch(retype)) {
			showFieldError(mPasswordView, R.string.edit_error_passwords_dont_match);
			mPasswordView.requestFocus();
		} else {
			showDialog(PROGRESS_DIALOG);

			Location location = Utils.getCurrentAddress(this);
			// When no location is available, fixed fallback coordinates are sent instead.
			double lat = location == null ? 37.422006 : location.getLatitude();
			double lon = location == null ? -122.084095 : location.getLongitude();

			// Only the password argument is filled and the other profile values are null. The
			// reply arrives later through mState.mReceiver.
			ServiceHelper.getServiceHelper(this).editUser(mState.mReceiver, null, null, password, null, null, null, lat, lon,
					null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.edit_updating_account));
			// The dialog can't be dismissed by the user; onReceiveResult removes it on error or on
			// finish.
			progressDialog.setCancelable(false);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	private void showFieldError(EditText field, int message) {
		Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
		// The error icon gets bounds equal to its intrinsic size, because setError draws the
		// drawable at its bounds.
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		field.setError(getString(message), dr);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both fields are checked whichever one changed, so clearing either field disables the
			// button again.
			if(mPasswordView.getText().length() > 0 && mPasswordRetype.getText().length() > 0)
			{
				mSubmitButton.setEnabled(true);
			}
			else
			{
				mSubmitButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	public void onCancelClick(View view) {
		finish();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		// The progress dialog is removed in both handled cases.
		switch (resultCode) {
		// error
		case SyncService.STATUS_ERROR: {

			removeDialog(PROGRESS_DIALOG);

			String error = resultData.getString(Intent.EXTRA_TEXT);
			showMessage(error);
			break;
		}

		// finished
		case SyncService.STATUS_FINISHED: {

			removeDialog(PROGRESS_DIALOG);

			ErrorData errData = ErrorData.createFromBundle(resultData);
			// A null ErrorData counts as success, even though the status is FINISHED either way.
			if (errData == null) {
				// The password returned to the caller is read from the field when the result
				// arrives.
				String password = mPasswordView.getText().toString();
				showMessage(getString(R.string.password_saved));

				Intent intent = new Intent();
				intent.putExtra(EXTRA_PASSWORD, password);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				showMessage(errData.getMessage());
			}
			break;
		}
		}
	}

	private void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private static class State {
		/**
		 * new Handler() binds callbacks to the thread that creates State, here the main thread
		 * during onCreate.
		 */
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}
}
