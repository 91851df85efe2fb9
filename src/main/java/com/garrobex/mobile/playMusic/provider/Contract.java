/*
 * Defines the content-provider contract: the authority, a content URI for each stored entity, and
 * the column names, MIME types and sort clauses that callers and the provider must agree on.
 * Column names live in nested interfaces, and each entity class implements its column interfaces
 * plus BaseColumns, so one class such as Feed exposes both Feed.SONG_NAME and Feed._ID. Each
 * entity class has the same URI helpers: buildUri appends one id segment to CONTENT_URI, and getId
 * and getSearchQuery read path segments 1 and 2 back out. Every URI and sort string is a
 * compile-time or class-load constant, so nothing here holds mutable state.
 */
package com.garrobex.mobile.playMusic.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.mobile.playMusic.utils.ParserUtils;

public class Contract {

  /**
   * Used as the host of every content URI below, so it must match the authority the provider is
   * registered under, or resolvers will find no provider for these URIs.
   */
  public static final String CONTENT_AUTHORITY = "com.garrobex.mobile.playMusic";
  /**
   * Negative sentinels kept distinct from UPDATED_UNKNOWN (-1), so code can tell the two cases
   * apart by equality.
   */
  public static final long UPDATED_NEVER = -2;
  public static final long UPDATED_UNKNOWN = -1;
  /**
   * Parsed once at class load; each entity CONTENT_URI appends exactly one path segment to it,
   * which is why getId reads segment 1 and not segment 0.
   */
  private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
  /**
   * Each PATH_ value becomes segment 0 of an entity URI, so the values must stay unique or two
   * entities would share a URI.
   */
  private static final String PATH_FEED = "feed";
  private static final String PATH_NETWORK = "network";
  private static final String PATH_SHOW = "show";
  private static final String PATH_LIKE = "like";
  private static final String PATH_USER = "user";
  private static final String PATH_COMMENT = "comment";
  private static final String PATH_NEWS = "news";
  private static final String PATH_MORE_APPS = "moreapps";
  private static final String PATH_ALBUM = "album";
  private static final String PATH_ALERT = "alert";
  private static final String PATH_SHOUTCAST_STATION = "shoutcastStation";
  private static final String PATH_SHOUTCAST_RECENT_STATION = "shoutcastRecentStation";
  private static final String PATH_SHOUTCAST_FAV_STATION = "shoutcastFavStation";
  private static final String PATH_SHOUTCAST_GENRE = "shoutcastGenre";

  /**
   * Private so the class is never instantiated; all members are static constants or static
   * helpers.
   */
  private Contract() {

  }

  /**
   * Shared by most column interfaces through extends, which gives those tables a TIMESTAMP column
   * name. ShoutcastStationColumns, ShoutcastRecentStationColumns and ShoutcastFavStationColumns do
   * not extend it.
   */
  public interface SyncColumns {
    /**
     * Timestamp of when a resource was last updated.
     */
    String TIMESTAMP = "timestamp";
  }

  /**
   * Fields declared in an interface are implicitly public static final, so these are constants
   * even without modifiers.
   */
  public interface NewsColumns extends SyncColumns {
    String DESCRIPTION = "description";
    String IMAGE_URL = "image";
    String TITLE = "title";
    String LINK = "link";
    String FEED_SRC_URL = "feed_src_url";
  }

  /**
   * Package-private, but its constants are still reachable from outside through the public
   * MoreApps class that implements it. NewsColumns defines the same names, so a class implementing
   * both would make a reference such as DESCRIPTION ambiguous and fail to compile.
   */
  interface MoreAppsColumns extends SyncColumns {
    String DESCRIPTION = "description";
    String IMAGE_URL = "image";
    String TITLE = "title";
    String LINK = "link";
  }

  /**
   * Package-private like most column interfaces; outside the package use Feed.SONG_NAME and the
   * like.
   */
  interface FeedColumns extends SyncColumns {
    String USER_ID = "user_id";
    /**
     * The stored name differs from the constant name, so raw SQL must use the value
     * filter_user_id, not owner_id.
     */
    String OWNER_ID = "filter_user_id";
    /**
     * The server-side id column is id, separate from BaseColumns._ID (_id) that the Feed class
     * also inherits.
     */
    String FEED_ID = "id";
    String FEED_TYPE = "feed_type";
    String COMMENT_COUNT = "comment_count";
    String LIKE_COUNT = "like_count";
    String CREATED_ON = "created_on";
    String RDIO_ID = "rdio_id";
    String SONG_NAME = "song_name";
    String ALBUM = "album";
    String ARTIST = "artist";
    String SONG_URL = "song_url";
    String ITUNES_URL = "itunes_url";
    String USER_COMMENT = "user_comment";
    String IMAGE = "image";
    String IMAGE_URL = "image_url";
    /**
     * The values that begin with an underscore are plain column names like the others; only their
     * exact spelling matters to the database.
     */
    String I_LIKE_THIS = "_i_like_this";
    String POST_TW = "post_tw";
    String POST_FB = "post_fb";
    String STATION_ID = "station_id";
    String STATE = "state";
    String STATION_NAME = "station_name";
    String LABEL = "label";
    String COUNTRY = "country";
    String GENRE = "genre";
    String RELEASE_DATE = "release_date";
    String MIMETYPE = "mimetype";
    String SERVER_URLS = "server_urls";
    String CITY = "city";
    String BITRATE = "bitrate";
    String REAL_LIKE_COUNT = "_real_likes_count";
    String REAL_COMMENT_COUNT = "_real_comments_count";
    String ZIPCODE = "zipcode";
    String TAGGED_USER_IDS = "tagged_user_ids";
  }

  /**
   * Two distinct values, checkin and station, that can be compared against a FEED_TYPE column
   * value.
   */
  public static interface FeedType {
    String CHECKIN = "checkin";
    String STATION = "station";
  }

  /**
   * Every value here is distinct, so code that branches on a message type string can match each
   * one with a single equality test.
   */
  public static interface C2DM_Messages {
    String BEING_FOLLOWED = "being_followed";
    String TAG = "tag";
    String COMMENT = "comment";
    String STATION_COMMENT = "station_comment";
    String STATION_TAG = "station_tag";
    String LIKE = "like";
    String RECEIVED_REQUEST = "received_request";
    String FOLLOW_REQUEST = "follow_request";
    String UPDATE_NOTIFICATION = "update_notification";
    String COMMENT_TAG = "comment_tag";
    String STATION_COMMENT_TAG = "station_comment_tag";
    String STATION_LIKE = "station_like";
  }

  /**
   * A single key, status; Status below holds the follow and unfollow values.
   */
  public static interface UpdateSettingsType {
    String STATUS = "status";
  }

  public static interface Status {
    String FOLLOW_STATUS = "follow_status";
    String UNFOLLOW_STATUS = "unfollow_status";
  }

  /**
   * The longitude constant keeps its spelling as declared; callers must refer to it as LONGTITUDE.
   * The stored values are lat and long.
   */
  public static interface LocationColumns {
    String LATITUDE = "lat";
    String LONGTITUDE = "long";
  }

  /**
   * Keys mix camelCase and snake_case; lookups must use the exact value, since column and key
   * matching here is by literal string.
   */
  public static interface SettingsColumns {
    String PRIVATE_PROFILE = "private_profile";
    String HIDE_LOCATION = "hide_location";
    String STATUS_BAR_NOTIFICATIONS = "statusBarNotifications";
    String STATUS_BAR_NOTIFY_ON_TAG = "statusBarNotifyOnTag";
    String STATUS_BAR_NOTIFY_ON_LIKE = "statusBarNotifyOnLike";
    String STATUS_BAR_NOTIFY_ON_COMMENT = "statusBarNotifyOnComment";
    String STATUS_BAR_NOTIFY_ON_FOLLOW = "statusBarNotifyOnFollow";
    String EMAIL_NOTIFICATIONS = "emailNotifications";
    String EMAIL_ON_FOLLOW = "emailOnFollow";
    String EMAIL_LIST_SUBSCRIBE = "emailListSubscribe";

  }


  /**
   * USER_ID here is id, while NetworkColumns, LikeColumns, CommentColumns and AlertColumns use
   * user_id, so joins must pair the right names.
   */
  interface UserColumns extends SyncColumns {
    String USER_ID = "id";
    String USER_NAME = "username";
    String USER_EMAIL = "email";
    String USER_PASSWORD = "password";
    String USER_FIRST_NAME = "firstname";
    String USER_LAST_NAME = "lastname";
    String USER_AUTH_TOKEN = "user_auth_hash";
    String USER_OAUTHTOKEN = "oauth_token";
    String USER_CITY = "city";
    String USER_COUNTRY = "country";
    /**
     * Reuses LocationColumns so the user table's lat and long names cannot drift from the shared
     * location names.
     */
    String USER_LAT = LocationColumns.LATITUDE;
    String USER_LONG = LocationColumns.LONGTITUDE;
    String USER_C2DM_REGISTRATION_ID = "c2dm_registration_id";
    String LOGIN_NETWORK = "login_network";
    String IS_NETWORK_LOGIN = "_is_network_login";
    String IS_NEW_NETWORK_REGISTRATION = "_is_new_network_registration";
    String USER_LAST_LOGIN = "last_login";
    String USER_PHONE_NUMBER = "phone_number";
    String USER_ENABLED = "enabled";
    String USER_BIRTHDAY = "birthday";
    String USER_STATE = "state";
    String USER_IMAGE = "image";
    String USER_TIMEZONE = "timezone";
    String USER_FOLLOWED = "followed";
    String SHARE_COUNT = "share_count";
    String PLAY_COUNT = "play_count";
    String FOLLOWING_COUNT = "following_count";
    String FOLLOWER_COUNT = "follower_count";
    String TWITTER_CONNECTED = "twitter_connected";
    String FACEBOOK_CONNECTED = "facebook_connected";
    String AOL_CONNECTED = "aol_connected";
    String I_CAN_VIEW_PROFILE = "_i_can_view_profile";
    String PROFILE_IS_PRIVATE = "_profile_is_private";
    String I_AM_FOLLOWING = "_i_am_following";
    String PENDING_REQUEST = "_i_have_pending_request_to_follow_this_user";
    String I_AM_BLOCKED = "_i_am_blocked";
    String PENDING_APPROVAL = "_pending_request_to_follow_me";
    String USER_BLOCKED = "_user_is_blocked";
  }

  /**
   * NAME maps to username and NETWORK_USER_ID is kept separate from USER_ID, so a row can carry
   * both a local user id and a network-side id.
   */
  interface NetworkColumns extends SyncColumns {
    String USER_ID = "user_id";
    String TYPE = "type";
    String TOKEN = "token";
    String NAME = "username";
    String EMAIL = "email";
    String FIRST_NAME = "firstname";
    String LAST_NAME = "lastname";
    String BIRTHDAY = "birthday";
    String GENDER = "gender";
    String NETWORK_USER_ID = "network_user_id";
  }

  /**
   * LikeColumns and CommentColumns repeat the same feed_id, created_on, position and location
   * names, so queries written for one table's columns also fit the other.
   */
  interface LikeColumns extends SyncColumns {
    String FEED_ID = "feed_id";
    String CREATED_ON = "created_on";
    String POSITION = "position";
    String USER_ID = "user_id";
    String CITY = "city";
    String STATE = "state";
    String COUNTRY = "country";
  }

  interface CommentColumns extends SyncColumns {
    String FEED_ID = "feed_id";
    String CREATED_ON = "created_on";
    String COMMENT = "comment";
    String POSITION = "position";
    String USER_ID = "user_id";
    String CITY = "city";
    String STATE = "state";
    String COUNTRY = "country";
    String TAGGED_USER_IDS = "tagged_user_ids";
  }

  /**
   * ALERT_ID is id while USER_ID is user_id; CREATED_ON drives Alert.DEFAULT_SORT below.
   */
  interface AlertColumns extends SyncColumns {
    String USER_ID = "user_id";
    String ALERT_ID = "id";
    String ALERT_TYPE = "alert_type";
    String ITEM_ID = "item_id";
    String ITEM_NAME = "item_name";
    String CREATED_ON = "created_on";
  }

  /**
   * Several stored names are shortened, such as tmb for THUMBNAIL and tracks for NUM_TRACKS, so
   * raw SQL must use the values.
   */
  interface AlbumColumns extends SyncColumns {
    String TITLE = "title";
    String NUM_TRACKS = "tracks";
    String DESCRIPTION = "description";
    String SPONSOR = "sponsor";
    String TAG = "tag";
    String POSTER = "poster";
    String ARTIST = "artist";
    String THUMBNAIL = "tmb";
    String URL = "url";
    String LABEL = "label";
    String COPYRIGHT = "copyright";
    String ARTIST_PROFILE = "artist_profile";
    String COMMERCE = "commerce";
    String LYRICS = "lyrics";
    String DURATION = "duration";
  }

  /**
   * TITLE, ARTIST, ALBUM and PUBDATE are referenced unqualified by Show's sort clauses, which
   * works because Show implements this interface.
   */
  interface ShowColumns extends SyncColumns {
    String SHOW_ID = "show_id";
    String TITLE = "title";
    String ALBUM = "album";
    String DURATION = "duration";
    String PUBDATE = "pubdate";
    String ARTIST = "artist";
    String GENRE = "genre";
    String YEAR = "year";
    String THUMBNAIL = "tmb";
    String POSTER = "poster";
    String URL = "url";
    String LINK = "link";
    String DESCRIPTION = "description";
    String TAG = "tag";
    String AMAZONLINK = "amazonlink";
    String EXPLICIT = "explicit";
    String NEXTURL = "nexturl";
    String AUTHOR = "author";
    String SUBTITLE = "subtitle";
    String SUMMARY = "summary";
    String KEYWORDS = "keywords";
    String DOWNLOADLINK = "downloadlink";
    String SONGTITLE = "songtitle";
    String CATEGORY = "category";
    String ALBUM_ID = "album_id";
  }

  /**
   * Distinct tag values that can be matched against ShowColumns.TAG.
   */
  public static interface ShowTags {
    String RDIO = "rdio";
    String CDLP = "cdlp";
    String MP3OTD = "mp3otd";
    String SXSW = "sxsw";
  }

  /**
   * Distinct tag values that can be matched against ShoutcastStationColumns.TAG.
   */
  public static interface ShoutcastStationTags {
    String TOP500 = "top500";
    String GENRE = "genre";
    String FEATURED = "featured";
    String SEARCH = "search";
  }

  /**
   * Stored names are short and differ from the constant names, for example lc, br, mt and ct, so
   * raw SQL and cursor lookups must use the values.
   */
  public static interface ShoutcastStationColumns {
    String STATION_ID = "id";
    String NAME = "name";
    String TAG = "tag";
    String GENRE = "genre";
    String GENRE_CATEGORY = "genrecategory";
    String USER_ID = "userid";
    String LISTENERS = "lc";
    String BITRATE = "br";
    String MEDIA_TYPE = "mt";
    String NOW_PLAYING = "ct";
    String SEARCH_KEY = "searchkey";
  }

  /**
   * The only Shoutcast column interface that extends SyncColumns, so genre rows have a TIMESTAMP
   * name and station rows do not.
   */
  public static interface ShoutcastGenreColumns extends SyncColumns {
    String GENRE_ID = "id";
    String NAME = "name";
    /**
     * PARENT_ID, HAS_CHILDREN and CHILDREN_COUNT let genre rows be read as a tree by following
     * parentid values.
     */
    String PARENT_ID = "parentid";
    String HAS_CHILDREN = "haschildren";
    String CHILDREN_COUNT = "childrencount";
  }

  /**
   * Same names and values as ShoutcastFavStationColumns, so a row's values can be copied between
   * the recent and favourite tables without renaming.
   */
  public static interface ShoutcastRecentStationColumns {
    String STATION_ID = "id";
    String NAME = "name";
    String GENRE = "genre";
    String USER_ID = "userid";
    String BITRATE = "br";
    String MEDIA_TYPE = "mt";
  }

  public static interface ShoutcastFavStationColumns {
    String STATION_ID = "id";
    String NAME = "name";
    String GENRE = "genre";
    String USER_ID = "userid";
    String BITRATE = "br";
    String MEDIA_TYPE = "mt";
  }

  /**
   * Implemented by Feed, ShoutcastStation and ShoutcastRecentStation, which gives each of them an
   * IS_FAV name, isFav.
   */
  public static interface FavColumns {
    String IS_FAV = "isFav";
  }

  /**
   * The pattern repeats in every entity class: CONTENT_URI names the whole table, buildUri names
   * one row, and getId and getSearchQuery parse the path segments back out.
   */
  public static class Feed implements FeedColumns, FavColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FEED).build();
    /**
     * Follows the Android convention: the vnd.android.cursor.dir type is for a set of rows and the
     * vnd.android.cursor.item type is for a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.feed";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.feed";
    /**
     * An SQLite ORDER BY clause, created_on COLLATE NOCASE DESC; NOCASE compares ASCII letters
     * without regard to case, and DESC puts the greatest created_on value first.
     */
    public static final String DEFAULT_SORT = FeedColumns.CREATED_ON + " COLLATE NOCASE DESC";

    public static Uri buildUri(String feedId) {
      return CONTENT_URI.buildUpon().appendPath(feedId).build();
    }

    /**
     * Returns segment 1, so for .../feed/42 it gives 42; on the bare CONTENT_URI, which has only
     * one segment, List.get throws IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    /**
     * Returns segment 2, so for .../feed/a/b it gives b; the URI needs at least three segments, or
     * List.get throws IndexOutOfBoundsException.
     */
    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    /**
     * Passes the value straight to ParserUtils.sanitizeId and returns its result unchanged.
     */
    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Most URI helpers match Feed's; DEFAULT_SORT is an empty string here, not an ORDER BY clause.
   */
  public static class User implements UserColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.user";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.user";
    public static final String DEFAULT_SORT = "";
    /**
     * Redeclaring this name in the class hides UserColumns.FACEBOOK_CONNECTED, so
     * User.FACEBOOK_CONNECTED resolves to this field; both hold facebook_connected.
     */
    public static final String FACEBOOK_CONNECTED = "facebook_connected";

    public static Uri buildUri(String userId) {
      return CONTENT_URI.buildUpon().appendPath(userId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Adds buildUsersUri on top of the same helpers as the other entity classes.
   */
  public static class Network implements NetworkColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NETWORK).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.network";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.network";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String networkId) {
      return CONTENT_URI.buildUpon().appendPath(networkId).build();
    }

    /**
     * Example: buildUsersUri("7") gives .../network/7/user; on that URI getId returns 7 and
     * getSearchQuery returns user.
     */
    public static Uri buildUsersUri(String trackId) {
      return CONTENT_URI.buildUpon().appendPath(trackId).appendPath(PATH_USER).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Same URI helpers as Feed, under the like path segment.
   */
  public static class Like implements LikeColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIKE).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.like";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.like";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String likeId) {
      return CONTENT_URI.buildUpon().appendPath(likeId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Same URI helpers as Feed, under the comment path segment.
   */
  public static class Comment implements CommentColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMENT).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.comment";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.comment";
    /**
     * Ascending, unlike Feed and Alert, so the oldest created_on value comes first.
     */
    public static final String DEFAULT_SORT = CommentColumns.CREATED_ON + " COLLATE NOCASE ASC";

    public static Uri buildUri(String commentId) {
      return CONTENT_URI.buildUpon().appendPath(commentId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Same URI helpers as Feed, under the alert path segment; DEFAULT_SORT is newest created_on
   * first.
   */
  public static class Alert implements AlertColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALERT).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alert";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alert";
    public static final String DEFAULT_SORT = AlertColumns.CREATED_ON + " COLLATE NOCASE DESC";

    public static Uri buildUri(String alertId) {
      return CONTENT_URI.buildUpon().appendPath(alertId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String alert) {
      return ParserUtils.sanitizeId(alert);
    }
  }

  /**
   * The only entity whose buildUri takes an int, and the only one with extra named sort clauses.
   */
  public static class Show implements ShowColumns, SyncColumns, BaseColumns {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOW).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.show";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.show";
    /**
     * PUBDATE resolves to ShowColumns.PUBDATE, so this is pubdate COLLATE NOCASE ASC.
     */
    public static final String DEFAULT_SORT = PUBDATE + " COLLATE NOCASE ASC";
    /**
     * LOCALIZED is the Android SQLite collation that orders text by the current locale, unlike the
     * ASCII-only NOCASE above.
     */
    public static final String TITLE_SORT = TITLE + " COLLATE LOCALIZED ASC";
    public static final String ARTIST_SORT = ARTIST + " COLLATE LOCALIZED ASC";
    public static final String ALBUM_SORT = ALBUM + " COLLATE LOCALIZED ASC";

    /**
     * Converts the int to its decimal string first: buildUri(7) gives .../show/7, and a negative
     * id such as -7 gives .../show/-7.
     */
    public static Uri buildUri(int showId) {
      return CONTENT_URI.buildUpon().appendPath(Integer.valueOf(showId).toString()).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String show) {
      return ParserUtils.sanitizeId(show);
    }
  }

  /**
   * Same URI helpers as Feed, under the album path segment.
   */
  public static class Album implements AlbumColumns, SyncColumns, BaseColumns {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALBUM).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.album";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.album";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String albumId) {
      return CONTENT_URI.buildUpon().appendPath(albumId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String album) {
      return ParserUtils.sanitizeId(album);
    }
  }

  /**
   * Same URI helpers as Feed, under the news path segment.
   */
  public static class News implements NewsColumns, SyncColumns, BaseColumns {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NEWS).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.news";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.news";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String newsId) {
      return CONTENT_URI.buildUpon().appendPath(newsId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String news) {
      return ParserUtils.sanitizeId(news);
    }
  }

  /**
   * Same URI helpers as Feed, under the moreapps path segment.
   */
  public static class MoreApps implements MoreAppsColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MORE_APPS).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moreapps";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moreapps";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String moreappId) {
      return CONTENT_URI.buildUpon().appendPath(moreappId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String moreapp) {
      return ParserUtils.sanitizeId(moreapp);
    }
  }

  /**
   * Also implements FavColumns, so station rows expose IS_FAV alongside the short Shoutcast column
   * names.
   */
  public static class ShoutcastStation implements ShoutcastStationColumns, FavColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOUTCAST_STATION).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shoutcaststation";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shoutcaststation";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String stationId) {
      return CONTENT_URI.buildUpon().appendPath(stationId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Does not implement SyncColumns, so no TIMESTAMP name is inherited here.
   */
  public static class ShoutcastRecentStation implements ShoutcastRecentStationColumns, FavColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOUTCAST_RECENT_STATION).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shoutcastrecentstation";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shoutcastrecentstation";
    public static final String DEFAULT_SORT = "";
    /**
     * Orders by the _id column, the value of BaseColumns._ID, with the highest row id first.
     */
    public static final String RECENT_STATION_SORT = "_id" + " DESC";

    public static Uri buildUri(String stationId) {
      return CONTENT_URI.buildUpon().appendPath(stationId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Implements neither FavColumns nor SyncColumns, so only the station columns and _ID and _COUNT
   * from BaseColumns are available by name.
   */
  public static class ShoutcastFavStation implements ShoutcastFavStationColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOUTCAST_FAV_STATION).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shoutcastfavstation";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shoutcastfavstation";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String stationId) {
      return CONTENT_URI.buildUpon().appendPath(stationId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    public static String generateId(String station) {
      return ParserUtils.sanitizeId(station);
    }
  }

  /**
   * Same URI helpers as the other entity classes, under the shoutcastGenre path segment.
   */
  public static class ShoutcastGenre implements ShoutcastGenreColumns, SyncColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOUTCAST_GENRE).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shoutcastgenre";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shoutcastgenre";
    public static final String DEFAULT_SORT = "";

    public static Uri buildUri(String genreId) {
      return CONTENT_URI.buildUpon().appendPath(genreId).build();
    }

    public static String getId(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    public static String getSearchQuery(Uri uri) {
      return uri.getPathSegments().get(2);
    }

    /**
     * Like every generateId in this file, it returns ParserUtils.sanitizeId applied to its
     * argument.
     */
    public static String generateId(String genre) {
      return ParserUtils.sanitizeId(genre);
    }
  }

}
