/*
 * Runs app requests on an IntentService worker thread. Each incoming Intent names one operation
 * through the integer EXTRA_METHOD_ID and carries that operation's arguments as extras.
 * onHandleIntent reports STATUS_RUNNING to an optional ResultReceiver, calls executeMethod, and
 * then sends STATUS_FINISHED with the result Bundle or STATUS_ERROR with the exception text.
 * executeMethod reads the paging values several operations share, switches on the id and calls one
 * private helper. Most helpers build a response handler, give it to a transaction, run the request
 * and only then read handler.getResultBundle(), so that read must follow the execute call; the
 * favorites and recents helpers write to the content resolver instead.
 */
package com.garrobex.mobile.playMusic.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.garrobex.mobile.playMusic.io.AlertsHandler;
import com.garrobex.mobile.playMusic.io.ApproveFollowRequestHandler;
import com.garrobex.mobile.playMusic.io.BlockUnblockUserHandler;
import com.garrobex.mobile.playMusic.io.CdlpHandler;
import com.garrobex.mobile.playMusic.io.CdlpShowHandler;
import com.garrobex.mobile.playMusic.io.CommentHandler;
import com.garrobex.mobile.playMusic.io.FeedsHandler;
import com.garrobex.mobile.playMusic.io.FindFriendsHandler;
import com.garrobex.mobile.playMusic.io.FollowHandler;
import com.garrobex.mobile.playMusic.io.GetAuthUrlHandler;
import com.garrobex.mobile.playMusic.io.GetBlockedUserListHandler;
import com.garrobex.mobile.playMusic.io.GetMoreAppsHandler;
import com.garrobex.mobile.playMusic.io.GetPeopleListHandler;
import com.garrobex.mobile.playMusic.io.GetSettingsHandler;
import com.garrobex.mobile.playMusic.io.GetShoutcastGenreListHandler;
import com.garrobex.mobile.playMusic.io.JSONHandler.HandlerException;
import com.garrobex.mobile.playMusic.io.LikesHandler;
import com.garrobex.mobile.playMusic.io.LogoutHandler;
import com.garrobex.mobile.playMusic.io.MusicSourcesHandler;
import com.garrobex.mobile.playMusic.io.NetworkDisconnectHandler;
import com.garrobex.mobile.playMusic.io.NetworkShareHandler;
import com.garrobex.mobile.playMusic.io.NewsFeedXmlHandler;
import com.garrobex.mobile.playMusic.io.RdioSearchHandler;
import com.garrobex.mobile.playMusic.io.RegisterDeviceHandler;
import com.garrobex.mobile.playMusic.io.RejectFollowRequestHandler;
import com.garrobex.mobile.playMusic.io.ResetPasswordHandler;
import com.garrobex.mobile.playMusic.io.SearchUsersHandler;
import com.garrobex.mobile.playMusic.io.ShoutcastStationListXmlHandler;
import com.garrobex.mobile.playMusic.io.SpinnerShowsXmlHandler;
import com.garrobex.mobile.playMusic.io.UnFollowHandler;
import com.garrobex.mobile.playMusic.io.UpdateSettingsHandler;
import com.garrobex.mobile.playMusic.io.UserHandler;
import com.garrobex.mobile.playMusic.io.ValidateUsernameHandler;
import com.garrobex.mobile.playMusic.io.XmlHandler;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.transactions.AlertsTransaction;
import com.garrobex.mobile.playMusic.transactions.ApproveFollowRequestTransaction;
import com.garrobex.mobile.playMusic.transactions.AuthReturnTransaction;
import com.garrobex.mobile.playMusic.transactions.BlockUserTransaction;
import com.garrobex.mobile.playMusic.transactions.CdlpTransaction;
import com.garrobex.mobile.playMusic.transactions.EditUserTransaction;
import com.garrobex.mobile.playMusic.transactions.FeedItemTransaction;
import com.garrobex.mobile.playMusic.transactions.FeedsTransaction;
import com.garrobex.mobile.playMusic.transactions.FindFriendsTransaction;
import com.garrobex.mobile.playMusic.transactions.FollowAllUsers;
import com.garrobex.mobile.playMusic.transactions.FollowUserTransaction;
import com.garrobex.mobile.playMusic.transactions.GetAuthUrlTransaction;
import com.garrobex.mobile.playMusic.transactions.GetBlockedUserListTransaction;
import com.garrobex.mobile.playMusic.transactions.GetCdlpShowsTransaction;
import com.garrobex.mobile.playMusic.transactions.GetCommentsTransaction;
import com.garrobex.mobile.playMusic.transactions.GetFollowedListTransaction;
import com.garrobex.mobile.playMusic.transactions.GetFollowerListTransaction;
import com.garrobex.mobile.playMusic.transactions.GetLikesTransaction;
import com.garrobex.mobile.playMusic.transactions.GetLocalMusicSourcesTransaction;
import com.garrobex.mobile.playMusic.transactions.GetMoreAppsTransaction;
import com.garrobex.mobile.playMusic.transactions.GetNewsFeedTransaction;
import com.garrobex.mobile.playMusic.transactions.GetRemoteMusicSourcesTransaction;
import com.garrobex.mobile.playMusic.transactions.GetSettingsTransaction;
import com.garrobex.mobile.playMusic.transactions.GetShoutcastGenreListTransaction;
import com.garrobex.mobile.playMusic.transactions.GetShoutcastStationListTransaction;
import com.garrobex.mobile.playMusic.transactions.GetUserProfileTransaction;
import com.garrobex.mobile.playMusic.transactions.IncrementPlayCountTransaction;
import com.garrobex.mobile.playMusic.transactions.LikeFeedTransaction;
import com.garrobex.mobile.playMusic.transactions.LoginUserTransaction;
import com.garrobex.mobile.playMusic.transactions.LoginWithNetworkTransaction;
import com.garrobex.mobile.playMusic.transactions.LogoutUserTransaction;
import com.garrobex.mobile.playMusic.transactions.Mp3DayTransaction;
import com.garrobex.mobile.playMusic.transactions.NetworkDisconnectTransaction;
import com.garrobex.mobile.playMusic.transactions.NetworkShareTransaction;
import com.garrobex.mobile.playMusic.transactions.PostFeedCommentTransaction;
import com.garrobex.mobile.playMusic.transactions.PostFeedTransaction;
import com.garrobex.mobile.playMusic.transactions.RdioSearchTransaction;
import com.garrobex.mobile.playMusic.transactions.RegisterDeviceTransaction;
import com.garrobex.mobile.playMusic.transactions.RegisterUserTransaction;
import com.garrobex.mobile.playMusic.transactions.RejectFollowRequestTransaction;
import com.garrobex.mobile.playMusic.transactions.ResetPasswordTransaction;
import com.garrobex.mobile.playMusic.transactions.SearchUsersTransaction;
import com.garrobex.mobile.playMusic.transactions.SxswTransaction;
import com.garrobex.mobile.playMusic.transactions.UnFollowUserTransaction;
import com.garrobex.mobile.playMusic.transactions.UnblockUserTransaction;
import com.garrobex.mobile.playMusic.transactions.UpdateSettingsTransaction;
import com.garrobex.mobile.playMusic.transactions.ValidateUsernameTransaction;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONException;

public class SyncService extends IntentService
{
  /**
   * Intent extra keys that callers use to pass arguments. executeMethod reads each key only in the
   * cases that need it, except where a whole extras Bundle is passed on. A missing string extra
   * reads as null, and a missing numeric or boolean extra reads as 0 or false.
   */
  public static final String	EXTRA_COMMENT					= "com.garrobex.mobile.playMusic.COMMENT";
  public static final String	EXTRA_LOGIN_NAME				= "com.garrobex.mobile.playMusic.LOGIN_NAME";
  /**
   * The login, registration and edit cases read the password from EXTRA_PASSWORD_SH1 below;
   * executeMethod does not read this key.
   */
  public static final String	EXTRA_PASSWORD					= "com.garrobex.mobile.playMusic.PASSWORD";
  public static final String	EXTRA_PASSWORD_SH1				= "com.garrobex.mobile.playMusic.PASSWORD_SH1";
  /**
   * Used by two unrelated operations: SERACH_RDIO reads its search text from this key, and
   * RESET_PASSWORD reads the value it sends with the reset request.
   */
  public static final String	EXTRA_QUERY						= "com.garrobex.mobile.playMusic.QUERY";
  /**
   * EXTRA_SINCE, EXTRA_BEFORE and EXTRA_LIMIT are read before the switch for every method and stay
   * 0 when absent. The alerts, feeds, comments and likes helpers pass their handlers a flag that
   * is true only when since and before are both 0.
   */
  public static final String	EXTRA_SINCE						= "com.garrobex.mobile.playMusic.SINCE";
  public static final String	EXTRA_BEFORE					= "com.garrobex.mobile.playMusic.BEFORE";
  /**
   * Besides the shared limit, the follower-list, followed-list and user-search cases re-read this
   * key as their page size.
   */
  public static final String	EXTRA_LIMIT						= "com.garrobex.mobile.playMusic.LIMIT";
  public static final String	EXTRA_MESSAGE					= "com.garrobex.mobile.playMusic.MESSAGE";
  public static final String	EXTRA_PAGE						= "com.garrobex.mobile.playMusic.PAGE";
  /**
   * Names the social network for FIND_FRIENDS, GET_AUTH_URL, DISCONNECT_NETWORK,
   * LOGIN_WITH_NETWORK and NETWORK_SHARE.
   */
  public static final String	EXTRA_NETWORK					= "com.garrobex.mobile.playMusic.NETWORK";
  public static final String	EXTRA_USERNAME					= "com.garrobex.mobile.playMusic.USERNAME";
  public static final String	EXTRA_PHONE_NUMBER				= "com.garrobex.mobile.playMusic.PHONE_NUMBER";
  public static final String	EXTRA_FIRST_NAME				= "com.garrobex.mobile.playMusic.FIRST_NAME";
  public static final String	EXTRA_LAST_NAME					= "com.garrobex.mobile.playMusic.LAST_NAME";
  public static final String	EXTRA_USERS_CSV					= "com.garrobex.mobile.playMusic.USERS_CSV";
  /**
   * The register and edit cases read EXTRA_LAT and EXTRA_LON as doubles, and 0.0 there means the
   * coordinate is left out. POST_FEED_COMMENT does not use these keys; it reads the plain string
   * keys "lat" and "long".
   */
  public static final String	EXTRA_LAT						= "com.garrobex.mobile.playMusic.LAT";
  public static final String	EXTRA_LON						= "com.garrobex.mobile.playMusic.LON";
  public static final String	EXTRA_EMAIL						= "com.garrobex.mobile.playMusic.EMAIL";
  public static final String	EXTRA_BIRTHDAY					= "com.garrobex.mobile.playMusic.BIRTHDAY";
  /**
   * User id argument for the feed, follow, block, follow-request and profile operations, and the
   * owner of the station rows in the favorites and recents operations.
   */
  public static final String	EXTRA_USER_ID					= "com.garrobex.mobile.playMusic.USER_ID";
  public static final String	EXTRA_FEED_ID					= "com.garrobex.mobile.playMusic.FEED_ID";

  /**
   * Selects the operation and holds one of the method id constants below. It is removed from the
   * extras before dispatch and then written back into the result Bundle under the same key, so the
   * receiver can match a result to its request.
   */
  public static final String	EXTRA_METHOD_ID					= "com.garrobex.mobile.playMusic.METHOD_ID";
  /**
   * Optional ResultReceiver parcelable. When it is absent the work still runs, but nothing is
   * reported. executeMethod strips it from the extras before any helper sees them.
   */
  public static final String	EXTRA_STATUS_RECEIVER			= "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER";
  /**
   * Carries the access token for AUTH_RETURN_FACEBOOK and LOGIN_WITH_NETWORK, and the verifier
   * string that AUTH_RETURN_TWITTER forwards.
   */
  public static final String	EXTRA_AUTH_TOKEN				= "com.garrobex.mobile.playMusic.AUTH_TOKEN";
  /**
   * Query text for SEARCH_USERS. This key is separate from Intent.EXTRA_TEXT, which the error
   * bundles in onHandleIntent use for exception text.
   */
  public static final String	EXTRA_TEXT						= "com.garrobex.mobile.playMusic.TEXT";
  /**
   * EXTRA_COUNT, EXTRA_START, EXTRA_TYPES, EXTRA_NEVER_OR and EXTRA_EXTRAS are read only by the
   * SERACH_RDIO case and forwarded unchanged to RdioSearchTransaction.
   */
  public static final String	EXTRA_COUNT						= "com.garrobex.mobile.playMusic.COUNT";
  public static final String	EXTRA_START						= "com.garrobex.mobile.playMusic.START";
  public static final String	EXTRA_TYPES						= "com.garrobex.mobile.playMusic.TYPES";
  public static final String	EXTRA_NEVER_OR					= "com.garrobex.mobile.playMusic.NEVER_OR";
  public static final String	EXTRA_EXTRAS					= "com.garrobex.mobile.playMusic.EXTRAS";
  /**
   * URL that the GET_CDLP_SHOWS case hands to GetCdlpShowsTransaction.
   */
  public static final String	EXTRA_TARGET_URL				= "com.garrobex.mobile.playMusic.TARGET_URL";
  /**
   * The GET_CDLP_SHOWS case reads this value and passes it to getCdlpShows as its albumId, which
   * goes to CdlpShowHandler.
   */
  public static final String	EXTRA_ALBUM_ID					= "com.garrobex.mobile.playMusic.ALBUM_ID";

  /**
   * Bitmap parcelable for REGISTER_USER and EDIT_USER. When it is absent the Bitmap is null, and
   * no "image" bytes are added to the posted Bundle.
   */
  public static final String	EXTRA_IMAGE						= "com.garrobex.mobile.playMusic.IMAGE";
  /**
   * Registration id string that REGISTER_DEVICE passes to RegisterDeviceTransaction.
   */
  public static final String	EXTRA_C2DM_REGISTRATION_ID		= "com.garrobex.mobile.playMusic.C2DM_REGISTRATION_ID";
  public static final String	EXTRA_DEVID						= "com.garrobex.mobile.playMusic.DEVID";
  public static final String	EXTRA_TIMEZONE					= "com.garrobex.mobile.playMusic.TIMEZONE";
  public static final String	EXTRA_SEARCH_KEY				= "com.garrobex.mobile.playMusic.SEARCH_KEY";

  /**
   * Genre name that getShoutcastGenreStationList URL-encodes into its request query and also hands
   * to the station-list handler.
   */
  public static final String	EXTRA_GENRE_NAME				= "com.garrobex.mobile.playMusic.GENRE_NAME";
  /**
   * Read with getInt by REMOVE_FROM_FAVORITES, so an absent key yields station id 0.
   */
  public static final String	EXTRA_STATION_ID				= "com.garrobex.mobile.playMusic.STATION_ID";
  public static final String	EXTRA_OWNER_ID					= "com.garrobex.mobile.playMusic.OWNER_ID";
  /**
   * Placed only in error bundles. It is set to true when a HandlerException's message equals
   * "Network Error", so receivers that read it with getBoolean see false in every other case.
   */
  public static final String	EXTRA_NETWORK_ERROR				= "com.garrobex.mobile.playMusic.NETWORK_ERROR";

  /**
   * Result codes for ResultReceiver.send. RUNNING is sent before any work starts; then FINISHED
   * follows with the result Bundle, or ERROR with a Bundle holding the exception text.
   */
  public static final int		STATUS_RUNNING					= 1;
  public static final int		STATUS_ERROR					= 2;
  public static final int		STATUS_FINISHED					= 3;

  /**
   * Operation ids for EXTRA_METHOD_ID. A request with no method id extra reads as 0 and therefore
   * runs GET_MP3_OF_THE_DAY. An id with no case in executeMethod, such as 99, throws
   * UnsupportedOperationException and is reported as STATUS_ERROR.
   */
  public static final int		GET_MP3_OF_THE_DAY				= 0;
  public static final int		GET_ALERTS						= 1;
  public static final int		GET_FEEDS						= 2;
  public static final int		POST_FEED_ITEM					= 3;
  public static final int		LIKE_FEED_ITEM					= 4;
  public static final int		POST_FEED_COMMENT				= 5;
  public static final int		LOGIN_USER						= 6;
  public static final int		FOLLOW_USER						= 7;
  public static final int		UNFOLLOW_USER					= 8;
  public static final int		LOGOUT_USER						= 9;
  public static final int		VALIDATE_USERNAME				= 10;
  public static final int		GET_COMMENTS					= 11;
  public static final int		GET_LIKES						= 12;
  public static final int		REGISTER_USER					= 13;
  public static final int		GET_FOLLOWED_LIST				= 14;
  public static final int		FIND_FRIENDS					= 15;
  public static final int		AUTH_RETURN_FACEBOOK			= 16;
  public static final int		AUTH_RETURN_TWITTER				= 17;
  public static final int		SEARCH_USERS					= 18;
  public static final int		GET_CDLP						= 19;
  public static final int		GET_CDLP_SHOWS					= 20;
  public static final int		GET_SXSW_MP3					= 21;
  public static final int		EDIT_USER						= 22;
  public static final int		GET_AUTH_URL					= 23;
  public static final int		GET_FOLLOWER_LIST				= 24;
  public static final int		GET_USER_PROFILE				= 25;
  public static final int		SERACH_RDIO						= 26;
  public static final int		REQUEST_LOCAL_MUSIC_SOURCES		= 27;
  public static final int		REQUEST_REMOTE_MUSIC_SOURCES	= 28;
  public static final int		INCREMENT_PLAY_COUNT			= 29;
  public static final int		RESET_PASSWORD					= 30;
  public static final int		DISCONNECT_NETWORK				= 31;
  public static final int		GET_FEED_ITEM					= 32;
  public static final int		FOLLOW_ALL_USERS				= 33;
  public static final int		UPDATE_SETTINGS					= 34;
  public static final int		GET_SETTINGS					= 35;
  public static final int		REGISTER_DEVICE					= 36;
  public static final int		GET_SHOUTCAST_GENRE_LIST		= 37;
  public static final int		GET_SHOUTCAST_GENRE_STATION_LIST= 38;
  public static final int		GET_BLOCKED_USER_LIST			= 39;
  public static final int		BLOCK_USER						= 40;
  public static final int		UNBLOCK_USER					= 41;
  public static final int		GET_PRIVACY_SETTINGS			= 42;
  public static final int		APPROVE_FOLLOW_REQUEST			= 43;
  public static final int		GET_SHOUTCAST_TOP500_STATION_LIST		= 44;
  public static final int		GET_SHOUTCAST_FEATURED_STATION_LIST		= 45;
  /**
   * Ids 46 to 50 are handled locally through the content resolver instead of by a network
   * transaction.
   */
  public static final int		ADD_TO_FAVORITES				= 46;
  public static final int		REMOVE_FROM_FAVORITES			= 47;
  public static final int		ADD_TO_RECENTS					= 48;
  public static final int		CLEAR_ALL_FAVORITES				= 49;
  public static final int 		CLEAR_ALL_RECENTS				= 50;
  public static final int		REJECT_FOLLOW_REQUEST			= 51;
  public static final int		GET_SHOUTCAST_SEARCH_STATION_LIST		= 52;
  public static final int		LOGIN_WITH_NETWORK				= 53;
  public static final int		NETWORK_SHARE					= 54;
  public static final int		GET_MORE_APPS					= 56;
  public static final int		GET_NEWS_FEEDS					= 57;

  /**
   * Prefixes every log line and also names the IntentService worker thread through the
   * constructor.
   */
  private static final String	TAG								= "PLAY:SyncService";
  /**
   * Default returned for LOCAL_VERSION when the preference has never been written.
   */
  private static final int		VERSION_NONE					= 0;
  private static final int		VERSION_CURRENT					= 5;

  /**
   * Name of the private SharedPreferences file and the key that onHandleIntent reads from it.
   */
  private interface Prefs
  {
    String	AOLMUSIC_SYNC	= "aolmusic_sync";
    String	LOCAL_VERSION	= "local_version";
  }

  /**
   * IntentService needs a name for its worker thread; TAG is reused for it.
   */
  public SyncService()
  {
    super(TAG);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * IntentService calls this on its single worker thread, one queued Intent at a time, so requests
   * handled here never overlap. The receiver hears STATUS_RUNNING first, and the outcome follows
   * from either the try block or one of the catch blocks.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Log.d(TAG, "onHandleIntent(intent=" + intent.toString() + ")");

    final Intent queryIntent = intent;
    // Fetched here because executeMethod removes this key from the extras it dispatches, and this
    // reference is still needed for the final report.
    final ResultReceiver receiver = queryIntent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

    // A null receiver is allowed. Every send in this method checks for null, so callers that don't
    // need callbacks still get the work done.
    if (receiver != null)
      receiver.send(STATUS_RUNNING, Bundle.EMPTY);

    // The stored version defaults to VERSION_NONE (0). In this method it is used only in the debug
    // log line next to VERSION_CURRENT (5).
    final SharedPreferences prefs = getSharedPreferences(Prefs.AOLMUSIC_SYNC, MODE_PRIVATE);
    final int localVersion = prefs.getInt(Prefs.LOCAL_VERSION, VERSION_NONE);

    try
    {
      // The two timing pairs each bracket a phase for the log. The remote figure covers the whole
      // executeMethod call, including request and parsing time.
      final long startLocal = System.currentTimeMillis();

      Log.d(TAG, "found localVersion=" + localVersion + " and VERSION_CURRENT=" + VERSION_CURRENT);

      final long localExecutionTime = System.currentTimeMillis() - startLocal;
      Log.d(TAG, "local sync took " + localExecutionTime + "ms");

      final long startRemote = System.currentTimeMillis();

      
      Bundle resultBundle = null;
	      
	      // If dispatch throws, the FINISHED send below is skipped and control moves to a catch
	      // block, so a failed call is reported as ERROR instead of FINISHED.
	      resultBundle = executeMethod(intent);

      
      final long remoteExecutionTime = System.currentTimeMillis() - startRemote;
      Log.d(TAG, "remote sync took " + remoteExecutionTime + "ms");

      Log.d(TAG, "sync finished successfully");

      if (receiver != null)
      {

        // resultBundle may be null when a handler produced no result. The receiver then gets
        // FINISHED with a null Bundle and no method id in it.
        receiver.send(STATUS_FINISHED, resultBundle);
      }

    }
    catch (final HandlerException e)
    {
      // Every HandlerException is logged and reported here. EXTRA_NETWORK_ERROR is set only when
      // the message is exactly "Network Error", so the listener can tell connectivity failures
      // from other errors.
      Log.e(TAG, "Problem while syncing", e);
      if (receiver != null)
      {
        // Pass back error to surface listener
        final Bundle bundle = new Bundle();
        // The listener receives e.toString(). The network check on the next line compares the raw
        // getMessage() string instead, which must equal "Network Error" exactly, case included.
        bundle.putString(Intent.EXTRA_TEXT, e.toString());
        if ("Network Error".equals(e.getMessage()))
          bundle.putBoolean(EXTRA_NETWORK_ERROR, true);
        receiver.send(STATUS_ERROR, bundle);
      }
    }
    catch (final Exception e)
    {
      // Catches every other failure, including JSONException, SQL errors from the favorites and
      // recents helpers, UnsupportedOperationException for unknown ids and runtime errors such as
      // a missing extras Bundle. This block must stay after the HandlerException block, because
      // Java rejects a catch for a subclass placed after its superclass. No network flag is set on
      // this path.
      Log.e(TAG, "Problem while syncing", e);
      if (receiver != null)
      {
        // Pass back error to surface listener
        final Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TEXT, e.toString());
        receiver.send(STATUS_ERROR, bundle);
      }
    }
  }

  /**
   * Decodes one request from the Intent extras and returns the chosen helper's result, stamped
   * with the method id. Paging values that several operations share are read once before the
   * switch, and each case then reads its own keys. Exceptions from helpers pass through unchanged
   * to onHandleIntent.
   */
  private Bundle executeMethod(Intent intent) throws HandlerException, HandlerException, JSONException
  {
    Bundle resultBundle = Bundle.EMPTY;
    // getExtras() returns null for an Intent with no extras. The next line then throws, and
    // onHandleIntent reports STATUS_ERROR.
    final Bundle extras = intent.getExtras();
    // An absent EXTRA_METHOD_ID reads as 0, which selects GET_MP3_OF_THE_DAY.
    final int methodId = extras.getInt(EXTRA_METHOD_ID);
    
    // Both keys are removed because several cases pass the whole extras Bundle on: postFeedItem,
    // updateSettings, addToFavorites and addToRecents. Without the removal, the receiver and the
    // method id would travel along with the operation's own arguments.
    extras.remove(EXTRA_METHOD_ID);
    extras.remove(EXTRA_STATUS_RECEIVER);

    Log.d(TAG, "Executing method: " +  methodId);
    //Helper variables
    String feedId = null;
    // null and 0 stand for "not supplied". For example, an Intent carrying only EXTRA_LIMIT = 20
    // yields feedId null, since 0, before 0 and limit 20.
    long since = 0;
    long before = 0;
    int limit = 0;

    if (extras.containsKey(EXTRA_FEED_ID))
    {
      feedId = extras.getString(EXTRA_FEED_ID);
    }

    if (extras.containsKey(EXTRA_SINCE))
    {
      since = extras.getLong(EXTRA_SINCE);
    }

    if (extras.containsKey(EXTRA_BEFORE))
    {
      before = extras.getLong(EXTRA_BEFORE);
    }

    if (extras.containsKey(EXTRA_LIMIT))
    {
      limit = extras.getInt(EXTRA_LIMIT);
    }
    
    
    // Each case reads the keys its helper needs and assigns resultBundle. The break at the end of
    // each case stops control from falling into the next case.
    switch (methodId)
    {
      // Alerts take only the shared since, before and limit values; no user id is passed.
      case GET_ALERTS:
        resultBundle = getAlerts(since, before, limit);
        break;
      case GET_MP3_OF_THE_DAY:
          resultBundle = getMp3OfTheDay();
          break;
      // userId is null when EXTRA_USER_ID is absent. It goes to both the feeds handler and the
      // transaction.
      case GET_FEEDS:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = getFeeds(userId, since, before, limit);
        break;
      }
      case POST_FEED_ITEM:
        resultBundle = postFeedItem(extras);
        break;
      case LIKE_FEED_ITEM:
      {
        // The owner id goes only to the FeedsHandler that parses the like response;
        // LikeFeedTransaction receives just the feed id.
        String ownerId = extras.getString(EXTRA_OWNER_ID);
        resultBundle = likeFeedItem(feedId, ownerId);
        break;
      }
      case POST_FEED_COMMENT:
      {

        // Unlike registration, the comment's location comes from the plain keys "lat" and "long"
        // as strings, not from EXTRA_LAT and EXTRA_LON. Each is null when the key is absent.
        final String comment = extras.getString(EXTRA_COMMENT);
        final String lat = extras.getString("lat");
        final String lon = extras.getString("long");
        resultBundle = postFeedComment(feedId, comment, lat, lon);
        break;
      }
      case LOGIN_USER:
      {
        String loginName = extras.getString(EXTRA_LOGIN_NAME);
        // The value under EXTRA_PASSWORD_SH1 is forwarded as it is; nothing in this class hashes
        // or checks it.
        String password = extras.getString(EXTRA_PASSWORD_SH1);
        String timezone = extras.getString(EXTRA_TIMEZONE);
        resultBundle = loginUser(loginName, password, timezone);
        break;
      }
      case FOLLOW_USER:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = followUser(userId);
        break;
      }
      case UNFOLLOW_USER:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = unfollowUser(userId);
        break;
      }
      case LOGOUT_USER:
      {
        resultBundle = logoutUser();
        break;
      }
      case VALIDATE_USERNAME:
      {
        final String username = extras.getString(EXTRA_USERNAME);
        resultBundle = validateUsername(username);
        break;
      }
      case GET_COMMENTS:
      {
        resultBundle = getComments(feedId, since, before, limit);
        break;
      }
      case GET_LIKES:
      {
        resultBundle = getLikes(feedId, since, before, limit);
        break;
      }
      case REGISTER_USER:
      {
        // getParcelable returns null when no image was attached, and registerUser then leaves the
        // "image" entry out.
        Bitmap image = extras.getParcelable(EXTRA_IMAGE);
        String email = extras.getString(EXTRA_EMAIL);
        String username = extras.getString(EXTRA_USERNAME);
        String password = extras.getString(EXTRA_PASSWORD_SH1);
        String firstname = extras.getString(EXTRA_FIRST_NAME);
        String lastname = extras.getString(EXTRA_LAST_NAME);
        String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
        String birthday = extras.getString(EXTRA_BIRTHDAY);
        // getDouble yields 0.0 for an absent key, which registerUser treats as "no coordinate".
        double lat = extras.getDouble(EXTRA_LAT);
        double lon = extras.getDouble(EXTRA_LON);

        resultBundle = registerUser(email, username, password, firstname, lastname, phoneNumber, birthday, lat, lon,
            image);
        break;
      }
      case GET_FOLLOWED_LIST:
      {
        String user_id = extras.getString(EXTRA_USER_ID);
        // limit1 re-reads EXTRA_LIMIT, so it equals the shared limit above. page is 0 when absent.
        int limit1 = extras.getInt(EXTRA_LIMIT);
        int page = extras.getInt(EXTRA_PAGE);
        resultBundle = getFollowedList(user_id, limit1, page);
        break;
      }
      case FIND_FRIENDS:
        // This case has no block, so `network` stays in scope for the rest of the switch. The
        // later cases therefore use network1, network2 and network3, since a second `network`
        // declaration in the same scope would not compile.
        String network = extras.getString(EXTRA_NETWORK);
        resultBundle = findFriends(network);
        break;
      case AUTH_RETURN_FACEBOOK:
      {
        String accessToken = extras.getString(EXTRA_AUTH_TOKEN);
        resultBundle = authReturnFacebook(accessToken);
        break;
      }
      case AUTH_RETURN_TWITTER:
      {
        // The EXTRA_AUTH_TOKEN string is handed to the one-argument authReturnTwitter as its
        // verifier.
        String responseParams = extras.getString(EXTRA_AUTH_TOKEN);
        resultBundle = authReturnTwitter(responseParams);
        break;
      }
      case SEARCH_USERS:
      {
        // The search text comes from this class's EXTRA_TEXT key. Page size and page number come
        // from EXTRA_LIMIT and EXTRA_PAGE, and each is 0 when absent.
        final String query = extras.getString(EXTRA_TEXT);
        int countPerPage = extras.getInt(EXTRA_LIMIT);
        int page = extras.getInt(EXTRA_PAGE);
        resultBundle = searchUsers(query, countPerPage, page);
        break;
      }
      case GET_CDLP:
      {
        resultBundle = getCDLP();
        break;
      }
      case GET_CDLP_SHOWS:
      {
        // The URL goes to the transaction. The EXTRA_ALBUM_ID value, held in user_id here, becomes
        // getCdlpShows' albumId for the handler.
        final String url = extras.getString(EXTRA_TARGET_URL);
        final String user_id = extras.getString(EXTRA_ALBUM_ID);
        resultBundle = getCdlpShows(url, user_id);
        break;
      }
      case GET_SXSW_MP3:
      {
        resultBundle = getSxswMp3();
        break;
      }
      case EDIT_USER:
      {
        // Reads the same keys as REGISTER_USER except EXTRA_BIRTHDAY, which editUser does not
        // take.
        Bitmap image = extras.getParcelable(EXTRA_IMAGE);
        String email = extras.getString(EXTRA_EMAIL);
        String username = extras.getString(EXTRA_USERNAME);
        String password = extras.getString(EXTRA_PASSWORD_SH1);
        String firstname = extras.getString(EXTRA_FIRST_NAME);
        String lastname = extras.getString(EXTRA_LAST_NAME);
        String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
        double lat = extras.getDouble(EXTRA_LAT);
        double lon = extras.getDouble(EXTRA_LON);

        resultBundle = editUser(email, username, password, firstname, lastname, phoneNumber, lat, lon, image);
        break;
      }
      case GET_AUTH_URL:
      {
        resultBundle = getAuthUrl(extras.getString(EXTRA_NETWORK));
        break;
      }
      case GET_FOLLOWER_LIST:
      {
        String user_id = extras.getString(EXTRA_USER_ID);
        int limit1 = extras.getInt(EXTRA_LIMIT);
        int page = extras.getInt(EXTRA_PAGE);
        resultBundle = getFollowerList(user_id, limit1, page);
        break;
      }
      case GET_USER_PROFILE:
      {
        final String user_id = extras.getString(EXTRA_USER_ID);
        resultBundle = getUserProfile(user_id);
        break;
      }
      case SERACH_RDIO:
      {
        // All six search parameters are forwarded unchanged. Absent values become null strings,
        // false for never_or, and 0 for start and count.
        final String q = extras.getString(EXTRA_QUERY);
        final String types = extras.getString(EXTRA_TYPES);
        final boolean never_or = extras.getBoolean(EXTRA_NEVER_OR);
        final String extra = extras.getString(EXTRA_EXTRAS);
        final int start = extras.getInt(EXTRA_START);
        final int count = extras.getInt(EXTRA_COUNT);
        resultBundle = searchRdio(q, types,never_or,extra,start,count);
        break;
      }
      case REQUEST_LOCAL_MUSIC_SOURCES:
      {
        resultBundle = requestLocalMusicSources();
        break;
      }
      case REQUEST_REMOTE_MUSIC_SOURCES:
      {
        resultBundle = requestRemoteMusicSources();
        break;
      }
      case INCREMENT_PLAY_COUNT:
      {
        resultBundle = incrementPlayCount();
        break;
      }
      case RESET_PASSWORD:
      {
    	  // The reset request's only argument comes from EXTRA_QUERY, the same key SERACH_RDIO
    	  // reads.
    	  final String q = extras.getString(EXTRA_QUERY);
    	  
    	  resultBundle = resetPassword(q);
    	  break;
      } 	
      case DISCONNECT_NETWORK:
      {
    	  String network1 = extras.getString(EXTRA_NETWORK);
    	 resultBundle = disconnectNetwork(network1);
    	  break;
      }
      case GET_FEED_ITEM:
      {
        resultBundle = getFeedItem(feedId);
        break;
      }
      case FOLLOW_ALL_USERS:
      {
        // The comma-separated id list is passed as one string and sent in a single request by
        // followBatch.
        final String usersCSV = extras.getString(EXTRA_USERS_CSV);
        resultBundle = followBatch(usersCSV);
        break;
      }
      case UPDATE_SETTINGS:
      {
        // The full extras Bundle, minus the two keys removed above, becomes the settings payload,
        // so every other extra the caller sets goes along with it.
        resultBundle = updateSettings(extras);
        break;
      }
      case GET_SETTINGS:
      {
        resultBundle = getSettings();
        break;
      }
      case REGISTER_DEVICE:
      {
        resultBundle = registerDevice(extras.getString(EXTRA_C2DM_REGISTRATION_ID));
        break;
      }
      case GET_SHOUTCAST_GENRE_LIST:
      {
        resultBundle = getShoutcastGenreList();
        break;
      }
      case GET_SHOUTCAST_GENRE_STATION_LIST:
      {
        // Genre name and user id are read inline; a missing genre name arrives as null.
        resultBundle = getShoutcastGenreStationList(extras.getString(EXTRA_GENRE_NAME), extras.getString(EXTRA_USER_ID));
        break;
      }
      case GET_BLOCKED_USER_LIST:
      {
        resultBundle = getBlockedUserList();
        break;
      }
      case BLOCK_USER:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = blockUser(userId);
        break;
      }
      case UNBLOCK_USER:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = unblockUser(userId);
        break;
      }
      case APPROVE_FOLLOW_REQUEST:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = approveFollowRequest(userId);
        break;
      }
      case REJECT_FOLLOW_REQUEST:
      {
        final String userId = extras.getString(EXTRA_USER_ID);
        resultBundle = rejectFollowRequest(userId);
        break;
      }
      case GET_SHOUTCAST_TOP500_STATION_LIST:
      {
        resultBundle = getShoutcastTop500StationList(extras.getString(EXTRA_USER_ID));
        break;
      }
      case GET_SHOUTCAST_FEATURED_STATION_LIST:
      {
        resultBundle = getShoutcastFeaturedStationList(extras.getString(EXTRA_USER_ID));
        break;
      }
      case ADD_TO_FAVORITES:
      {
        // The whole extras Bundle is passed on, and addToFavorites reads its plain keys such as
        // "id" and "name", not the EXTRA_ constants.
        resultBundle = addToFavorites(extras);
        break;
      }
      case REMOVE_FROM_FAVORITES:
      {
        // The station id is read as an int, so an absent key deletes against station id 0.
        resultBundle = removeFromFavorites(extras.getInt(EXTRA_STATION_ID), extras.getString(EXTRA_USER_ID));
        break;
      }
      case ADD_TO_RECENTS:
      {
        // Like ADD_TO_FAVORITES, this case passes the whole extras Bundle, and addToRecents reads
        // its plain column keys.
        resultBundle = addToRecents(extras);
        break;
      }
      case CLEAR_ALL_FAVORITES:
      {
        resultBundle = clearAllFavorites(extras.getString(EXTRA_USER_ID));
        break;
      }
      case CLEAR_ALL_RECENTS:
      {
        resultBundle = clearAllRecents(extras.getString(EXTRA_USER_ID));
        break;
      }
      case GET_SHOUTCAST_SEARCH_STATION_LIST:
      {
        // The search key is URL-encoded by the helper before it is added to the request URL.
        resultBundle = getShoutcastSearchStationList(extras.getString(EXTRA_SEARCH_KEY), extras.getString(EXTRA_USER_ID));
        break;
      }
      case LOGIN_WITH_NETWORK:
      {
        // Network, token, user name and device id are each null when absent and are forwarded
        // unchanged to LoginWithNetworkTransaction.
        String network3 = extras.getString(EXTRA_NETWORK);
        String authToken = extras.getString(EXTRA_AUTH_TOKEN);
        String userName = extras.getString(EXTRA_USERNAME);
        String devId = extras.getString(EXTRA_DEVID);
        resultBundle = loginWithNetwork(network3, authToken, userName, devId);
        break;
      }
      case NETWORK_SHARE:
      {
        final String message = extras.getString(EXTRA_MESSAGE);
        final String network2 = extras.getString(EXTRA_NETWORK);
        resultBundle = networkShare(message, network2);
        break;
      }
      case GET_MORE_APPS:
      {
        resultBundle = getMoreApps();
        break;
      }
      case GET_NEWS_FEEDS:
      {
        resultBundle = getNewsFeeds();
        break;
      }
      // Unmatched ids, for example 99, end here. The exception is reported through the generic
      // catch in onHandleIntent as STATUS_ERROR.
      default:
        throw new UnsupportedOperationException("Unknown method id: " + methodId);
    }

    // A null result is returned as is, because calling putInt on null would throw and turn a
    // finished call into an error report.
    if (resultBundle == null)
    {
      return resultBundle;
    }

    // Written last, so any EXTRA_METHOD_ID entry a helper may have put in its result is replaced
    // by the id actually dispatched.
    resultBundle.putInt(EXTRA_METHOD_ID, methodId);
    return resultBundle;
  }

  /**
   * Sends the disconnect request for one network. A non-null result is tagged with the network
   * name under "disconnect_network", so the receiver knows which network the result refers to.
   */
  private Bundle disconnectNetwork(String network) throws HandlerException, JSONException
  {
    Bundle resultBundle;
	  final NetworkDisconnectHandler responseHandler = new NetworkDisconnectHandler();
	  final NetworkDisconnectTransaction transaction = new NetworkDisconnectTransaction(this, responseHandler,network);
	  transaction.executeGet();
	  resultBundle = responseHandler.getResultBundle();
	  if(resultBundle != null){
		  resultBundle.putString("disconnect_network", network);
	  }
    return resultBundle;
  }

  private Bundle resetPassword(String q) throws HandlerException, JSONException
  {
	  Bundle resultBundle;

	  // The same reset value q goes to both the handler and the transaction, so the parsed result
	  // can be tied to it.
	  final ResetPasswordHandler responseHandler = new ResetPasswordHandler(q);
	  final ResetPasswordTransaction transaction = new ResetPasswordTransaction(this, responseHandler,
			  q);
	  transaction.executeGet(true);
	  
	    resultBundle = responseHandler.getResultBundle();


	  return resultBundle;
  }

  private Bundle incrementPlayCount() throws HandlerException, JSONException
  {
	  Bundle resultBundle;

	   
	   // Takes no arguments. The play-count response is parsed by the general UserHandler used by
	   // the login and profile calls.
	   final UserHandler handler = new UserHandler();
       final IncrementPlayCountTransaction tranasction = new IncrementPlayCountTransaction(this, handler);
       tranasction.executeGet();
       
	    resultBundle = handler.getResultBundle();

	  return resultBundle;
  }

  private Bundle searchRdio(String q, String types, boolean never_or, String extra, int start, int count) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	   
	   // One of the helpers that send their request with executePost, carrying all six search
	   // parameters.
	   final RdioSearchHandler handler = new RdioSearchHandler();
       final RdioSearchTransaction tranasction = new RdioSearchTransaction(this, handler, q, types,never_or,extra,start,count);
       tranasction.executePost();
       
	    resultBundle = handler.getResultBundle();

    return resultBundle;
  }

  private Bundle getUserProfile(String user_id) throws HandlerException, JSONException
  {

	  Bundle resultBundle;;

	  // The user id goes only to the transaction; the UserHandler parses whatever profile comes
	  // back.
	  final UserHandler handler = new UserHandler();
      final GetUserProfileTransaction tranasction = new GetUserProfileTransaction(this, handler, user_id);
      tranasction.executeGet();
      
	    resultBundle = handler.getResultBundle();

    return resultBundle;
  }

  private Bundle requestLocalMusicSources() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	    
	  // Local and remote source requests share MusicSourcesHandler and differ only in its boolean
	  // (false here, true in requestRemoteMusicSources) and in the transaction class.
	  final MusicSourcesHandler handler = new MusicSourcesHandler(this, false);
      final GetLocalMusicSourcesTransaction transaction = new GetLocalMusicSourcesTransaction(this, handler);
      transaction.executeGet(true);
      
       resultBundle = handler.getResultBundle();

    return resultBundle;
  }

  private Bundle requestRemoteMusicSources() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	    // Mirrors requestLocalMusicSources with the handler flag set to true and the remote
	    // transaction.
	    final MusicSourcesHandler responseHandler = new MusicSourcesHandler(this, true);
	    GetRemoteMusicSourcesTransaction transaction = null;
	    transaction = new GetRemoteMusicSourcesTransaction(this, responseHandler);
	    transaction.executeGet(true);

	      resultBundle = responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle getCdlpShows(String url, String albumId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
	   // The album id is given to the handler and the URL to the transaction. The handler is read
	   // only after executeGet has returned.
	   final CdlpShowHandler responseHandler = new CdlpShowHandler(albumId);

	   final GetCdlpShowsTransaction transaction = new GetCdlpShowsTransaction(this, responseHandler, url);
	   transaction.executeGet();

	   resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getCDLP() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	   final CdlpHandler responseHandler = new CdlpHandler();
		// The request URL comes from Utils.getUrlForMusicSource. CdlpTransaction takes the URL
		// before the handler, which is the reverse of most constructors in this class.
		final String requestUrl = Utils.getUrlForMusicSource((byte) 5);
		 final CdlpTransaction transaction = new CdlpTransaction(this, requestUrl, responseHandler);
		 transaction.executeGet();
		 resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle findFriends(String network) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	   // The network name is passed to both the handler and the transaction.
	   final FindFriendsHandler handler = new FindFriendsHandler(network);
       final FindFriendsTransaction transaction = new FindFriendsTransaction(this, handler,network);
       transaction.executeGet();
       resultBundle =  handler.getResultBundle();

    return resultBundle;
  }

  private Bundle getFollowedList(String user_id, int limit, int page) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	      // Followed and follower lists use the same handler class and differ by its flag: true
	      // here, false in getFollowerList. Both send the same user id, limit and page.
	      final GetPeopleListHandler responseHandlerFollowers = new GetPeopleListHandler(true);
	      final GetFollowedListTransaction transactionFollowers = new GetFollowedListTransaction(this,
	          responseHandlerFollowers, user_id, limit, page);
	      transactionFollowers.executeGet(true);

	      resultBundle =  responseHandlerFollowers.getResultBundle();

    return resultBundle;
  }

  private Bundle getFollowerList(String user_id, int limit, int page) throws HandlerException, JSONException
  {

	  Bundle resultBundle;;

	      // Same request shape as getFollowedList, but with GetPeopleListHandler(false) and the
	      // follower transaction.
	      final GetPeopleListHandler responseHandlerFollowers = new GetPeopleListHandler(false);
	      final GetFollowerListTransaction transactionFollowers = new GetFollowerListTransaction(this,
	          responseHandlerFollowers, user_id, limit, page);
	      transactionFollowers.executeGet(true);

	      resultBundle =  responseHandlerFollowers.getResultBundle();

    return resultBundle;
  }

  private Bundle getLikes(String feedId, long since, long before, int limit) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
	  // The handler flag is true only when neither bound was given. For example, since=0 and
	  // before=0 give true, while before=1500 with since=0 gives false.
	  final LikesHandler responseHandler = new LikesHandler(feedId, since == 0 && before == 0);
	 
	  final GetLikesTransaction transaction = new GetLikesTransaction(this, responseHandler, feedId, since, before, limit);
	  transaction.executeGet();

	  resultBundle =  responseHandler.getResultBundle();

    return resultBundle;

  }

  private Bundle getComments(String feedId, long since, long before, int limit) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
	  // Same flag rule as getLikes: true only when since and before are both 0.
	  final CommentHandler responseHandler = new CommentHandler(feedId, since == 0 && before == 0);
	 
	  final GetCommentsTransaction transaction = new GetCommentsTransaction(this, responseHandler, feedId, since, before, limit);
	  transaction.executeGet();

	  resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle logoutUser() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Takes no arguments; the session to end is whatever the transaction itself uses.
	 LogoutHandler responseHandler = new LogoutHandler();
	 LogoutUserTransaction transaction = new LogoutUserTransaction(this, responseHandler);
	 transaction.executeGet();

	 resultBundle =  responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle followUser(String userId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // The target user id goes to both the handler and the transaction, so the parsed result
	 // carries the id it concerns.
	 FollowHandler responseHandler = new FollowHandler(userId);
		 
     //Build transaction and execute request
	 FollowUserTransaction transaction = new FollowUserTransaction(this, responseHandler, userId);
	 transaction.executeGet();

	 resultBundle =  responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle followBatch(String usersCSV) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // The whole comma-separated list goes out in one FollowAllUsers request, and its response is
	  // parsed by UserHandler.
	  UserHandler responseHandler = new UserHandler();
	 //Build transaction and execute request
	 final FollowAllUsers transaction = new FollowAllUsers(this, responseHandler, usersCSV);
	 transaction.executeGet();

	 resultBundle =  responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle unfollowUser(String userId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Same shape as followUser, with the unfollow handler and transaction.
	 UnFollowHandler responseHandler = new UnFollowHandler(userId);
	 UnFollowUserTransaction transaction = new UnFollowUserTransaction(this, responseHandler, userId);
	 transaction.executeGet();

	 resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle loginUser(String loginName, String password, String timezone) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 UserHandler responseHandler = new UserHandler();
	 // The login name, the forwarded password value and the time zone string all go into the
	 // transaction; UserHandler parses the reply.
	 LoginUserTransaction transaction = new LoginUserTransaction(this, responseHandler, loginName, password, timezone);
	 transaction.executeGet();
	 resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle postFeedComment(String feedId, String comment, String lat, String lon) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

		 // The comment response is parsed by a default-constructed FeedsHandler, and lat and lon
		 // may be null.
		 FeedsHandler responseHandler = new FeedsHandler();
		 PostFeedCommentTransaction transaction = new PostFeedCommentTransaction(this, responseHandler, feedId,
			 comment, lat, lon);
		 transaction.executeGet();

		 resultBundle =  responseHandler.getResultBundle();
		 
    return resultBundle;
  }

  private Bundle likeFeedItem(String feedId, String ifLikeOwnerId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

		 // The first handler argument is always false here, unlike getFeeds where it is computed
		 // from since and before; the owner id is the second argument.
		 FeedsHandler responseHandler = new FeedsHandler(false,ifLikeOwnerId);
		 LikeFeedTransaction transaction = new LikeFeedTransaction(this, responseHandler, feedId);
		 transaction.executeGet();

		 resultBundle =  responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle getSettings() throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	    // Takes no arguments and uses executeGet(true), as getAuthUrl and validateUsername also
	    // do.
	    final GetSettingsHandler responseHandler = new GetSettingsHandler();
	    GetSettingsTransaction transaction = new GetSettingsTransaction(this, responseHandler);
	    transaction.executeGet(true);
	    resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle updateSettings(final Bundle extras) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // The whole extras Bundle is the request payload; the handler is built with no arguments.
	  final UpdateSettingsHandler responseHandler = new UpdateSettingsHandler();
      final UpdateSettingsTransaction transaction = new UpdateSettingsTransaction(this, responseHandler, extras);
      transaction.executeGet();


	  resultBundle =  responseHandler.getResultBundle();
    return resultBundle;
  }

  private Bundle postFeedItem(final Bundle bundle) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
	  // Sends the caller's extras Bundle with executePost and parses the reply with a default
	  // FeedsHandler.
	  final FeedsHandler handler = new FeedsHandler();
      final PostFeedTransaction transaction = new PostFeedTransaction(this, handler, bundle);
      transaction.executePost();

	  resultBundle =  handler.getResultBundle();

    return resultBundle;
  }

  private Bundle getFeedItem(String feedId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
	  // feedId is null when EXTRA_FEED_ID was not supplied, and it is passed to the transaction as
	  // it is.
	  final FeedsHandler handler = new FeedsHandler();
      final FeedItemTransaction transaction = new FeedItemTransaction(this, handler, feedId);
      transaction.executeGet();

	  resultBundle =  handler.getResultBundle();

    return resultBundle;
  }

  private Bundle getFeeds(String userId, long since, long before, int limit) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

		// Example: since=0 and before=0 make the first handler argument true; since=1500 makes it
		// false. userId is passed to both the handler and the transaction.
		FeedsHandler responseHandler = new FeedsHandler(since == 0 && before == 0,userId);
		final FeedsTransaction transaction = new FeedsTransaction(this, responseHandler, userId, since, before, limit);

		transaction.executeGet();
		resultBundle =  responseHandler.getResultBundle();


    return resultBundle;

  }

  private Bundle getMp3OfTheDay() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // The string "mp3otd" is handed to the shared SpinnerShowsXmlHandler, which getSxswMp3
	  // builds with "sxsw" instead.
	  final SpinnerShowsXmlHandler responseHandler = new SpinnerShowsXmlHandler("mp3otd");
      String requestUrl = Utils.getUrlForMusicSource((byte) 3);
      
      // The same fixed query suffix is appended in getSxswMp3, so both requests carry identical
      // track parameters.
      requestUrl += "?track1=stream&track2=Android&track3=Play+Android";
      final Mp3DayTransaction transaction = new Mp3DayTransaction(this, requestUrl, responseHandler);
      transaction.executeGet();
      resultBundle =  responseHandler.getResultBundle();

    return resultBundle;

  }
  /**
   * Request the sxsw mp3 list
   */
  private Bundle getSxswMp3() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // Same steps as getMp3OfTheDay with a different handler string, URL source and transaction
	  // class.
	  final SpinnerShowsXmlHandler responseHandler = new SpinnerShowsXmlHandler("sxsw");

      String requestUrl = Utils.getUrlForMusicSource((byte) 4);
      
      requestUrl += "?track1=stream&track2=Android&track3=Play+Android";
      final SxswTransaction transaction = new SxswTransaction(this, requestUrl, responseHandler);
      transaction.executeGet();
      
      resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getAlerts(long since, long before, int limit) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

    // The handler flag is true only when since and before are both 0; limit goes only to the
    // transaction.
    final AlertsHandler responseHandler = new AlertsHandler(since == 0 && before == 0);
    AlertsTransaction transaction = new AlertsTransaction(this, responseHandler, since, before, limit);
    transaction.executeGet();


    resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  /**
   * Validate that the username is not taken or is an allowed name
   */
  private Bundle validateUsername(String username) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;
    final ValidateUsernameHandler responseHandler = new ValidateUsernameHandler();
    final ValidateUsernameTransaction transaction = new ValidateUsernameTransaction(this, responseHandler,
        username);
    // The username goes only to the transaction; the handler is built without it.
    transaction.executeGet(true);
    resultBundle =  responseHandler.getResultBundle();

    return resultBundle;
  }

  /**
   * Registers a new user with the given profile data.
   */
  private Bundle registerUser(String email, String username, String password, String firstname, String lastname,
      String phoneNumber, String birthday, double lat, double lon, Bitmap bp) throws HandlerException, HandlerException,
      JSONException
  {
	  Bundle resultBundle;;
    final UserHandler handler = new UserHandler();
    // The form fields are collected in a Bundle under literal keys that RegisterUserTransaction
    // posts; null strings are stored as they are.
    Bundle b = new Bundle();
    b.putString("email", email);
    b.putString("username", username);
    b.putString("password", password);
    b.putString("firstname", firstname);
    b.putString("lastname", lastname);
    b.putString("phone_number", phoneNumber);
    b.putString("birthday", birthday);
    // A coordinate of exactly 0 is left out. For example, lat=40.4 is sent as "40.4", while
    // lat=0.0, the getDouble default for an absent key, is omitted.
    if (lat != 0)
      b.putString("lat", String.valueOf(lat));
    if (lon != 0)
      b.putString("long", String.valueOf(lon));
    if (bp != null)
    {
      // Conversion goes through Utils.getBytesFromBitmap, and a null result leaves the "image"
      // entry out.
      byte[] byteArray = Utils.getBytesFromBitmap(bp);
      if (byteArray != null)
        b.putByteArray("image", byteArray);
    }

    final RegisterUserTransaction transaction = new RegisterUserTransaction(this, handler, b);
    transaction.executePost();

    resultBundle = handler.getResultBundle();

    return resultBundle;
  }

  /**
   * Updates the current user's profile data.
   */
  private Bundle editUser(String email, String username, String password, String firstname, String lastname,
      String phoneNumber, double lat, double lon, Bitmap bp) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

    final UserHandler handler = new UserHandler();
    // Same field keys as registerUser except "birthday", and the same rule that a 0 coordinate is
    // omitted.
    Bundle b = new Bundle();
    b.putString("email", email);
    b.putString("username", username);
    b.putString("password", password);
    b.putString("firstname", firstname);
    b.putString("lastname", lastname);
    b.putString("phone_number", phoneNumber);
    if (lat != 0)
      b.putString("lat", String.valueOf(lat));
    if (lon != 0)
      b.putString("long", String.valueOf(lon));
    if (bp != null)
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 0 has no effect. Unlike registerUser, the bytes
      // are produced inline and stored without a null check.
      bp.compress(Bitmap.CompressFormat.PNG, 0, bos);
      byte[] byteArray = bos.toByteArray();
      b.putByteArray("image", byteArray);
    }

    final EditUserTransaction transaction = new EditUserTransaction(this, handler, b);
    transaction.executePost();

    resultBundle = handler.getResultBundle();
    return resultBundle;
  }

  private Bundle authReturnFacebook(String accessToken) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  final UserHandler handler = new UserHandler();
	  // The access token goes in the first slot with null username and password; the literal "fb"
	  // selects the network in AuthReturnTransaction.
	  final AuthReturnTransaction transaction = new AuthReturnTransaction(this, handler, accessToken, null, null, "fb");
	  transaction.executeGet();

	  resultBundle = handler.getResultBundle();

    return resultBundle;
  }

  /**
   * Authenticate user's Twitter credentials
   * 
   * @param verifier
   *            The auth token returned by Twitter
   */
  private Bundle authReturnTwitter(String verifier) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  final UserHandler handler = new UserHandler();
	  // The verifier takes the token slot, with null username and password and the network literal
	  // "tw".
	  final AuthReturnTransaction transaction = new AuthReturnTransaction(this, handler, verifier, null, null, "tw");
	  transaction.executeGet();

	  resultBundle = handler.getResultBundle();
    return resultBundle;
  }

  /**
   * Authenticate user's Twitter credentials with username and password
   */
  private Bundle authReturnTwitter(String username, String encryptedPassword) throws HandlerException,
      HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  final UserHandler handler = new UserHandler();
	  // This overload leaves the token slot null and supplies username and encryptedPassword
	  // instead, with the same "tw" literal.
	  final AuthReturnTransaction transaction = new AuthReturnTransaction(this, handler, null, username,
	      encryptedPassword, "tw");
	  transaction.executeGet();

	  resultBundle = handler.getResultBundle();

   return resultBundle;
  }

  private Bundle searchUsers(String text, int countPerPage, int page) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

    // The text, page size and page number go to both the handler and the transaction, so results
    // can be matched to the page requested.
    final SearchUsersHandler responseHandler = new SearchUsersHandler(text, countPerPage, page);
    final SearchUsersTransaction transaction = new SearchUsersTransaction(this, responseHandler, text, countPerPage,
        page);
    transaction.executeGet(true);

    resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getAuthUrl(String social_network) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

    final GetAuthUrlHandler responseHandler = new GetAuthUrlHandler();
    // The network name goes only to the transaction; the handler is built with no arguments.
    final GetAuthUrlTransaction transaction = new GetAuthUrlTransaction(this, responseHandler, social_network);
    transaction.executeGet(true);
    resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle registerDevice(String c2DMRegistrationID) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

    final RegisterDeviceHandler responseHandler = new RegisterDeviceHandler();
    // The registration id goes only to the transaction, which is run with executeGet(true).
    final RegisterDeviceTransaction transaction = new RegisterDeviceTransaction(this, responseHandler,
        c2DMRegistrationID);
    transaction.executeGet(true);
    resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getShoutcastGenreList() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Takes no arguments; the genre list comes back through the handler's result bundle.
	 final GetShoutcastGenreListHandler responseHandler = new GetShoutcastGenreListHandler();
	 final GetShoutcastGenreListTransaction transaction = new GetShoutcastGenreListTransaction(this, responseHandler);
	 transaction.executeGet();

	 resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getShoutcastGenreStationList(String genreName, String user_id) throws HandlerException, JSONException
  {

	  Bundle resultBundle;;

	 // The station-list handler gets the list kind "genre", the user id and the genre name. The
	 // top-500, featured and search helpers pass their own kind strings.
	 final XmlHandler responseHandler = new ShoutcastStationListXmlHandler("genre", user_id, genreName);

     // The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
     // "+". For example, "Classic Rock" becomes "Classic+Rock" at the end of the query.
     final String requestUrl =
         "http://api.shoutcast.com/legacy/genresearch?mt=audio/mpeg&limit=50&k=SHOUTCAST_API_KEY&genre="
             + URLEncoder.encode(genreName);
     final GetShoutcastStationListTransaction transaction = new GetShoutcastStationListTransaction(this, requestUrl,
         responseHandler);
     transaction.executeGet();


	 resultBundle = responseHandler.getResultBundle();
    
     return resultBundle;
  }

  private Bundle getShoutcastTop500StationList(String user_id) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Same transaction as the genre list with kind "top500" and no extra key; this URL asks for
	 // limit=100.
	 final XmlHandler responseHandler = new ShoutcastStationListXmlHandler("top500", user_id);

     final String requestUrl = "http://api.shoutcast.com/legacy/Top500?mt=audio/mpeg&limit=100&k=SHOUTCAST_API_KEY";
     final GetShoutcastStationListTransaction transaction = new GetShoutcastStationListTransaction(this, requestUrl,
         responseHandler);
     transaction.executeGet();

	 resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle getShoutcastFeaturedStationList(String user_id) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Kind "featured" with a fixed URL that asks for limit=50; only the user id varies between
	 // calls.
	 final XmlHandler responseHandler = new ShoutcastStationListXmlHandler("featured", user_id);

     final String requestUrl = "http://cdn.example/os/xml/sc/featured.xml?mt=audio/mpeg&limit=50&k=SHOUTCAST_API_KEY";
     final GetShoutcastStationListTransaction transaction = new GetShoutcastStationListTransaction(this, requestUrl,
         responseHandler);
     transaction.executeGet();

	 resultBundle = responseHandler.getResultBundle();

	 return resultBundle;
	  }

  private Bundle getBlockedUserList() throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Takes no arguments; the list is whatever the transaction returns for the current session.
	 final GetBlockedUserListHandler responseHandler = new GetBlockedUserListHandler();
	 final GetBlockedUserListTransaction transaction = new GetBlockedUserListTransaction(this, responseHandler);
	 transaction.executeGet();
	 resultBundle = responseHandler.getResultBundle();

	 return resultBundle;
  }

  private Bundle blockUser(String otherUserId) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // Block and unblock share BlockUnblockUserHandler, which is given the other user's id, and
	  // differ only in the transaction class.
	  final BlockUnblockUserHandler responseHandler = new BlockUnblockUserHandler(otherUserId);
      final BlockUserTransaction transaction = new BlockUserTransaction(this, responseHandler, otherUserId);
      transaction.executeGet();

	  resultBundle = responseHandler.getResultBundle();

	  return resultBundle;
  }

  private Bundle unblockUser(String otherUserId) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // Same handler as blockUser with the unblock transaction.
	  final BlockUnblockUserHandler responseHandler = new BlockUnblockUserHandler(otherUserId);
      final UnblockUserTransaction transaction = new UnblockUserTransaction(this, responseHandler, otherUserId);
      transaction.executeGet();

	  resultBundle = responseHandler.getResultBundle();

    return resultBundle;
  }

  private Bundle approveFollowRequest(String otherUserId) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // The other user's id goes to both the approve handler and the transaction.
	  final ApproveFollowRequestHandler responseHandler = new ApproveFollowRequestHandler(otherUserId);
	  final ApproveFollowRequestTransaction transaction = new ApproveFollowRequestTransaction(this, responseHandler, otherUserId);
	  transaction.executeGet();
	 
	  resultBundle = responseHandler.getResultBundle();
	  return resultBundle;
  }

  private Bundle rejectFollowRequest(String otherUserId) throws HandlerException, HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  // Mirror of approveFollowRequest using the reject handler and transaction.
	  final RejectFollowRequestHandler responseHandler = new RejectFollowRequestHandler(otherUserId);
	  final RejectFollowRequestTransaction transaction = new RejectFollowRequestTransaction(this, responseHandler, otherUserId);
	  transaction.executeGet();
	 
	  resultBundle = responseHandler.getResultBundle();
	  return resultBundle;
  }

  /**
   * Inserts a favorite station row through the content resolver from plain keys in the extras. A
   * missing key puts a null value into that column.
   */
  private Bundle addToFavorites(Bundle bundle) throws SQLiteException, SQLException
  {
    Bundle resultBundle;

    ContentValues contentValues = new ContentValues();
    contentValues.put("id", bundle.getString("id"));
    contentValues.put("name", bundle.getString("name"));
    contentValues.put("br", bundle.getString("br"));
    contentValues.put("mt", bundle.getString("mt"));
    contentValues.put("genre", bundle.getString("genre"));
    contentValues.put("userid", bundle.getString("userid"));

    // No network call is made. A failure surfaces as an exception that onHandleIntent's generic
    // catch reports as STATUS_ERROR.
    getContentResolver().insert(Contract.ShoutcastFavStation.CONTENT_URI, contentValues);

    // A fresh Bundle gives executeMethod its own bundle to write the method id into.
    resultBundle = new Bundle();

    return resultBundle;
  }

  private Bundle removeFromFavorites(int stationId, String userId) throws SQLiteException, SQLException
  {
    Bundle resultBundle;

      // Deletes the row at the station-specific URI; station 1234, for example, becomes
      // buildUri("1234"). The userid=? selection binds userId, so rows belonging to other users
      // are left alone.
      getContentResolver().delete(Contract.ShoutcastFavStation.buildUri(Integer.toString(stationId)), "userid=?",
          new String[]
      { userId });

    resultBundle = new Bundle();

    return resultBundle;
  }

  private Bundle clearAllFavorites(String userId) throws SQLiteException, SQLException
  {
    Bundle resultBundle;

    // Deletes every favorite row whose userid matches; the value is bound through the ?
    // placeholder, not joined into the SQL text.
    getContentResolver().delete(Contract.ShoutcastFavStation.CONTENT_URI, "userid = ? ", new String[]
    { userId });
    resultBundle = new Bundle();

    return resultBundle;
  }

  private Bundle addToRecents(Bundle bundle) throws SQLiteException, SQLException
  {
    Bundle resultBundle;

    // Same column mapping as addToFavorites, written to the recent-stations table instead.
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", bundle.getString("id"));
    contentValues.put("name", bundle.getString("name"));
    contentValues.put("br", bundle.getString("br"));
    contentValues.put("mt", bundle.getString("mt"));
    contentValues.put("genre", bundle.getString("genre"));
    contentValues.put("userid", bundle.getString("userid"));

    getContentResolver().insert(Contract.ShoutcastRecentStation.CONTENT_URI, contentValues);

    resultBundle = new Bundle();

    return resultBundle;
  }

  private Bundle clearAllRecents(String userId) throws SQLiteException, SQLException
  {
    Bundle resultBundle;

    // Removes every recent-station row for this user, using the same bound selection as
    // clearAllFavorites.
    getContentResolver().delete(Contract.ShoutcastRecentStation.CONTENT_URI, "userid = ? ", new String[]
    { userId });
    resultBundle = new Bundle();

    return resultBundle;
  }

  private Bundle getShoutcastSearchStationList(String searchKey, String user_id) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	 // Kind "search" with the raw search key given to the handler; the URL gets the encoded form.
	 final XmlHandler responseHandler = new ShoutcastStationListXmlHandler("search", user_id, searchKey);

     // As in the genre request, spaces in the key become "+"; this URL asks for limit=100.
     final String requestUrl =
         "http://api.shoutcast.com/legacy/stationsearch?mt=audio/mpeg&limit=100&k=SHOUTCAST_API_KEY&search="
             + URLEncoder.encode(searchKey);
     final GetShoutcastStationListTransaction transaction = new GetShoutcastStationListTransaction(this, requestUrl,
         responseHandler);
     transaction.executeGet();

	 resultBundle = responseHandler.getResultBundle();
	 return resultBundle;	  }

  private Bundle loginWithNetwork(String network, String authToken, String userName, String devId) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	      final UserHandler handler = new UserHandler();
	      // All four values go to the transaction, and the reply is parsed by the same UserHandler
	      // used for password login.
	      final LoginWithNetworkTransaction transaction = new LoginWithNetworkTransaction(this, handler, network, authToken, userName, devId);
	      transaction.executeGet();

	      resultBundle = handler.getResultBundle();
    return resultBundle;
  
  }

  private Bundle networkShare(String message, String network) throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	  final NetworkShareHandler responseHandler = new NetworkShareHandler();
	  // Sends the message to the named network with executeGet(true); the handler is built with no
	  // arguments.
	  final NetworkShareTransaction transaction = new NetworkShareTransaction(this, responseHandler, message, network);
	  transaction.executeGet(true);
	  resultBundle = responseHandler.getResultBundle();

	  return resultBundle;	  }

  private Bundle getMoreApps() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;

	      final GetMoreAppsHandler handler = new GetMoreAppsHandler();
	      // Takes no arguments; the list comes back through GetMoreAppsHandler's result bundle.
	      final GetMoreAppsTransaction transaction = new GetMoreAppsTransaction(this, handler);
	      transaction.executeGet();
	      resultBundle = handler.getResultBundle();

	  return resultBundle;	  }
  
  private Bundle getNewsFeeds() throws HandlerException, JSONException
  {
	  Bundle resultBundle;;
      final String urlAOLNews = "http://music.example/api/all-news-full.xml";
      // The same URL string is given to the handler and to the transaction, so the parser knows
      // which source it is reading.
      final XmlHandler handlerAOLNews = new NewsFeedXmlHandler(urlAOLNews);
      final GetNewsFeedTransaction transactionAOLNews = new GetNewsFeedTransaction(this, handlerAOLNews, urlAOLNews);
      transactionAOLNews.executeGet();
      resultBundle = handlerAOLNews.getResultBundle();
      return resultBundle;
  
  }

}
