/*
 * Pager adapter for the five-tab main screen. It creates one view object per tab up front and
 * keeps them for its whole life; instantiateItem asks the matching object to build a fresh View
 * and adds it to the pager, and destroyItem removes that View again. The activity forwards page
 * selection, state saving and restoring, feed clicks and player-service binding by position. Only
 * the feed view receives the player service, item clicks and saved state; the other tabs are built
 * and notified of selection only.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;

public class PlayMainPagerAdapter extends PagerAdapter 
{
  /**
   * These values are both page positions and switch keys, so they must run from 0 to NUM_TABS - 1
   * in the order the pages appear.
   */
  public static final int TAB_INDEX_MUSIC_SRC = 0;
  public static final int TAB_INDEX_FEED      = 1;
  public static final int TAB_INDEX_PLAY_GRID = 2;
  public static final int TAB_INDEX_NEWS      = 3;
  public static final int TAB_INDEX_PROFILE   = 4;

  public static final int NUM_TABS = 5;

  private MusicSourcesView  mMusicSourcesView;
  private PlayGridView      mPlayGridView;
  private FeedView          mFeedView;
  private NewsView          mNewsView;
  private ProfileView       mProfileView;

  public FeedView getFeedView() { return mFeedView; }

  /**
   * playerService may still be unbound when this runs; setPlayerService passes the bound one to
   * the feed view later.
   */
  public PlayMainPagerAdapter(Context ctx, IMediaPlaybackService playerService)
  {
    mMusicSourcesView = new MusicSourcesView(ctx);
    mFeedView = new FeedView(ctx, playerService);
    mPlayGridView = new PlayGridView(ctx);
    mNewsView = new NewsView(ctx);
    mProfileView = new ProfileView(ctx);
  }

  @Override
  public Object instantiateItem(ViewGroup pager, int position) 
  {
    // The tab object builds a new View on every instantiation, so a page destroyed after scrolling
    // away is rebuilt when it comes back into range.
    View pagerView =  instantiateViewAtPosition(position);
    ((ViewPager)pager).addView(pagerView, 0);
    return pagerView;
  }

  @Override
  public void destroyItem(ViewGroup pager, int position, Object object) 
  {
    ((ViewPager)pager).removeView((View)object);
  }

  /**
   * Returns null for a position that matches no tab constant.
   */
  private View instantiateViewAtPosition(int position)
  {
    View retView = null;

    switch(position)
    {
    case TAB_INDEX_MUSIC_SRC:
      retView = mMusicSourcesView.buildView();
      break;

    case TAB_INDEX_FEED:
      retView = mFeedView.buildView();
      break;

    case TAB_INDEX_PLAY_GRID:
      retView = mPlayGridView.buildView();
      break;

    case TAB_INDEX_NEWS:
      retView = mNewsView.buildView();
      break;

    case TAB_INDEX_PROFILE:
      retView = mProfileView.buildView(); 
      break;
    }

    return retView;
  }

  // Notify view selected
  void onPageSelected(int position)
  {
    // The activity also calls this from onResume with its stored position, which is -1 before any
    // page was accepted; -1 matches no case, so nothing is notified.
    switch(position)
    {
    case TAB_INDEX_MUSIC_SRC:
      mMusicSourcesView.onViewSelected();
      break;

    case TAB_INDEX_FEED:
      mFeedView.onViewSelected();
      break;

    case TAB_INDEX_PLAY_GRID:
      mPlayGridView.onViewSelected();
      break;

    case TAB_INDEX_NEWS:
      mNewsView.onViewSelected();
      break;

    case TAB_INDEX_PROFILE:
      mProfileView.onViewSelected(); 
      break;
    }
  }

  // Basics of Adapter contract... return views count and
  // validate the view
  @Override
  public int getCount() 
  {
    return NUM_TABS;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) 
  {
    // instantiateItem returns the page View itself as the key object, so identity comparison is
    // enough.
    return view == object;
  }

  // Handle click on item in feed view
  public void feedItemClicked(View v)
  {
    mFeedView.feedItemOnClickHandler(v);
  }

  // Called once the service is connected
  public void setPlayerService(IMediaPlaybackService playerService)
  {
    mFeedView.setPlayerService(playerService);
  }

  // Lets the feed view save its state
  protected void onSaveInstanceState(int position, Bundle outState) 
  {
    // Only the feed tab has state to keep; every other position, including -1, leaves the bundle
    // untouched.
    switch(position)
    {
    case TAB_INDEX_MUSIC_SRC:
      break;

    case TAB_INDEX_FEED:
      mFeedView.onSaveInstanceState(outState);
      break;

    case TAB_INDEX_PLAY_GRID:
      break;

    case TAB_INDEX_NEWS:
      break;

    case TAB_INDEX_PROFILE:
      break;
    }
  }

  // Lets the feed view restore its state
  protected void onRestoreInstanceState(int position, Bundle savedInstanceState) 
  {
    // Restore UI state from the savedInstanceState.
    // This bundle has also been passed to onCreate.
    switch(position)
    {
    case TAB_INDEX_MUSIC_SRC:
      break;

    case TAB_INDEX_FEED:
      mFeedView.onRestoreInstanceState(savedInstanceState);
      break;

    case TAB_INDEX_PLAY_GRID:
      break;

    case TAB_INDEX_NEWS:
      break;

    case TAB_INDEX_PROFILE:
      break;
    }    
  }
}
