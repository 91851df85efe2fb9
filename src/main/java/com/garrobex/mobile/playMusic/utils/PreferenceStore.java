package com.garrobex.mobile.playMusic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in its default SharedPreferences file. A missing value
 * reads as "", 0 or false. Each save is written at once and returns whether the write succeeded.
 */
public class PreferenceStore
{
    private static final String CONFIG_REFRESHED_ON = "configRefreshedOn";
    private static final String CONFIG_LAST_URL = "configLastUrl";
    private static final String HAS_UNREAD_ALERT = "configHasUnreadAlert";

    private static SharedPreferences getPrefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPrefString(Context context, String key)
    {
        return getPrefs(context).getString(key, "");
    }

    /**
     * A null value removes the key, so it reads back as "".
     */
    public static boolean savePrefString(Context context, String key, String value)
    {
        return getPrefs(context).edit().putString(key, value).commit();
    }

    public static boolean getPrefBoolean(Context context, String key)
    {
        return getPrefs(context).getBoolean(key, false);
    }

    public static boolean savePrefBoolean(Context context, String key, boolean value)
    {
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getPrefInt(Context context, String key)
    {
        return getPrefs(context).getInt(key, 0);
    }

    public static boolean savePrefInt(Context context, String key, int value)
    {
        return getPrefs(context).edit().putInt(key, value).commit();
    }

    public static long getPrefLong(Context context, String key)
    {
        return getPrefs(context).getLong(key, 0);
    }

    public static boolean savePrefLong(Context context, String key, long value)
    {
        return getPrefs(context).edit().putLong(key, value).commit();
    }

    /**
     * When the music-source config was last fetched, in milliseconds.
     */
    public static long getConfigRefreshedOn(Context context)
    {
        return getPrefLong(context, CONFIG_REFRESHED_ON);
    }

    public static boolean setConfigRefreshedOn(Context context, long refreshedOn)
    {
        return savePrefLong(context, CONFIG_REFRESHED_ON, refreshedOn);
    }

    /**
     * The URL the music-source config was last fetched from.
     */
    public static String getConfigLastUrl(Context context)
    {
        return getPrefString(context, CONFIG_LAST_URL);
    }

    public static boolean setConfigLastUrl(Context context, String url)
    {
        return savePrefString(context, CONFIG_LAST_URL, url);
    }

    public static boolean hasUnreadAlert(Context context)
    {
        return getPrefBoolean(context, HAS_UNREAD_ALERT);
    }

    public static boolean setHasUnreadAlert(Context context, boolean hasUnreadAlert)
    {
        return savePrefBoolean(context, HAS_UNREAD_ALERT, hasUnreadAlert);
    }
}
