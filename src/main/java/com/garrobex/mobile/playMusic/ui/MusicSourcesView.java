/*
 * Shows a list of music sources and opens a matching screen when a row is tapped, while keeping
 * that list in step with configuration data sent back by a background sync service. buildView
 * inflates the layout once and fills the adapter from Globals. onViewSelected asks ServiceHelper
 * for the locally stored configuration, and the answer comes back through mReceiver into
 * onReceiveResult. A local answer refreshes the list and may start a remote request, whose answer
 * refreshes the list again. mSupportedSourceMap lives as long as this object, so an id admitted
 * once stays admitted.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;
import com.garrobex.mobile.playMusic.data.MusicSourceConfig;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicSourcesView implements DetachableResultReceiver.Receiver {
    private static final String LOG_TAG = MusicSourcesView.class.getSimpleName();
    private Context mContext;
    private View mMusicSourcesView;
    private ListView mMusicListView;
    private MusicListAdapter mMusicListAdapter;
    /**
     * Ids of sources allowed on this device's API level. It is filled from the adapter's current
     * list, and from the new list when the adapter has none. Nothing here removes entries, so it
     * only grows.
     */
    private HashMap<String, String> mSupportedSourceMap;

    /**
     * Passed to every ServiceHelper request so that results come back to onReceiveResult.
     */
    public DetachableResultReceiver mReceiver;

    public MusicSourcesView(Context ctx) {
        mContext = ctx;
        // new Handler() binds delivery to the constructing thread's Looper, so this object must be
        // created on a thread that has one, normally the UI thread.
        mReceiver =  new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
    }

    /**
     * Inflates and wires the view on the first call only; later calls return the cached View.
     * mContext must be an Activity because of the casts below.
     */
    public View buildView() {
        if(mMusicSourcesView != null)
            return mMusicSourcesView;

        mMusicSourcesView = LayoutInflater.from(mContext).inflate(R.layout.view_music_sources, null);

        mMusicListView = mMusicSourcesView.findViewById(android.R.id.list);
        // Positions count the header added below, so adapter item n sits at list position n+1, and
        // item 0 is at position 1.
        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list has a header row, so shift the position back by one
                MusicSource source = (MusicSource) mMusicListAdapter.getItem(position - 1);
                displayDataForSelectedSource(source);
            }
        });

        ArrayList<MusicSource> musicSources = Globals.getMusicSources();
        mMusicListAdapter = new MusicListAdapter((Activity)mContext, musicSources);

        View header = ((Activity)mContext).getLayoutInflater().inflate(R.layout.music_cell_header, null);
        // Passing false for isSelectable keeps the header from firing clicks, so the click handler
        // never sees position 0 and never asks for item -1.
        mMusicListView.addHeaderView(header,null,false);

        mMusicListView.setAdapter(mMusicListAdapter);
        return mMusicSourcesView;
    }

    public void onViewSelected() {
        // Starts the refresh chain. The answer arrives in onReceiveResult with METHOD_ID set to
        // REQUEST_LOCAL_MUSIC_SOURCES.
        ServiceHelper.getServiceHelper(mContext).requestLocalMusicSources(mReceiver);
    }

    private void displayDataForSelectedSource(MusicSource source) {
        if(source == null) return;

        // Routes on the source code. For example, a code of 3 goes to onMp3OfTheDay, while a code
        // with no case, such as 6, does nothing.
        switch(source.getSource()) {
            case 1:
                onLocal(source);
                break;
            case 2:
                onStreaming(source);
                break;
            case 3:
                onMp3OfTheDay(source);
                break;
            case 4:
                onSXSWTracks(source);
                break;
            case 5:
                onCDLP(source);
                break;
            case 8:
                onShoutcast(source);
                break;
            case 7:
                onGraceNote(source);
                break;
        }
    }


    /**
     * Sends only the display name, with no SOURCE_TYPE extra. The result goes to the hosting
     * Activity's onActivityResult under request code Constants.MUSIC_SOURCE.
     */
    private void onLocal(MusicSource source) {
        Intent i = new Intent(mContext, MyMusicViewPagerActivity.class);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from My Phone");
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }

    private void onMp3OfTheDay(MusicSource source) {
        Intent i = new Intent(mContext, SongListActivity.class);
        // Stored as a byte equal to this source's case value, so the receiving screen must read it
        // with getByteExtra. Reading it as an int would return the default.
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 3);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from MP3OTD");
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }

    private void onSXSWTracks(MusicSource source) {
        Intent i = new Intent(mContext, SongListActivity.class);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 4);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from SWSX");
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }

    private void onCDLP(MusicSource source) {
        Intent i = new Intent(mContext, AlbumListActivity.class);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from CDLP");
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }

    /**
     * The only handler that uses startActivity rather than startActivityForResult. The
     * "musicSource" extra holds either the override URL from Globals or the MusicSource itself, so
     * the receiver has to accept both under one key.
     */
    private void onStreaming(MusicSource musicSource) {
        Intent i = new Intent(mContext, BrowseLiveVideosActivity.class);
        if(Globals.isLiveVideoOverriden())
            i.putExtra("musicSource", Globals.getLiveVideoUrl());
        else
            i.putExtra("musicSource", musicSource);
        ((Activity)mContext).startActivity(i);

        MetricsApplication.pageview("Music from Live Streaming");
    }

    private void onGraceNote(MusicSource source) {
        Intent i = new Intent(mContext, GraceNoteActivity.class);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 7);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("GraceNote Tapped");
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }

    /**
     * Sends SOURCE_TYPE 0 instead of its case value 8, adds no display name and records no
     * pageview.
     */
    private void onShoutcast(MusicSource source) {
        Intent i = new Intent(mContext, ShoutcastExplorerActivity.class);
        i.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 0);
        ((Activity)mContext).startActivityForResult(i,Constants.MUSIC_SOURCE);
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only STATUS_FINISHED is handled; any other result code is ignored.
        switch (resultCode) {
            case SyncService.STATUS_FINISHED:
                int id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
                switch(id) {
                    case SyncService.REQUEST_LOCAL_MUSIC_SOURCES:
                        // Only the local answer can trigger a remote request. The remote answer
                        // just updates the list, so the chain ends after one round trip.
                        long refreshRate = updateMusicSources(resultData);
                        requestRemoteMusicSourcesConfigIfNeeded(refreshRate);
                        break;
                    case SyncService.REQUEST_REMOTE_MUSIC_SOURCES:
                        updateMusicSources(resultData);
                        break;
                }
                break;
        }
    }

    private void requestRemoteMusicSourcesConfigIfNeeded(long refreshRate) {

        //check how old was the config refresh
        long configRefreshedOn = PreferenceStore.getConfigRefreshedOn(mContext);
        String configLastUrl = PreferenceStore.getConfigLastUrl(mContext);

        // Refetches when the config URL differs from the one last stored (compared
        // case-insensitively) or the stored timestamp is older than refreshRate. Example:
        // refreshed at 1,000,000 ms with refreshRate 3,600,000 and now 4,700,000 gives an age of
        // 3,700,000, which is more than 3,600,000, so a request is sent. When refreshRate is 0,
        // any elapsed time triggers a request.
        if(!StringUtil.equalsIgnoreCase(configLastUrl, Globals.getConfigFileUrl()) || System.currentTimeMillis() - configRefreshedOn > refreshRate) {
            if(Logger.D)
                Logger.d(LOG_TAG, "Music Config requested refreshRate=" + refreshRate + "(ms)");
            ServiceHelper.getServiceHelper(mContext).requestRemoteMusicSources(mReceiver);
        } else {
            if(Logger.D)
                Logger.d(LOG_TAG, "Music Config no refresh required refreshRate=" + refreshRate + "(ms)");
        }
    }

    /**
     * Returns the config's refresh interval in ms. It returns 0 and leaves the list untouched when
     * the bundle holds an error or no "data" parcelable. mMusicListAdapter is used without a
     * check, so buildView must run before any result arrives.
     */
    private long updateMusicSources(Bundle resultData) {
        //check if there is data
        long refreshRate = 0;
        ErrorData errData = ErrorData.createFromBundle(resultData);
        if(errData == null) {
            MusicSourceConfig musicSourcesConfig = (MusicSourceConfig) resultData.getParcelable("data");
            if (musicSourcesConfig != null) {
                refreshRate = musicSourcesConfig.getRefreshRateMS();
                ArrayList<MusicSource> newSources  = musicSourcesConfig.getMusicSources();

                //populate the source with supported API version sources
                if (mSupportedSourceMap == null)
                    mSupportedSourceMap = new HashMap<>();

                List<MusicSource> prevSources = mMusicListAdapter.getMusicSource();
                // On the first result the adapter may have no list, and the new sources then serve
                // as their own reference list.
                if(prevSources == null) prevSources = newSources;

                for (MusicSource source : prevSources) {
                    // A minApi of 0 means no minimum. Otherwise the source counts only when
                    // SDK_INT is at least minApi.
                    if (source.getMinApi() != 0) {
                        if (Build.VERSION.SDK_INT < source.getMinApi())
                            continue;
                    }
                    mSupportedSourceMap.put(source.getId(), source.getId());
                }

                ArrayList<MusicSource> musicSources = new ArrayList<>();
                // Keeps only new sources whose id is already in the map. Example: on an API 26
                // device the adapter holds A (minApi 0) and B (minApi 30), so the map gets A. A
                // new config of A, B and C then yields [A]. A new source with a duplicate id is
                // kept once for each occurrence.
                for (MusicSource source : newSources) {
                    if (mSupportedSourceMap.get(source.getId()) != null)
                        musicSources.add(source);
                }
                //applying these sources to our static variable
                Globals.setMusicSources(musicSources);
                // The adapter's list becomes prevSources for the next result, so the filtering
                // carries over from one result to the next.
                mMusicListAdapter.setMusicSource(musicSources);
            }
        }
        return refreshRate;
    }

}
