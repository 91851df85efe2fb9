/*
 * Edits the signed-in user's profile. onCreate starts an asynchronous query for the user's row,
 * and setupView fills the form when the row arrives. Two child screens are started for results:
 * PickImageActivity supplies a profile picture and EditPasswordActivity a new password. Both
 * results are kept in mRegistrationData, which survives recreation through the saved instance
 * state. On save, the form fields are copied into it, the email is validated, and everything is
 * sent through ServiceHelper.editUser. The reply returns through the retained receiver in State to
 * onReceiveResult.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.RegistrationData;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

public class EditUserActivity extends PlayMetricsActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	/**
	 * Bundle key for mRegistrationData, so a picked image or password survives recreation of the
	 * activity.
	 */
	public static final String REGISTRATION_DATA = "com.garrobex.mobile.playMusic.RegistrationData";
	public static final String EXTRA_USERNAME = "user_name";

	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Requested picture size, passed to PickImageActivity as extras.
	 */
	private static final int PROFILE_ICON_WIDTH = 72;
	private static final int PROFILE_ICON_HEIGHT = 72;

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Save is enabled only while first name, last name and email are all non-empty.
			// setText calls in setupView also fire this watcher, so loaded values can enable the
			// button.
			if(mFirstName.getText().length() > 0 && mLastName.getText().length() > 0
			   && mEmail.getText().length() > 0)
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

	private EditText mFirstName;
	private EditText mLastName;
	private EditText mEmail;
	private LinearLayout mChangePassword;

	private ImageView mProfilePictureView;
	private ImageButton mProfilePictureButton;
	private Button mSubmitButton;

	private TitleBarView mTitleBarView;

	/**
	 * Collects the edits: the picked image, the password from EditPasswordActivity, and the form
	 * fields copied in handleSave.
	 */
	private RegistrationData mRegistrationData;
	private State mState;

	private NotifyingAsyncQueryHandler mQueryHandler;

	private String mUserId;
	/**
	 * Username read from the loaded row and sent back as it is on save; it stays null until the
	 * query completes.
	 */
	private String mUserName;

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
		setContentView(R.layout.activity_edit_user);

		// This user id selects the row queried at the end of onCreate.
		mUserId = ProfileManager.get(this).getUserId();

		mTitleBarView = (TitleBarView) findViewById(R.id.edit_user_title);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.profile_edit_profile, false);
		Globals.sTitleBarView = mTitleBarView;

		mFirstName = (EditText) findViewById(R.id.edit_first_name);
		mLastName = (EditText) findViewById(R.id.edit_last_name);
		mEmail = (EditText) findViewById(R.id.edit_email);

		mChangePassword = (LinearLayout) findViewById(R.id.edit_profile_change_password_container);
		mChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditUserActivity.this, EditPasswordActivity.class);
				// The result is handled in onActivityResult under PICK_PASSWORD.
				startActivityForResult(intent, Constants.PICK_PASSWORD);
			}
		});

		mProfilePictureView = (ImageView) findViewById(R.id.edit_profile_picture);
		mProfilePictureButton = (ImageButton) findViewById(R.id.edit_profile_picture_button);
		mProfilePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditUserActivity.this, PickImageActivity.class);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.IMAGE_WIDTH", PROFILE_ICON_WIDTH);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.IMAGE_HEIGHT", PROFILE_ICON_HEIGHT);
				startActivityForResult(intent, Constants.PICK_IMAGE);
			}
		});

		mSubmitButton = (Button) findViewById(R.id.edit_profile_save);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSave(v);
			}
		});
		mSubmitButton.setEnabled(false);
	
		mFirstName.addTextChangedListener(mTextWatcher);
		mLastName.addTextChangedListener(mTextWatcher);
		mEmail.addTextChangedListener(mTextWatcher);
		
		// Restores data saved in onSaveInstanceState; a new RegistrationData is created when
		// nothing was saved.
		if (savedInstanceState != null) {
			mRegistrationData = savedInstanceState.getParcelable(REGISTRATION_DATA);
		}

		if (mRegistrationData == null) {
			mRegistrationData = new RegistrationData();
		}

		// Same retained-receiver handover as in EditPasswordActivity: reuse the State from the
		// previous instance if there is one.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State();
		}

		mState.mReceiver.setReceiver(this);

		// The query runs in the background; onQueryComplete passes the cursor to setupView. The
		// projection names must match the columns setupView reads.
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

		String[] projection = { "_id", "username", "firstname",
				"lastname", "email", "image", "_is_network_login",
				"login_network" };
		mQueryHandler.startQuery(Contract.User.buildUri(mUserId), projection, null);
	}

	private void setupView(Cursor cursor) {
		// Only the first row is read; an empty cursor leaves the form blank.
		if (cursor.moveToFirst()) {
			mUserName = cursor.getString(cursor.getColumnIndex("username"));
			String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
			String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
			String email = cursor.getString(cursor.getColumnIndex("email"));
			// Any non-zero value counts as a network login, which hides the change-password row.
			boolean isNetworkLogin = cursor.getInt(cursor.getColumnIndex("_is_network_login")) == 0 ? false : true;
			String networkLogin = cursor.getString(cursor.getColumnIndex("login_network"));

			mFirstName.setText(firstName);
			mLastName.setText(lastName);
			mEmail.setText(email);

			if (isNetworkLogin)
				mChangePassword.setVisibility(View.GONE);

			// For one specific login_network value, compared without regard to case, the email
			// field is hidden.
			if (!StringUtil.isNullOrEmpty(networkLogin) && networkLogin.equalsIgnoreCase("aol"))
				mEmail.setVisibility(View.GONE);

			final String userImageUrl = cursor.getString(cursor.getColumnIndex("image"));
			if (!StringUtil.isNullOrEmpty(userImageUrl))
			{
				ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
					@Override
					public void onResult(String url, Bitmap image) {
						// The picture is set only if the loaded URL equals this row's image URL,
						// so a result for another URL does not replace it.
						if (!StringUtil.isNullOrEmpty(url)	&& url.equalsIgnoreCase(userImageUrl))
						{
							mProfilePictureView.setImageBitmap(image);
						}
					}
				});
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		mState.mReceiver.clearReceiver();
		return mState;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// picked image
		if (requestCode == Constants.PICK_IMAGE) {
			if (resultCode == RESULT_OK) {
				// A missing bitmap leaves the current picture and mRegistrationData unchanged.
				Bitmap bitmap = data.getParcelableExtra("com.garrobex.mobile.playMusic.ui.BITMAP");
				if (bitmap != null) {
					mRegistrationData.setImage(bitmap);
					mProfilePictureView.setImageBitmap(bitmap);
				}
			}
		}

		// changed password
		if (requestCode == Constants.PICK_PASSWORD) {
			if (resultCode == RESULT_OK) {
				// After a successful password change this screen finishes at once with RESULT_OK.
				// The password is only recorded in mRegistrationData.
				String password = null;
				if (data != null) {
					password = data.getStringExtra(EditPasswordActivity.EXTRA_PASSWORD);
					mRegistrationData.setPassword(password);
				}

				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
		// error
		case SyncService.STATUS_ERROR: {

			removeDialog(PROGRESS_DIALOG);

			String error = resultData.getString(Intent.EXTRA_TEXT);
			showRegError(error);
			break;
		}

		// finished
		case SyncService.STATUS_FINISHED: {

			removeDialog(PROGRESS_DIALOG);

			ErrorData errData = ErrorData.createFromBundle(resultData);
			// A null ErrorData counts as success, and the screen finishes.
			if (errData == null) {
				finish();
			} else {
				showRegError(errData.getMessage());
			}
			break;
		}
		}
	}

	public void handleSave(View view) {

		mRegistrationData.setUsername(mUserName);
		mRegistrationData.setFirstName(mFirstName.getText().toString());
		mRegistrationData.setLastName(mLastName.getText().toString());
		mRegistrationData.setEmail(mEmail.getText().toString());

		// Only the email is validated here; the names are checked for emptiness only, by the text
		// watcher.
		if (!mRegistrationData.isEmailValid()) {
			showFieldError(mEmail, R.string.edit_error_invalid_email);
			mEmail.requestFocus();
		} else {
			showDialog(PROGRESS_DIALOG);

			Location location = Utils.getCurrentAddress(this);
			// When no location is available, fixed fallback coordinates are sent instead.
			double lat = location == null ? 37.422006 : location.getLatitude();
			double lon = location == null ? -122.084095 : location.getLongitude();

			// Sends every field, together with whatever password and image mRegistrationData
			// currently holds.
			ServiceHelper.getServiceHelper(this).editUser(mState.mReceiver, mRegistrationData.getEmail(),
					mRegistrationData.getUsername(), mRegistrationData.getPassword(), mRegistrationData.getFirstName(),
					mRegistrationData.getLastName(), mRegistrationData.getPhoneNumber(), lat, lon, mRegistrationData.getImage());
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
			// The dialog can't be dismissed; onReceiveResult removes it.
			progressDialog.setCancelable(false);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the Parcelable keeps the picked image and password across recreation; onCreate
		// reads it back.
		outState.putParcelable(REGISTRATION_DATA, mRegistrationData);
	}

	private void showFieldError(EditText field, int message) {
		Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		field.setError(getString(message), dr);
	}

	private void showRegError(String message) {
		// The message is inserted into the edit_reg_error format string.
		Toast.makeText(this, String.format(getString(R.string.edit_reg_error), message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			// The cursor is managed with the activity's lifecycle; a null cursor leaves the form
			// empty.
			startManagingCursor(cursor);
			setupView(cursor);
		}
	}

	public void onCancelClick(View view) {
		finish();
	}

	private static class State {
		/**
		 * Holds only the receiver; its Handler runs callbacks on the thread that creates State.
		 */
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}
}
