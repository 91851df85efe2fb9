/*
 * Exposes the app's local SQLite data (shows, alerts, users, feeds, comments, likes, networks,
 * albums, Shoutcast genres and stations, more-apps lists and news) through content URIs under one
 * authority. Each of getType, query, insert, update and delete first turns the URI into an int
 * code with the shared static UriMatcher, then switches on that code. query turns the code into a
 * SelectionBuilder aimed at a table, a view or a join. update and delete use a plainer builder
 * that names only base tables. insert maps each collection code straight to a table and builds the
 * returned URI with Contract, with recent stations going through a capped, transactional helper.
 * applyBatch wraps a list of operations in one database transaction, and mOpenHelper must be set
 * by onCreate before any of these calls.
 */
package com.garrobex.mobile.playMusic.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.playMusic.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link Contract} data.
 */
public class AolMusicProvider extends ContentProvider {
    private static final String TAG = "PLAY:Provider";
    /**
     * Log.isLoggable is read once, when the class initializes, so a later change to the tag's log
     * level is not seen until the process restarts.
     */
    private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Created in onCreate and never replaced; every query, insert, update, delete and batch asks
     * it for a database on each call rather than keeping a handle in a field.
     */
    private Database mOpenHelper;

    /**
     * Built during class initialization; the match codes below are compile-time constants, so
     * buildUriMatcher sees their real values even though they are declared after this field.
     * Turning any of them into a non-constant expression would make the matcher register 0
     * instead.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Each collection code is followed by its single-item code, and all values must stay distinct
     * because every switch below tells URIs apart only by these numbers.
     */
    private static final int SHOW = 100;
    private static final int SHOW_ID = 101;

    private static final int SOURCE = 102;
    private static final int SOURCE_ID = 103;

    private static final int ALERT = 104;
    private static final int ALERT_ID = 105;

    private static final int USER = 106;
    private static final int USER_ID = 107;

    private static final int FEED = 108;
    private static final int FEED_ID = 109;

    private static final int COMMENT = 110;
    private static final int COMMENT_ID = 111;

    private static final int LIKE = 112;
    private static final int LIKE_ID = 113;

    private static final int NETWORK = 114;
    private static final int NETWORK_ID = 115;
    /**
     * Matched by network/<id>/user and handled only by query, where it reads a join of networks
     * and users; update and delete have no case for it and throw.
     */
    private static final int NETWORK_ID_USERS = 116;

    private static final int ALBUM = 117;
    private static final int ALBUM_ID = 118;
    
    private static final int SHOUTCAST_GENRE = 119;
    private static final int SHOUTCAST_GENRE_ID = 120;
    
    private static final int SHOUTCAST_STATION = 121;
    private static final int SHOUTCAST_STATION_ID = 122;

    private static final int SHOUTCAST_FAV_STATION = 123;
    private static final int SHOUTCAST_FAV_STATION_ID = 124;

    private static final int SHOUTCAST_RECENT_STATION = 125;
    private static final int SHOUTCAST_RECENT_STATION_ID = 126;

    /**
     * MORE_APPS and NEWS have no item form, so they match only the bare path.
     */
    private static final int MORE_APPS = 127;

    private static final int NEWS = 128;

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH (-1) is the code given to the root, and match() also returns it for any URI not
        // registered below, which every switch sends to its default branch and an
        // UnsupportedOperationException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs whose authority differs from this string match nothing, so it has to agree with the
        // authority used wherever URIs for this provider are built.
        final String authority = "com.garrobex.mobile.playMusic";

        matcher.addURI(authority, "show", SHOW);
        // The * wildcard matches exactly one path segment of any text, so show/42 gives SHOW_ID
        // while show/42/x matches no pattern.
        matcher.addURI(authority, "show/*", SHOW_ID);

        matcher.addURI(authority, "source", SOURCE);
        matcher.addURI(authority, "source/*", SOURCE_ID);

        matcher.addURI(authority, "alert", ALERT);
        matcher.addURI(authority, "alert/*", ALERT_ID);

        matcher.addURI(authority, "user", USER);
        matcher.addURI(authority, "user/*", USER_ID);

        matcher.addURI(authority, "feed", FEED);
        matcher.addURI(authority, "feed/*", FEED_ID);

        matcher.addURI(authority, "comment", COMMENT);
        matcher.addURI(authority, "comment/*", COMMENT_ID);

        matcher.addURI(authority, "like", LIKE);
        matcher.addURI(authority, "like/*", LIKE_ID);

        matcher.addURI(authority, "network", NETWORK);
        matcher.addURI(authority, "network/*", NETWORK_ID);
        // Three-segment pattern: network/7/user yields NETWORK_ID_USERS, while network/7 yields
        // NETWORK_ID.
        matcher.addURI(authority, "network/*/user", NETWORK_ID_USERS);

        matcher.addURI(authority, "album", ALBUM);
        matcher.addURI(authority, "album/*", ALBUM_ID);
        
        matcher.addURI(authority, "shoutcastGenre", SHOUTCAST_GENRE);
        matcher.addURI(authority, "shoutcastGenre/*", SHOUTCAST_GENRE_ID);
        
        matcher.addURI(authority, "shoutcastStation", SHOUTCAST_STATION);
        matcher.addURI(authority, "shoutcastStation/*", SHOUTCAST_STATION_ID);

        matcher.addURI(authority, "shoutcastFavStation", SHOUTCAST_FAV_STATION);
        matcher.addURI(authority, "shoutcastFavStation/*", SHOUTCAST_FAV_STATION_ID);

        matcher.addURI(authority, "shoutcastRecentStation", SHOUTCAST_RECENT_STATION);
        matcher.addURI(authority, "shoutcastRecentStation/*", SHOUTCAST_RECENT_STATION_ID);

        // Matching is case-sensitive, so this path must be requested in lower case as moreapps;
        // moreApps would fall to NO_MATCH.
        matcher.addURI(authority, "moreapps", MORE_APPS);

        matcher.addURI(authority, "news", NEWS);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // No database is requested here; each operation asks the helper for one when it runs.
        // Returning true reports the provider as loaded.
        final Context context = getContext();
        mOpenHelper = new Database(context);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri  uri) {
        // Collection codes give a vnd.android.cursor.dir type and item codes a
        // vnd.android.cursor.item type. NETWORK_ID_USERS, MORE_APPS and NEWS also report item
        // types, and any code with no case here, NO_MATCH included, throws.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case SHOW:
                return "vnd.android.cursor.dir/vnd.show";
            case SHOW_ID:
                return "vnd.android.cursor.item/vnd.show";
            case ALERT:
                return "vnd.android.cursor.dir/vnd.alert";
            case ALERT_ID:
                return "vnd.android.cursor.item/vnd.alert";
            case USER:
                return "vnd.android.cursor.dir/vnd.user";
            case USER_ID:
                return "vnd.android.cursor.item/vnd.user";
            case FEED:
                return "vnd.android.cursor.dir/vnd.feed";
            case FEED_ID:
                return "vnd.android.cursor.item/vnd.feed";
            case COMMENT:
                return "vnd.android.cursor.dir/vnd.comment";
            case COMMENT_ID:
                return "vnd.android.cursor.item/vnd.comment";
            case LIKE:
                return "vnd.android.cursor.dir/vnd.like";
            case LIKE_ID:
                return "vnd.android.cursor.item/vnd.like";
            case NETWORK:
                return "vnd.android.cursor.dir/vnd.network";
            case NETWORK_ID:
                return "vnd.android.cursor.item/vnd.network";
            case NETWORK_ID_USERS:
                // The list of a network's users is labelled with the user item type rather than a
                // network type.
                return "vnd.android.cursor.item/vnd.user";
            case ALBUM:
                return "vnd.android.cursor.dir/vnd.album";
            case ALBUM_ID:
                return "vnd.android.cursor.item/vnd.album";
            case SHOUTCAST_GENRE:
                return "vnd.android.cursor.dir/vnd.shoutcastgenre";
            case SHOUTCAST_GENRE_ID:
                return "vnd.android.cursor.item/vnd.shoutcastgenre";
            case SHOUTCAST_STATION:
                return "vnd.android.cursor.dir/vnd.shoutcaststation";
            case SHOUTCAST_STATION_ID:
                return "vnd.android.cursor.item/vnd.shoutcaststation";
            case SHOUTCAST_FAV_STATION:
                return "vnd.android.cursor.dir/vnd.shoutcastfavstation";
            case SHOUTCAST_FAV_STATION_ID:
                return "vnd.android.cursor.item/vnd.shoutcastfavstation";
            case SHOUTCAST_RECENT_STATION:
                return "vnd.android.cursor.dir/vnd.shoutcastrecentstation";
            case SHOUTCAST_RECENT_STATION_ID:
                return "vnd.android.cursor.item/vnd.shoutcastrecentstation";
            case MORE_APPS:
                return "vnd.android.cursor.item/vnd.moreapps";
            case NEWS:
                return "vnd.android.cursor.item/vnd.news";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Arrays.toString prints null for a null projection, so this trace works for callers that
        // ask for all columns.
        if (LOGV) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // buildExpandedSelection throws UnsupportedOperationException for any code it has no case
        // for, so an unknown URI fails before any SQL runs.
        SelectionBuilder builder = buildExpandedSelection(uri, match);
        // The caller's selection and arguments are passed to where after the filter the URI itself
        // implied, such as the id of an item URI, and the resulting Cursor is returned to the
        // caller as is.
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);

    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (LOGV) Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Only collection codes have a case; an item URI such as show/3, or a source URI, reaches
        // the default branch and throws.
        final int match = sUriMatcher.match(uri);
        final Uri result;
        switch (match) {
            case SHOW: {
                // insertOrThrow raises SQLException on a constraint or other failure instead of
                // returning -1, so the result URI is only built for a row that was written.
                db.insertOrThrow("shows", null, values);
                // The returned URI carries the caller-supplied _id, not the SQLite row id; when
                // values has no _id key it is built from -1.
                result = values.containsKey("_id") ? Contract.Show.buildUri(values.getAsInteger("_id")) :
                        Contract.Show.buildUri(-1);
                break;
            }
            case ALERT: {
                db.insertOrThrow("alerts", null, values);
                // Alert, user and feed URIs are built from the caller's id value rather than from
                // the id of the inserted row.
                result = Contract.Alert.buildUri(values.getAsString("id"));
                break;
            }
            case USER: {
                db.insertOrThrow("users", null, values);
                result = Contract.User.buildUri(values.getAsString("id"));
                break;
            }
            case FEED: {
                db.insertOrThrow("feeds", null, values);
                result = Contract.Feed.buildUri(values.getAsString("id"));
                break;
            }
            case COMMENT: {
                db.insertOrThrow("comments", null, values);
                // Comments and likes are addressed by feed_id, so the returned URI names the
                // parent feed, which is also the column COMMENT_ID and LIKE_ID selections filter
                // on.
                result = Contract.Comment.buildUri(values.getAsString("feed_id"));
                break;
            }
            case LIKE: {
                db.insertOrThrow("likes", null, values);
                result = Contract.Like.buildUri(values.getAsString("feed_id"));
                break;
            }
            case NETWORK: {
                db.insertOrThrow("networks", null, values);
                // From here on, returned URIs are built from the caller's _id value.
                result = Contract.Network.buildUri(values.getAsString("_id"));
                break;
            }
            case ALBUM: {
                db.insertOrThrow("albums", null, values);
                result = Contract.Album.buildUri(values.getAsString("_id"));
                break;
            }
            case SHOUTCAST_GENRE: {
                db.insertOrThrow("shoutcastGenres", null, values);
                result = Contract.ShoutcastGenre.buildUri(values.getAsString("_id"));
                break;
            }
            case SHOUTCAST_STATION: {
                db.insertOrThrow("shoutcastStations", null, values);
                result = Contract.ShoutcastStation.buildUri(values.getAsString("_id"));
                break;
            }
            case SHOUTCAST_FAV_STATION: {
                db.insertOrThrow("shoutcastFavStations", null, values);
                result = Contract.ShoutcastFavStation.buildUri(values.getAsString("_id"));
                break;
            }
            case SHOUTCAST_RECENT_STATION: {
            	// Recent stations go through the transactional helper, which uses replace instead
            	// of insertOrThrow, so a row that conflicts with an existing one replaces it
            	// rather than throwing.
            	insertToShoutcastRecentStations(values);
                result = Contract.ShoutcastRecentStation.buildUri(values.getAsString("_id"));
                break;
            }
            case MORE_APPS: {
                db.insertOrThrow("moreApps", null, values);
                result = Contract.MoreApps.buildUri(values.getAsString("_id"));
                break;
            }
            case NEWS: {
                db.insertOrThrow("news", null, values);
                result = Contract.News.buildUri(values.getAsString("_id"));
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return result;
    }

    /**
     * Stores a recently played station and trims the user's history to the
     * newest 70 entries, all in one transaction.
     */
    private void insertToShoutcastRecentStations(ContentValues values) {
    	// The row write, the count and the trimming deletes all run inside this one transaction.
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
	    	// replace returns the new row id, or -1 on error; on -1 the transaction is never
	    	// marked successful, so endTransaction in the finally block rolls back and no trimming
	    	// is done.
	    	if (db.replace("shoutcastRecentStations", null, values) != -1) {
		    	// Only this user's history is counted; rows of other users are neither counted nor
		    	// deleted.
		    	Cursor cur = db.query("shoutcastRecentStations", new String[] {"_id"}, "userid = ? ", new String[] {values.getAsString("userid")}, null, null, null);
		    	if (cur != null) {
		    		// The cursor is closed right after getCount, since only the number of rows is
		    		// needed.
		    		int count = cur.getCount();
		    		cur.close();
		    		int MAX_NUM_OF_SHOUTCAST_RECENT_STATIONS_SAVED = 70;
		    		// Example: with 73 rows for the user, rowNumToBeDeleted is 3 and the loop
		    		// issues three deletes; at 70 rows or fewer nothing is removed.
		    		if(count > MAX_NUM_OF_SHOUTCAST_RECENT_STATIONS_SAVED){
		    			int rowNumToBeDeleted = count - MAX_NUM_OF_SHOUTCAST_RECENT_STATIONS_SAVED;
		                for (int i=0; i < rowNumToBeDeleted; i++) {
		                	// Each pass removes the user's row with the smallest _id, treating the
		                	// lowest _id as the oldest entry. The user id is bound twice, once for
		                	// the subquery and once for the outer userid test.
		                	String whereClause = "_id = (SELECT MIN(_id) FROM shoutcastRecentStations WHERE userid = ? ) AND userid = ? ";
		                	db.delete("shoutcastRecentStations", whereClause, new String[] {values.getAsString("userid"), values.getAsString("userid")});
		                }
		    		}
		    	}
		    	// Marked successful only after the trimming, so an exception while counting or
		    	// deleting also undoes the new row.
		    	db.setTransactionSuccessful();
	    	}
    	} catch (Exception ex) {
    		// The exception is logged and rethrown, so insert() does not return a Uri for a row
    		// that was never stored.
    		Logger.e(TAG, ex.toString(), ex);
    		// The cast works only for unchecked exceptions.
    		throw (RuntimeException) ex;
    	} finally {
    		// Runs on every path: it commits if the transaction was marked successful and rolls
    		// back otherwise.
    		db.endTransaction();
    	}
    }
    
    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // update and delete use the simple builder, which only names base tables and never views
        // or joins, so network/<id>/user, source/<id> and unknown codes throw here.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the number of rows SelectionBuilder.update reports as changed.
        return builder.where(selection, selectionArgs).update(db, values);
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Same routing as update, so deleting through an item URI removes only the rows matching
        // its key column.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the number of rows SelectionBuilder.delete reports as removed.
        return builder.where(selection, selectionArgs).delete(db);
    }

    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        
        // Each ContentProviderOperation.apply calls back into this provider's insert, update,
        // delete or query, and each of those asks mOpenHelper for its own database; the batch's
        // rollback holds only for work done on the connection that holds this transaction.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentProviderResult[] results = null;
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            // The same results array is passed to every apply, so a later operation can use a
            // back-reference by index to an earlier result, such as operation 2 using the URI
            // returned by operation 0.
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                results[i] = operation.apply(this, results, i);
            }
            // Reached only if every operation applied. Any exception, including runtime ones that
            // the catch below does not take, skips this, so the finally block rolls the whole
            // batch back.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException ex) {
            // Only OperationApplicationException is logged here, and it is rethrown unchanged to
            // the caller.
            Logger.e(TAG, ex.toString(), ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
        // Not reached when an exception escapes, so callers never get a partly filled results
        // array.
        return results;
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is used for {@link #update} and {@link #delete}
     * operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        // Matches the URI itself, unlike buildExpandedSelection, which is handed the code that
        // query already computed.
        final int match = sUriMatcher.match(uri);
        final SelectionBuilder result;
        // Item cases filter on _id for shows, networks and albums; on id for alerts, users, feeds
        // and all Shoutcast tables; and on feed_id for comments and likes.
        switch (match) {
            case SHOW: {
                result = builder.table("shows");
                break;
            }
            case SHOW_ID: {
                final String showId = Contract.Show.getId(uri);
                result = builder.table("shows").where("_id=?", showId);
                break;
            }
            case SOURCE: {
                // Only the collection form of source has a case, so source/<id> throws here.
                result = builder.table("sources");
                break;
            }
            case ALERT: {
                result = builder.table("alerts");
                break;
            }
            case ALERT_ID: {
                final String alertId = Contract.Alert.getId(uri);
                result = builder.table("alerts").where("id=?", alertId);
                break;
            }
            case USER: {
                result = builder.table("users");
                break;
            }
            case USER_ID: {
                final String userId = Contract.User.getId(uri);
                result = builder.table("users").where("id=?", userId);
                break;
            }
            case FEED: {
                result = builder.table("feeds");
                break;
            }
            case FEED_ID: {
                final String feedId = Contract.Feed.getId(uri);
                result = builder.table("feeds").where("id=?", feedId);
                break;
            }
            case COMMENT: {
                result = builder.table("comments");
                break;
            }
            case COMMENT_ID: {
                final String commentId = Contract.Comment.getId(uri);
                // Filtering on feed_id means comment/9 updates or deletes every comment of feed 9,
                // not one comment.
                result = builder.table("comments").where("feed_id=?", commentId);
                break;
            }
            case LIKE: {
                result = builder.table("likes");
                break;
            }
            case LIKE_ID: {
                final String likeId = Contract.Like.getId(uri);
                // Like comments, like/9 affects every like stored with feed_id 9.
                result = builder.table("likes").where("feed_id=?", likeId);
                break;
            }
            case NETWORK: {
                result = builder.table("networks");
                break;
            }
            case NETWORK_ID: {
                final String networkId = Contract.Network.getId(uri);
                result = builder.table("networks").where("_id=?", networkId);
                break;
            }
            case ALBUM: {
                result = builder.table("albums");
                break;
            }
            case ALBUM_ID: {
                final String albumId = Contract.Album.getId(uri);
                result = builder.table("albums").where("_id=?", albumId);
                break;
            }
            case SHOUTCAST_GENRE: {
                result = builder.table("shoutcastGenres");
                break;
            }
            case SHOUTCAST_GENRE_ID: {
                final String genreId = Contract.ShoutcastGenre.getId(uri);
                result = builder.table("shoutcastGenres").where("id=?", genreId);
                break;
            }
            case SHOUTCAST_STATION: {
                result = builder.table("shoutcastStations");
                break;
            }
            case SHOUTCAST_STATION_ID: {
                final String stationId = Contract.ShoutcastStation.getId(uri);
                result = builder.table("shoutcastStations").where("id=?", stationId);
                break;
            }
            case SHOUTCAST_FAV_STATION: {
                result = builder.table("shoutcastFavStations");
                break;
            }
            case SHOUTCAST_FAV_STATION_ID: {
                final String stationId = Contract.ShoutcastFavStation.getId(uri);
                result = builder.table("shoutcastFavStations").where("id=?", stationId);
                break;
            }
            case SHOUTCAST_RECENT_STATION: {
                result = builder.table("shoutcastRecentStations");
                break;
            }
            case SHOUTCAST_RECENT_STATION_ID: {
                final String stationId = Contract.ShoutcastRecentStation.getId(uri);
                result = builder.table("shoutcastRecentStations").where("id=?", stationId);
                break;
            }
            case MORE_APPS: {
                result = builder.table("moreApps");
                break;
            }
            case NEWS: {
                result = builder.table("news");
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return result;
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is only used by {@link #query}, since it
     * reads from views and table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        final SelectionBuilder result;
        // Differs from buildSimpleSelection for feeds, stations and recent stations, which are
        // read from views that add a favorite flag, and for network/<id>/user, which reads a join.
        // Sources have no case here, so querying them throws.
        switch (match) {
            case SHOW: {
                result = builder.table("shows");
                break;
            }
            case SHOW_ID: {
                final String showId = Contract.Show.getId(uri);
                result = builder.table("shows").where("_id=?", showId);
                break;
            }
            case ALERT: {
                result = builder.table("alerts");
                break;
            }
            case ALERT_ID: {
                final String alertId = Contract.Alert.getId(uri);
                result = builder.table("alerts").where("id=?", alertId);
                break;
            }
            case USER: {
                result = builder.table("users");
                break;
            }
            case USER_ID: {
                final String userId = Contract.User.getId(uri);
                result = builder.table("users").where("id=?", userId);
                break;
            }
            case FEED: {
                // Queries read this view while update and delete address the feeds table, so a
                // column named in a query selection must exist in the view.
                result = builder.table("viewFeedItemsWithFavoriteFlag");
                break;
            }
            case FEED_ID: {
                final String feedId = Contract.Feed.getId(uri);
                result = builder.table("viewFeedItemsWithFavoriteFlag").where("id=?", feedId);
                break;
            }
            case COMMENT: {
                result = builder.table("comments");
                break;
            }
            case COMMENT_ID: {
                final String commentId = Contract.Comment.getId(uri);
                result = builder.table("comments").where("feed_id=?", commentId);
                break;
            }
            case LIKE: {
                result = builder.table("likes");
                break;
            }
            case LIKE_ID: {
                final String likeId = Contract.Like.getId(uri);
                result = builder.table("likes").where("feed_id=?", likeId);
                break;
            }
            case NETWORK: {
                result = builder.table("networks");
                break;
            }
            case NETWORK_ID: {
                final String networkId = Contract.Network.getId(uri);
                result = builder.table("networks").where("_id=?", networkId);
                break;
            }
            case NETWORK_ID_USERS: {
                final String networkId = Contract.Network.getId(uri);
                // The join exposes columns of both tables; mapToTable ties _id, id, followed and
                // image to users and timestamp to networks. The id segment of the URI is compared
                // with networks.user_id, not with networks._id as in NETWORK_ID.
                result = builder.table("networks LEFT OUTER JOIN users ON networks.user_id=users.id ")
                		.mapToTable("_id", "users")
                		.mapToTable("id", "users")
                		.mapToTable("followed", "users")
                		.mapToTable("image", "users")
                		.mapToTable("timestamp", "networks")
                		.where("networks.user_id=?", networkId);
                break;
            }
            case ALBUM: {
                result = builder.table("albums");
                break;
            }
            case ALBUM_ID: {
                final String albumId = Contract.Album.getId(uri);
                result = builder.table("albums").where("_id=?", albumId);
                break;
            }
            case SHOUTCAST_GENRE: {
                result = builder.table("shoutcastGenres");
                break;
            }
            case SHOUTCAST_GENRE_ID: {
                final String genreId = Contract.ShoutcastGenre.getId(uri);
                result = builder.table("shoutcastGenres").where("id=?", genreId);
                break;
            }
            case SHOUTCAST_STATION: {
                // Station reads go through a view that carries a favorite flag, while update and
                // delete still write shoutcastStations.
                result = builder.table("viewShoutcastStationsWithFavoriteFlag");
                break;
            }
            case SHOUTCAST_STATION_ID: {
                final String stationId = Contract.ShoutcastStation.getId(uri);
                result = builder.table("viewShoutcastStationsWithFavoriteFlag").where("id=?", stationId);
                break;
            }
            case SHOUTCAST_FAV_STATION: {
                result = builder.table("shoutcastFavStations");
                break;
            }
            case SHOUTCAST_FAV_STATION_ID: {
                final String stationId = Contract.ShoutcastFavStation.getId(uri);
                result = builder.table("shoutcastFavStations").where("id=?", stationId);
                break;
            }
            case SHOUTCAST_RECENT_STATION: {
                // Recent stations are also read through a favorite-flag view; insert, update and
                // delete use the shoutcastRecentStations table.
                result = builder.table("viewShoutcastRecentStationsWithFavoriteFlag");
                break;
            }
            case SHOUTCAST_RECENT_STATION_ID: {
                final String stationId = Contract.ShoutcastRecentStation.getId(uri);
                result = builder.table("viewShoutcastRecentStationsWithFavoriteFlag").where("id=?", stationId);
                break;
            }
            case MORE_APPS: {
                result = builder.table("moreApps");
                break;
            }
            case NEWS: {
                result = builder.table("news");
                break;
            }
            default: {
                // Reached for NO_MATCH and for any code without a case above, so query fails with
                // UnsupportedOperationException instead of returning an empty cursor.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return result;
    }
}
