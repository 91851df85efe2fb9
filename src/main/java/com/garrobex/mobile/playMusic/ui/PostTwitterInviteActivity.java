/*
 * Lets the user edit a prefilled invitation text for the "tw" network and send it through
 * ServiceHelper. The results come back through a DetachableResultReceiver kept in a State object
 * that survives configuration changes. The text is capped so that, with a space and the fixed
 * suffix appended in onPost, the post stays within 140 characters. A TextWatcher keeps a label
 * showing how many characters remain.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;

public class PostTwitterInviteActivity extends PlayMetricsActivity {

	public static final String EXTRA_USERNAME = "com.garrobex.mobile.playMusic.ui.PostInviteActivity.username";
	/**
	 * 140 minus the suffix length minus one for the separating space: with the 20-character suffix
	 * this is 119.
	 */
	private static final int MAX_TWEETER_MESSAGE_LENGTH = 140 - "http://tunes.example".length() - 1;
	private String mUsername;
	private EditText mTxtPost;
	private TextView mTweeterLengthMessage;

	private State mState;

	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null value is the State retained from the previous instance, whose receiver is
		// reattached here.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}
		mState.mReceiver.setReceiver(this);

		mUsername = StringUtil.nonNullString(getIntent().getStringExtra(EXTRA_USERNAME));

		setContentView(R.layout.activity_post_invite_twitter);

		mTxtPost = ((EditText) findViewById(R.id.txt_twitter_invite_body));
		mTweeterLengthMessage = (TextView) findViewById(R.id.label_post_tweeter_chars_count);

		// The watcher is added before setText so that setting the initial body also fills the
		// remaining-characters label.
		mTxtPost.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining count is the cap minus the current length, so a 100-character body
				// shows 19.
				String content = String.format(getString(R.string.twitter_characters_remaining), MAX_TWEETER_MESSAGE_LENGTH
						- s.length());
				mTweeterLengthMessage.setText(content);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		String body = String.format(getString(R.string.invitation_twitter_content), mUsername);

		// The length filter is installed after the initial text, so only later edits are held to
		// the cap.
		mTxtPost.setText(body);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter( MAX_TWEETER_MESSAGE_LENGTH );
		mTxtPost.setFilters(FilterArray);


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
		// Clears the old activity as target before handing the State on. The next instance sets
		// itself in onCreate.
		mState.mReceiver.clearReceiver();
		return mState;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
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
			// No error data on a finished result means success, so the screen closes. Otherwise it
			// stays open and shows the message.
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
		// Not cancelable, so the spinner stays until a result removes it.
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
		// Appends a space and the suffix already counted in MAX_TWEETER_MESSAGE_LENGTH. The
		// outcome arrives in onReceiveResult.
		String post = mTxtPost.getText().toString() + " http://tunes.example";
		ServiceHelper.getServiceHelper(this).networkShare(mState.mReceiver, post, "tw");
	}

}
