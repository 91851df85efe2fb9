package com.garrobex.mobile.playMusic.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.service.MediaPlaybackService;

import java.util.HashMap;

/**
 * Keeps the connection to MediaPlaybackService that the screens share, and answers the player
 * questions they ask. While no screen is bound, the player counts as not loaded, not playing and
 * not paused.
 */
public class MusicUtils
{
    private static IMediaPlaybackService sService = null;

    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /**
     * Keeps the shared service reference current and passes the connection events on to the
     * screen's own connection.
     */
    private static class ServiceBinder implements ServiceConnection
    {
        private ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback)
        {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null)
            {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (mCallback != null)
            {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    /**
     * Starts the service, so playback outlives the screens, and binds the context to it. Undo with
     * unbindFromService(context).
     */
    public static boolean bindToService(Context context, ServiceConnection callback)
    {
        context.startService(new Intent(context, MediaPlaybackService.class));
        ServiceBinder binder = new ServiceBinder(callback);
        if (context.bindService(new Intent(context, MediaPlaybackService.class), binder, 0))
        {
            sConnectionMap.put(context, binder);
            return true;
        }
        return false;
    }

    /**
     * When the last bound context lets go, the shared service reference is dropped.
     */
    public static void unbindFromService(Context context)
    {
        ServiceBinder binder = sConnectionMap.remove(context);
        if (binder == null)
        {
            return;
        }

        context.unbindService(binder);
        if (sConnectionMap.isEmpty())
        {
            sService = null;
        }
    }

    /**
     * Returns the shared NowPlayingInfo. While a song is selected and the service has a song
     * open, the song fields are first refreshed from the service, since it moves through its list
     * on its own (next, previous, end of track). Otherwise, and for stations, the info is returned
     * as the screens set it.
     */
    public static NowPlayingInfo updateNowPlayingData()
    {
        NowPlayingInfo nowPlayingInfo = NowPlayingInfo.getNowPlayingInfo();

        if (sService != null)
        {
            try
            {
                if (nowPlayingInfo.getInfoType() == NowPlayingInfo.INFO_TYPE_SONG
                        && sService.getNowPlayingType() == NowPlayingInfo.INFO_TYPE_SONG
                        && sService.getPath() != null)
                {
                    nowPlayingInfo.setSourceType((byte) sService.getSourceId());
                    nowPlayingInfo.setSongName(sService.getTrackName());
                    nowPlayingInfo.setArtistName(sService.getArtistName());
                    nowPlayingInfo.setAlbumName(sService.getAlbumName());
                    nowPlayingInfo.setPosterId(sService.getPosterId());
                    nowPlayingInfo.setPosterUrl(sService.getPosterUrl());
                }
            }
            catch (RemoteException e)
            {
            }
        }

        return nowPlayingInfo;
    }

    /**
     * True once the service has a track or stream open; stop() closes it.
     */
    public static boolean isMusicLoaded()
    {
        if (sService != null)
        {
            try
            {
                return sService.getPath() != null;
            }
            catch (RemoteException e)
            {
            }
        }
        return false;
    }

    public static boolean isPlayerPlaying()
    {
        if (sService != null)
        {
            try
            {
                return sService.isPlaying();
            }
            catch (RemoteException e)
            {
            }
        }
        return false;
    }

    public static boolean isPlayerPaused()
    {
        if (sService != null)
        {
            try
            {
                return sService.isPaused();
            }
            catch (RemoteException e)
            {
            }
        }
        return false;
    }
}
