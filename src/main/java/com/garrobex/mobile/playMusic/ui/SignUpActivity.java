/*
 * Registers a new account in two rounds through the sync service: the username is checked first,
 * and only after the service accepts it are the other fields checked locally and sent as a
 * registration request. Both requests report back through a result receiver held in a retained
 * State object, so a reply that arrives during a configuration change reaches the new activity
 * instance. Form values live in a RegistrationData that is saved in the instance state and
 * restored in onCreate. A successful registration stores the returned id and token, opens the
 * welcome screen and finishes with RESULT_OK.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.RegistrationData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class SignUpActivity extends NoAuthMetricsActivity {
	public static final String EXTRA_USERNAME = "user_name";
	public static final String REGISTRATION_DATA = "com.garrobex.mobile.playMusic.RegistrationData";

	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int DATE_DIALOG = 0;
	/**
	 * Width and height sent as extras to the image picker for the profile icon.
	 */
	private static final int PROFILE_ICON_WIDTH = 72;
	private static final int PROFILE_ICON_HEIGHT = 72;

	/**
	 * Holds the receiver so it can be returned from onRetainNonConfigurationInstance and picked up
	 * again in onCreate, so a pending service reply is not lost when the activity is recreated.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}

	private EditText mFirstName, mLastName, mEmail, mTxtUserName, mBirthDate, mPassword;
	private ImageButton mProfilePictureButton;
	private Button mDatePicker;
	private CheckBox mShowPassword;
	private RegistrationData mRegistrationData;
	private State mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		mTxtUserName = (EditText) findViewById(R.id.signup_username);
		mFirstName = (EditText) findViewById(R.id.signup_first_name);
		mLastName = (EditText) findViewById(R.id.signup_last_name);
		mEmail = (EditText) findViewById(R.id.signup_email);
		mPassword = (EditText) findViewById(R.id.signup_password);
		mBirthDate = (EditText) findViewById(R.id.signup_birth_date);
		// One listener is shared by the birth-date field and the picker button, so either one
		// opens the same date dialog.
		View.OnClickListener datePickClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG);
			}
		};
		mBirthDate.setOnClickListener(datePickClickListener);
		mDatePicker = (Button) findViewById(R.id.signup_date_picker);
		mDatePicker.setOnClickListener(datePickClickListener);

		mProfilePictureButton = (ImageButton) findViewById(R.id.signup_profile_picture);
		mProfilePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignUpActivity.this, PickImageActivity.class);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.IMAGE_WIDTH", PROFILE_ICON_WIDTH);
				intent.putExtra("com.garrobex.mobile.playMusic.ui.IMAGE_HEIGHT", PROFILE_ICON_HEIGHT);
				startActivityForResult(intent, Constants.PICK_IMAGE);
			}
		});

		mShowPassword = (CheckBox) findViewById(R.id.signup_show_password);
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation shows the password as plain text; unchecking restores
				// masking with a new PasswordTransformationMethod.
				if (isChecked) {
					mPassword.setTransformationMethod(null);
				} else {
					mPassword.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		// Restores values entered before the activity was recreated; a fresh RegistrationData is
		// used on first launch or when nothing was saved.
		if (savedInstanceState != null) {
			mRegistrationData = savedInstanceState.getParcelable(REGISTRATION_DATA);
		}

		if (mRegistrationData == null) {
			mRegistrationData = new RegistrationData();
		}

		// Reuses the receiver retained from the previous instance and attaches it here, pairing
		// with clearReceiver in onRetainNonConfigurationInstance.
		mState = (State) getLastNonConfigurationInstance();

		if (mState == null) {
			mState = new State();
		}

		mState.mReceiver.setReceiver(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The receiver is detached before it is handed over so the outgoing instance gets no more
		// results; the next instance attaches it again in onCreate.
		mState.mReceiver.clearReceiver();
		return mState;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick with a non-null bitmap changes the stored image and the button's
		// picture; a cancelled pick leaves both as they were.
		if (requestCode == Constants.PICK_IMAGE && resultCode == RESULT_OK) {
			Bitmap image = data.getParcelableExtra("com.garrobex.mobile.playMusic.ui.BITMAP");
			if (image != null) {
				mRegistrationData.setImage(image);
				mProfilePictureButton.setImageBitmap(image);
			}
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
		case SyncService.STATUS_FINISHED: {
			// Every finished reply first removes the progress dialog that handleNext or
			// handleValidation opened.
			removeDialog(PROGRESS_DIALOG);
			if (resultData != null) {
				// The method id tells which request this reply answers, since validation and
				// registration share one receiver.
				int methodId = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
				switch (methodId) {
				case SyncService.VALIDATE_USERNAME: {
					// On success the username is read from the field when the reply arrives and
					// the local checks run; on failure the service's error message is shown on the
					// username field.
					boolean success = resultData.getBoolean("success");
					if (success) {
						String username = mTxtUserName.getText().toString();
						mRegistrationData.setUsername(username);
						handleValidation();
					} else {
						ErrorData errData = ErrorData.createFromBundle(resultData);
						if (errData != null) {
							showUsernameError(errData.getMessage());
						}
					}
					break;
				}
				case SyncService.REGISTER_USER: {
					ErrorData errData = ErrorData.createFromBundle(resultData);
					// Registration counts as done only when the bundle holds no error and both id
					// and token are non-empty; otherwise a toast shows either the missing-token
					// text or the service's error.
					if (errData == null) {
						String userId = resultData.getString("id");
						String authToken = resultData.getString("user_auth_hash");
						if (!StringUtil.isNullOrEmpty(userId) && !StringUtil.isNullOrEmpty(authToken)) {
							ProfileManager profileMgr = ProfileManager.get(this);
							profileMgr.completeAuth(userId, authToken);
							Globals.setIsComingFromRegistration();
							startActivity(new Intent(this, WelcomeActivity.class).putExtra(
									"com.garrobex.mobile.playMusic.ui.WelcomeActivity.USERNAME",
									mTxtUserName.getText().toString()));
							setResult(RESULT_OK);
							finish();
						} else {
							showRegError(getString(R.string.signin_missing_token));
						}
					} else {
						showRegError(errData.getMessage());
					}
					break;
				}
				}
			}
			break;
		}
		case SyncService.STATUS_ERROR: {
			removeDialog(PROGRESS_DIALOG);
			// The service's error text is read from EXTRA_TEXT and shown in the registration-error
			// toast.
			showRegError(resultData.getString(Intent.EXTRA_TEXT));
			break;
		}
		}
	}

	public void handleCancel(View view) {
		finish();
	}

	/**
	 * Copies the form fields into mRegistrationData and tests them in a fixed order: first name,
	 * last name, email, password, date of birth. The first failure puts an error on its field,
	 * moves focus and stops, so only one error shows at a time. When all pass, the progress dialog
	 * is shown and the registration is sent with the username stored at validation.
	 */
	private void handleValidation() {
		mRegistrationData.setFirstName(mFirstName.getText().toString());
		mRegistrationData.setLastName(mLastName.getText().toString());
		mRegistrationData.setEmail(mEmail.getText().toString());
		mRegistrationData.setPassword(mPassword.getText().toString());

		if (!mRegistrationData.isFirstNameValid()) {
			showFieldError(mFirstName, R.string.signup_error_required);
			mFirstName.requestFocus();
		} else if (!mRegistrationData.isLastNameValid()) {
			showFieldError(mLastName, R.string.signup_error_required);
			mLastName.requestFocus();
		} else if (!mRegistrationData.isEmailValid()) {
			showFieldError(mEmail, R.string.signup_error_invalid_email);
			mEmail.requestFocus();
		} else if (!mRegistrationData.isPasswordValid()) {
			showFieldError(mPassword, R.string.signup_error_password_too_short);
			mPassword.requestFocus();
		} else if (!mRegistrationData.isDOBValid()) {
			showFieldError(mBirthDate, R.string.signup_error_invalid_dob);
			mDatePicker.requestFocus();
		} else {
			// Perform user registration
			showDialog(PROGRESS_DIALOG);
			ServiceHelper helper = ServiceHelper.getServiceHelper(this);
			helper.registerUser(mState.mReceiver, mRegistrationData.getEmail(), mRegistrationData.getUsername(),
					mRegistrationData.getPassword(), mRegistrationData.getFirstName(),
					mRegistrationData.getLastName(), mRegistrationData.getPhoneNumber(),
					mRegistrationData.getDOBString(), 0.0, 0.0, mRegistrationData.getImage());
		}
	}

	/**
	 * A blank username is rejected here without a service call; otherwise the progress dialog
	 * blocks input while the service checks the name, and the reply comes to onReceiveResult under
	 * VALIDATE_USERNAME.
	 */
	public void handleNext(View view) {
		final String username = mTxtUserName.getText().toString();
		if (StringUtil.isNullOrEmpty(username)) {
			showUsernameError(getString(R.string.signup_username_must_not_be_blank));
		} else {
			showDialog(PROGRESS_DIALOG);

			ServiceHelper helper = ServiceHelper.getServiceHelper(this);
			helper.validateUsername(mState.mReceiver, username);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			int year = mRegistrationData.getDOBYear();
			int month = mRegistrationData.getDOBMonth();
			int day = mRegistrationData.getDOBDay();

			dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
			break;
		case PROGRESS_DIALOG: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage(getString(R.string.signup_creating_account));
			// The spinner cannot be cancelled by the user, so it stays up until onReceiveResult
			// removes it.
			progress.setCancelable(false);
			dialog = progress;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each display of a dialog, so the date dialog opens on the stored date. The
		// stored month is 1-based, because onDateSet adds one, so it is lowered by one for the
		// picker: a stored 3 (March) becomes 2.
		switch (id) {
		case DATE_DIALOG:
			int year = mRegistrationData.getDOBYear();
			int month = mRegistrationData.getDOBMonth();
			int day = mRegistrationData.getDOBDay();

			((DatePickerDialog) dialog).updateDate(year, month - 1, day);
			break;
		}
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker reports a 0-based month, so one is added before storing: choosing March
			// gives monthOfYear 2 and stores 3. The set flag records that a date has been chosen.
			mRegistrationData.setDOBYear(year);
			mRegistrationData.setDOBMonth(monthOfYear + 1);
			mRegistrationData.setDOBDay(dayOfMonth);
			mRegistrationData.setIsDOBSet(true);
			updateDisplay();

			// Hides the soft keyboard that the birth-date field may have opened.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mBirthDate.getWindowToken(), 0);
		}
	};

	private void updateDisplay() {
		mBirthDate.setText(mRegistrationData.getDOBString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the form values after the activity is recreated.
		outState.putParcelable(REGISTRATION_DATA, mRegistrationData);
	}

	private void showFieldError(EditText field, int message) {
		// setError with a custom icon needs the drawable's bounds set first, so they are set to
		// its intrinsic size; showUsernameError does the same.
		Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		field.setError(getString(message), dr);
	}

	private void showRegError(String message) {
		// The signup_reg_error string is used as a format, with the message as its argument.
		Toast.makeText(this, String.format(getString(R.string.signup_reg_error), message), Toast.LENGTH_LONG).show();
	}

	private void showUsernameError(String message) {
		Drawable dr = getResources().getDrawable(R.drawable.indicator_input_error);
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		mTxtUserName.setError(message, dr);
	}
}
