/*
 * Opens the Amazon MP3 app on a track search, an album search or one album's detail page by
 * sending explicit intents to its proxy activity. The two search entry points and the store entry
 * point build their intent through searchIntent, while the album-detail entry point builds an
 * equivalent intent inline with a different event type. When the Amazon app is not installed,
 * startActivity throws ActivityNotFoundException, and every entry point falls back to opening the
 * app's install page in a viewer. If nothing can show that page either, a short toast is shown
 * instead.
 */
package com.garrobex.mobile.playMusic.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.R;

public class AmazonMp3Utils
{
    /**
     * Passed as the SEARCH_TYPE extra, so the Amazon app tells a track search (0) from an album
     * search (1).
     */
    private static final int TYPE_SONG  = 0;
    private static final int TYPE_ALBUM = 1;
    
	/**
	 * SONG_QUERY_URL takes this value as its first %s.
	 */
	public static final String AMAZON_CLIENT_ID = "SampleClientID";

	/**
	 * Format string for an Amazon track search; takes the client id and the keywords.
	 */
	public static final String SONG_QUERY_URL= "http://www.amazon.com/gp/dmusic/aws/search.html?"+
			"clientid=%s&field-keywords=%s&type=TRACK&pagesize=5&ie=UTF8";
    
    /**
     * Builds the intent without starting it, so each caller can catch ActivityNotFoundException
     * around startActivity itself.
     */
    private static Intent searchIntent(String query, int type)
    {
        Intent i = new Intent();
        // NO_HISTORY keeps the store screen off the back stack, and CLEAR_WHEN_TASK_RESET drops it
        // when the task is reset from the launcher.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // An explicit component means only the Amazon package can receive this intent, so without
        // that app startActivity throws rather than showing a chooser.
        i.setClassName("com.amazon.mp3", "com.amazon.mp3.activity.IntentProxyActivity");
        i.setAction("com.amazon.mp3.action.EXTERNAL_EVENT");

        i.putExtra("com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE",
                "com.amazon.mp3.type.SEARCH");
        i.putExtra("com.amazon.mp3.extra.SEARCH_TYPE",
                type);
        
        i.putExtra("com.amazon.mp3.extra.SEARCH_STRING",
                query);

        return i;
    }
    
    public static void launchFindSong(Activity activity, String query)
    {
        try
        {
            Intent i = searchIntent(query, TYPE_SONG);
            activity.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            launchMarketForAmazonInstall(activity);
        }
    }
    
    public static void launchFindAlbum(Activity activity, String query)
    {
        try
        {
            Intent i = searchIntent(query, TYPE_ALBUM);
            activity.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            launchMarketForAmazonInstall(activity);
        }
    }
    
    public static void launchShowAlbum(Activity activity, String asin)
    {
        try
        {    
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.setClassName("com.amazon.mp3", "com.amazon.mp3.activity.IntentProxyActivity");
            i.setAction("com.amazon.mp3.action.EXTERNAL_EVENT");

            i.putExtra("com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE",
                    "com.amazon.mp3.type.SHOW_ALBUM_DETAIL");
            i.putExtra("com.amazon.mp3.extra.ALBUM_ASIN", asin);
            activity.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            launchMarketForAmazonInstall(activity);
        }
    }

    public static void launchAmazonStore(Activity activity)
    {
        try
        {
            // An empty query with the album type opens the Amazon search with no keywords.
            Intent i = searchIntent("", TYPE_ALBUM);
            activity.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            launchMarketForAmazonInstall(activity);
        }
    }
    
    /**
     * Public so callers can build the install intent themselves; it is a plain ACTION_VIEW of a
     * web link with the same two flags as the store intents.
     */
    public static Intent installIntent()
    {
        Intent i = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.amazon.mp3"));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return i;
    }

    /**
     * The second fallback level: if no activity can view the install link, the stack trace is
     * logged and the no_market string is shown as a toast.
     */
    private static void launchMarketForAmazonInstall(Activity activity)
    {
        try
        {
            activity.startActivity(installIntent());
        }
        catch (android.content.ActivityNotFoundException e)
        {      
            e.printStackTrace();
            Toast.makeText(activity, activity.getResources().getString(
                    R.string.no_market), Toast.LENGTH_SHORT).show();
        }

    }
}
