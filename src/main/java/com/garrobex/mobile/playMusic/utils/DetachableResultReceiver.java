package com.garrobex.mobile.playMusic.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * A ResultReceiver that forwards each result to a Receiver that can be attached and detached, so
 * a request started by one activity instance can report to the next one after a configuration
 * change. Results that arrive while no Receiver is attached are dropped.
 */
public class DetachableResultReceiver extends ResultReceiver
{
    private static final String TAG = "DetachableResultReceiver";

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler)
    {
        super(handler);
    }

    public void clearReceiver()
    {
        mReceiver = null;
    }

    public void setReceiver(Receiver receiver)
    {
        mReceiver = receiver;
    }

    public interface Receiver
    {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        if (mReceiver != null)
        {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
        else
        {
            Log.w(TAG, "Dropping result on floor for code " + resultCode + ": " + resultData);
        }
    }
}
