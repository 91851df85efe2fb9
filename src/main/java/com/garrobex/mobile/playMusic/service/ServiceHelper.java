/*
 * Turns app requests into explicit ACTION_SYNC intents aimed at SyncService and starts that
 * service. Each intent carries the caller's result receiver under STATUS_RECEIVER, an operation
 * code under METHOD_ID, and extras specific to that operation. Results come back later through the
 * receiver, not as return values. One shared instance from getServiceHelper holds the application
 * context used to build and start every intent. autoFollowAllFriends chains two requests: it runs
 * findFriends with an internal receiver, then sends followAllUsers for the users not yet followed,
 * reporting to the caller's receiver.
 */
package com.garrobex.mobile.playMusic.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.FindFriendsData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.TimeZone;

/**
 * Each public request method only packs extras and calls startService, so it returns at once. The
 * operation itself runs inside SyncService, and a caller learns the outcome only through the
 * receiver it passes in.
 */
public class ServiceHelper {

	private static final String LOG_TAG = "ServiceHelper";
	
	/**
	 * Lazily created shared instance. It lives for the whole process once getServiceHelper has
	 * been called.
	 */
	private static ServiceHelper sServiceHelper = null;
	/**
	 * Application context rather than the caller's context, so the long-lived instance never holds
	 * on to an Activity that passed itself in.
	 */
	private Context	mContext = null;
	
	private ServiceHelper(Context packageContext)
	{
		mContext = packageContext.getApplicationContext();
	}
	
	/**
	 * The first call fixes the stored context. Later calls return the same instance and ignore
	 * their argument. There is no locking, so concurrent first calls from different threads could
	 * each build an instance.
	 */
	public static ServiceHelper getServiceHelper(Context packageContext)
	{
		if (null == sServiceHelper){
			sServiceHelper = new ServiceHelper(packageContext);
		}
		
		return sServiceHelper;
	}

	/**
	 * Finds friends on the given network and follows every one the user does not already follow.
	 * The friend list goes only to an internal receiver. uiReceiver is told only about the
	 * follow-all request, and it hears nothing if no follow request is sent.
	 */
	public void autoFollowAllFriends(final DetachableResultReceiver uiReceiver, final String network) {
		
		// Runs on the Handler created below. It reacts only to STATUS_FINISHED results, so
		// running, error and other status codes fall to the default branch and are dropped.
		DetachableResultReceiver.Receiver friendsReceiver = new DetachableResultReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
	            switch (resultCode) {
	                case SyncService.STATUS_FINISHED: {
	                	// A null ErrorData means the bundle reported no error. Only then is the
	                	// friend data read.
	                	ErrorData errData = ErrorData.createFromBundle(resultData);
	                	
	                	// only handle the result of the find friends request
	                	if( (null == errData) && (SyncService.FIND_FRIENDS == resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID"))){
	                		// The METHOD_ID check above ensures this parcelable is a
	                		// FindFriendsData and not the payload of some other operation.
	                		FindFriendsData data = (FindFriendsData)resultData.getParcelable("data");
	                		
	                		// A null user list ends the chain quietly, and no follow request is
	                		// sent.
	                		List <SearchUsersData.UserData> usersData = data.getUsers();
	                		
	                		if (null != usersData){
		                		StringBuffer sb = new StringBuffer();
		                		for(SearchUsersData.UserData userData : usersData){
	                				// Users already followed are skipped. Each remaining id is
	                				// added with a trailing comma, so ids A and C with B already
	                				// followed produce "A,C,".
	                				if( false == userData.iamFollowing() ){
	                					sb.append( userData.getId() + "," );
	                				}
		                		}
	
		                		// An empty buffer means every friend is already followed, or the
		                		// list was empty, so no follow request is made. Otherwise trimming
		                		// the final character turns "A,C," into "A,C".
		                		if( 0 != sb.length()){
		                			//strip off the last comma
		                			String usersCSV = sb.substring( 0, sb.length() - 1 );
		                			
		                			// Reports to the caller's uiReceiver, so the screen learns the
		                			// outcome of the follow-all step and never sees the raw friend
		                			// list.
		                			followAllUsers(uiReceiver, usersCSV);
		                		}
	                		}
	                	}
	                	
	                	break;
	                }
	                default:
	                	break;
	            }
			}
		};
		
		// new Handler() binds to the Looper of the calling thread. This method must therefore be
		// called on a thread that has one, typically the main thread, or the Handler constructor
		// fails.
		DetachableResultReceiver detachableReceiver = new DetachableResultReceiver (new Handler());
    	detachableReceiver.setReceiver(friendsReceiver);
		
    	// Starts the chain. The follow-all step happens only after SyncService answers this
    	// request through detachableReceiver.
    	findFriends(detachableReceiver,network);
	}

	/**
	 * Sends a DISCONNECT_NETWORK request naming the network. The outcome comes back through
	 * receiver.
	 */
	public void disconnectNetwork(DetachableResultReceiver receiver, String network) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.DISCONNECT_NETWORK);
    	intent.putExtra("com.garrobex.mobile.playMusic.NETWORK", network);
    	
    	mContext.startService(intent);
	}
	
	/**
	 * Performs search in Rdio service
	 *
	 * @param query string
	 * @param types string
	 * @param never_or boolean
	 * @param extras string
	 * @param start integer
	 * @param count integer
	 */
	public void searchRdio(DetachableResultReceiver receiver, String query, String types, boolean never_or, String extras, int start, int count) {
		
    	// Every argument, including the never_or flag and the start/count paging pair, is passed
    	// through unchanged as its own extra. No validation or defaulting happens here.
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	// The operation code is SyncService.SERACH_RDIO, spelled exactly as the service declares
    	// it.
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.SERACH_RDIO);
    	intent.putExtra("com.garrobex.mobile.playMusic.QUERY", query);
    	intent.putExtra("com.garrobex.mobile.playMusic.TYPES", types);
    	intent.putExtra("com.garrobex.mobile.playMusic.NEVER_OR", never_or);
    	intent.putExtra("com.garrobex.mobile.playMusic.EXTRAS", extras);
    	intent.putExtra("com.garrobex.mobile.playMusic.START", start);
    	intent.putExtra("com.garrobex.mobile.playMusic.COUNT", count);
    	
    	mContext.startService(intent);
	}

	public void incrementPlayCount(DetachableResultReceiver receiver){
	    
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.INCREMENT_PLAY_COUNT);
    	
    	mContext.startService(intent);
	}

	public void requestMp3OfTheDay(DetachableResultReceiver receiver) {
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_MP3_OF_THE_DAY);
    	
    	mContext.startService(intent);
	}

	public void requestSxswMp3(DetachableResultReceiver receiver) {
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SXSW_MP3);
    	
    	mContext.startService(intent);
	}

	/**
	 * Requests the CDLP show list.
	 *
	 * @param url string
	 * @param albumId integer
	 */
	public void requestCdlpShows(DetachableResultReceiver receiver, String url, int albumId) {
		// Appends a fixed query string to the given base. A base of U becomes
		// U/?track1=stream&track2=Android&track3=Play+Android. The base should therefore not
		// already end with a slash or carry its own query.
		String targetUrl = url + "/?track1=stream&track2=Android&track3=Play+Android";
		
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_CDLP_SHOWS);
    	intent.putExtra("com.garrobex.mobile.playMusic.TARGET_URL", targetUrl);
    	intent.putExtra("com.garrobex.mobile.playMusic.ALBUM_ID", url);
    	
    	mContext.startService(intent);
	}

	public void requestCDLP(DetachableResultReceiver receiver) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_CDLP);
    	
    	mContext.startService(intent);
	}
	
	/**
	 * Asks for alerts bounded by the since and before values, capped at limit items. All three are
	 * passed as given and not checked here.
	 */
	public void requestAlerts(DetachableResultReceiver receiver, long since, long before, int limit) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_ALERTS);
    	intent.putExtra("com.garrobex.mobile.playMusic.SINCE", since);
    	intent.putExtra("com.garrobex.mobile.playMusic.BEFORE", before);
    	intent.putExtra("com.garrobex.mobile.playMusic.LIMIT", limit);
    	
    	mContext.startService(intent);
	}
	
	/**
	 * Same since/before/limit window as requestAlerts, plus a USER_ID extra naming whose feed to
	 * fetch.
	 */
	public void requestFeeds( DetachableResultReceiver receiver,long since,long before,int limit, String userId ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_FEEDS);
    	intent.putExtra("com.garrobex.mobile.playMusic.SINCE", since);
    	intent.putExtra("com.garrobex.mobile.playMusic.BEFORE", before);
    	intent.putExtra("com.garrobex.mobile.playMusic.LIMIT", limit);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userId );
    	
    	mContext.startService(intent);    	
	}
    
    /**
     * Requests a single feed item by its id, sent under FEED_ID.
     */
    public void requestFeedItem( DetachableResultReceiver receiver, String feed_id ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_FEED_ITEM);
    	intent.putExtra( "com.garrobex.mobile.playMusic.FEED_ID", feed_id );
    	
    	mContext.startService( intent );    	
    }
    
    /**
     * Pages through the comments of one feed item, using the same since/before/limit keys as the
     * feed requests.
     */
    public void requestComments( DetachableResultReceiver receiver, String feedId, long since, long before, int limit ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_COMMENTS);
    	intent.putExtra( "com.garrobex.mobile.playMusic.FEED_ID", feedId );
    	intent.putExtra("com.garrobex.mobile.playMusic.SINCE", since);
    	intent.putExtra("com.garrobex.mobile.playMusic.BEFORE", before);
    	intent.putExtra("com.garrobex.mobile.playMusic.LIMIT", limit);
    	
    	mContext.startService(intent);
    }

    /**
     * Identical in shape to requestComments but with the GET_LIKES code, so the two differ only in
     * METHOD_ID.
     */
    public void requestLikes( DetachableResultReceiver receiver, String feedId, long since, long before, int limit ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_LIKES);
    	intent.putExtra( "com.garrobex.mobile.playMusic.FEED_ID", feedId );
    	intent.putExtra("com.garrobex.mobile.playMusic.SINCE", since);
    	intent.putExtra("com.garrobex.mobile.playMusic.BEFORE", before);
    	intent.putExtra("com.garrobex.mobile.playMusic.LIMIT", limit);
    	
    	mContext.startService(intent);
    }
    
    /**
     * Needs no parameters beyond the receiver. The operation code alone selects the work.
     */
    public void requestLocalMusicSources( DetachableResultReceiver receiver ){
        Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
        intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REQUEST_LOCAL_MUSIC_SOURCES);
        
        mContext.startService(intent);
    }
    
    
    public void requestRemoteMusicSources( DetachableResultReceiver receiver ){
        Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
        intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REQUEST_REMOTE_MUSIC_SOURCES);
        
        mContext.startService(intent);
    }
	
	/**
	 * The caller's Bundle is modified in place. After this call it also holds the receiver, the
	 * method id and possibly lat/long, and a reused Bundle keeps those keys.
	 */
	public void postFeedItem(DetachableResultReceiver receiver,Bundle data) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		data.putParcelable("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		data.putInt("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.POST_FEED_ITEM);
		// Location is added before the copy into the intent, so any lat/long found travels with
		// the post.
		applyCurrentLocation(data);
		// putExtras copies every key of data into the intent. Anything the caller stored under
		// STATUS_RECEIVER or METHOD_ID has already been overwritten just above.
		intent.putExtras(data);
		
		mContext.startService(intent);
	}
	
	public void getSettings(DetachableResultReceiver receiver) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SETTINGS);
		mContext.startService(intent);
	}
	
	/**
	 * Like postFeedItem, this writes the receiver and method id into the caller's Bundle before
	 * copying it. It adds no location.
	 */
	public void updateSettings(DetachableResultReceiver receiver,Bundle data) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		data.putParcelable("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		data.putInt("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.UPDATE_SETTINGS);
		intent.putExtras(data);
		mContext.startService(intent);
	}
	
	/**
	 * Adds the current position as decimal strings under "lat" and "long". When Utils reports no
	 * location, the bundle is left untouched and no keys appear. These keys differ from the LAT
	 * and LON doubles that editUser and registerUser send.
	 */
	private void applyCurrentLocation(Bundle data) {
		Location address = Utils.getCurrentAddress(mContext);
		
		if (address != null) {
			// Double.toString gives forms such as "51.5" or "-0.12". Very small or very large
			// magnitudes would appear in exponent notation, such as "1.0E-5".
			data.putString("lat", Double.valueOf(address.getLatitude()).toString());
			data.putString("long", Double.valueOf(address.getLongitude()).toString());
		}
	}
	
	/**
	 * The second id goes out under OWNER_ID, not USER_ID.
	 */
	public void likeFeedItem(DetachableResultReceiver receiver, String feed_id, String user_id){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.LIKE_FEED_ITEM);
    	intent.putExtra( "com.garrobex.mobile.playMusic.FEED_ID", feed_id );
    	intent.putExtra( "com.garrobex.mobile.playMusic.OWNER_ID", user_id );
    	
    	mContext.startService( intent );    	
	}
	
    /**
     * Log in user with login name and password.
     */
    public void loginUser(DetachableResultReceiver receiver, String loginName, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException{
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.LOGIN_USER);
    	intent.putExtra( "com.garrobex.mobile.playMusic.LOGIN_NAME", loginName );
    	// The password is hashed here with Crypto.SHA1, and only the hash is sent. If hashing
    	// throws, the declared exception reaches the caller and the service is never started.
    	intent.putExtra( "com.garrobex.mobile.playMusic.PASSWORD_SH1", Crypto.SHA1( password ));    	
    	// The device's default zone id goes with the login, for example "Europe/Paris".
    	intent.putExtra( "com.garrobex.mobile.playMusic.TIMEZONE", TimeZone.getDefault().getID() );
    	
    	mContext.startService( intent );    	
    }
    
    /**
     * Log out user. 
     */
    public void logoutUser(DetachableResultReceiver receiver) throws NoSuchAlgorithmException, UnsupportedEncodingException{
    	// Only the receiver and operation code are sent. Nothing in this body throws the checked
    	// exceptions it declares.
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.LOGOUT_USER );
    	
    	mContext.startService( intent );    	        
    }
    
    /**
     * The location step works on a fresh Bundle. When no location is known, that Bundle is empty
     * and putExtras adds nothing.
     */
    public void postFeedComment(DetachableResultReceiver receiver, String feedId, String comment) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.POST_FEED_COMMENT);
    	intent.putExtra( "com.garrobex.mobile.playMusic.FEED_ID", feedId );
    	intent.putExtra( "com.garrobex.mobile.playMusic.COMMENT", comment );
    	// getExtras() returns a copy, so the location is collected separately and added to the intent
    	Bundle location = new Bundle();
    	applyCurrentLocation(location);
    	intent.putExtras(location);
    	
    	mContext.startService( intent );    	
    }
    
    public void followUser( DetachableResultReceiver receiver, String userId ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.FOLLOW_USER);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userId );
    	
    	mContext.startService( intent );    	        
    	
    }
    
    /**
     * usersCSV is a comma-separated id list such as "A,C". autoFollowAllFriends builds it in
     * exactly that form.
     */
    public void followAllUsers( DetachableResultReceiver receiver, String usersCSV ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.FOLLOW_ALL_USERS);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USERS_CSV", usersCSV );
    	
    	mContext.startService( intent );    	        
    	
    }
    
    /**
     * Paged by limit and page, unlike the feed requests, which use since/before windows.
     */
    public void requestFollowedList( DetachableResultReceiver receiver, String userId, int limit, int page ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_FOLLOWED_LIST);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userId );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LIMIT", limit );
    	intent.putExtra( "com.garrobex.mobile.playMusic.PAGE", page );
    	
    	mContext.startService( intent );    	            	
    }
    
    /**
     * Same paging extras as requestFollowedList. Only the operation code differs.
     */
    public void requestFollowerList( DetachableResultReceiver receiver, String userId, int limit, int page ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_FOLLOWER_LIST);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userId );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LIMIT", limit );
    	intent.putExtra( "com.garrobex.mobile.playMusic.PAGE", page );
    	
    	mContext.startService( intent );    	        	
    }
    
    public void unfollowUser( DetachableResultReceiver receiver, String userId ){
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.UNFOLLOW_USER);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userId );
    	
    	mContext.startService( intent );    	        	
    	
    }

    /**
     * Sends just the candidate username for checking.
     */
    public void validateUsername( DetachableResultReceiver receiver, String username ) {
    	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
    	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
    	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.VALIDATE_USERNAME);
    	intent.putExtra( "com.garrobex.mobile.playMusic.USERNAME", username );
    	
    	mContext.startService( intent ); 
    }
    
    /**
     * This service is for authenticated user to edit user information.
     */
    public void editUser( DetachableResultReceiver receiver, String email, String username, String password, String firstname, String lastname, String phone_number, double lat, double lon, Bitmap image ){
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.EDIT_USER );
    	intent.putExtra( "com.garrobex.mobile.playMusic.EMAIL", email );
    	intent.putExtra( "com.garrobex.mobile.playMusic.USERNAME", username );
    	
    	//Calculate SH1 
    	String sh1 = null;
    	// With a null password, no hash is computed and PASSWORD_SH1 is sent as null, so an edit
    	// can leave the password out.
    	if( null != password ){ 
    		try{
    			sh1 = Crypto.SHA1(password);
    		}catch(Exception ex){
    			Logger.e(LOG_TAG, ex.toString(), ex);
    		}
    	}
    	intent.putExtra( "com.garrobex.mobile.playMusic.PASSWORD_SH1", sh1 );
    	
    	intent.putExtra( "com.garrobex.mobile.playMusic.FIRST_NAME", firstname );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LAST_NAME", lastname );
    	intent.putExtra( "com.garrobex.mobile.playMusic.PHONE_NUMBER", phone_number );
    	
    	// lat and lon are primitive doubles, so they are always sent, and zero is
    	// indistinguishable from "no position".
    	intent.putExtra( "com.garrobex.mobile.playMusic.LAT", lat );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LON", lon );
    	
    	// The Bitmap travels as a Parcelable extra inside the intent and may be null.
    	intent.putExtra( "com.garrobex.mobile.playMusic.IMAGE", image );

    	mContext.startService( intent );    	        
    }    
    
    /**
     * Service is used to create regular user.  
     */
    public void registerUser( DetachableResultReceiver receiver, String email, String username, String password, String firstname, String lastname, String phone_number, String birthday, double lat, double lon, Bitmap image ){
    	// Carries the same fields as editUser plus BIRTHDAY. The password is always hashed, with
    	// no null check first.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REGISTER_USER );
    	intent.putExtra( "com.garrobex.mobile.playMusic.EMAIL", email );
    	intent.putExtra( "com.garrobex.mobile.playMusic.USERNAME", username );
    	//Calculate SH1 
    	String sh1 = null;
    	try{
    		sh1 = Crypto.SHA1(password);
    	}catch(Exception ex){
    		Logger.e(LOG_TAG, ex.toString(), ex);
    	}
    	intent.putExtra( "com.garrobex.mobile.playMusic.PASSWORD_SH1", sh1 );
    	
    	intent.putExtra( "com.garrobex.mobile.playMusic.FIRST_NAME", firstname );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LAST_NAME", lastname );
    	intent.putExtra( "com.garrobex.mobile.playMusic.PHONE_NUMBER", phone_number );
    	intent.putExtra( "com.garrobex.mobile.playMusic.BIRTHDAY", birthday );
    	
    	intent.putExtra( "com.garrobex.mobile.playMusic.LAT", lat );
    	intent.putExtra( "com.garrobex.mobile.playMusic.LON", lon );
    	
    	intent.putExtra( "com.garrobex.mobile.playMusic.IMAGE", image );
    	mContext.startService( intent );    	        
    }
    
    /**
     * Request Facebook authentication process. Parameter authCode passed from FB.
     */
    public void authReturnFacebook(DetachableResultReceiver receiver, String authCode){
    	// The Facebook code is stored under the generic AUTH_TOKEN key.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.AUTH_RETURN_FACEBOOK );
    	intent.putExtra( "com.garrobex.mobile.playMusic.AUTH_TOKEN", authCode);
    	
    	mContext.startService( intent );    	        
    	
    }
    
    /**
     *  Request Twitter authentication process. Parameter authToken passed from Twitter.
     */
    public void authReturnTwitter(DetachableResultReceiver receiver, String authToken){
    	// Token variant. It shares the AUTH_RETURN_TWITTER code with the name-and-password
    	// overload below, and the two differ only in which extras they carry.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.AUTH_RETURN_TWITTER );
    	intent.putExtra( "com.garrobex.mobile.playMusic.AUTH_TOKEN", authToken);    	
    	mContext.startService( intent );    	
    }

    /**
     * Find friends on the given network. 
     * 
     * @param receiver result receiver
     * @param network name of the social network
     */
    public void findFriends(DetachableResultReceiver receiver, String network){
    	// autoFollowAllFriends calls this with its internal receiver. Other callers get the raw
    	// friend data on their own receiver.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.FIND_FRIENDS  );
    	intent.putExtra( "com.garrobex.mobile.playMusic.NETWORK", network);    	
    	mContext.startService( intent );
    }

    /**
     * Twitter authentication with user name and password.
     */
    public void authReturnTwitter(DetachableResultReceiver receiver, String name, String password){
    	
    	// Sends the name under USERNAME and the password as given under PASSWORD. Unlike
    	// loginUser, it does not hash the password or use PASSWORD_SH1.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.AUTH_RETURN_TWITTER );
    	intent.putExtra( "com.garrobex.mobile.playMusic.USERNAME", name);
    	intent.putExtra( "com.garrobex.mobile.playMusic.PASSWORD", password);
    	mContext.startService( intent );
    }

    /**
     * Search users by text. 
     */
    public void searchUsers(DetachableResultReceiver receiver, String keyword, int limit, int page) {
    	// The keyword goes under TEXT, with limit and page for paging.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.SEARCH_USERS  );
    	intent.putExtra( "com.garrobex.mobile.playMusic.TEXT", keyword);
    	intent.putExtra( "com.garrobex.mobile.playMusic.LIMIT", limit);
    	intent.putExtra( "com.garrobex.mobile.playMusic.PAGE", page);
    	
    	mContext.startService( intent ); 
    }

    /**
     * Request auth url from service.
     */
    public void getAuthUrl(DetachableResultReceiver receiver,String network){
    	
    	// Asks the service for the authorization address of the named network.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_AUTH_URL );
    	intent.putExtra( "com.garrobex.mobile.playMusic.NETWORK", network);  
    	mContext.startService( intent );
    }

    /**
     * Request user profile info. 
     */
    public void getUserProfile(DetachableResultReceiver receiver, String userID) {
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_USER_PROFILE  );
    	intent.putExtra( "com.garrobex.mobile.playMusic.USER_ID", userID);
    	
    	mContext.startService( intent );
    }

    /**
     * Forgot password, request a password reset. 
     */
    public void resetPassword(DetachableResultReceiver receiver, String query) {
    	// The single query value goes under QUERY, the same key searchRdio uses for its search
    	// text.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.RESET_PASSWORD  );
    	intent.putExtra( "com.garrobex.mobile.playMusic.QUERY", query);
    	
    	mContext.startService( intent ); 
    }    
    
    /**
     * Register device for receiving C2DM push messages. 
     */
    public void registerDevice(DetachableResultReceiver receiver, String registration) {
    	// Extra order is irrelevant, since extras are keyed. METHOD_ID being put first changes
    	// nothing.
    	Intent intent = new Intent( Intent.ACTION_SYNC, null, mContext, SyncService.class );
    	intent.putExtra( "com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REGISTER_DEVICE  );
    	intent.putExtra( "com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver );
    	intent.putExtra( "com.garrobex.mobile.playMusic.C2DM_REGISTRATION_ID", registration);
    	
    	mContext.startService( intent ); 
    }
    
    
   /**
    * Block user.
    */
   public void blockUser(DetachableResultReceiver receiver, String userId) {
		// blockUser and unblockUser differ only in operation code. Both send the target id under
		// USER_ID.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.BLOCK_USER);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
	   	
	   	mContext.startService( intent );     	   	 	   	
   }
    
   /**
    * Unblock user.
    */
   public void unblockUser(DetachableResultReceiver receiver, String userId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.UNBLOCK_USER);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
	   	
	   	mContext.startService( intent );     	   	 	   	
   }
   
   /**
    * Get blocked user list.
    */
   public void getBlockedUserList(DetachableResultReceiver receiver) {
	   	// Receiver and operation code only.
	   	Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_BLOCKED_USER_LIST);
	   	mContext.startService( intent );     	   	 	   	
   }
   
   /**
    * Get genre list.
    */
   public void getShoutcastGenreList(DetachableResultReceiver receiver){
       Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
       intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SHOUTCAST_GENRE_LIST);
       intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
       mContext.startService( intent );     	           
   }
   
   /**
    * Get station list of a genre.
    */
   public void getShoutcastGenreStationList(DetachableResultReceiver receiver, String genreName, String userId){          
       // Genre name and user id are both sent. The station lookups below all include USER_ID as
       // well.
       Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
       intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SHOUTCAST_GENRE_STATION_LIST);
       intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
       intent.putExtra("com.garrobex.mobile.playMusic.GENRE_NAME", genreName);
       intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
       mContext.startService( intent );       
   }
   
   /**
    * Get top 500 station list.
    */
   public void getShoutcastTop500StationList(DetachableResultReceiver receiver, String userId){
       Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
       intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SHOUTCAST_TOP500_STATION_LIST);
       intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
       intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
       mContext.startService( intent );     	   	 	   	
   }
   
   /**
    * Get featured station list.
    */
   public void getShoutcastFeaturedStationList(DetachableResultReceiver receiver, String userId){
       Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
       intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SHOUTCAST_FEATURED_STATION_LIST);
       intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
       intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
       mContext.startService( intent );     	   	 	   	
   }

   /**
    * Search stations by key.
    */
   public void getShoutcastSearchStationList(DetachableResultReceiver receiver, String searchKey, String userId){
       // The free-text key goes under SEARCH_KEY, not the QUERY or TEXT keys used by other
       // searches.
       Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
       intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_SHOUTCAST_SEARCH_STATION_LIST);
       intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
       intent.putExtra("com.garrobex.mobile.playMusic.SEARCH_KEY", searchKey);
       intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
       mContext.startService( intent );     	   	 	   	
   }
   
   /**
    * Approve follow request.
    */
   public void approveFollowRequest(DetachableResultReceiver receiver, String userId) {
		// Approve and reject share this shape. Only the operation code tells the service which to
		// do.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.APPROVE_FOLLOW_REQUEST);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
	   	
	   	mContext.startService( intent ); 
   }

   /**
    * Reject follow request.
    */
   public void rejectFollowRequest(DetachableResultReceiver receiver, String userId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REJECT_FOLLOW_REQUEST);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", userId);
	   	
	   	mContext.startService( intent ); 
   }

   /**
    * The receiver and method id are set first, and putExtras then merges bundle over them. A
    * bundle containing either key would replace it.
    */
   public void addToFavorites(DetachableResultReceiver receiver, Bundle bundle) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.ADD_TO_FAVORITES);
	   	intent.putExtras(bundle);
	   	
	   	mContext.startService( intent );
	}

	/**
	 * The station id is an int here, while the favorites bundle for addToFavorites is supplied
	 * whole by the caller.
	 */
	public void removeFromFavorites(DetachableResultReceiver receiver, int stationId, String loginUserId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.REMOVE_FROM_FAVORITES);
	   	intent.putExtra("com.garrobex.mobile.playMusic.STATION_ID", stationId);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", loginUserId);
	   	
	   	mContext.startService( intent );
		
	}

	/**
	 * Sends only the user id. Nothing here asks for confirmation before clearing.
	 */
	public void clearAllFavorites(DetachableResultReceiver receiver, String loginUserId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.CLEAR_ALL_FAVORITES);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", loginUserId);
	   	
	   	mContext.startService( intent );
		
	}

	/**
	 * Same merge order as addToFavorites. Keys in bundle override the receiver and method id if
	 * they share names.
	 */
	public void addToRecents(DetachableResultReceiver receiver, Bundle bundle) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.ADD_TO_RECENTS);
	   	intent.putExtras(bundle);
	   	
	   	mContext.startService( intent );
		
	}

	public void clearAllRecents(DetachableResultReceiver receiver, String loginUserId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
	   	intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
	   	intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.CLEAR_ALL_RECENTS);
	   	intent.putExtra("com.garrobex.mobile.playMusic.USER_ID", loginUserId);
	   	
	   	mContext.startService( intent );
		
	}

	/**
	 * The network name, auth code and username are all sent. The network also decides below
	 * whether an extra id is attached.
	 */
	public void loginWithNetwork(DetachableResultReceiver receiver,String network, String authCode,String username) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID",
				SyncService.LOGIN_WITH_NETWORK);
		intent.putExtra("com.garrobex.mobile.playMusic.NETWORK", network);
		intent.putExtra("com.garrobex.mobile.playMusic.AUTH_TOKEN", authCode);
		intent.putExtra("com.garrobex.mobile.playMusic.USERNAME", username);
		
		// The network name is compared through StringUtil.equals, and only the value "aol" gets a
		// DEVID extra. Other networks are sent without one.
		if (StringUtil.equals(network, "aol"))
			intent.putExtra("com.garrobex.mobile.playMusic.DEVID", "YOUR_DEV_ID");
			
		mContext.startService(intent);
	}

	/**
	 * The message text and target network are sent as given.
	 */
	public void networkShare(DetachableResultReceiver receiver,String message, String network) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.NETWORK_SHARE);
		intent.putExtra("com.garrobex.mobile.playMusic.MESSAGE", message);
		intent.putExtra("com.garrobex.mobile.playMusic.NETWORK", network);
		mContext.startService(intent);
	}
	
	/**
	 * getMoreApps and getNewsFeeds carry no parameters, so the operation code is the whole
	 * request.
	 */
	public void getMoreApps(DetachableResultReceiver receiver) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_MORE_APPS);
		mContext.startService(intent);
	}
	
	public void getNewsFeeds(DetachableResultReceiver receiver) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, SyncService.class);
		intent.putExtra("com.garrobex.mobile.playMusic.extra.STATUS_RECEIVER", receiver);
		intent.putExtra("com.garrobex.mobile.playMusic.METHOD_ID", SyncService.GET_NEWS_FEEDS);
		mContext.startService(intent);
	}
}
