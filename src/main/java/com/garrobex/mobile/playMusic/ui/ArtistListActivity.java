/*
 * Lists artists from the device MediaStore: either all external-storage artists or, when a genre
 * id is supplied, the members of that genre. The list is loaded asynchronously and the cursor is
 * handed to a list adapter. Tapping an artist opens its album list, or a song list for the
 * "<unknown>" artist, and the options menu jumps to song or album lists sorted A-Z. Player
 * callbacks from the base class keep a now-playing banner, sliding drawer and overlay in step with
 * playback. Child screens are launched with the ALBUM_LIST request code, and an OK result from any
 * of them finishes this screen with OK as well.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;

public class ArtistListActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
    /**
     * Intent extra keys read in onCreate. GENRE_ID defaults to -1, which means no genre filter.
     */
    public static final String SOURCE_NAME = "com.garrobex.mobile.playMusic.extra.SOURCE_NAME";
    public static final String GENRE_ID = "com.garrobex.mobile.playMusic.extra.GENRE_ID";
    
    private ListView                        mArtistListView;
    private CursorAdapter                   mArtistListAdapter;
    private NotifyingAsyncQueryHandler      mQueryHandler;
    private NowPlayingSlidingDrawer         mNowPlayingSlidingDrawer;
    private View                            mDummyOverlay;
    private ProgressView                    mProgressView;
    /**
     * -1 selects the all-artists query. Any other value selects the genre-members query and also
     * changes which column holds the artist id.
     */
    private Long                            mGenreId;
    private String                          mSourceName;
    private TitleBarView                    mTitleBarView;
    private NowPlayingInfo                  mNowPlayingInfo;
    private MediaBannerView                 mMediaBannerView;
    private TextView                        mSourceHeader;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A child screen launched with ALBUM_LIST that returns OK makes this activity pass OK to
        // its own caller and finish. Other request codes and cancelled results leave it open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case Constants.ALBUM_LIST:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onPlayerServiceBound()
        {
        // The now-playing snapshot is refreshed first because the condition below reads it.
        // Banner, drawer and overlay become visible only when music is loaded, track data exists,
        // and the player is playing or paused.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mMediaBannerView.setPlayerService(mPlayerService);
        if(mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPlayerServiceBound();
        if( MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null && ( MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused() ) )
            {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
            }
        }

    @Override
    protected void onPlaybackProgress()
        {
        // The spinner stays up until onReadyToPlay hides it.
        mTitleBarView.showSpinner();
        }

    @Override
    protected void onReadyToPlay()
        {
        if(mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onReadyToPlay();
        mTitleBarView.hideSpinner();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if(mMediaBannerView != null)
            {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
            }
        }

    @Override
    protected void onPlaybackComplete()
        {
        if(mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPlaybackComplete();
        // Hides banner, drawer and overlay together, reversing what onReadyToPlay shows.
        if(mMediaBannerView != null)
            {
            mMediaBannerView.hideMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.GONE);
            mDummyOverlay.setVisibility(View.GONE);
            }
        }

    @Override
    protected void onPaused()
        {
        // Forwarded only when the drawer is open; a closed drawer is not told about the pause.
        if(mNowPlayingSlidingDrawer.isOpened())
            mNowPlayingSlidingDrawer.onPaused();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_list);
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null)
        {
            mSourceName = extras.getString(SOURCE_NAME);
            // getLong returns -1 when the key is absent, which matches the no-genre value that
            // startQuery checks.
            mGenreId = Long.valueOf(extras.getLong(GENRE_ID, -1));
        }
        
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // createView must run before startQuery because the query result is delivered to the
        // adapter created there.
        createView();
                
        // The query runs off the main thread, and its result comes back through onQueryComplete on
        // this activity.
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        
        startQuery();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        
        // On resume only the banner is shown. Unlike onPlayerServiceBound, this does not change
        // drawer or overlay visibility.
        if( MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null && ( MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused() ) )
            mMediaBannerView.showMediaBanner();        
    }
    
    private void startQuery()
        {
        String[] projection = LocalQuery.PROJECTION;
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        // COLLATE LOCALIZED sorts artist names by the device locale's rules.
        String sortOrder = MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC";

        // With a genre, the query reads that genre's member rows and switches to the projection
        // whose third column carries the artist id.
        if(mGenreId.longValue() != -1)
            {
            projection = LocalGenreArtistsQuery.PROJECTION;
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", mGenreId);
            }
        // The token is -1 and there is no cookie; onQueryComplete uses neither.
        mQueryHandler.startQuery(-1, uri, projection, selection, selectionArgs, sortOrder);
        }

    private void createView()
        {
        mArtistListView = (ListView) findViewById(android.R.id.list);
        mArtistListView.setDividerHeight(0);
        mProgressView = (ProgressView) findViewById(R.id.progress_view);
        mArtistListAdapter = new ArtistListAdapter(this);
        mArtistListView.setAdapter(mArtistListAdapter);
    
        mArtistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor)mArtistListAdapter.getItem(position);
                String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                
                // The MediaStore "<unknown>" artist goes straight to a song list with its id,
                // skipping the album list.
                if (artistName.equalsIgnoreCase("<unknown>")) {
                    // In genre mode column 0 is the member's media row id, so the artist id is
                    // read from column 2. Otherwise column 0 is the artist id.
                    int artistId = mGenreId.longValue() != -1 ? cursor.getInt(LocalGenreArtistsQuery.ARTIST_ID_GENRE_MEMBER) : cursor.getInt(LocalQuery.ARTIST_ID);
                    launchSongListActivity(artistName, artistId, "Go to Song List");
                } else {
                    Intent intent = new Intent(ArtistListActivity.this, AlbumListActivity.class);
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
                    intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", artistName);
                    
                    if (mGenreId.longValue() != -1) {
                        intent.putExtra("com.garrobex.mobile.playMusic.extra.ARTIST_ID", cursor.getInt(LocalGenreArtistsQuery.ARTIST_ID_GENRE_MEMBER));
                    } else {
                        intent.putExtra("com.garrobex.mobile.playMusic.extra.ARTIST_ID", cursor.getInt(LocalQuery.ARTIST_ID));
                    }
                    
                    MetricsApplication.pageview("Go to Album List");
                    startActivityForResult(intent, Constants.ALBUM_LIST);
                }
            }
        });
    
        mTitleBarView = (TitleBarView) findViewById(R.id.artist_list_title);
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, mSourceName, true);
        // Stored in a static field, replacing whatever title bar was stored there before.
        Globals.sTitleBarView = mTitleBarView;
    
        mSourceHeader = (TextView) findViewById(R.id.source_header);
        mSourceHeader.setText(mSourceName + " " + Globals.sRes.getString(R.string.artists_a_z));
    
        mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer) findViewById(R.id.media_drawer);
        // mPlayerService is set again by onPlayerServiceBound when the service binds.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
    
        mDummyOverlay = (View) findViewById(R.id.dummyunderlay);
    
        mMediaBannerView = (MediaBannerView) findViewById(R.id.artist_media_banner);
        mMediaBannerView.setPlayerService(mPlayerService);
    
        // The media link toggles the drawer between open and closed.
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
                // updatePlayPause runs only if the toggle did not throw.
                try {
                    if (mPlayerService.isPlaying()) {
                        mPlayerService.pause();
                    } else {
                        mPlayerService.play();
                    }
                    mMediaBannerView.updatePlayPause();
                } catch (Exception e) {
                    // Failures while toggling playback are ignored
                }
            }
        });
        }

    private void updateRefreshStatus(int refreshStatus)
    {
        // The error, finished and query-complete statuses all hide the progress view; any other
        // status is ignored.
        switch(refreshStatus)
        {
            case SyncService.STATUS_ERROR:
                {
                clearEmptyView();
                break;
                }
            case SyncService.STATUS_FINISHED:
                {
                clearEmptyView();
                break;
                }
            case Constants.QUERY_COMPLETE:
                {
                clearEmptyView();
                break;
                }
            default:
                break;
        }
    }

    private void clearEmptyView()
        {
        // Hides the progress view only while it is visible, so repeated calls have no further
        // effect.
        if(mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
        }
        }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The progress view is hidden even when the cursor is null.
        updateRefreshStatus(Constants.QUERY_COMPLETE);
        
        if (cursor != null) {
            // The new cursor is managed before the swap and the old one released after it, so the
            // activity lifecycle tracks only the cursor the adapter shows. changeCursor also
            // closes the old cursor.
            startManagingCursor(cursor);
            Cursor oldCursor = mArtistListAdapter.getCursor();
            mArtistListAdapter.changeCursor(cursor);
            stopManagingCursor(oldCursor);
        }
    }
    
    // -- ACTION BAR
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each prepare, so items never accumulate.
        menu.clear();
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_org_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The source name becomes the "My Music" string before any item is handled. After a menu
        // selection, the field no longer holds the name passed in the intent. Every item, handled
        // or not, returns true.
        mSourceName = Globals.sRes.getString(R.string.my_music);

        switch(item.getItemId()) {
            case R.id.sort_by_song:
                launchSongListActivity(mSourceName, -1, "Sort by Song A-Z");
                break;
            case R.id.sort_by_album:
                Intent intent = new Intent(ArtistListActivity.this, AlbumListActivity.class);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
                intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", mSourceName);
                
                MetricsApplication.pageview("Sort by Album A-Z");
                startActivityForResult(intent, Constants.ALBUM_LIST);
                break;
        }

        return true;
    }
    
    /**
     * The song list is also launched with ALBUM_LIST, so an OK result from it finishes this screen
     * through onActivityResult. The sort-by-song menu passes -1 as the artist id.
     */
    private void launchSongListActivity(String sourceName, int artistId, String metricEventName) {
        Intent intent = new Intent(ArtistListActivity.this, SongListActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_TYPE", (byte) 1);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.SOURCE_NAME", sourceName);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.ARTIST_ID", artistId);
        
        MetricsApplication.pageview(metricEventName);
        startActivityForResult(intent, Constants.ALBUM_LIST);
    }

    /**
     * Query params local device
     */
    public interface LocalQuery {
        public static final int ARTIST_ID = 0;
        public static final int ARTIST = 1;
        
        public static final String[] PROJECTION = new String[] {
                MediaStore.Audio.Artists._ID, // 0
                MediaStore.Audio.Artists.ARTIST // 1
        };
    }
    
    /** 
     * Separate query params for artists by genre. Differ from LocalQuery above because of return of artist id of artist genre members
     */
    public interface LocalGenreArtistsQuery {
        /**
         * Indices 0 and 1 mirror LocalQuery, but column 0 here is the member's media row id, not
         * an artist id.
         */
        public static final int ARTIST_ID = 0;
        public static final int ARTIST = 1;
        public static final int ARTIST_ID_GENRE_MEMBER = 2;
        
        public static final String[] PROJECTION = new String[] {
                MediaStore.Audio.Media._ID, // Unique id - 0
                MediaStore.Audio.Genres.Members.ARTIST, // 1
                MediaStore.Audio.Media.ARTIST_ID, // 2 - artist_ids for nested album queries
        };
    }
    
    @Override
    protected void onMediaStateChanged(String sourceName)
    {
        mMediaBannerView.setNowPlayingLable(sourceName);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean handled;
        // A first Back press while the drawer is open only closes the drawer and is consumed.
        // Repeats from a held key are excluded. Any other key event gets the default handling.
        if(mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            mNowPlayingSlidingDrawer.close();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
