package com.garrobex.mobile.playMusic.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;
import com.garrobex.mobile.playMusic.ui.NowPlayingStationActivity;
import com.garrobex.mobile.playMusic.ui.PlayMainPagerAdapter;
import com.garrobex.mobile.playMusic.ui.PlayMainViewPagerActivity;
import com.garrobex.mobile.playMusic.ui.ShareActivity;
import com.garrobex.mobile.playMusic.ui.UserProfileActivity;
import com.garrobex.mobile.playMusic.ui.WelcomeSelectSignupActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Helpers shared by the screens, the services and the transactions: request signing, local album
 * art, navigation between the main screens, and the styled texts of the now-playing and feed
 * views.
 */
public class Utils
{
    private static final String TAG = "Utils";

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Request timestamp: seconds since the epoch, the unit the server uses for all times.
     */
    public static long getCurrentTimestamp()
    {
        return System.currentTimeMillis() / 1000;
    }

    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The api_auth_hash request signature: the hex MD5 of device id + timestamp + the app's API
     * secret.
     */
    public static String getAuthHash(String deviceId, String timestamp)
    {
        return md5(deviceId + timestamp + Constants.PLAY_SECRET_KEY);
    }

    private static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Form-encodes the parameters as "k1=v1&k2=v2", without a leading '?'. A parameter without a
     * value is left out, as executePost leaves it out of the form.
     */
    public static String encodeUrl(Bundle parameters)
    {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet())
        {
            String value = parameters.getString(key);
            if (value == null)
            {
                continue;
            }

            if (sb.length() > 0)
            {
                sb.append('&');
            }
            try
            {
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /**
     * The app's name and version, then the Android release and device model, e.g.
     * "Play Android/1.0 (Android 15; Pixel)".
     */
    public static String getUserAgent(Context context)
    {
        return Constants.CLIENT_NAME + "/" + getVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    private static String getVersionName(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public static void logAppBuildInfo(Context context)
    {
        Log.i(TAG, context.getPackageName() + " " + getVersionName(context) + " on Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", build "
                + Build.DISPLAY);
    }

    public static boolean notNullAndNotEmpty(String s)
    {
        return s != null && s.length() > 0;
    }

    /**
     * "\"Song\"" or "'Song'" becomes "Song". Text not wrapped in a matching pair is returned as it
     * is.
     */
    public static String removeMatchingQuotes(String s)
    {
        if (s.length() >= 2)
        {
            char first = s.charAt(0);
            if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first)
            {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Null or text that is not a number gives 0.
     */
    public static long convertToLong(String s)
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * 215 becomes "3:35".
     */
    public static String convertSecondsToText(int seconds)
    {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * How long ago a server time (in seconds) was, in the same steps as the alerts list: less
     * than a minute, minutes, hours, days, 30-day months, then more than a year.
     */
    public static CharSequence getTimeAgoString(long createdOn)
    {
        long diffSecs = System.currentTimeMillis() / 1000 - createdOn;

        if (diffSecs < 60)
        {
            return Globals.sRes.getString(R.string.alerts_less_than_a_min);
        }

        long minutes = diffSecs / 60;
        if (minutes == 1)
        {
            return Globals.sRes.getString(R.string.alerts_a_minute_ago);
        }
        if (minutes < 60)
        {
            return minutes + " " + Globals.sRes.getString(R.string.alerts_minutes_ago);
        }

        long hours = minutes / 60;
        if (hours == 1)
        {
            return Globals.sRes.getString(R.string.alerts_an_hour_ago);
        }
        if (hours < 24)
        {
            return hours + " " + Globals.sRes.getString(R.string.alerts_hours_ago);
        }

        long days = hours / 24;
        if (days == 1)
        {
            return Globals.sRes.getString(R.string.alerts_a_day_ago);
        }
        if (days < 30)
        {
            return days + " " + Globals.sRes.getString(R.string.alerts_days_ago);
        }

        long months = days / 30;
        if (months == 1)
        {
            return Globals.sRes.getString(R.string.alerts_a_month_ago);
        }
        if (months < 12)
        {
            return months + " " + Globals.sRes.getString(R.string.alerts_months_ago);
        }

        return Globals.sRes.getString(R.string.alerts_more_than_a_year_ago);
    }

    /**
     * The MediaStore cover of a phone album, or null when the album has none.
     */
    public static Bitmap getAlbumArt(Context context, long albumId)
    {
        Bitmap bitmap = null;
        InputStream in = null;
        try
        {
            in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            // no cover stored for this album
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return bitmap;
    }

    /**
     * The content URI of a phone album's cover, as text.
     */
    public static String getAlbumUriString(Context context, long albumId)
    {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();
    }

    /**
     * JPEG bytes of the picture, or null if it cannot be encoded.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
        {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * JPEG bytes of the drawable's picture, or null if it has none.
     */
    public static byte[] getBytesFromDrawable(BitmapDrawable drawable)
    {
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null)
        {
            return null;
        }
        return getBytesFromBitmap(bitmap);
    }

    /**
     * "url1,url2", the form StationInfo.setStationServers reads back.
     */
    public static String getCSVFromStationUrls(ArrayList<String> stationUrls)
    {
        return TextUtils.join(",", stationUrls);
    }

    /**
     * The most recent location any enabled provider knows, or null when there is none or the app
     * may not ask.
     */
    public static Location getCurrentAddress(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try
        {
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                {
                    best = location;
                }
            }
        }
        catch (SecurityException e)
        {
            // no location permission
        }
        return best;
    }

    /**
     * The feed URL of the music source of that type in the current config. Without one, the
     * built-in address is used: CDLP (5), MP3 of the Day (3) or SXSW (4).
     */
    public static String getUrlForMusicSource(byte sourceType)
    {
        ArrayList<MusicSource> sources = Globals.getMusicSources();
        if (sources != null)
        {
            for (MusicSource source : sources)
            {
                if (source.getSource() == sourceType && !TextUtils.isEmpty(source.getFeedUrl()))
                {
                    return source.getFeedUrl();
                }
            }
        }

        switch (sourceType)
        {
            case MusicSource.MP3OTD:
                return Constants.MP3OTD_URL;
            case MusicSource.SXSW:
                return Constants.SXSW_URL;
            case MusicSource.CDLP:
                return Constants.CDLP_URL;
            default:
                return null;
        }
    }

    /**
     * Replaces the player's status bar notification with a station's new title, laid out as the
     * player service lays it out: the title on the first line, then "extra" and "text" through
     * notification_artist_album. It has the player's id, so it replaces the player's notification.
     * Tapping it opens the station player.
     */
    public static void setNotification(Context context, String title, String text, String extra)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        views.setImageViewResource(R.id.icon, R.drawable.notification_icon);
        views.setTextViewText(R.id.trackname, title);
        views.setTextViewText(R.id.artistalbum, context.getString(R.string.notification_artist_album, extra, text));

        Notification status = new Notification();
        status.contentView = views;
        status.icon = R.drawable.notification_icon;
        status.contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, NowPlayingStationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(MediaPlaybackService.PLAYBACKSERVICE_STATUS, status);
    }

    public static void showError(Context context, String msg, int duration)
    {
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * Opens the share screen for what is playing now.
     */
    public static void goToShareView(Activity activity)
    {
        goToShareView(activity, null);
    }

    /**
     * Opens the share screen with the given extras. Any extra makes it share an identified song
     * instead of the one playing, so a null bundle adds none.
     */
    public static void goToShareView(Activity activity, Bundle extras)
    {
        Intent intent = new Intent(activity, ShareActivity.class);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, Constants.SHARE_ACTION);
    }

    /**
     * Returns to the main screen on its play grid page, closing the screens above it.
     */
    public static void goToPlayView(Activity activity)
    {
        Intent intent = new Intent(activity, PlayMainViewPagerActivity.class);
        intent.putExtra(PlayMainViewPagerActivity.EXTRAS_DEFAULT_TAB, PlayMainPagerAdapter.TAB_INDEX_PLAY_GRID);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Asks a signed-out user to sign in first. The activity is remembered, so that after signing
     * in the share screen opens on top of it.
     */
    public static void launchSignupActivity(Activity activity, Class<?> postSignupClass)
    {
        launchSignupActivity(activity, postSignupClass, null);
    }

    /**
     * As above; params become the extras of the screen opened after signing in.
     */
    public static void launchSignupActivity(Activity activity, Class<?> postSignupClass, Bundle params)
    {
        Globals.setPreSignupActivity(activity);

        Intent intent = new Intent(activity, WelcomeSelectSignupActivity.class);
        intent.putExtra(WelcomeSelectSignupActivity.EXTRA_POST_SIGNUP_CLASS_TO_LAUNCH, postSignupClass);
        if (params != null)
        {
            intent.putExtra(WelcomeSelectSignupActivity.EXTRA_PARAMS_FOR_LAUNCH, params);
        }
        activity.startActivityForResult(intent, Constants.WELCOME_SIGNUP_ACTIVITY);
    }

    /**
     * Closes the sign-in screen after a successful sign-in and opens the screen it was asked for,
     * if any.
     */
    public static void launchPostSignupActivity(Activity activity, Class<?> postSignupClass)
    {
        if (postSignupClass != null)
        {
            activity.startActivity(new Intent(activity, postSignupClass));
        }
        activity.finish();
    }

    private static void appendStyled(SpannableStringBuilder ssb, CharSequence text, Object... spans)
    {
        int start = ssb.length();
        ssb.append(text);
        for (Object span : spans)
        {
            ssb.setSpan(span, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * "Artist - Album" with the artist in bold; either part may be missing. Null when both are.
     */
    public static SpannableStringBuilder buildNowPlayingArtistAlbumString(String artist, String album)
    {
        boolean hasArtist = !TextUtils.isEmpty(artist);
        boolean hasAlbum = !TextUtils.isEmpty(album);
        if (!hasArtist && !hasAlbum)
        {
            return null;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (hasArtist)
        {
            appendStyled(ssb, artist, new StyleSpan(Typeface.BOLD));
        }
        if (hasArtist && hasAlbum)
        {
            ssb.append(" - ");
        }
        if (hasAlbum)
        {
            ssb.append(album);
        }
        return ssb;
    }

    /**
     * The station's current title in bold; empty when it plays nothing known.
     */
    public static SpannableStringBuilder buildNowPlayingStationString(String nowPlaying)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(nowPlaying))
        {
            appendStyled(ssb, nowPlaying, new StyleSpan(Typeface.BOLD));
        }
        return ssb;
    }

    /**
     * A feed item's song or station name, in bold.
     */
    public static CharSequence buildFeedPrimaryDataString(String text)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(text))
        {
            appendStyled(ssb, text, new StyleSpan(Typeface.BOLD));
        }
        return ssb;
    }

    /**
     * "prefix text", e.g. "by Artist", with the text in bold. Without a prefix, the text alone and
     * plain.
     */
    public static CharSequence buildFeedSecondaryDataString(String prefix, String text)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (prefix == null)
        {
            ssb.append(text == null ? "" : text);
        }
        else
        {
            ssb.append(prefix).append(' ');
            if (!TextUtils.isEmpty(text))
            {
                appendStyled(ssb, text, new StyleSpan(Typeface.BOLD));
            }
        }
        return ssb;
    }

    /**
     * The media banner's line, "name spacer secondary" (e.g. "Song by Artist" or "Station playing
     * Title"), each part in its banner color. Without a secondary text only the name is shown.
     */
    public static CharSequence buildMediaStripSongString(String name, String spacer, String secondary)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        appendStyled(ssb, name == null ? "" : name, new StyleSpan(Typeface.BOLD),
                new ForegroundColorSpan(Globals.sRes.getColor(R.color.now_playing_track_name_color)));
        if (!TextUtils.isEmpty(secondary))
        {
            ssb.append(' ');
            appendStyled(ssb, spacer, new ForegroundColorSpan(Globals.sRes.getColor(R.color.now_playing_spacer_color)));
            ssb.append(' ');
            appendStyled(ssb, secondary,
                    new ForegroundColorSpan(Globals.sRes.getColor(R.color.media_banner_album_name_color)));
        }
        return ssb;
    }

    /**
     * "Song by Artist" with the song in bold.
     */
    public static CharSequence buildSongString(String song, String artist, String by)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        appendStyled(ssb, song == null ? "" : song, new StyleSpan(Typeface.BOLD));
        if (!TextUtils.isEmpty(artist))
        {
            ssb.append(' ').append(by).append(' ').append(artist);
        }
        return ssb;
    }

    public static CharSequence buildStationName(String station)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        appendStyled(ssb, station == null ? "" : station, new StyleSpan(Typeface.BOLD));
        return ssb;
    }

    /**
     * "userName comment", with the user name in bold. With a user id, the name opens that user's
     * profile when tapped, and so does each tagged user's name found in the comment (names are
     * read from the user table). The view showing it needs LinkMovementMethod.
     */
    public static CharSequence buildCommentString(String userName, String comment, String userId,
            String taggedUserCsv, Context context)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (userId != null)
        {
            appendStyled(ssb, userName == null ? "" : userName, new StyleSpan(Typeface.BOLD),
                    new UserProfileSpan(context, userId));
        }
        else
        {
            appendStyled(ssb, userName == null ? "" : userName, new StyleSpan(Typeface.BOLD));
        }

        if (TextUtils.isEmpty(comment))
        {
            return ssb;
        }

        ssb.append(' ');
        int commentStart = ssb.length();
        ssb.append(comment);

        if (!TextUtils.isEmpty(taggedUserCsv))
        {
            for (String taggedId : taggedUserCsv.split(","))
            {
                String taggedName = getUserName(context, taggedId.trim());
                if (TextUtils.isEmpty(taggedName))
                {
                    continue;
                }

                int index = comment.indexOf(taggedName);
                while (index != -1)
                {
                    int start = commentStart + index;
                    int end = start + taggedName.length();
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UserProfileSpan(context, taggedId.trim()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = comment.indexOf(taggedName, index + taggedName.length());
                }
            }
        }
        return ssb;
    }

    private static String getUserName(Context context, String userId)
    {
        String userName = null;
        Cursor cursor = context.getContentResolver().query(Contract.User.CONTENT_URI, new String[] { "username" },
                "id=?", new String[] { userId }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                userName = cursor.getString(0);
            }
            cursor.close();
        }
        return userName;
    }

    /**
     * Opens a user's profile, as the feed's user rows do.
     */
    private static class UserProfileSpan extends ClickableSpan
    {
        private final Context mContext;
        private final String mUserId;

        UserProfileSpan(Context context, String userId)
        {
            mContext = context;
            mUserId = userId;
        }

        @Override
        public void onClick(View widget)
        {
            Intent intent = new Intent(mContext, UserProfileActivity.class);
            intent.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", mUserId);
            ((Activity) mContext).startActivityForResult(intent, Constants.USER_PROFILE_ACTIVITY);
        }
    }
}
