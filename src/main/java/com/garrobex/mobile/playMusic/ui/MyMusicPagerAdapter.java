/*
 * Supplies the five pages of a ViewPager, each built by its own list manager, and starts that
 * manager's query when its page is selected. The pager creates views on demand through
 * instantiateItem and removes them through destroyItem. The page key is the View itself, which is
 * why isViewFromObject compares identity. Loading data is separate from building views: the
 * hosting activity calls onPageSelected to run a query, so a page can be built before its data is
 * requested. All five managers are created once in the constructor and reused each time the pager
 * rebuilds a page.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class MyMusicPagerAdapter extends PagerAdapter {

    /**
     * These indices are also used by the activity's tab click listeners. Note that genre is 3 and
     * playlist is 4.
     */
    public static final int TAB_INDEX_ARTIST = 0;
    public static final int TAB_INDEX_ALBUM = 1;
    public static final int TAB_INDEX_SONG = 2;
    public static final int TAB_INDEX_GENRE = 3;
    public static final int TAB_INDEX_PLAYLIST = 4;
    /**
     * Returned by getCount. Positions 0 to 4 each match one case in both switches below.
     */
    public static final int NUM_TABS = 5;

    private ArtistListManager artistListManager;
    private AlbumListManager albumListManager;
    private SongListManager songListManager;
    private PlayListListManager playListListManager;
    private GenresListManager genreListManager;
    /**
     * -1 means no page has been selected yet. After each selection it holds that position.
     */
    private int currentPageIndex =-1;

    public MyMusicPagerAdapter(Context ctx) {
        artistListManager = new ArtistListManager(ctx);
        albumListManager = new AlbumListManager(ctx);
        songListManager = new SongListManager(ctx);
        playListListManager = new PlayListListManager(ctx);
        genreListManager = new GenresListManager(ctx);
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        Log.d("TestVP","initiate "+position);
        // The returned View is the object the pager later passes to destroyItem and
        // isViewFromObject.
        View pagerView = instantiateViewAtPosition(position);
        ((ViewPager)pager).addView(pagerView, 0);
        return pagerView;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object object) {
        Log.d("TestVP","destroy "+position);
        ((ViewPager)pager).removeView((View)object);
    }

    @Override
    public int getCount() {
        return NUM_TABS;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * Not the pager's listener callback: the activity forwards its own onPageSelected here and
     * also calls this directly in onCreate. Each call reruns the query, even when the same page is
     * selected again.
     */
    void onPageSelected(int position){

        Log.d("TestVP","Selected "+position);

        if(currentPageIndex != -1 && currentPageIndex != position)
        {

        }

        switch (position) {
            case TAB_INDEX_ARTIST:
                artistListManager.startArtistQuery();
                break;
            case TAB_INDEX_ALBUM:
                albumListManager.startAlbumQuery();
                break;
            case TAB_INDEX_SONG:
                songListManager.startSongsQuery();
                break;
            case TAB_INDEX_PLAYLIST:
                playListListManager.startPlayListQuery();
                break;
            case TAB_INDEX_GENRE:
                genreListManager.startGenreQuery();
                break;
            default:
                break;
        }
        currentPageIndex = position;
    }

    /**
     * Builds the page's View through its manager and returns null for any position without a case.
     */
    private View instantiateViewAtPosition(int position) {

        View retView = null;

        switch (position) {
            case TAB_INDEX_ARTIST:
                retView = artistListManager.buildArtistView();
                break;
            case TAB_INDEX_ALBUM:
                retView = albumListManager.buildAlbumView();
                break;
            case TAB_INDEX_SONG:
                retView = songListManager.buildSongsView();
                break;
            case TAB_INDEX_PLAYLIST:
                retView = playListListManager.buildPlayListListView();
                break;
            case TAB_INDEX_GENRE:
                retView = genreListManager.buildGenresListView();
                break;
        }

        return retView;
    }

    /**
     * Forwards only to the song list manager. The activity calls it when playback becomes ready.
     */
    public void displayOrRemoveSongListPointer(){
        songListManager.displayOrRemovePointer();
    }

}
