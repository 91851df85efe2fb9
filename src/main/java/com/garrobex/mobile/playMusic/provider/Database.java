/*
 * Defines the app's local SQLite schema and rebuilds it from scratch whenever the stored version
 * is older than the one this helper asks for. SQLiteOpenHelper opens the file lazily. On first
 * open it calls onCreate, which creates the content tables and then three views that join station
 * and feed rows to the favorite-stations table to add an isFav flag. On a version change,
 * onUpgrade drops the tables and views and calls onCreate again, so cached rows are discarded
 * rather than migrated. The Tables and TableViews constants supply the names used by both paths
 * and by other code building queries.
 */
package com.garrobex.mobile.playMusic.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * An implementation of SqliteOpenHelper which handles database creation and
 * upgrades.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * File name that SQLiteOpenHelper resolves inside the app's database directory; changing it
     * makes the helper create a new, empty database and leaves the old file untouched.
     */
    private static final String DATABASE_NAME = "playmusic.db";
    // Must be incremented on schema change, MUST BE drop tables and create if changes
    private static final int DATABASE_VERSION = 36;
    /**
     * Log tag used only by the onUpgrade messages below.
     */
    private static final String TAG = "PLAY:Database";
    /**
     * Tables supported by {@link Database}.
     * Make sure to update these in {@link #onUpgrade} to allow for schema changes.
     * */
    public interface Tables {
        /**
         * Interface fields are implicitly public static final. onCreate and onUpgrade both build
         * their SQL from these values, so renaming a value here means the upgrade drops the new
         * name and leaves any table stored under the old name in place.
         */
        final String SHOWS = "shows";
        final String ALERTS = "alerts";
        final String USERS = "users";
        final String FEEDS = "feeds";
        final String COMMENTS = "comments";
        final String LIKES = "likes";
        final String NETWORKS = "networks";
        /**
         * A FROM-clause fragment, not a table, so it is never created or dropped. The LEFT OUTER
         * JOIN keeps every networks row, and users columns come back null when no user's id equals
         * networks.user_id. The trailing space lets callers append further SQL directly.
         */
        final String NETWORKS_JOIN_USERS = "networks LEFT OUTER JOIN users ON networks.user_id=users.id ";
        final String ALBUMS = "albums";
        final String NEWS = "news";
        /**
         * onCreate creates no table with this name; it appears only in onUpgrade's drop list,
         * where IF EXISTS keeps the drop from failing when the table is absent.
         */
        final String SOURCES = "sources";
        final String MORE_APPS = "moreApps";
        final String SHOUTCAST_GENRES = "shoutcastGenres";
        final String SHOUTCAST_STATIONS = "shoutcastStations";
        final String SHOUTCAST_FAV_STATIONS = "shoutcastFavStations";
        final String SHOUTCAST_RECENT_STATIONS = "shoutcastRecentStations";
    }



    /**
     * Views supported by {@link Database}.
     */
    interface TableViews {
        /**
         * Each view selects all columns of its base table plus isFav, which is 1 when a matching
         * favorite row exists and 0 otherwise.
         */
        final String SHOUTCAST_STATIONS_WITH_FAVORITE_FLAG = "viewShoutcastStationsWithFavoriteFlag";
        final String SHOUTCAST_RECENT_STATIONS_WITH_FAVORITE_FLAG = "viewShoutcastRecentStationsWithFavoriteFlag";
        /**
         * Unlike the two station views, this one matches feeds.station_id against the favorite's
         * id and feeds.user_id against the favorite's userid.
         */
        final String FEED_ITEMS_WITH_FAVORITE_FLAG = "viewFeedItemsWithFavoriteFlag";
    }

    /***
     * Constructor
     * @param context
     */
    public Database(Context context) {
        // A null CursorFactory gives the default cursors. No file is opened here; the first
        // getReadableDatabase or getWritableDatabase call opens it and triggers onCreate or
        // onUpgrade as needed.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new. Tables are created before the views that read
        // them. For shows, inserting a row whose url and tag match an existing row deletes the old
        // row and inserts the new one, so the row gets a fresh _id unless one is supplied.
        db.execSQL("CREATE TABLE " + Tables.SHOWS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "description TEXT,"
                + "url TEXT,"
                + "pubdate TEXT,"
                + "author TEXT,"
                + "artist TEXT,"
                + "album TEXT,"
                + "album_id STRING,"
                + "year INTEGER,"
                + "genre TEXT,"
                + "tmb TEXT,"
                + "timestamp TIMESTAMP,"
                + "tag TEXT,"
                + "category TEXT,"
                + "keywords TEXT,"
                + "subtitle TEXT,"
                + "duration TEXT,"
                + "explicit TEXT,"
                + "summary TEXT,"
                + "songtitle TEXT,"
                + "nexturl TEXT,"
                + "amazonlink TEXT,"
                + "downloadlink TEXT,"
                + "link TEXT,"
                + "poster TEXT,"
                + "UNIQUE (url,tag) ON CONFLICT REPLACE"

                + ")");

        // UNIQUE ON CONFLICT REPLACE makes a second insert with the same url overwrite the album.
        // The NOT NULL constraint keeps the default ABORT behaviour, so an insert with a null url
        // is rejected rather than replaced.
        db.execSQL("CREATE TABLE " + Tables.ALBUMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "description TEXT,"
                + "url TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + "artist_profile TEXT,"
                + "artist TEXT,"
                + "commerce TEXT,"
                + "copyright TEXT,"
                + "label TEXT,"
                + "sponsor TEXT,"
                + "tag TEXT,"
                + "lyrics TEXT,"
                + "tmb TEXT,"
                + "timestamp TIMESTAMP,"
                + "duration INTEGER,"
                + "tracks INTEGER,"
                + "poster TEXT"
                + ")");

        // Alerts are keyed by the server's text id: re-inserting the same id replaces the row. An
        // insert without user_id fails.
        db.execSQL("CREATE TABLE " + Tables.ALERTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + "alert_type TEXT,"
                + "timestamp TIMESTAMP,"
                + "created_on TIMESTAMP,"
                + "item_id TEXT,"
                + "item_name TEXT,"
                + "user_id TEXT NOT NULL"
                + ")");

        // BOOL and TIMESTAMP are not native SQLite types and get NUMERIC affinity, so values such
        // as true/false are typically stored as 1/0. last_login is NOT NULL, so every insert must
        // supply it.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + "timestamp TIMESTAMP,"
                + "facebook_connected BOOL,"
                + "twitter_connected BOOL,"
                + "aol_connected BOOL,"
                + "city TEXT,"
                + "country TEXT,"
                + "enabled BOOL,"
                + "firstname TEXT,"
                + "last_login INTEGER NOT NULL,"
                + "lastname TEXT,"
                + "username TEXT,"
                + "state TEXT,"
                + "timezone TEXT,"
                + "followed BOOL,"
                + "_user_is_blocked BOOL,"
                + "_i_am_blocked BOOL,"
                + "_i_can_view_profile BOOL,"
                + "_profile_is_private BOOL,"
                + "_pending_request_to_follow_me BOOL,"
                + "_i_have_pending_request_to_follow_this_user BOOL,"
                + "play_count INTEGER,"
                + "share_count INTEGER,"
                + "follower_count INTEGER,"
                + "following_count INTEGER,"

                + "email TEXT,"
                + "birthday TEXT,"
                + "_is_network_login BOOL,"
                + "login_network TEXT,"
                + "image TEXT"
                + ")");

        // Feed items are replaced by id on re-insert. station_id is the column the feed favorites
        // view joins on, and user_id is required.
        db.execSQL("CREATE TABLE " + Tables.FEEDS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + "user_id TEXT NOT NULL,"
                + "timestamp TIMESTAMP,"
                + "artist TEXT,"
                + "song_name TEXT,"
                + "user_comment TEXT,"
                + "tagged_user_ids TEXT,"
                + "album TEXT,"
                + "release_date TEXT,"
                + "genre TEXT,"
                + "label TEXT,"
                + "image TEXT,"
                + "city TEXT,"
                + "state TEXT,"
                + "country TEXT,"
                + "feed_type TEXT,"

                + "comment_count INTEGER,"
                + "created_on TIMESTAMP,"
                + "_i_like_this BOOL,"
                + "song_url TEXT,"

                + "filter_user_id TEXT,"
                + "rdio_id TEXT,"
                + "like_count INTEGER,"
                + "station_name TEXT,"
                + "station_id INTEGER,"
                + "server_urls TEXT,"
                + "bitrate TEXT,"
                + "mimetype TEXT,"
                + "itunes_url TEXT"
                + ")");

        // The (feed_id, position) uniqueness means reloading comments for a feed overwrites rows
        // at the same positions. For example, inserting feed "f1" at position 0 twice leaves one
        // row.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "feed_id TEXT NOT NULL,"
                + "user_id TEXT NOT NULL,"
                + "timestamp TIMESTAMP,"
                + "comment TEXT,"
                + "tagged_user_ids TEXT,"
                + "city TEXT,"
                + "state TEXT,"
                + "country TEXT,"

                + "position INTEGER,"
                + "created_on TIMESTAMP,"
                + "UNIQUE (feed_id,position) ON CONFLICT REPLACE"
                + ")");

        // Likes follow the same (feed_id, position) replace rule as comments.
        db.execSQL("CREATE TABLE " + Tables.LIKES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "feed_id TEXT NOT NULL,"
                + "user_id TEXT NOT NULL,"
                + "timestamp TIMESTAMP,"
                + "city TEXT,"
                + "state TEXT,"
                + "country TEXT,"

                + "position INTEGER,"
                + "created_on TIMESTAMP,"
                + "UNIQUE (feed_id,position) ON CONFLICT REPLACE"

                + ")");

        // SQLite treats NULLs as distinct in UNIQUE constraints, so rows whose network_user_id is
        // null never conflict with one another; rows with all three values set replace each other.
        // type is required.
        db.execSQL("CREATE TABLE " + Tables.NETWORKS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "user_id TEXT NOT NULL,"
                + "timestamp TIMESTAMP,"
                + "network_user_id TEXT,"
                + "type TEXT NOT NULL,"
                + "token TEXT,"
                + "username TEXT,"
                + "firstname TEXT,"
                + "lastname TEXT,"
                + "email TEXT,"
                + "birthday TEXT,"
                + "gender TEXT,"
                + "UNIQUE (user_id,network_user_id,type) ON CONFLICT REPLACE"
                + ")");

        // No uniqueness beyond _id, so inserting the same genre id again adds another row.
        // parentid holds another genre's id.
        db.execSQL("CREATE TABLE " + Tables.SHOUTCAST_GENRES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id INTEGER,"
                + "haschildren BOOL,"
                + "childrencount INTEGER,"
                + "name TEXT,"
                + "parentid INTEGER,"
                + "timestamp TIMESTAMP"
                + ")");

        // The same station id can be stored once per tag; a repeat of an (id, tag) pair replaces
        // the earlier row.
        db.execSQL("CREATE TABLE " + Tables.SHOUTCAST_STATIONS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "br TEXT,"
                + "ct TEXT,"
                + "lc TEXT,"
                + "mt TEXT,"
                + "genre TEXT,"
                + "genrecategory TEXT,"
                + "searchkey TEXT,"
                + "tag TEXT,"
                + "userid TEXT,"
                + "timestamp TIMESTAMP,"
                + "UNIQUE (id,tag) ON CONFLICT REPLACE"
                + ")");

        // At most one favorite row per (id, userid) pair. This is what lets the favorite-flag
        // views LEFT JOIN without duplicating base rows.
        db.execSQL("CREATE TABLE " + Tables.SHOUTCAST_FAV_STATIONS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "br TEXT,"
                + "mt TEXT,"
                + "genre TEXT,"
                + "userid TEXT,"
                + "UNIQUE (id,userid) ON CONFLICT REPLACE"
                + ")");

        // Same columns and (id, userid) replace rule as favorites, kept as a separate table.
        db.execSQL("CREATE TABLE " + Tables.SHOUTCAST_RECENT_STATIONS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "br TEXT,"
                + "mt TEXT,"
                + "genre TEXT,"
                + "userid TEXT,"
                + "UNIQUE (id,userid) ON CONFLICT REPLACE"
                + ")");

        // No unique constraint, so rows accumulate until deleted.
        db.execSQL("CREATE TABLE " + Tables.MORE_APPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp TIMESTAMP,"
                + "title TEXT,"
                + "link TEXT,"
                + "description TEXT,"
                + "image TEXT"
                + ")");

        // Like moreApps, news rows are never replaced by a constraint; feed_src_url records which
        // source each row came from.
        db.execSQL("CREATE TABLE " + Tables.NEWS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp TIMESTAMP,"
                + "feed_src_url TEXT,"
                + "title TEXT,"
                + "link TEXT,"
                + "description TEXT,"
                + "image TEXT"
                + ")");

        // Matches on both id and userid, so a station favorited by one user shows isFav 0 for
        // another. For example, a station "42" under userid "u1" gets isFav 1 only if the
        // favorites table holds ("42", "u1").
        db.execSQL("CREATE VIEW " + TableViews.SHOUTCAST_STATIONS_WITH_FAVORITE_FLAG +
                " AS SELECT " + Tables.SHOUTCAST_STATIONS + ".*,(" + Tables.SHOUTCAST_FAV_STATIONS + "."
                + "_id IS NOT NULL) AS isFav"
                + " FROM " + Tables.SHOUTCAST_STATIONS + " LEFT OUTER JOIN " + Tables.SHOUTCAST_FAV_STATIONS + " ON "
                + Tables.SHOUTCAST_STATIONS + ".id=" + Tables.SHOUTCAST_FAV_STATIONS + ".id"
                + " AND " + Tables.SHOUTCAST_STATIONS + ".userid=" + Tables.SHOUTCAST_FAV_STATIONS + ".userid");




        // Same join and flag as the stations view, applied to the recent-stations table.
        db.execSQL("CREATE VIEW " + TableViews.SHOUTCAST_RECENT_STATIONS_WITH_FAVORITE_FLAG +
                " AS SELECT " + Tables.SHOUTCAST_RECENT_STATIONS + ".*,(" + Tables.SHOUTCAST_FAV_STATIONS + "."
                + "_id IS NOT NULL) AS isFav"
                + " FROM " + Tables.SHOUTCAST_RECENT_STATIONS + " LEFT OUTER JOIN " + Tables.SHOUTCAST_FAV_STATIONS + " ON "
                + Tables.SHOUTCAST_RECENT_STATIONS + ".id=" + Tables.SHOUTCAST_FAV_STATIONS + ".id"
                + " AND " + Tables.SHOUTCAST_RECENT_STATIONS + ".userid=" + Tables.SHOUTCAST_FAV_STATIONS + ".userid");


        // station_id has INTEGER affinity and the favorite id is TEXT, so SQLite applies numeric
        // affinity to the text side before comparing; a favorite id of "42" matches a station_id
        // of 42.
        db.execSQL("CREATE VIEW " + TableViews.FEED_ITEMS_WITH_FAVORITE_FLAG +
                " AS SELECT " + Tables.FEEDS + ".*,(" + Tables.SHOUTCAST_FAV_STATIONS + "."
                + "_id IS NOT NULL) AS isFav"
                + " FROM " + Tables.FEEDS + " LEFT OUTER JOIN " + Tables.SHOUTCAST_FAV_STATIONS + " ON "
                + Tables.FEEDS + ".station_id=" + Tables.SHOUTCAST_FAV_STATIONS + ".id"
                + " AND " + Tables.FEEDS + ".user_id=" + Tables.SHOUTCAST_FAV_STATIONS + ".userid");

    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this inside a transaction when the stored version is below the
        // version given to the constructor, then records the new version once it returns. An
        // exception here rolls the whole upgrade back.
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        Log.d(TAG, "after upgrade logic, at version " + oldVersion);
        // When reached through SQLiteOpenHelper, oldVersion is lower than DATABASE_VERSION, so the
        // drop-and-recreate branch runs on every upgrade.
        if (oldVersion != DATABASE_VERSION) {
            Log.w(TAG, "Destroying old data during upgrade");
            // IF EXISTS lets each drop succeed even when a table was never created at the old
            // version.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOWS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ALERTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);

            db.execSQL("DROP TABLE IF EXISTS " + Tables.FEEDS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.COMMENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIKES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NETWORKS);

            db.execSQL("DROP TABLE IF EXISTS " + Tables.ALBUMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NEWS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SOURCES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MORE_APPS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOUTCAST_GENRES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOUTCAST_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOUTCAST_FAV_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOUTCAST_RECENT_STATIONS);
            // The views must be gone too, because onCreate's CREATE VIEW statements have no IF NOT
            // EXISTS and would fail on an existing name.
            db.execSQL("DROP VIEW IF EXISTS " + TableViews.SHOUTCAST_STATIONS_WITH_FAVORITE_FLAG);
            db.execSQL("DROP VIEW IF EXISTS " + TableViews.SHOUTCAST_RECENT_STATIONS_WITH_FAVORITE_FLAG);
            db.execSQL("DROP VIEW IF EXISTS " + TableViews.FEED_ITEMS_WITH_FAVORITE_FLAG);

            // Rebuilds all tables and views empty at the current schema.
            onCreate(db);
        }
    }
}
