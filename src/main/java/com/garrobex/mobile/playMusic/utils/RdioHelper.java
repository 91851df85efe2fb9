package com.garrobex.mobile.playMusic.utils;

import android.media.MediaPlayer;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.internal.RdioApi;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;

import java.io.IOException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.methods.HttpPost;

/**
 * The app's one door to the Rdio API: it owns the single RdioApi object, which signs Rdio web
 * requests and opens Rdio songs for playback.
 */
public class RdioHelper
{
    private static final String TAG = "RdioHelper";

    private static RdioApi sRdioApi;

    /**
     * RdioApi refuses a second instance, so this runs once, from Globals.init after
     * Globals.sContext is set. The API starts fetching its playback token at once.
     */
    public static void init()
    {
        sRdioApi = new RdioApi(Constants.RDIO_CUSTOMER_KEY, Constants.RDIO_SECRET, Globals.sContext,
                new RdioListener()
                {
                    @Override
                    public void onRdioReady()
                    {
                        Logger.d(TAG, "Rdio ready to play");
                    }

                    @Override
                    public void onRdioUserPlayingElsewhere()
                    {
                        Logger.d(TAG, "Rdio playback stopped: the user is playing on another client");
                    }
                });
    }

    /**
     * Signs the request with the app's Rdio OAuth key and secret. The form body must already be
     * set, as it is part of the signature.
     */
    public static void signRequest(HttpPost post) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthMessageSignerException
    {
        sRdioApi.signRequest(post);
    }

    /**
     * Blocks until the API has a playback token, so it must not run on the UI thread. The
     * player is not prepared yet. type is not used by the API.
     */
    public static MediaPlayer getPlayerForTrack(String key, String type, boolean manualPlay)
            throws IOException, InterruptedException
    {
        return sRdioApi.createMediaPlayer(key, type, manualPlay);
    }
}
