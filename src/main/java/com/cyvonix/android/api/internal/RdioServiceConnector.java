/*
 * Binds to the Rdio app's IRdioService and asks it for a playback token and a subscription tier.
 * bind() sends the request, and RdioServiceConnection sets connected and bound from the framework
 * callbacks and notifies this object. Both query methods first block in waitForConnection for that
 * signal. TokenFetchTask runs the cycle bind, getSubscriptionType, optionally getPlaybackToken,
 * then unbind. The static close helpers are null-tolerant teardown shared with the stream code.
 */
package com.cyvonix.android.api.internal;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.services.IRdioService;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class RdioServiceConnector {
    private Context context;
    /**
     * True only between an accepted bindService call and the first callback, since both callbacks
     * reset it; it tells waitForConnection whether waiting can end in a connection.
     */
    boolean bound;
    IRdioService service;
    private ServiceConnection serviceConnection;
    boolean connected;

    @SuppressWarnings("unused")
    public RdioServiceConnector() {
    }

    protected RdioServiceConnector(Context applicationContext) {
        bound = false;
        connected = false;
        service = null;
        serviceConnection = new RdioServiceConnection(this);
        context = applicationContext;
    }

    /**
     * Null is ignored and any Throwable from close is swallowed, so teardown paths never fail
     * here.
     */
    public static void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Waits at most 60 seconds, and only while a bind is pending without a connection; after a
     * failed bind, bound is false, so callers return at once and see connected false.
     */
    private void waitForConnection() {
        try {
            synchronized (this) {
                if (!connected && bound) {
                    Log.i("RdioAPI", "Waiting for Rdio app connection");
                    wait(60 * 1000);
                }
            }
        } catch (Exception e) {
            Log.w("RdioAPI", "Error waiting for app connection. " + e);
        }
    }

    protected final String getPlaybackToken(String key, String secret) {
        // Stays null when no connection was made or the remote call throws.
        String playbackToken = null;
        waitForConnection();
        if (connected) {
            try {
                playbackToken = service.getPlaybackToken(key, secret);
            } catch (Exception e) {
                Log.w("RdioAPI", "Could not communicate with Rdio App. " + e);
            }
        }
        return playbackToken;
    }

    protected final void bind() {
        // Cleared first so that if bindService throws, bound stays false and waitForConnection
        // will not block.
        bound = false;
        try {
            bound = context.bindService(new Intent(IRdioService.class.getName()), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("RdioAPI", "Exception connecting to Rdio service");
        }
        Log.i("RdioAPI", "Sent bind request");
    }

    protected final void unbind() {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e("RdioAPI", "Exception disconnecting to Rdio service. " + e);
        }
    }

    protected final Rdio.SubscriptionType getSubscriptionType() {
        int subscriptionType = -1;
        waitForConnection();

        Rdio.SubscriptionType convertedType;
        if (!connected) {
            convertedType = Rdio.SubscriptionType.ANONYMOUS;
        } else {
            // Detect subscription type via the service
            try {
                subscriptionType = service.getUserSubscriptionType();
            } catch (Exception e) {
                Log.w("RdioAPI", "Could not communicate with Rdio App. " + e);
            }
            // Starting from ANONYMOUS means an unknown code, or the -1 left by a failed call, maps
            // to ANONYMOUS; for example a code of 3 gives UNLIMITED.
            convertedType = Rdio.SubscriptionType.ANONYMOUS;
            switch (subscriptionType) {
                case 0:
                    convertedType = Rdio.SubscriptionType.NONE;
                    break;
                case 1:
                    convertedType = Rdio.SubscriptionType.IN_TRIAL;
                    break;
                case 2:
                    convertedType = Rdio.SubscriptionType.WEB_ONLY;
                    break;
                case 3:
                    convertedType = Rdio.SubscriptionType.UNLIMITED;
                    break;
            }
        }
        return convertedType;
    }
}
