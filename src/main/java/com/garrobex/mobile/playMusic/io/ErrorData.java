package com.garrobex.mobile.playMusic.io;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Container for API error data. Error data are returned from the server
 * whenever a 'fail' or 'error' pattern is encountered in a request's response.
 * At this time only three fields are parsed from error responses:
 * 
 * -outermost 'code' field
 * -'severity'
 * -'msg'
 *
 * All other information in the response is ignored.
 * 
 */
public class ErrorData {
	
	/*
	 * GENERAL ERROR CODES
	 */
	public static final int ERR_BAD_REQUEST = 1000;
	public static final int ERR_INSUFFICIENT_PRIVS = 1001;
	public static final int ERR_INTERNAL_ERROR = 1002;
	public static final int ERR_MAIL_UNSENT = 1003;
	public static final int ERR_BUILD_EXPIRED = 1004;
	public static final int ERR_COMMAND_DEPRECATED = 1005;
	
	/*
	 * AUTHENTICATION ERROR CODES
	 */
	public static final int ERR_AUTH_NO_UID = 2000;
	public static final int ERR_AUTH_LOGIN_REQUIRED = 2001;
	public static final int ERR_AUTH_BAD_DEVICE_TYPE = 2002;
	public static final int ERR_AUTH_BAD_API_KEY = 2003;
	public static final int ERR_AUTH_BAD_AUTH_HASH = 2004;
	public static final int ERR_AUTH_BAD_LOGIN = 2005;
	public static final int ERR_AUTH_BAD_TIMESTAMP = 2006;
	
	/*
	 * FIELD ERROR CODES
	 */
	public static final int ERR_FIELD_IS_BLANK = 3000;
	public static final int ERR_FIELD_EMAIL_EXISTS = 3001;
	public static final int ERR_FIELD_BAD_USERNAME = 3002;
	public static final int ERR_FIELD_USERNAME_EXISTS = 3003;
	public static final int ERR_FIELD_BAD_PASSWORD = 3004;
	public static final int ERR_FIELD_TOO_LONG = 3005;
	
	/*
	 * PARAMETER ERROR CODES
	 */
	public static final int ERR_PARAM_INVALID = 4000;
	
	/*
	 * NETWORK ERROR CODES
	 */
	public static final int ERR_NETWORK_NOT_CONNECTED = 5000;
	
	/*
	 * USER ERROR CODES
	 */
    public static final int ERR_USERS_NOT_FOUND = 6000;
    public static final int ERR_USERS_BAD_PUSH_KEY = 6001;
    public static final int ERR_NOT_IN_BETA_AREA = 6002;
    public static final int ERR_CONFLICTING_DEVICE_ID = 6003;
    public static final int ERR_RELATIONSHIP_EXISTS = 6004;
    public static final int ERR_NO_RELATIONSHIP =6005;
    public static final int ERR_REQUEST_EXISTS = 6006;
    public static final int ERR_USER_BLOCK_EXISTS = 6007;
    public static final int ERR_YOU_ARE_BLOCKED = 6008;
    public static final int ERR_USER_NOT_BLOCKED = 6009;
    public static final int ERR_NO_REQUEST_EXISTS = 6010;
    public static final int ERR_CANT_BLOCK_SELF = 6011;
    public static final int ERR_CANT_FOLLOW_SELF = 6012;
    
    /*
	 * FEED ERROR CODES
	 */
    public static final int ERR_FEED_ITEM_NO_EXIST = 7000;
    public static final int ERR_FEED_ACCESS_DENIED = 7001;
    public static final int ERR_DUPLICATE_LIKE = 7002;
	
	
	/*
	 * VIDEO ERROR CODES
	 */
	public static final int ERR_SOURCE_USER_ALREADY_IN = 9000;
	public static final int ERR_INVALID_VIDEO_FILE = 9001;
	public static final int ERR_FB_AUTH_ERROR = 9050;
	public static final int ERR_TWITTER_AUTH_ERROR = 9051;	
	
	
	/*
	 * ERROR SEVERITY CODES
	 */
	public static final int ERROR_SEVERITY_WARNING = 0;
	/**
	 * A severity of 0 is also what parseJSON and createFromBundle produce when the field is
	 * absent, so a missing severity reads as a warning.
	 */
	public static final int ERROR_SEVERITY_FATAL = 1;
	
	
	/*
	 * EXTRA KEYS
	 */
	public static final String EXTRA_ERROR_CODE = "error_code";
	/**
	 * writeToBundle and createFromBundle share these keys. Only the presence of EXTRA_ERROR_CODE
	 * decides whether a Bundle holds error data.
	 */
	public static final String EXTRA_ERROR_SEVERITY = "error_severity";
	public static final String EXTRA_ERROR_MESSAGE = "error_message";
	
	
	/*
	 * JSON KEYS
	 */
	private static final String JSON_CODE = "code";
	/**
	 * parseJSON reads these keys from the top level of the object it is given, not from any nested
	 * object.
	 */
	private static final String JSON_SEVERITY = "severity";
	private static final String JSON_MSG = "msg";
	
	/*
	 * CLASS FIELDS
	 */
	private int mCode;
	private int mSeverity;
	private String mMessage;
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 * 		API error code.
	 * @param severity
	 * 		Error severity
	 * @param message
	 * 		Error message
	 */
	private ErrorData(int code, int severity, String message){
		mCode = code;
		mSeverity = severity;
		mMessage = message;
	}
	
	
	/**
	 * Parse a JSON response for error fields and create an instance of this
	 * class from the extracted data.
	 * 
	 * @param json
	 * 		JSON response to parse.
	 * @return
	 * 		Instance of this class or null (if the response contains no error 
	 * 		fields).
	 */
	public static ErrorData parseJSON(JSONObject json){
		// Only a null json gives null. Missing fields fall back to optInt's 0 and optString's
		// empty string, so an object with no error fields still yields an instance with code 0 and
		// an empty message.
		ErrorData errData = null;
		
		if(json != null){
			errData = new ErrorData(json.optInt(JSON_CODE),
					json.optInt(JSON_SEVERITY),
					json.optString(JSON_MSG));
		}
		
		return errData;
	}
	
	
	/**
	 * Write the fields of this class to the given Bundle.
	 * 
	 * @param errData
	 * 		Instance to write to bundle
	 * @param outBundle
	 * 		Bundle to write to
	 */
	public static void writeToBundle(ErrorData errData, Bundle outBundle){
		// A null instance writes nothing, so a later createFromBundle on the same Bundle returns
		// null.
		if(errData != null){
			errData.writeToBundle(outBundle);
		}
	}

	
	/**
	 * Extract the fields of this class from the given Bundle and instantiate
	 * this class with the extracted values.
	 *  
	 * @param bundle
	 * 		Bundle to create from.
	 * @return
	 * 		Instance of this class or null (if these data are not found 
	 * 		in the Bundle).
	 */
	public static ErrorData createFromBundle(Bundle bundle){
		ErrorData errData = null;
		
		// Only the code key is checked. A missing severity then reads as 0 and a missing message
		// as null.
		if(bundle != null && bundle.containsKey(EXTRA_ERROR_CODE)){
			errData = new ErrorData(bundle.getInt(EXTRA_ERROR_CODE),
					bundle.getInt(EXTRA_ERROR_SEVERITY),
					bundle.getString(EXTRA_ERROR_MESSAGE));
		}
		
		return errData;
	}
	
	
	/**
	 * Write the fields of this class instance to the given Bundle.
	 * 
	 * @param bundle
	 * 		Bundle to write to
	 */
	public void writeToBundle(Bundle bundle){
		// All three keys are written together, so createFromBundle, which looks only for
		// EXTRA_ERROR_CODE, restores a complete instance. A null bundle is ignored.
		if(bundle != null){
			bundle.putInt(EXTRA_ERROR_CODE, mCode);
			bundle.putInt(EXTRA_ERROR_SEVERITY, mSeverity);
			bundle.putString(EXTRA_ERROR_MESSAGE, mMessage);
		}
	}
	
	
	/**
	 * @return Error code
	 */
	public int getCode(){
		return mCode;
	}
	
	
	/**
	 * @return Error severity
	 */
	public int getSeverity(){
		return mSeverity;
	}
	
	
	/**
	 * @return Error message.
	 */
	public String getMessage(){
		return mMessage;
	}
}
