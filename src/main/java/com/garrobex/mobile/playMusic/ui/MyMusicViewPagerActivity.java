/*
 * Hosts the on-device music browser. It combines a five-page ViewPager driven by
 * MyMusicPagerAdapter, a row of TextView tabs that both set and mirror the current page, and a
 * media banner with a sliding now-playing drawer tied to the player service from PlayerActivity. A
 * tab tap sets the pager's item; the pager's onPageSelected callback then forwards to the adapter,
 * which runs that page's query, and moves the tab underline. Playback callbacks from the
 * superclass show or hide the banner and drawer, and they reach the drawer only while it is open.
 */
package com.garrobex.mobile.playMusic.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;

public class MyMusicViewPagerActivity extends PlayerActivity implements ViewPager.OnPageChangeListener {
    private MediaBannerView mMediaBannerView;
    private ViewPager mViewpager;
    private TextView mTVArtist,mTVAlbum, mTVSong, mTVPlayList,mTVGenre;
    private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
    private NowPlayingInfo mNowPlayingInfo;
    private MyMusicPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mymusic);

        mNowPlayingSlidingDrawer = findViewById(R.id.media_drawer);
        // onPlayerServiceBound hands the service to this drawer and to the banner again once
        // binding completes.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mViewpager = findViewById(R.id.viewpager_mymusic);
        mPagerAdapter = new MyMusicPagerAdapter(this);
        mViewpager.setAdapter(mPagerAdapter);
        mViewpager.setOnPageChangeListener(this);
        mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_ARTIST);
        // Called directly because setting the pager to the item it already shows fires no
        // page-change callback. Without this call the first page would run no query.
        mPagerAdapter.onPageSelected(MyMusicPagerAdapter.TAB_INDEX_ARTIST);

        mTVArtist = findViewById(R.id.tabArtist);
        mTVAlbum = findViewById(R.id.tabAlbum);
        mTVSong =  findViewById(R.id.tabSong);
        mTVPlayList = findViewById(R.id.tabPlayList);
        mTVGenre = findViewById(R.id.tabGenre);

        TitleBarView titleBar = findViewById(R.id.mymusic_title);
        titleBar.hideAllTabs();
        titleBar.showArrowWithScreenName(R.drawable.icon_header_music, R.string.my_music, false);

        mMediaBannerView = findViewById(R.id.mymusic_banner);
        mMediaBannerView.setPlayerService(mPlayerService);
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNowPlayingSlidingDrawer.isOpened()) {
                    mNowPlayingSlidingDrawer.close();
                } else {
                    mNowPlayingSlidingDrawer.open();
                }
            }

        });
        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchShareActivity();
            }
        });
        mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mPlayerService.isPlaying()) {
                        mPlayerService.pause();
                    } else {
                        mPlayerService.play();
                    }
                    // Runs only when the toggle did not throw, so after a failure the button keeps
                    // its previous state.
                    mMediaBannerView.updatePlayPause();
                } catch (Exception e) {
                    // playback toggle failures are ignored
                }
            }
        });

        // Must come after the five tab TextViews are looked up, because setTabIndicator uses all
        // of them.
        setTabIndicator(MyMusicPagerAdapter.TAB_INDEX_ARTIST);
        setTabClickListeners();
    }

    /**
     * Each tab only moves the pager. The query and the indicator follow through the pager's
     * onPageSelected callback.
     */
    private void setTabClickListeners() {
        mTVArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_ARTIST);
            }
        });
        mTVAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_ALBUM);
            }
        });
        mTVSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_SONG);
            }
        });
        mTVGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_GENRE);
            }
        });
        mTVPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(MyMusicPagerAdapter.TAB_INDEX_PLAYLIST);
            }
        });

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the banner only when music is loaded, now-playing data exists and the player is
        // playing or paused. Unlike onPlayerServiceBound, it leaves the drawer's visibility
        // unchanged.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null) {

            if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())
                mMediaBannerView.showMediaBanner();
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Pager callback for both swipes and tab taps, which keeps queries and indicator in one path.
     */
    @Override
    public void onPageSelected(int position) {
        mPagerAdapter.onPageSelected(position);
        setTabIndicator(position);
    }

    /**
     * Clears the bottom drawable on all five tabs, then puts the active bar under the tab matching
     * position. Any other position leaves every tab unmarked.
     */
    private void setTabIndicator(int position)
    {
        mTVArtist.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        mTVAlbum.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        mTVSong.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        mTVPlayList.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        mTVGenre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        switch (position) {
            case MyMusicPagerAdapter.TAB_INDEX_ARTIST:
                mTVArtist.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_active_bar);
                break;
            case MyMusicPagerAdapter.TAB_INDEX_ALBUM:
                mTVAlbum.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_active_bar);
                break;
            case MyMusicPagerAdapter.TAB_INDEX_SONG:
                mTVSong.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_active_bar);
                break;
            case MyMusicPagerAdapter.TAB_INDEX_GENRE:
                mTVGenre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_active_bar);
                break;
            case MyMusicPagerAdapter.TAB_INDEX_PLAYLIST:
                mTVPlayList.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_active_bar);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPlayerServiceBound() {

        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mMediaBannerView.setPlayerService(mPlayerService);

        // The drawer refreshes its own state only while open.
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlayerServiceBound();
        }

        //try to show banner on start up
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // Same conditions as onResume, but here the drawer is also made visible alongside the
        // banner.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null) {
            if (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused()) {
                mMediaBannerView.showMediaBanner();
                mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onMediaStateChanged(String line) {
        mMediaBannerView.setNowPlayingLable(line);
    }

    @Override
    protected void onReadyToPlay() {
        // Unlike onResume, this shows the banner and drawer without checking whether music is
        // loaded or playing, then lets the song list update its pointer.
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onReadyToPlay();
        }
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
        }

        mPagerAdapter.displayOrRemoveSongListPointer();
    }

    @Override
    protected void onPlaybackComplete() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlaybackComplete();
        }
        // Hides the banner and removes the drawer from layout together, undoing what onReadyToPlay
        // showed.
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPaused() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPaused();
        }

    }

    @Override
    protected void onPlaybackProgress() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlaybackProgress();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = false;

        // Consumes only the first BACK event while the drawer is open, closing it. Key repeats and
        // all other keys go to the superclass.
        if(mNowPlayingSlidingDrawer.isOpened() && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            mNowPlayingSlidingDrawer.close();
            retVal = true;
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }
}
