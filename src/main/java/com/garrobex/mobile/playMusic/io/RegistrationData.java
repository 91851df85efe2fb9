/*
 * Holds sign-up form input (username, names, email, password, phone, date of birth and an optional
 * image) and checks each field with its own validation method. The date check passes only after
 * setIsDOBSet(true) has been called and the date is at least 13 years back. Date of birth is kept
 * as separate ints for the one-based month, the day and the year. The class implements Parcelable
 * and writes and reads its fields in one fixed order.
 */
package com.garrobex.mobile.playMusic.io;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationData implements Parcelable {
	
	/**
	 * Minimum age in years that isDOBValid requires.
	 */
	private static final int ACCEPTABLE_AGE = 13;
	
	private String mUsername;
	private String mFirstName;	
	private String mLastName;
	private String mEmail;
	private String mPassword;
	private String mPhoneNumber;
	private int mDOBMonth;
	private int mDOBDay;
	private int mDOBYear;
	/**
	 * Defaults to false, so the date filled in by the constructor never counts as valid until
	 * setIsDOBSet(true) is called.
	 */
	private boolean mIsDOBSet;
	private Bitmap mImage;
	
	public RegistrationData() {
		// Default DOB to ten days ago
		Calendar DOB = Calendar.getInstance();
		DOB.add(Calendar.DAY_OF_MONTH, -10);
		mDOBYear = DOB.get(Calendar.YEAR);
		mDOBMonth = DOB.get(Calendar.MONTH) + 1; // Add 1 because month is zero based
		mDOBDay = DOB.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * These reads must follow writeToParcel's order exactly; the boolean travels as an int, where
	 * a positive value means true.
	 */
	private RegistrationData(Parcel in) {
		mUsername = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mEmail = in.readString();
		mPassword = in.readString();
		mPhoneNumber = in.readString();
		mDOBMonth = in.readInt();
		mDOBDay = in.readInt();
		mDOBYear = in.readInt();
		mIsDOBSet = in.readInt() > 0;
		mImage = in.readParcelable(Bitmap.class.getClassLoader());
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mUsername);
		out.writeString(mFirstName);
		out.writeString(mLastName);
		out.writeString(mEmail);
		out.writeString(mPassword);
		out.writeString(mPhoneNumber);
		out.writeInt(mDOBMonth);
		out.writeInt(mDOBDay);
		out.writeInt(mDOBYear);
		out.writeInt(mIsDOBSet ? 1 : 0);
		// Bitmap is itself Parcelable, and a null image is written and read back as null.
		out.writeParcelable(mImage, 0);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public boolean isFirstNameValid() {
		return !StringUtil.isNullOrEmpty(mFirstName);
	}
	
	public boolean isLastNameValid() {
		return !StringUtil.isNullOrEmpty(mLastName);
	}
	
	public boolean isEmailValid() {
		return isValidEmailAddress(mEmail);
	}
	
	public boolean doPasswordsMatch(String retype) {
		// Needs a password to have been set, since calling equals on a null password throws
		// NullPointerException; the comparison is case-sensitive.
		return mPassword.equals(retype);
	}
	
	public boolean isPasswordValid() {	
		// Needs at least four characters and no space or tab: "abcd" passes, while "abc" and "ab
		// cd" fail. Other whitespace such as newlines is not checked.
		return mPassword.length() > 3 &&
			   !mPassword.contains(" ") &&
			   !mPassword.contains("\t");
	}
	
	public boolean isDOBValid() {
		boolean isValid = false;
		
		if (isDOBSet()) {
			Calendar acceptableDate = Calendar.getInstance();
			// The cutoff is the current date moved back 13 years; a birth date on or before it
			// passes.
			acceptableDate.add(Calendar.YEAR, -ACCEPTABLE_AGE);
			Calendar DOB = Calendar.getInstance();
			DOB.set(Calendar.YEAR, mDOBYear);
			// Both calendars keep the current time of day, so the stored date fields decide the
			// result. If the cutoff falls in June, a DOB in May of that year gives compareTo 1 and
			// passes, while July gives -1 and fails.
			DOB.set(Calendar.MONTH, mDOBMonth - 1); // stored month is one based
			DOB.set(Calendar.DAY_OF_MONTH, mDOBDay);

			int result = acceptableDate.compareTo(DOB);
			
			if (result >= 0) {
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	/**
	 * Parse the full name into first and last name
	 * @param fullName
	 */
	public void setFullName(String fullName) {
		// Both parts are reset first, so a null name leaves them empty instead of keeping earlier
		// values.
		mFirstName = "";
		mLastName = "";
		
		if (fullName != null) {
			// Splits at the first space: "one two three" gives first name "one" and last name "two
			// three". A leading space gives an empty first name.
			int idx = fullName.indexOf(' ');
			
			if (idx != -1) {
				mFirstName = fullName.substring(0, idx);
				mLastName = fullName.substring(idx).trim();
			}
			else {
				mFirstName = fullName;
			}
		}
	}
	
	public String getFullName() {
		// A single-word name gives a trailing space, and a null part prints as "null".
		return String.format("%s %s", mFirstName, mLastName);
	}

	public String getFirstName() {
		return mFirstName;
	}
	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public void setDOBYear(int year) {
		mDOBYear = year;
	}
	
	public int getDOBYear() {
		return mDOBYear;
	}
	
	public void setDOBMonth(int month) {
		mDOBMonth = month;
	}
	
	public int getDOBMonth() {
		return mDOBMonth;
	}
	
	public void setDOBDay(int day) {
		mDOBDay = day;
	}
	
	public int getDOBDay() {
		return mDOBDay;
	}	
	
	public boolean isDOBSet() {
		return mIsDOBSet;
	}
	
	public void setIsDOBSet(boolean isSet) {
		mIsDOBSet = isSet;
	}
	
	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	public Bitmap getImage() {
		return mImage;
	}
	
	public String getDOBString() {
		int nDOBYear = mDOBYear;
		int nDOBMonth = mDOBMonth;
		int nDOBDay = mDOBDay;
		// Month/day/year with the one-based month and no zero padding; for example month 3 and day
		// 7 give "3/7/" followed by the year.
		return nDOBMonth + "/" + nDOBDay + "/" + nDOBYear;
	}
	
	// Case-insensitive pattern check of the address
	private boolean isValidEmailAddress(String emailAddress) {
		
		// The local part allows only letters, digits, underscore and dots. The domain needs at
		// least one dot and must end in a label of 2 to 4 letters. So a plus sign before the @ or
		// a final label of five letters fails the match.
		String expression = "^([\\.\\w])+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = emailAddress;
		
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();

	}
	
	/**
	 * Parcel uses CREATOR to rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<RegistrationData> CREATOR = new Parcelable.Creator<RegistrationData>() {
		public RegistrationData createFromParcel(Parcel in) {
			return new RegistrationData(in);
		}
		
		public RegistrationData[] newArray(int size) {
			return new RegistrationData[size];
		}
	};
}
