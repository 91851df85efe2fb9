/*
 * Shows a list of songs from one of several sources, either the device's media store (source type
 * 1) or cached show rows from the app's provider (types 3, 4 and 5), and starts playback of the
 * row the user taps. Launch extras fix the source, album, artist and playlist, and createView
 * picks an album-style or plain adapter from them. onCreate decides whether to query the cache at
 * once, ask ServiceHelper for fresh data through a retained DetachableResultReceiver, or both, and
 * every query result arrives asynchronously in onQueryComplete. Player callbacks inherited from
 * PlayerActivity keep the media banner, sliding drawer and the adapter's playing marker in step
 * with the player service.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity displays a list of songs
 */
public class SongListActivity extends PlayerActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    private static final String TAG = "PLAY:SongListActivity";
    /**
     * Intent extra keys read in onCreate; callers fill them, and onOptionsItemSelected reuses
     * SOURCE_TYPE and SOURCE_NAME to launch the sort screens.
     */
    public static final String SOURCE_TYPE = "com.garrobex.mobile.playMusic.extra.SOURCE_TYPE";
    public static final String ALBUM_NAME = "com.garrobex.mobile.playMusic.extra.ALBUM_NAME";
    public static final String ALBUM_IMAGE_URL = "com.garrobex.mobile.playMusic.extra.ALBUM_IMAGE_URL";
    public static final String CDLP_URL = "com.garrobex.mobile.playMusic.extra.CDLP_URL";
    public static final String SOURCE_NAME = "com.garrobex.mobile.playMusic.extra.SOURCE_NAME";
    public static final String ARTIST_ID = "com.garrobex.mobile.playMusic.extra.ARTIST_ID";
    public static final String SHOW_PLAY_LIST = "com.garrobex.mobile.playMusic.extra.SHOW_PLAY_LIST";
    public static final String SOURCE_URL = "com.garrobex.mobile.playMusic.extra.SOURCE_URL";
    public static final String PLAYLIST_ID = "com.garrobex.mobile.playMusic.extra.PLAYLIST_ID";

    /**
     * Tokens passed to NotifyingAsyncQueryHandler.startQuery, which onQueryComplete switches on to
     * tell album metadata from song rows.
     */
    public static final int QUERY_TYPE_ALBUM = 1;
    public static final int QUERY_TYPE_SONGS = 2;
    private NotifyingAsyncQueryHandler mQueryHandler;
    /**
     * Source type from the SOURCE_TYPE extra; -1 until onCreate reads it, and startQuery,
     * refreshData and the click handler all branch on it.
     */
    private byte mSourceType = -1;
    private ListView mSongListView;
    private CursorAdapter mSongListAdapter;
    private TitleBarView mTitleBarView;
    private State mState;
    private ProgressView mProgressView;
    private String mAlbumName;
    /**
     * -1 means no artist was given; startQuery only filters by artist id or name when this is set.
     */
    private int mArtistId = -1;
    private String mCDLPUrl;
    private ServiceHelper mServiceHelper;
    private String mAlbumImageUrl;
    private TextView mAlbumInfoView;
    private TextView mSourceHeader;
    private String mSourceName;
    private NowPlayingSlidingDrawer mNowPlayingSlidingDrawer;
    private MediaBannerView mMediaBannerView;
    private NowPlayingInfo mNowPlayingInfo;
    private View mDummyOverlay;
    private TextView mAlbumDesc;
    private boolean mIsPlayList;
    /**
     * Playing row index handed to AlbumSongAdapter by onPlay and onReadyToPlay; -1 clears the
     * marker.
     */
    private int mPlayingIndex = -1;
    /**
     * True when a State survived a configuration change, which lets onCreate skip creating a new
     * receiver.
     */
    private boolean mPreviousState;
    /**
     * Divisor for converting seconds into whole minutes in the album summary text.
     */
    private static final int SECONDS_IN_MINUTES = 60;
    private String mSourceUrl;
    /**
     * Boxed playlist id from the PLAYLIST_ID extra, read with a default of -1; any other value
     * makes startQuery read that playlist's members.
     */
    private Long mPlaylistId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful PLAY_SONG result is acted on; this activity then passes RESULT_OK up
        // to its own caller and closes, so a song chosen on a sort screen unwinds the whole chain.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.PLAY_SONG: {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    protected void onPlayerServiceBound() {
        // Refresh the shared now-playing data before deciding whether the banner should show.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();

        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);
        mMediaBannerView.setPlayerService(mPlayerService);

        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlayerServiceBound();
        }

        // The banner, drawer and overlay are shown only when music is loaded, now-playing data
        // exists, and the player is either playing or paused.
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPlaybackComplete() {
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPlaybackComplete();
        }

        // Each adapter type keeps its own playing marker, so the matching one is cleared when
        // playback ends.
        if (mSongListAdapter instanceof SongListAdapter) {
            ((SongListAdapter)mSongListAdapter).removePlayListPtr(mSongListView);
        }

        if (mSongListAdapter instanceof AlbumSongAdapter) {
            ((AlbumSongAdapter)mSongListAdapter).setPlayingIndex(-1);
        }

        // Hide the banner, drawer and overlay together so no stale controls remain once nothing is
        // playing.
        if (mMediaBannerView != null) {
            mMediaBannerView.hideMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.GONE);
            mDummyOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPlaybackProgress() {
        // A spinner shows while the player prepares; onReadyToPlay and playSong's error path hide
        // it again.
        mTitleBarView.showSpinner();
    }

    @Override
    protected void onPlay() {
        // On play, refresh the banner and restore the playing marker that onPlaybackComplete or
        // onPaused cleared.
        if (mMediaBannerView != null) {
            mMediaBannerView.refreshMediaBanner();
        }

        if (mSongListAdapter instanceof SongListAdapter) {
            ((SongListAdapter)mSongListAdapter).displayPlayListPtr(mSongListView);
        }

        if (mSongListAdapter instanceof AlbumSongAdapter) {
            ((AlbumSongAdapter)mSongListAdapter).setPlayingIndex(mPlayingIndex);
        }
    }

    @Override
    protected void onReadyToPlay() {

        // The drawer is forwarded player events only while it is open.
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onReadyToPlay();
        }

        mTitleBarView.hideSpinner();

        // Reload now-playing data so the banner shows the track that just became ready.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (mMediaBannerView != null) {
            mMediaBannerView.showMediaBanner();
            mNowPlayingSlidingDrawer.setVisibility(View.VISIBLE);
            mDummyOverlay.setVisibility(View.VISIBLE);
        }

        if (mSongListAdapter instanceof SongListAdapter) {
            ((SongListAdapter)mSongListAdapter).displayPlayListPtr(mSongListView);
        }

        if (mSongListAdapter instanceof AlbumSongAdapter) {
            ((AlbumSongAdapter)mSongListAdapter).setPlayingIndex(mPlayingIndex);
        }

        // mIsPlayList is set by a row click or the SHOW_PLAY_LIST extra; the list then scrolls to
        // the playing row.
        if (mIsPlayList) {
            scrollToPlayListItem();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        // Without extras every field keeps its default, so the source type stays -1 and no switch
        // case matches.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The source type is read as a byte, so callers must put it as a byte extra for it to
            // be found.
            mSourceType = extras.getByte(SOURCE_TYPE);
            mAlbumName = extras.getString(ALBUM_NAME);
            mAlbumImageUrl = extras.getString(ALBUM_IMAGE_URL);
            mCDLPUrl = extras.getString(CDLP_URL);
            mSourceName = extras.getString(SOURCE_NAME);
            mArtistId = extras.getInt(ARTIST_ID, -1);
            mIsPlayList = extras.getBoolean(SHOW_PLAY_LIST);
            mSourceUrl = extras.getString(SOURCE_URL);
            // getLong gives a primitive that is boxed into mPlaylistId, so -1 marks the
            // no-playlist case.
            mPlaylistId = extras.getLong(PLAYLIST_ID, -1);
        }

        setContentView(R.layout.activity_song_list);
        createView();

        mServiceHelper = ServiceHelper.getServiceHelper(this);

        // waiting for query result
        mState = (State)getLastNonConfigurationInstance();
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        // A retained State means this instance was recreated after a configuration change.
        mPreviousState = (mState != null);

        // source type 1 is the local library, 3 the mp3 of the day, 4 sxsw and 5 cdlp
        if (mPreviousState && (mSourceType != 1)) {
            // Reattach the surviving receiver to this instance and restore the source type stored
            // in it, then reload the cached rows.
            mState.mReceiver.setReceiver(this);
            mSourceType = mState.mSourceType;
            startQuery();
        } else {
            // Local sources and first launches take this branch; a new State is made only when
            // none survived.
            if (!mPreviousState) {
                resetState();
            }
            // Query the cache at once unless this is a type 5 list keyed by a CDLP URL, which
            // waits for the freshness check below.
            if (StringUtil.isNullOrEmpty(mCDLPUrl) || (mSourceType != 5)) {
                startQuery();
            }

            // Remote sources except a type 5 list without a URL check their cache age: stale data
            // triggers a service refresh through a new receiver, fresh data is queried again from
            // the cache.
            if ((mSourceType != 1)
                    && ((mSourceType != 5) || !StringUtil.isNullOrEmpty(mCDLPUrl))) {
                if (needsRefresh()) {
                    resetState();
                    refreshData();
                } else {
                    startQuery();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detach so a result delivered after destruction does not reach this finished activity.
        if (mState != null && mState.mReceiver != null) {
            mState.mReceiver.clearReceiver();
        }
        super.onDestroy();
    }

    private void resetState() {
        // Each State creates its own receiver; it is bound to this activity and records the source
        // type so a recreated instance can restore it.
        mState = new State();
        mState.mReceiver.setReceiver(this);
        mState.mSourceType = mSourceType;
    }

    private void refreshData() {
        // The loading view appears only while the adapter is empty, so cached rows stay visible
        // during a refresh.
        showEmptyView(getResources().getString(R.string.loading_please_wait), true);

        // Each remote source has its own service request, and all report back through the same
        // receiver to onReceiveResult; other source types send nothing.
        switch (mSourceType) {
            case 3:
                mServiceHelper.requestMp3OfTheDay(mState.mReceiver);
                break;
            case 4:
                mServiceHelper.requestSxswMp3(mState.mReceiver);
                break;
            case 5:
                mServiceHelper.requestCdlpShows(mState.mReceiver, mCDLPUrl, -1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is re-shown on resume under the same conditions as onPlayerServiceBound uses.
        mNowPlayingInfo = MusicUtils.updateNowPlayingData();
        if (MusicUtils.isMusicLoaded() && mNowPlayingInfo.isDataAvailable() && mMediaBannerView != null
                && (MusicUtils.isPlayerPlaying() || MusicUtils.isPlayerPaused())) {
            mMediaBannerView.showMediaBanner();
        }
    }

    /**
     * Column indices for media store song rows; each value is the position of its column in
     * PROJECTION, so the two must change together.
     */
    public interface LocalQuery {
        int ALBUM = 2;
        int ARTIST = 1;
        int DATA = 5;
        int DURATION = 6;
        int POSTER = 4;
        int TITLE = 3;

        /**
         * POSTER reads ALBUM_ID, which the click handler stores as the poster id for local album
         * art.
         */
        String[] PROJECTION = new String[] {
                BaseColumns._ID, Media.ARTIST, Media.ALBUM, Media.TITLE, Media.ALBUM_ID, Media.DATA, Media.DURATION
        };
    }

    /**
     * Query parameters for selecting songs from playlists.
     */
    public interface LocalPlaylistSongsQuery {

        /**
         * Index value matching a {@link AudioColumns#ALBUM}
         * entry in the resulting {@link Cursor}.
         */
        int ALBUM = 2;

        /**
         * Index value matching a {@link AudioColumns#ARTIST}
         * entry in the resulting {@link Cursor}.
         */
        int ARTIST = 1;

        /**
         * Index value matching a {@link AudioColumns#DATA}
         * entry in the resulting {@link Cursor}.
         */
        int DATA = 5;

        /**
         * Index value matching a {@link AudioColumns#DURATION}
         * entry in the resulting {@link Cursor}.
         */
        int DURATION = 6;

        /**
         * Index value matching a {@link AudioColumns#ALBUM_ID}
         * entry in the resulting {@link Cursor}.
         */
        int POSTER = 4;

        /**
         * Index value matching a {@link AudioColumns#TITLE}
         * entry in the resulting {@link Cursor}.
         */
        int TITLE = 3;

        /**
         * The set of {@link Cursor} columns to query for playlist songs.
         */
        public String[] PROJECTION = {
                BaseColumns._ID,
                Playlists.Members.ARTIST,
                Playlists.Members.ALBUM,
                Playlists.Members.TITLE,
                Playlists.Members.ALBUM_ID,
                Playlists.Members.DATA,
                Playlists.Members.DURATION
        };
    }

    /**
     * Column indices for cached show rows from Contract.Show; each value matches a position in
     * PROJECTION, and the click and search helpers read rows through these indices.
     */
    public interface ShowQuery {
        int ALBUM = 2;
        int ARTIST = 1;
        int DESCRIPTION = 8;
        int DURATION = 7;
        int POSTER = 4;
        int SONGTITLE = 3;
        int THUMBNAIL = 5;
        int URL = 6;

        // @formatter:off
        String[] PROJECTION = {
                BaseColumns._ID, "artist", "album", "songtitle",
                "poster", "tmb", "url", "duration",
                "description"
        };
        // @formatter:on
    }

    /**
     * Single-column projection used by queryTimestamps to read when a source's rows were last
     * stored.
     */
    private interface TimestampQuery {
        int TIMESTAMP = 0;

        String[] PROJECTION = {
                "timestamp"
        };
    }

    /**
     * Builds a query for the current source type and runs it asynchronously with the
     * QUERY_TYPE_SONGS token; results land in onQueryComplete.
     */
    private void startQuery() {
        Uri queryUri = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // A null source name becomes empty so the equalsIgnoreCase checks below cannot fail on
        // null.
        if (mSourceName == null)
            mSourceName = "";

        switch (mSourceType) {
            case 1: {
                projection = LocalQuery.PROJECTION;
                queryUri = Media.EXTERNAL_CONTENT_URI;

                // A playlist id wins over every album or artist filter and switches to the
                // playlist-members URI and projection.
                if (mPlaylistId != -1) {
                    projection = LocalPlaylistSongsQuery.PROJECTION;
                    queryUri = Playlists.Members.getContentUri("external", mPlaylistId);
                } else if (!StringUtil.isNullOrEmpty(mAlbumName)) {

                    // For an artist shown as "<unknown>" the name cannot identify it, so the
                    // numeric artist id is matched together with the album.
                    if (mSourceName.equalsIgnoreCase("<unknown>") && mArtistId != -1) {
                        selection = AudioColumns.ARTIST_ID + "=? AND " + AudioColumns.ALBUM + "=?";
                        selectionArgs = new String[] {
                                Integer.toString(mArtistId), mAlbumName
                        };
                    } else if (mArtistId != -1) {
                        selection = AudioColumns.ARTIST + "=? AND " + AudioColumns.ALBUM + "=?";
                        selectionArgs = new String[] {
                                mSourceName, mAlbumName
                        };
                    } else {
                        // With an album but no artist id, only the album name is matched, so
                        // same-named albums from different artists are merged.
                        selection = AudioColumns.ALBUM + "=?";
                        selectionArgs = new String[] {
                                mAlbumName
                        };
                    }

                } else {

                    // Without an album, an "<unknown>" artist is matched by id when one exists,
                    // otherwise by the literal name; any other name lists every song sorted by
                    // title.
                    if (mSourceName.equalsIgnoreCase("<unknown>")) {
                        if (mArtistId != -1) {
                            selection = AudioColumns.ARTIST_ID + "=? ";
                            selectionArgs = new String[] {
                                    Integer.toString(mArtistId)
                            };
                        } else {
                            selection = AudioColumns.ARTIST + "=? ";
                            selectionArgs = new String[] {
                                    mSourceName
                            };
                        }
                    } else {
                        sortOrder = Media.TITLE + " COLLATE LOCALIZED ASC";
                    }
                }
                break;
            }
            // Types 3 and 4 read the cache by tag; only type 4 is sorted, by artist.
            case 3: {
                projection = ShowQuery.PROJECTION;
                queryUri = Contract.Show.CONTENT_URI;
                selection = "tag = ? ";
                selectionArgs = new String[] {
                    "mp3otd"
                };
                break;
            }
            case 4: {
                projection = ShowQuery.PROJECTION;
                queryUri = Contract.Show.CONTENT_URI;
                selection = "tag = ? ";
                selectionArgs = new String[] {
                    "sxsw"
                };
                sortOrder = "artist COLLATE LOCALIZED ASC";
                break;
            }
            // Type 5 selects by the CDLP URL stored in album_id, else by album name; with neither,
            // the tag is not filtered and every show row is returned.
            case 5: {
                projection = ShowQuery.PROJECTION;
                queryUri = Contract.Show.CONTENT_URI;

                if (!StringUtil.isNullOrEmpty(mCDLPUrl)) {
                    selection = "tag = ? AND album_id = ?";
                    selectionArgs = new String[] {
                            "cdlp", mCDLPUrl
                    };
                } else if (!StringUtil.isNullOrEmpty(mAlbumName)) {
                    selection = "tag = ? AND album = ?";
                    selectionArgs = new String[] {
                            "cdlp", mAlbumName
                    };
                }
            }
        }
        // With no matching case the URI stays null, which is what is passed on to the handler.
        mQueryHandler.startQuery(QUERY_TYPE_SONGS, queryUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Loads album metadata (tracks, duration, description) for the header; the result comes back
     * under QUERY_TYPE_ALBUM.
     */
    private void queryAlbumInfo(String albumName) {

        Uri queryUri = Contract.Album.CONTENT_URI;
        String[] projection = null;
        String selection = "title = ?";
        String[] selectionArgs = new String[] {
            albumName
        };
        String sortOrder = null;
        mQueryHandler.startQuery(QUERY_TYPE_ALBUM, queryUri, projection, selection, selectionArgs, sortOrder);
    }

    private void createView() {
        mTitleBarView = (TitleBarView)findViewById(R.id.song_list_title);
        mTitleBarView.hideAllTabs();
        mSourceHeader = (TextView)findViewById(R.id.source_header);
        // Header reads "source - album", or "source - " plus the localized songs label for a local
        // list with no album, or just the source name.
        String headerSuffix = mAlbumName;
        if (StringUtil.isNullOrEmpty(headerSuffix) && (mSourceType == 1))
            headerSuffix = Globals.sRes.getString(R.string.songs);
        if (!StringUtil.isNullOrEmpty(headerSuffix))
            mSourceHeader.setText(mSourceName + " - " + headerSuffix);
        else
            mSourceHeader.setText(mSourceName);

        mSongListView = (ListView)findViewById(android.R.id.list);
        mProgressView = (ProgressView)findViewById(R.id.progress_view);
        
        // An album name selects the album layout: AlbumSongAdapter plus a header with art, titles
        // and info, replacing the plain source header.
        if (!StringUtil.isNullOrEmpty(mAlbumName)) {
            mSongListAdapter = new AlbumSongAdapter(this, mSourceType);

            View albumHeader = findViewById(R.id.song_list_album_header);
            TextView album = (TextView)findViewById(R.id.cdlp_album_name);
            TextView artist = (TextView)findViewById(R.id.cdlp_album_artist);
            mAlbumInfoView = (TextView)findViewById(R.id.cdlp_info);
            mAlbumDesc = (TextView)findViewById(R.id.album_desc);
            mAlbumDesc.setVisibility(View.GONE);

            final ImageView albumImageView = (ImageView)findViewById(R.id.cdlp_album_image);

            switch (mSourceType) {
                case 1:
                    // For local albums the image extra holds a numeric album id, parsed here to
                    // load cached art, with a default drawable when none is found.
                    Bitmap bm = Utils.getAlbumArt(this, Long.parseLong(mAlbumImageUrl));
                    if (bm != null)
                        albumImageView.setImageBitmap(bm);
                    else
                        albumImageView.setImageResource(R.drawable.album_default_art);
                    break;
                case 5:
                    // Remote art loads asynchronously; the callback checks the URL still matches
                    // so a late result for another image is ignored.
                    ImageLoader.load(mAlbumImageUrl, new ImageLoader.Listener() {
                        public void onResult(String url, Bitmap bitmap) {
                            if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(mAlbumImageUrl))
                                albumImageView.setImageBitmap(bitmap);
                        }
                    });
            }
            album.setText(mAlbumName);
            artist.setText(mSourceName);
            mSourceHeader.setVisibility(View.GONE);
            albumHeader.setVisibility(View.VISIBLE);
        } else {
            mSongListAdapter = new SongListAdapter(this, mSourceType);
        }

        // Row clicks fill the shared now-playing data from the cursor row and start playback,
        // unless that same song is already playing.
        mSongListView.setAdapter(mSongListAdapter);
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // don't process click on a song that is currently playing
                if (!selectedSongAlreadyPlaying(position)) {
                    // Drop any highlight left by highlightMusic before playing a new song.
                    if (mSongListAdapter instanceof SongListAdapter) {
                        ((SongListAdapter)mSongListAdapter).setHighLightRow(-1);
                    }

                    // getItem returns the adapter's cursor moved to the clicked row, so the reads
                    // below refer to that row.
                    Cursor cursor = (Cursor)mSongListAdapter.getItem(position);

                    mNowPlayingInfo.onMediaSelected(NowPlayingInfo.INFO_TYPE_SONG);
                    mNowPlayingInfo.setSourceType(mSourceType);
                    mNowPlayingInfo.setSourceName(mSourceName);

                    // Local rows supply a file path and album id; remote rows supply a URL and
                    // poster URL, read through ShowQuery.
                    if (mSourceType == 1) {
                        mNowPlayingInfo.setFileName(cursor.getString(LocalQuery.DATA));
                        mNowPlayingInfo.setPosterId(cursor.getLong(LocalQuery.POSTER));
                        mNowPlayingInfo.setAlbumName(cursor.getString(LocalQuery.ALBUM));
                        mNowPlayingInfo.setArtistName(cursor.getString(LocalQuery.ARTIST));
                        mNowPlayingInfo.setSongName(cursor.getString(LocalQuery.TITLE));
                        mNowPlayingInfo.setSongListAlbum(mAlbumName);
                    } else {
                        mNowPlayingInfo.setFileName(cursor.getString(ShowQuery.URL));
                        mNowPlayingInfo.setPosterUrl(cursor.getString(ShowQuery.POSTER));
                        mNowPlayingInfo.setAlbumName(cursor.getString(ShowQuery.ALBUM));
                        mNowPlayingInfo.setArtistName(cursor.getString(ShowQuery.ARTIST));
                        mNowPlayingInfo.setSongName(cursor.getString(ShowQuery.SONGTITLE));
                    }

                    MetricsApplication.pageview("Song Selected");

                    if (mMediaBannerView != null) {
                        mMediaBannerView.showMediaBanner();
                    }

                    // Stores the click position minus one, so tapping position 3 gives index 2,
                    // which onPlay and onReadyToPlay pass to AlbumSongAdapter.
                    mPlayingIndex = (position - 1);
                    mIsPlayList = true;
                    // Marks the list as a playlist so onReadyToPlay scrolls to the song once it is
                    // ready.
                    playSong(mNowPlayingInfo.getFileName());
                }
            }
        });

        // Types 3 and 4 use fixed screen titles; every other type shows the album name.
        if (mSourceType == 3) {
            mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, R.string.mp3oftheday, false);
        } else if (mSourceType == 4) {
            mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, R.string.swsxtracks, false);
        } else {
            mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_music, mAlbumName, true, 0);
        }

        // The title bar is also published through Globals, where other code can reach it.
        Globals.sTitleBarView = mTitleBarView;

        // media drawer
        mNowPlayingSlidingDrawer = (NowPlayingSlidingDrawer)findViewById(R.id.media_drawer);
        // mPlayerService may still be unset here; onPlayerServiceBound hands the service to the
        // drawer and banner again once it is bound.
        mNowPlayingSlidingDrawer.setPlayerService(mPlayerService);

        mDummyOverlay = findViewById(R.id.dummyunderlay);
        mMediaBannerView = (MediaBannerView)findViewById(R.id.song_list_media_banner);
        mMediaBannerView.setPlayerService(mPlayerService);

        // The banner's media link toggles the now-playing drawer open or closed.
        mMediaBannerView.setOnMediaLinkClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mNowPlayingSlidingDrawer.isOpened()) {
                    mNowPlayingSlidingDrawer.close();
                } else {
                    mNowPlayingSlidingDrawer.open();
                }
            }
        });

        mMediaBannerView.setOnShareLinkClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchShareActivity();
            }
        });

        // Play/pause toggles the bound player; exceptions are only logged, leaving the button in
        // its previous state.
        mMediaBannerView.setPlayPauseOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mPlayerService.isPlaying()) {
                        mPlayerService.pause();
                    } else {
                        // If paused, resume to continue from where it was paused
                        mPlayerService.play();
                    }
                    mMediaBannerView.updatePlayPause();
                } catch (Exception e) {
                    if (Logger.D) {
                        Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Stops any current track, shows the spinner and asks the service to play the file along with
     * this list's context, so it can continue through the list; onReadyToPlay hides the spinner.
     */
    private void playSong(String soundFile) {
        try {

            if (mPlayerService != null) {
                if (mPlayerService.isPlaying()) {
                    mPlayerService.stop();
                }

                mTitleBarView.showSpinner();
                // The album comes from the now-playing data, which is set only for local rows;
                // remote rows pass whatever value it already holds.
                mPlayerService.playAsyncList(soundFile, mSourceType, mNowPlayingInfo.getSongListAlbum(), mSourceName,
                        mArtistId);
            }
        } catch (Exception e) {
            // On failure the spinner is hidden and the user sees a generic error toast.
            mTitleBarView.hideSpinner();
            Toast.makeText(SongListActivity.this, getResources().getString(R.string.error_performing_action),
                    Toast.LENGTH_LONG).show();
            if (Logger.D) {
                Logger.d(TAG, "Exception while playing a song:" + e.getMessage());
            }
        }
    }

    /**
     * Hands the State across a configuration change; the receiver is detached first so results
     * arriving in between are not sent to the outgoing instance, and onCreate reattaches them.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mState != null) {
            if (mState.mReceiver != null) {
                mState.mReceiver.clearReceiver();
            }
        }
        return mState;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Progress display is updated first, so the loading view is cleared before an error toast
        // or the follow-up query.
        super.onReceiveResult(resultCode, resultData);
        updateRefreshStatus(resultCode);
        switch (resultCode) {
            case SyncService.STATUS_ERROR: {
                String errorDesc = getResources().getString(R.string.error_performing_action);
                // The service flags network failures in the result bundle, which gets a more
                // specific message.
                if (resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false)) {
                    errorDesc = getResources().getString(R.string.check_network_connection);
                }
                Toast.makeText(SongListActivity.this, errorDesc, Toast.LENGTH_LONG).show();
                break;
            }
            // A finished refresh reloads the list from the provider cache that the service just
            // filled.
            case SyncService.STATUS_FINISHED: {
                startQuery();
            }
            default:
        }
    }

    /**
     * Maps both service statuses and local query events onto the loading view: running and query
     * start show it, while finished, error and query complete hide it.
     */
    private void updateRefreshStatus(int resultCode) {
        // show or remove empty view based on cursor status
        switch (resultCode) {
            case SyncService.STATUS_RUNNING: {
                showEmptyView(getResources().getString(R.string.loading_please_wait), true);
                break;
            }
            case SyncService.STATUS_ERROR: {
                clearEmptyView();
                break;
            }
            case SyncService.STATUS_FINISHED: {
                clearEmptyView();
                break;
            }
            case Constants.QUERY_START: {
                showEmptyView(getResources().getString(R.string.loading_please_wait), true);
                break;
            }
            case Constants.QUERY_COMPLETE: {
                clearEmptyView();
                break;
            }
        }
    }

    /**
     * Returns true when the source has no cached timestamp or the newest one is more than an hour
     * old; for example a row stored 4,000,000 ms ago is past the 3,600,000 ms limit and triggers a
     * refresh.
     */
    private boolean needsRefresh() {
        boolean needsRefresh = true;
        long now = System.currentTimeMillis();
        ContentValues timestamps = queryTimestamps();
        // An empty ContentValues means no cached row, so the default of true stands.
        if (timestamps.size() > 0) {
            long last = timestamps.getAsLong("timestamp");
            needsRefresh = last < now - 3600000L; // 1 hr
        }
        return needsRefresh;
    }

    /**
     * Synchronously reads the timestamp of the first cached row for this source's tag, also
     * filtered by album for type 5; returns empty values when no row matches.
     */
    private ContentValues queryTimestamps() {
        ContentValues cv = new ContentValues();
        Cursor metadata = null;

        String tag = null;
        // Tags match those in startQuery; any other source type leaves the tag null.
        if (mSourceType == 3) {
            tag = "mp3otd";
        } else if (mSourceType == 4) {
            tag = "sxsw";
        } else if (mSourceType == 5) {
            tag = "cdlp";
        }

        String selection = "tag = ? ";
        String[] selectionArgs = new String[] {
            tag
        };
        if (mSourceType == 5) {
            selection = "tag = ? AND album = ?";
            selectionArgs = new String[] {
                    tag, mAlbumName
            };
        }
        Uri uri = Contract.Show.CONTENT_URI;
        // This query runs on the calling thread, not through mQueryHandler.
        metadata = getContentResolver().query(uri, TimestampQuery.PROJECTION, selection, selectionArgs, null);
        try {
            // Only the first row is read, with no sort order, so which row's timestamp is used
            // depends on the provider.
            if (metadata.moveToFirst()) {
                cv.put("timestamp", metadata.getLong(TimestampQuery.TIMESTAMP));
            }
        } finally {
            metadata.close();
        }
        return cv;
    }

    /**
     * Shows the progress view with a message, optionally with a spinner, but only when the adapter
     * has no rows.
     */
    private void showEmptyView(String text, boolean withProgress) {
        if (mSongListAdapter.isEmpty() && mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setTitle(text);

            if (withProgress) {
                mProgressView.showProgress();
            } else {
                mProgressView.hideProgress();
            }
        }
    }

    /**
     * Hides the progress view only if it is currently showing.
     */
    private void clearEmptyView() {
        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives both async query kinds; a null cursor only clears the loading view.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        updateRefreshStatus(Constants.QUERY_COMPLETE);

        if (cursor != null) {

            long duration = 0;
            int numSongs = 0;
            switch (token) {
                case QUERY_TYPE_ALBUM:
                    // Album rows give tracks and a duration in seconds, so 2700 shows as "45 min";
                    // a count above one uses "tracks", otherwise "track".
                    if (cursor.moveToFirst()) {
                        numSongs = cursor.getInt(cursor.getColumnIndex("tracks"));
                        duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        if (mAlbumInfoView != null) {
                            String tracks = numSongs > 1 ? "tracks" : "track";
                            // Integer division drops partial minutes.
                            mAlbumInfoView.setText(numSongs + " " + (tracks) + ", " + (duration / SECONDS_IN_MINUTES)
                                    + " min");
                            if (!StringUtil.isNullOrEmpty(description)) {
                                mAlbumDesc.setVisibility(View.VISIBLE);
                                mAlbumDesc.setText(description);
                            }
                        }
                    }

                    // The album cursor is used only here, so it is closed at once rather than
                    // handed to an adapter.
                    cursor.close();
                    break;
                case QUERY_TYPE_SONGS:

                    // The new cursor is managed by the activity; changeCursor closes the previous
                    // cursor, and stopManagingCursor removes it from the activity's managed set.
                    startManagingCursor(cursor);
                    Cursor old = mSongListAdapter.getCursor();
                    mSongListAdapter.changeCursor(cursor);
                    stopManagingCursor(old);
                    mSongListAdapter.changeCursor(cursor);

                    // Local album lists have no album row to query, so the summary is computed
                    // here by counting rows and summing MediaStore durations in milliseconds;
                    // three tracks totaling 600000 ms read "3 tracks, 10 min".
                    if (!StringUtil.isNullOrEmpty(mAlbumName) && (mSourceType == 1)) {
                        // this happens when we go from an album to its songs that are local
                        numSongs = cursor.getCount();
                        if (cursor.moveToFirst()) {
                            do {
                                // This loop moves the cursor already set on the adapter, leaving
                                // it on the last row.
                                long songDur = cursor.getLong(cursor.getColumnIndex(Media.DURATION));
                                duration = duration + songDur;
                            } while (cursor.moveToNext());
                        }
                        if (mAlbumInfoView != null) {
                            String tracks = numSongs > 1 ? "tracks" : "track";
                            mAlbumInfoView.setText(numSongs + " " + (tracks) + ", "
                                    + (duration / 1000 / SECONDS_IN_MINUTES) + " min");
                        }
                    }

                    // When a song URL was passed in, that row is highlighted after a 500 ms delay;
                    // the Timer thread posts back through a Handler made here, so the helper
                    // touches the list on this thread.
                    if (!StringUtil.isNullOrEmpty(mSourceUrl)) {
                        final Handler handler = new Handler();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                handler.post(new Runnable() {

                                    public void run() {
                                        highlightMusic(mSourceUrl);
                                    }
                                });
                            }
                        }, 500L);
                        // This break also skips the album info query below, so a highlighted type
                        // 5 list gets no album summary.
                        break;
                    } else if (mIsPlayList) {
                        // Otherwise a playlist view scrolls to the playing row after the same 500
                        // ms delay and thread hop.
                        final Handler handler = new Handler();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                handler.post(new Runnable() {

                                    public void run() {
                                        scrollToPlayListItem();
                                    }
                                });
                            }
                        }, 500L);
                    }

                    // query album info
                    if (!StringUtil.isNullOrEmpty(mAlbumName) && (mSourceType == 5)) {
                        // Only type 5 albums have an album row in the provider, so only they fetch
                        // the header info.
                        queryAlbumInfo(mAlbumName);
                    }
                    break;
            }
        }
    }

    /**
     * Only the local library gets a menu; returning false for other sources shows none.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mSourceType != 1) {
            return false;
        }
        // Clear out option menu items provided by other activities
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_org_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort by artist or album opens another list for PLAY_SONG, whose OK result
        // onActivityResult passes up; sort by song reloads this list in place.
        Intent intent;
        // The source name is reset to the localized my-music label for every item chosen,
        // including unmatched ones.
        mSourceName = Globals.sRes.getString(R.string.my_music);
        switch (item.getItemId()) {

            case R.id.sort_by_artist: {
                intent = new Intent(this, ArtistListActivity.class);
                intent.putExtra(SOURCE_TYPE, mSourceType);
                intent.putExtra(SOURCE_NAME, mSourceName);
                MetricsApplication.pageview("Sort by Artist A-Z");
                startActivityForResult(intent, Constants.PLAY_SONG);
                break;
            }

            // Clearing the album and playlist flag makes startQuery list all local songs by title,
            // unless a playlist id or "<unknown>" artist still applies.
            case R.id.sort_by_song: {
                mAlbumName = null;
                mIsPlayList = false;
                mSourceHeader.setText(mSourceName + " - " + Globals.sRes.getString(R.string.songs));
                startQuery();
                break;
            }
            case R.id.sort_by_album: {
                intent = new Intent(this, AlbumListActivity.class);
                intent.putExtra(SOURCE_TYPE, mSourceType);
                intent.putExtra(SOURCE_NAME, mSourceName);
                MetricsApplication.pageview("Sort by Album A-Z");
                startActivityForResult(intent, Constants.PLAY_SONG);
                break;
            }
        }
        return true;
    }

    /**
     * Returns true only if the position is in range, the service is playing, and the row matches
     * the now-playing data in source type, file, artist, album and title, compared
     * case-insensitively.
     */
    private boolean selectedSongAlreadyPlaying(int position) {
        boolean isSamePlaying = false;

        if (position >= 0 && position < mSongListAdapter.getCount()) {

            try {
                // A missing service, a stopped player or a service exception all count as not
                // playing, so the click goes through.
                if (mPlayerService == null || !mPlayerService.isPlaying()) {
                    return isSamePlaying;
                }
            } catch (Exception ex) {
                return isSamePlaying;
            }

            String filename = null, artistName = null, albumName = null, songName = null;

            Cursor cursor = (Cursor)mSongListAdapter.getItem(position);

            if (mSourceType == 1) {
                artistName = cursor.getString(LocalQuery.ARTIST);
                albumName = cursor.getString(LocalQuery.ALBUM);
                songName = cursor.getString(LocalQuery.TITLE);
                filename = cursor.getString(LocalQuery.DATA);
            } else {
                albumName = cursor.getString(ShowQuery.ALBUM);
                artistName = cursor.getString(ShowQuery.ARTIST);
                songName = cursor.getString(ShowQuery.SONGTITLE);
                filename = cursor.getString(ShowQuery.URL);
            }

            // Every field must match; the same file under a different source type still counts as
            // a new selection.
            if (mSourceType == mNowPlayingInfo.getSourceType() && filename.equalsIgnoreCase(mNowPlayingInfo.getFileName())
                    && artistName.equalsIgnoreCase(mNowPlayingInfo.getArtistName())
                    && albumName.equalsIgnoreCase(mNowPlayingInfo.getAlbumName())
                    && songName.equalsIgnoreCase(mNowPlayingInfo.getSongName())) {
                isSamePlaying = true;
            }
        }

        return isSamePlaying;
    }

    // Scroll to the playing list item
    private void scrollToPlayListItem() {
        // Scrolling needs a valid visible range that lies within the adapter's rows.
        int startListPos = mSongListView.getFirstVisiblePosition();
        int endListPos = mSongListView.getLastVisiblePosition();

        if ((startListPos < 0) || (endListPos < 0) || endListPos >= mSongListAdapter.getCount()) {
            return;
        }

        // If it's the same source type as the one currently playing
        //  then scroll to currently playing item
        if (mSourceType == mNowPlayingInfo.getSourceType() && mSongListAdapter instanceof SongListAdapter) {
            // Scans rows from the top and stops at the first the adapter reports as playing, so
            // duplicate songs resolve to the earliest one.
            for (int position = 0; position < mSongListAdapter.getCount(); position++) {
                String artistName = null, albumName = null, songName = null;
                Cursor cursor = (Cursor)mSongListAdapter.getItem(position);

                if (mSourceType == 1) {
                    artistName = cursor.getString(LocalQuery.ARTIST);
                    albumName = cursor.getString(LocalQuery.ALBUM);
                    songName = cursor.getString(LocalQuery.TITLE);
                } else {
                    albumName = cursor.getString(ShowQuery.ALBUM);
                    artistName = cursor.getString(ShowQuery.ARTIST);
                    songName = cursor.getString(ShowQuery.SONGTITLE);
                }

                if (mSongListAdapter instanceof SongListAdapter
                        && ((SongListAdapter)mSongListAdapter).isSongPlaying(artistName, albumName, songName)) {
                    // Only SongListAdapter lists scroll; AlbumSongAdapter lists show their marker
                    // without moving.
                    mSongListView.setSelection(getScrollPosition(position, endListPos, startListPos));
                    return;
                }
            }
        }
    }

    /**
     * Returns a first-row position that centers matchingPos, or -1 when it lies strictly inside
     * the visible range; with rows 20 to 29 visible and a match at 40, 40 - 10/2 gives 35.
     */
    private int getScrollPosition(int matchingPos, int endListPos, int startListPos) {
        int rowPos = -1;
        int visibleViewCount = (endListPos - startListPos) + 1;

        // scroll only if already playing song is not in view
        if (matchingPos >= endListPos || matchingPos <= startListPos) {
            // A match near the top gives a negative value, which is clamped to 0.
            rowPos = matchingPos - (visibleViewCount / 2);
            if (rowPos < 0) {
                rowPos = 0;
            }
        }
        return rowPos;
    }

    /**
     * Finds the first row whose URL equals songUrl exactly, highlights it in the SongListAdapter
     * and scrolls to center it when it is off screen or on an edge row.
     */
    private void highlightMusic(String songUrl) {
        String sUrl = null;
        if (songUrl != null) {
            int startListPos = mSongListView.getFirstVisiblePosition();
            int endListPos = mSongListView.getLastVisiblePosition();
            // Returns without searching when the list has not laid out a valid visible range.
            if ((startListPos < 0) || (endListPos < 0) || endListPos >= mSongListAdapter.getCount())
                return;
            int rowsInParent = mSongListAdapter.getCount();
            // Rows are read through ShowQuery.URL, so this search is built for remote show lists.
            for (int j = 0; j < rowsInParent; j++) {
                Cursor cursor = (Cursor)mSongListAdapter.getItem(j);
                sUrl = cursor.getString(ShowQuery.URL);
                if (songUrl.equals(sUrl)) {
                    // found match
                    ((SongListAdapter)mSongListAdapter).setHighLightRow(j);
                    int visibleViewCount = (endListPos - startListPos) + 1;
                    // scroll only if the matching song is not in view
                    if (j >= endListPos || j <= startListPos) {
                        // Same centering rule as getScrollPosition: rows 0 to 9 visible and a
                        // match at 15 gives 15 - 5 = 10.
                        int rowPos = j - (visibleViewCount / 2);
                        if (rowPos < 0)
                            rowPos = 0;
                        mSongListView.setSelection(rowPos);
                    }
                    // Only the first matching URL is highlighted.
                    break;
                }
            }
        }
    }

    /**
     * Save the receiver when the orientation is changed so that messages can be
     * received when the UI is not in the foreground
     */
    private static class State {
        /**
         * Receives service results; onRetainNonConfigurationInstance and onDestroy detach it from
         * the activity, and onCreate attaches the new instance.
         */
        public DetachableResultReceiver mReceiver;
        /**
         * Copy of the activity's source type, restored by onCreate after a configuration change.
         */
        public byte mSourceType = -1;

        public State() {
            // The Handler binds to the thread creating the State, which is the UI thread in
            // onCreate, so results are delivered there.
            mReceiver = new DetachableResultReceiver(new Handler());
        }
    }

    @Override
    protected void onPaused() {
        
        if (mNowPlayingSlidingDrawer.isOpened()) {
            mNowPlayingSlidingDrawer.onPaused();
        }

        // Pausing clears the playing marker in whichever adapter is active; onPlay restores it.
        if (mSongListAdapter instanceof SongListAdapter) {
            ((SongListAdapter)mSongListAdapter).removePlayListPtr(mSongListView);
        }

        if (mSongListAdapter instanceof AlbumSongAdapter) {
            ((AlbumSongAdapter)mSongListAdapter).setPlayingIndex(-1);
        }
    }

    @Override
    protected void onMediaStateChanged(String newState) {
        // The banner's label shows the latest media state string reported by the player.
        mMediaBannerView.setNowPlayingLable(newState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The first Back press closes an open drawer instead of leaving; repeated key events and
        // all other keys go to the parent.
        if (mNowPlayingSlidingDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            mNowPlayingSlidingDrawer.close();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

}
