/*
 * Holds the auth URL, the xauth flag and two intercept strings read from a response's data object,
 * and carries them between components as a Parcelable. An instance is built either by parseJSON or
 * by CREATOR from a parcel.
 */
package com.garrobex.mobile.playMusic.io;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Holder for returned auth URL data.
 * 
 */
public class GetAuthUrlData implements Parcelable {

    // Extra keys
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_XAUTH = "xauth";
    private static final String EXTRA_INTERCEPT = "intercept";
    private static final String EXTRA_ERROR_INTERCEPT = "error_intercept";

    /**
     * 
     * Constructor
     * 
     */
    private GetAuthUrlData(String url, boolean xauth, String intercept, String errorIntercept) {
        mUrl = url;
        mXAuth = xauth;
        mIntercept = intercept;
        mErrorIntercept = errorIntercept;
    }


    /**
     * Returns null for a null object. Missing keys take the opt* defaults instead of throwing.
     */
    public static GetAuthUrlData parseJSON(JSONObject json) {
        GetAuthUrlData data = null;

        if (json != null) {
            data = new GetAuthUrlData(json.optString(EXTRA_URL), json.optBoolean(EXTRA_XAUTH),
                    json.optString(EXTRA_INTERCEPT), json.optString(EXTRA_ERROR_INTERCEPT));
        }

        return data;
    }


    public String getUrl() {
        return mUrl;
    }


    public boolean isXAuth() {
        return mXAuth;
    }


    public String getIntercept() {
        return mIntercept;
    }


    public String getErrorIntercept() {
        return mErrorIntercept;
    }

    /**
     * Set by both constructors and never changed afterwards.
     */
    private String mUrl;
    private boolean mXAuth;
    private String mIntercept;
    private String mErrorIntercept;


    // PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the parcel constructor. The boolean is
        // written as the int 1 or 0.
        out.writeString(mUrl);
        out.writeInt(mXAuth ? 1 : 0);
        out.writeString(mIntercept);
        out.writeString(mErrorIntercept);
    }

    public static final Parcelable.Creator<GetAuthUrlData> CREATOR = new Parcelable.Creator<GetAuthUrlData>() {
        @Override
        public GetAuthUrlData createFromParcel(Parcel in) {
            return new GetAuthUrlData(in);
        }


        @Override
        public GetAuthUrlData[] newArray(int size) {
            return new GetAuthUrlData[size];
        }
    };


    private GetAuthUrlData(Parcel in) {
        mUrl = in.readString();
        // Any positive int reads back as true, which matches the 1 written for true.
        mXAuth = in.readInt() > 0;
        mIntercept = in.readString();
        mErrorIntercept = in.readString();
    }

}
