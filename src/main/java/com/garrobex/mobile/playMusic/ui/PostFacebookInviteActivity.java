/*
 * Lets the user edit a prefilled invitation text for the "fb" network and send it through
 * ServiceHelper. The service's outcome comes back to onReceiveResult through a
 * DetachableResultReceiver. That receiver is kept in a State object carried across configuration
 * changes, so a restarted activity still gets the result. The receiver's target is cleared when
 * the activity is retained or destroyed and set again in onCreate.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class PostFacebookInviteActivity extends PlayMetricsActivity {

	public static final String EXTRA_USERNAME = "com.garrobex.mobile.playMusic.ui.PostInviteActivity.username";
	private String mUsername;
	private EditText mTxtPost;

	private State mState;

	/**
	 * Holds only the receiver, so one receiver instance survives activity recreation.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null value is the State handed over by onRetainNonConfigurationInstance of the
		// previous instance.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}
		mState.mReceiver.setReceiver(this);

		mUsername = StringUtil.nonNullString(getIntent().getStringExtra(EXTRA_USERNAME));

		setContentView(R.layout.activity_post_invite_facebook);

		// The username is formatted into the invitation template to build the initial editable
		// text.
		String body = String.format(getString(R.string.invitation_facebook_content), mUsername);

		mTxtPost = ((EditText) findViewById(R.id.txt_facebook_invite_body));
		mTxtPost.setText(body);

	}

	@Override
	protected void onDestroy() {
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the old activity before handing the State to the next instance, which
		// reattaches itself in onCreate.
		mState.mReceiver.clearReceiver();
		return mState;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// Result codes other than error and finished are ignored.
		switch (resultCode) {
		case SyncService.STATUS_ERROR: {
			// show error
			removeDialog(PROGRESS_DIALOG);
			showError(resultData.getString(Intent.EXTRA_TEXT));
			break;
		}
		case SyncService.STATUS_FINISHED: {
			removeDialog(PROGRESS_DIALOG);
			ErrorData errData = ErrorData.createFromBundle(resultData);
			// A finished result without error data closes the screen. Error data keeps it open and
			// shows the message.
			if (errData == null) {
				finish();
			} else {
				showError(errData.getMessage());
			}
			break;
		}
		}

	}

	private void showError(String message) {
		Toast.makeText(this, String.format(getString(R.string.error), message), Toast.LENGTH_LONG).show();
	}

	private static final int PROGRESS_DIALOG = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The spinner cannot be cancelled, so it stays until removeDialog runs on a result.
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.processing));
			progressDialog.setCancelable(false);
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}

		}
		return dialog;
	}

	public void onCancel(View target) {
		finish();
	}

	public void onPost(View target) {
		String post = mTxtPost.getText().toString() + " http://tunes.example";
		// The result is delivered later to onReceiveResult through the retained receiver.
		ServiceHelper.getServiceHelper(this).networkShare(mState.mReceiver, post, "fb");
	}

}
