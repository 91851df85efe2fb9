/*
 * Handles the bind callbacks for RdioServiceConnector. Each callback stores or clears the service
 * interface, then updates connected and bound under the connector's monitor and notifies it, which
 * wakes a thread blocked in waitForConnection.
 */
package com.cyvonix.android.api.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.cyvonix.android.api.services.IRdioService;

final class RdioServiceConnection implements ServiceConnection {
    private RdioServiceConnector connector;

    RdioServiceConnection(RdioServiceConnector parent) {
        this.connector = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Obtain the Rdio service interface from the binder
        this.connector.service = IRdioService.Stub.asInterface(service);
        Log.i("RdioAPI", "App service connection established");
        // release any waiters for the connection
        synchronized (this.connector) {
            this.connector.connected = true;
            this.connector.bound = false;
            this.connector.notify();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.connector.service = null;
        Log.i("RdioAPI", "Disconnected");
        // release any waiters for the connection
        synchronized (this.connector) {
            // With both flags false, a later getPlaybackToken or getSubscriptionType skips the
            // wait and the remote call.
            this.connector.bound = false;
            this.connector.connected = false;
            this.connector.notify();
        }
    }
}
