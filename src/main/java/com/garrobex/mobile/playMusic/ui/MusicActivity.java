/*
 * Screen that lists the available music sources and opens a matching screen when one is tapped. A
 * State object holding a result receiver is kept across configuration changes, so results from the
 * sync service reach whichever instance is current. Each resume asks the service for the local
 * source list; when that result arrives the list is filtered and shown, and a remote config
 * refresh is requested if the config URL changed or its refresh interval has passed. Player
 * callbacks from the base activity drive the title bar spinner and the now-playing banner.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicActivity extends PlayerActivity {

    private static final String LOG_TAG = MusicActivity.class.getSimpleName();

    /**
     * Passed from one activity instance to the next through onRetainNonConfigurationInstance. The
     * Handler is created on the thread that builds the State, which is the UI thread in onCreate.
     */
    private static class State {
        public DetachableResultReceiver mReceiver;

        public State() {
            super();
            mReceiver = new DetachableResultReceiver(new Handler());
        }
    }

    private NowPlayingInfo mNowPlayingInfo;
    private TitleBarView mTitleBarView;
    private ListView mMusicListView;
    private MusicListAdapter mMusicListAdapter;
    private MediaBannerView mMediaBannerView;
    /**
     * Used as a set of source ids; it is created on first use and only grows for the life of this
     * activity instance.
     */
    private HashMap<String, String> mSupportedSourceMap;
    private State mState;

    @Override
    protected void onPlayerServiceBound() {
        // set up initial state of the media banner
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // The banner is shown only when music is loaded, now-playing data exists, and the player
        // is playing or paused.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && (mMediaBannerView != null)) {
            if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
                mMediaBannerView.showMediaBanner();
            }
        }
    }

    @Override
    protected void onPlaybackProgress() {
        // show spinner on title bar
        mTitleBarView.showSpinner();
    }

    @Override
    protected void onReadyToPlay() {
        // Hides the spinner that onPlaybackProgress showed.
        mTitleBarView.hideSpinner();
        // update now playing data
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            mMediaBannerView.showMediaBanner();
        }
    }

    @Override
    protected void onPlaybackComplete() {
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ACTFLOW", "onCreate for : " + getClass().getName());

        // Reusing the retained State keeps the same receiver across a rotation; a new one is made
        // only on a fresh start.
        mState = (State) getLastNonConfigurationInstance();
        if (mState==null){
            mState = new State();
        }
        
        // Re-attaches this instance; onRetainNonConfigurationInstance and onDestroy detach it
        // again.
        mState.mReceiver.setReceiver(this);
        
        // initialize the selected tab in the bottom navigation, so we are sure
        // who is
        // active
        Globals.setSelectedTab(Constants.MUSIC_TAB); // Music is index 1

        setContentView(R.layout.activity_music);

        mNowPlayingInfo = MusicUtils.updateNowPlayingData();

        mMusicListView = (ListView) findViewById(android.R.id.list);
        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // positions are offset by the list header
                MusicSource source = (MusicSource) mMusicListAdapter.getItem(position - 1);
                // getItem returns null when the index equals the list size, and
                // displayDataForSelectedSource ignores null.
                displayDataForSelectedSource(source);
            }
        });

        // setup action bar
        mTitleBarView = (TitleBarView) findViewById(R.id.title_container);
        // Makes this title bar reachable from other code through a static field.
        Globals.sTitleBarView = mTitleBarView;

        // setup media banner
        mMediaBannerView = (MediaBannerView) findViewById(R.id.media_banner_container);
        // add click listeners
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPlayerActivity();
            }
        });
        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchShareActivity();
            }
        });

        // The list starts with the sources already held in Globals and is replaced when
        // updateMusicSources runs.
        ArrayList<MusicSource> musicSources = Globals.getMusicSources();
        mMusicListAdapter = new MusicListAdapter(this, musicSources);

        View header = (View) getLayoutInflater().inflate(R.layout.music_cell_header, null);

        // The header is added before setAdapter and marked not selectable, so taps on it produce
        // no item click and item positions start at 1.
        mMusicListView.addHeaderView(header, null, false);
        mMusicListView.setAdapter(mMusicListAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The banner is hidden first and shown again only if playback is still active, so it
        // matches the player after returning from another screen.
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
            // update now playing data
            mNowPlayingInfo = MusicUtils.updateNowPlayingData();
            if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && (mMediaBannerView != null)) {
                if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
                    mMediaBannerView.showMediaBanner();
                }
            }

            // Runs on every resume; the reply comes back through onReceiveResult with the local
            // method id.
            ServiceHelper.getServiceHelper(this).requestLocalMusicSources(mState.mReceiver);

        }

    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches this instance before the State is handed to the next one, which attaches itself
        // in onCreate.
        if (mState != null && mState.mReceiver!=null){
            mState.mReceiver.clearReceiver();
        }
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Only STATUS_FINISHED results are acted on, and the method id in the bundle tells a local
        // result from a remote one. A local result may trigger a remote request, while a remote
        // result only updates the list, so one local reply leads to at most one remote request.
        switch (resultCode) {
            case SyncService.STATUS_FINISHED:
                int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
                switch (type) {
                    case SyncService.REQUEST_LOCAL_MUSIC_SOURCES:
                        long refreshRate = updateMusicSources(resultData);
                        requestRemoteMusicSourcesConfigIfNeeded(refreshRate);
                        break;
                    case SyncService.REQUEST_REMOTE_MUSIC_SOURCES:
                        updateMusicSources(resultData);
                        break;
                }
            default:
               break;
        }
    }

    /**
     * Check if we need to request for a remote Music data refresh or not 
     * 1. Webserver url for the config is different from the prefstore.  
     * 2. refreshInterval timegap has expired 
     */
    private void requestRemoteMusicSourcesConfigIfNeeded(long refreshRate) {

        long configRefreshedOn = PreferenceStore.getConfigRefreshedOn(this);
        String configLastUrl = PreferenceStore.getConfigLastUrl(this);
     
        // Example: with refreshRate 3600000 ms, the same URL, and a refresh 1000000 ms ago,
        // nothing is requested; a different URL or 4000000 ms elapsed triggers a request. With
        // refreshRate 0, any time elapsed since the last refresh causes a request.
        if (StringUtil.equalsIgnoreCase(configLastUrl, Globals.getConfigFileUrl())
                && System.currentTimeMillis() - configRefreshedOn <= refreshRate) {
            if (Logger.D) {
                Logger.d(LOG_TAG, "Music Config no refresh required refreshRate=" + refreshRate + "(ms)");
            }
        } else {
            if (Logger.D) {
                Logger.d(LOG_TAG, "Music Config requested refreshRate=" + refreshRate + "(ms)");
            }
            ServiceHelper.getServiceHelper(this).requestRemoteMusicSources(mState.mReceiver);
        }
    }

    /**
     * Returns the config's refresh rate in ms, or 0 when the bundle holds an error or no config.
     */
    private long updateMusicSources(Bundle resultData) {
        long refreshRate = 0l;
        ErrorData errData = ErrorData.createFromBundle(resultData);
        if (errData == null) {
            MusicSourceConfig musicSourcesConfig = (MusicSourceConfig) resultData.getParcelable("data");
            if (musicSourcesConfig != null) {
                refreshRate = musicSourcesConfig.getRefreshRateMS();

                ArrayList<MusicSource> newSources = musicSourcesConfig.getMusicSources();
                if (mSupportedSourceMap == null) {
                    mSupportedSourceMap = new HashMap<String, String>();
                }
                // The supported set is built from the list currently in the adapter, or from the
                // new list when the adapter has none. So a new source is kept only if its id was
                // already known and allowed on this device.
                List<MusicSource> prevSources = mMusicListAdapter.getMusicSource();
                if (prevSources==null){
                    prevSources = newSources;
                }
                // identify what sources do we support currently
                for (MusicSource source : prevSources) {
                    // Example: on SDK 15, a source with minApi 16 is not added to the set, so a
                    // later source with the same id is dropped; minApi 0 means no limit.
                    if ((source.getMinApi() == 0) || (Build.VERSION.SDK_INT >= source.getMinApi())) {
                        mSupportedSourceMap.put(source.getId(), source.getId());
                    }
                }
                // 2. Now remove any music source that your app cannot handle.
                ArrayList<MusicSource> musicSources = new ArrayList<MusicSource>();
                // Now that you identified what you support, remove the rest
                for (MusicSource source : newSources) {
                    if (mSupportedSourceMap.get(source.getId()) != null) {
                        musicSources.add(source);
                    }
                }
                // Globals and the adapter are updated together, so the next onCreate starts from
                // the same filtered list.
                Globals.setMusicSources(musicSources);
                mMusicListAdapter.setMusicSource(musicSources);
            }
        }
        return refreshRate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
         * Checking and validating result if we have canceled selection. If yes,
         * we are going back to main activity. If not, we continue in current
         * activity.
         */
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Constants.MUSIC_SOURCE:
                // Only a child started with MUSIC_SOURCE that returns RESULT_OK while another tab
                // is selected makes this screen finish.
                if (Globals.getSelectedTab() != Constants.MUSIC_TAB) {

                    // we finish this activity, if any of the called activity,
                    // has fired to return to the main tab host.
                    // However, if current selected tab is indeed equal to this
                    // activity, we will just go back to main tab.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    private void displayDataForSelectedSource(MusicSource source) {
        if (source != null) {
            // Dispatches on the source code; a code with no case here does nothing. The byte
            // SOURCE_TYPE extra sent for codes 3, 4, 5 and 7 repeats the case value.
            switch (source.getSource()) {
                case 1:
                    onLocal(source);
                    break;
                case 8:
                    onShoutcast(source);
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
                case 7:
                    onGraceNote(source);
                    break;
            }
        }
    }

    /**
     * Unlike the other handlers, this one sends no SOURCE_TYPE extra, only the display name.
     */
    private void onLocal(MusicSource source) {
        Intent intent = new Intent(this, MyMusicViewPagerActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from My Phone");
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void onMp3OfTheDay(MusicSource source) {
        Intent intent = new Intent(this, SongListActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 3);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from MP3OTD");
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void onSXSWTracks(MusicSource source) {
        Intent intent = new Intent(this, SongListActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 4);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from SWSX");
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void onCDLP(MusicSource source) {
        Intent intent = new Intent(this, AlbumListActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 5);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("Music from CDLP");
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void onStreaming(MusicSource musicSource) {
        // Current playback is stopped before the new screen opens. It is started with
        // startActivity, so onActivityResult never sees it.
        stopPlayingMusic();
        // start a new activity with the streaming url
        Intent intent = new Intent(this, BrowseLiveVideosActivity.class);
        // The "musicSource" extra carries either the override URL from Globals or the MusicSource
        // itself, so the receiver must handle both types.
        if (Globals.isLiveVideoOverriden()) {
            intent.putExtra("musicSource", Globals.getLiveVideoUrl());
        } else {
            intent.putExtra("musicSource", musicSource);
        }
        startActivity(intent);
        MetricsApplication.pageview("Music from Live Streaming");
    }

    private void onGraceNote(MusicSource source) {
        Intent intent = new Intent(this, GraceNoteActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 7);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", source.getDisplayName());
        MetricsApplication.pageview("GraceNote Tapped");
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void onShoutcast(MusicSource source) {
        Intent intent = new Intent(this, ShoutcastExplorerActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 0);
        startActivityForResult(intent, Constants.MUSIC_SOURCE);
    }

    private void stopPlayingMusic() {
        // Does nothing when the player service is not bound, and any exception from it is
        // swallowed.
        if (mPlayerService != null) {
            try {
                if (mPlayerService.isPlaying()) {
                    mPlayerService.stop();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops late service results from being delivered to this destroyed
        // instance.
        if (mState != null && mState.mReceiver != null) {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();

        // Requests a 32-bit RGBA window format once the window exists.
        window.setFormat(PixelFormat.RGBA_8888);
    }
}
