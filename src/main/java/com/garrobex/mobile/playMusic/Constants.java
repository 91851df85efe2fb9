/*
 * Shared constants for the whole app: log and trace levels, tab ids, numeric ids for views and
 * activities, service URLs and keys, preference keys, timeouts, error codes and metrics event
 * names. Every field of an interface is implicitly public static final. Values of primitive or
 * String type are therefore inlined into any class that uses them, so changing one means
 * rebuilding those classes. Globals reads several of them: the trace and log defaults, the
 * starting tab, the config file name, the live video default, the server bases and the preference
 * keys.
 */
package com.garrobex.mobile.playMusic;

// Common constants
public interface Constants {
	/**
	 * Levels run from 0 to 3, from least to most output. Globals starts at LOG_LEVEL_NONE, and a
	 * "loglevel" property can replace it with any integer that Integer.decode accepts, so values
	 * outside this range are not rejected.
	 */
	int LOG_LEVEL_NONE = 0;
	int LOG_LEVEL_INFORMATIVE = 1;
	int LOG_LEVEL_DEBUG = 2;
	int LOG_LEVEL_VERBOSE = 3;
	
	// Trace levels
	int TRACE_NONE = 0;
	/**
	 * TRACE_ALL is -1, which has every bit set in two's complement. Globals defaults to
	 * TRACE_NONE, and a "trace" property such as "-1" or "0x3" overrides it.
	 */
	int TRACE_ALL = -1;
	
	// Tabs
	int ALERT_TAB = 3;
	/**
	 * Tab ids 1 to 5 are each distinct but are not declared in numeric order. Globals.init selects
	 * PLAY_TAB (5) as the starting tab.
	 */
	int FEED_TAB = 2;
	int MUSIC_TAB = 1;  
	int PROFILE_TAB = 4;
	int PLAY_TAB = 5;

	// Tab Call backs
	int MEDIA_BANNER_ACTIONS = 50;

	// Small poster size
	int SMALL_POSTER_WIDTH_DPI = 81;
	/**
	 * 81 by 122 gives a height roughly 1.5 times the width.
	 */
	int SMALL_POSTER_HEIGHT_DPI = 122;
	
	// Notification IDs
	int NOTIFICATION_ALERT_ID = 100;
	
	// Query states
	int QUERY_START = 101;
	/**
	 * QUERY_START (101) and QUERY_COMPLETE (102) sit just above NOTIFICATION_ALERT_ID (100), so
	 * all three values stay distinct.
	 */
	int QUERY_COMPLETE = 102;
	
	/**
	 * Globals.getLiveVideoUrl returns this only when no non-empty "livevideo-url" property has
	 * been loaded.
	 */
	String DEFAULT_LIVE_VIDEO_URL = "http://livevideo.stream-host.example";

	// Data View Categories
	int SHOUTCAST_CATEGORY = 51;
	/**
	 * The ids from MEDIA_BANNER_ACTIONS (50) through WELCOME_TO_PLAY (79) form an unbroken run
	 * with no duplicates. Adding a new id past 79 keeps them distinct, while reusing a number
	 * would make two ids equal.
	 */
	int SONG_LIST = 52;
	int ALBUM_LIST = 53;

	int PLAY_SONG = 54;

	// sign in views
	int FACEBOOK_LOGIN = 55;
	int TWITTER_LOGIN = 56;

	// image gallery
	int PICK_IMAGE = 57;
	int PICK_PASSWORD = 58;

	int ACTIVITY_COMMENT = 59;

	int AUTH_LOGIN = 60;
    int MUSIC_SOURCE = 61;
    int SHARE_ACTION = 62;
    int IMAGE_GALLERY_ACTIVITY = 63;
    int IMAGE_CAMERA_ACTIVITY = 64;
    int EDIT_USER_ACTIVITY = 65;
    int BROWSE_LIKE_ACTIVITY = 66;
    int USER_PROFILE_ACTIVITY = 67;
    int FEED_DETAIL_ACTIVITY = 68;
    int PEOPLE_LIST_ACTIVITY = 69;
    int SHARE_LIST_ACTIVITY = 70;
    int LOGIN_ACTIVITY = 71;
    int PICK_USER_ACTIVITY = 72;
    int WELCOME_SIGNUP_ACTIVITY = 73;
    int LOGIN_WITH_FACEBOOK = 74;
    int FIND_FRIENDS_ACTIVITY = 75;
    int AOL_LOGIN = 76;
    int LOGIN_WITH_AOL = 77;
    int ARTIST_LIST = 78;
    int WELCOME_TO_PLAY = 79;

    /**
     * Android Honeycomb is API level 11, so comparing the device's SDK level against this tells
     * whether it runs Honeycomb or later.
     */
    int ANDROID_HONEYCOMB_API_LEVEL = 11;
    String AOLMUSIC_TAG = "AM";
    String CLIENT_NAME = "Play Android";

    /* Settings */
    String SETTINGS = "settings";
    int SETTINGS_MENU_MASTER_SWITCH = 1;
	
	String RDIO_CUSTOMER_KEY="YOUR_RDIO_CUSTOMER_KEY";
	String RDIO_SECRET="YOUR_RDIO_SECRET";
    /**
     * Globals.getRdioApiUrl returns this base unchanged. Because it ends with a slash, paths
     * appended to it should not start with one.
     */
    String RDIO_URL_BASE = "http://api.cyvonix.com/1/";
	/**
	 * This starts with "?", so it fits only on the end of a URL that has no query string yet.
	 */
	String CASTFIRE_TRACKING_PARAMS = "?track1=stream&track2=Android&track3=Play+Android";
    /**
     * This URL already carries a full query string, so any extra parameters must be joined with
     * "&".
     */
    String CDLP_URL = "http://api.castfire.com/rest/json/?api_key=YOUR_CASTFIRE_API_KEY&method=public.getFilteredSet&set_slug=music-spinner";
	/**
	 * The interface already implies public static final, so the explicit modifiers here and
	 * further down change nothing.
	 */
	public static final String GRACE_NOTE_CLIENT_ID = "YOUR_GRACENOTE_CLIENT_ID";
    String AOL_AUTH_DEVID = "YOUR_AUTH_DEV_ID";

    String LAUNCH_THROUGH_NOTIFICATION = "com.garrobex.mobile.playMusic.LaunchThroughNotification";
	
	/* NETWORKS SUPPORTED */
	String NETWORK_FACEBOOK = "fb";
	String NETWORK_AOL = "aol";
	String NETWORK_TWITTER = "tw";

	/* KEYS */
	String KEY = "key";
	String VALUE = "value";
    String MP3OTD_URL = "http://www.spinner.com/mp3-of-the-day.xml";
    String SXSW_URL = "http://www.spinner.com/sxsw-mp3-feed.xml";
    String NEWS_FEED_AOL_MUSIC_BLOG = "http://blog.music.vendor-portal.example/dl-rss.xml";
    String NEWS_FEED_NOISECREEP = "http://www.noisecreep.com/dl-rss.xml";
    String NEWS_FEED_SPINNER = "http://www.spinner.com/dl-rss.xml";
    String NEWS_FEED_THEBOOT = "http://www.theboot.com/dl-rss.xml";
    String NEWS_FEED_THEBOOMBOX = "http://www.theboombox.com/dl-rss.xml";
    String NEWS_FEED_COMBINED_URL = "http://music.vendor-portal.example/api/all-news-full.xml";
	
	/* OTHERS */

	// Config files
	String CONFIG_FILENAME = "android_play_config_v2.json";
	String SHOUTCAST_STATION_NO_URL = "no_url";
    int EXPIRE_FEED_IN_SEC = 15; // 15 seconds
    /**
     * 60 * 60 * 24 = 86,400 seconds, folded to a constant at compile time.
     */
    int EXPIRE_PLAY_TAB_IN_SEC = 60 * 60 * 24; // 24 hours
    /**
     * Preference key that Globals.isTestModeEnabled and setTestModeEnabled read and write as a
     * boolean.
     */
    String TEST_MODE_FLAG = "TestModeFlag";
	
	// Listener action for WiFi State Handler
    public static final String DISCONNECT_NETWORK = "disconnect_network";
	
    /* Facebook Error Constant */
    public static final String FACEBOOK_INVALID_KEY = "invalid_key";
	public static final String FACEBOOK_KEY_NOT_CONFIGURED = "android_key_not_configured";    
    
	/* Facebook and Twitter Error Constants */
	public static final int ERR_FB_ERROR = 9050;
    /**
     * These two codes, 9050 and 9051, sit well apart from the signup codes in the 5000s.
     */
    public static final int ERR_TW_ERROR = 9051;

    /* SignUp error codes */
	public static final int ERR_NETWORK_USERNAME_EXISTS = 5003;
	/**
	 * The signup codes 5003, 5004 and 5006 leave 5005 unused in this interface.
	 */
	public static final int ERR_NETWORK_USERNAME_EMPTY = 5004;
	public static final int ERR_NETWORK_EMAIL_EXISTS = 5006; 
	public static final String ERROR_NETWORK = "Network Error";
    
    /* Config tag name strings */
    String UNKNOWN_ARTIST_NAME = "<unknown>";
	/**
	 * Preference key for the server base. Globals.getPlayUrlBase falls back to PLAY_URL_BASE_PROD
	 * when the stored string equals "".
	 */
	String PLAY_URL = "PlayUrl";
	/**
	 * The bases carry no scheme. Globals.getConfigFileUrl joins the base, "/" and CONFIG_FILENAME,
	 * giving for example "api.tunes-service.example/android_play_config_v2.json".
	 */
	String PLAY_URL_BASE_PROD = "api.tunes-service.example";
    /**
     * Globals.setPlayUrlBase stores whichever base is chosen both in the cached sPlayUrlBase and
     * in preferences.
     */
    String PLAY_URL_BASE_QA = "api.qa.tunes-service.example";
    String PLAY_API_KEY = "YOUR_PLAY_API_KEY";
    String PLAY_SECRET_KEY = "YOUR_PLAY_SECRET_KEY";

    /* Public web URL */
    String PLAY_WEB_URL = "http://tunes-service.example";

    /* MOBILE URL */
    String EULA_URL = "http://wap.vendor-portal.example/license/device/eula.txt";
    String MORE_APPS_URL = "http://mobile.vendor-portal.example/android-moreapps.xml";
    
    /* ANDROID STORE URL */
    String AMAZON_MP3_AMAZON_APPSTORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.amazon.mp3";
    String AMAZON_MP3_GOOGLE_MARKET_URL = "market://details?id=com.amazon.mp3";
    /**
     * For each app, the *_AMAZON_APPSTORE_URL and *_STORE_URL strings are identical, while the
     * *_GOOGLE_MARKET_URL uses the market: scheme.
     */
    String AMAZON_MP3_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.amazon.mp3";   
    String WINAMP_GOOGLE_MARKET_URL = "market://details?id=com.nullsoft.winamp";
    String WINAMP_AMAZON_APPSTORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp";
    String WINAMP_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.nullsoft.winamp";
    String PLAY_GOOGLE_MARKET_URL = "market://details?id=com.garrobex.mobile.playMusic";
    String PLAY_AMAZON_APPSTORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.garrobex.mobile.playMusic";
    String PLAY_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.garrobex.mobile.playMusic";
    
    /* METRICS EVENT NAMES */
    String  METRICS_EVENT_FEED_TAB = "Feed Tab",
    		METRICS_EVENT_GOTO_PLAYER_CONTROL = "Go to Player View",
    		METRICS_EVENT_GOTO_PLAY_QUEUE_LIST = "Go to Play Queue List",
    		METRICS_EVENT_GOTO_ALBUM_LIST = "Go to Album List",
    		METRICS_EVENT_GOTO_SONG_LIST = "Go to Song List",
    		METRICS_EVENT_SORT_BY_ARTISTS = "Sort by Artist A-Z",
    		METRICS_EVENT_SORT_BY_ALBUMS = "Sort by Album A-Z",
    		METRICS_EVENT_SORT_BY_SONGS = "Sort by Song A-Z",
    		METRICS_EVENT_SELECTED_SONG = "Song Selected",
    		METRICS_EVENT_GRACENOTE_SHARE = "Gracenote Share View",
    		METRICS_EVENT_SONG_SHARE = "Song Share View",
    		METRICS_EVENT_REPLACE_ALBUM_ART = "Replace Album Art",
    		METRICS_EVENT_ALERT_TAB = "Alert Tab",
    		METRICS_EVENT_FEED_COMMENT_CLICKED = "Feed Comment Clicked",
    		METRICS_EVENT_FEED_LIKE_COUNT_CLICKED = "Feed Like Count Clicked",
    		METRICS_EVENT_FEED_LIKE_CLICKED = "Feed Like Clicked",
    		METRICS_EVENT_PROFILE_TAB = "Profile Tab",
    		METRICS_EVENT_FEED_DETAILS = "Go to Feed Details",
    		METRICS_EVENT_SIGNUP_ACTIVITY = "Signup Activity",
    		METRICS_EVENT_SELECTED_STATION_FROM_FEED = "Selected Station From Feed",
    		METRICS_EVENT_PLAY_TAB = "Play Tab",
    		METRICS_EVENT_MUSIC_TAB = "Music Tab",
    		METRICS_EVENT_MUSIC_SOURCE_SHOUTCAST = "Music from SHOUTcast",
    		METRICS_EVENT_MUSIC_SOURCE_MP3OTD = "Music from MP3OTD",
    		METRICS_EVENT_MUSIC_SOURCE_SWSX = "Music from SWSX",
    		METRICS_EVENT_MUSIC_SOURCE_CDLP = "Music from CDLP",
    		METRICS_EVENT_MUSIC_SOURCE_MY_PHONE = "Music from My Phone",
    		METRICS_EVENT_MUSIC_SOURCE_LIVE_STREAMING = "Music from Live Streaming",
    		METRICS_EVENT_MUSIC_SOURCE_GRACE_NOTE = "GraceNote Tapped",
    		METRICS_EVENT_SHOUTCAST_FEATURED_STATIONS = "SHOUTcast Featured Stations",
    		METRICS_EVENT_SHOUTCAST_TOP500_STATIONS = "SHOUTcast Top500 Stations",
    		METRICS_EVENT_SHOUTCAST_FAVORITE_STATIONS = "SHOUTcast Favorite Stations",
    		METRICS_EVENT_SHOUTCAST_RECENT_STATIONS = "SHOUTcast Recent Stations",
    		METRICS_EVENT_SHOUTCAST_SEARCH_STATIONS = "SHOUTcast Search Stations",
    		METRICS_EVENT_SHOUTCAST_STATION_SELECTED = "SHOUTcast Station Selected",
    		METRICS_EVENT_SHOUTCAST_PLAYER_CONTROL = "SHOUTcast Player View",
    		METRICS_EVENT_SHOUTCAST_SHARE = "SHOUTcast Share View",
    		METRICS_EVENT_DEDICATE_SONG  = "Dedicate Song",
           
            METRICS_EVENT_SHARED_TO_PLAY = "Shared to PLAY",
            METRICS_EVENT_SHARED_TO_PLAY_FB = "Shared to PLAY FB",
            METRICS_EVENT_SHARED_TO_PLAY_TWITTER = "Shared to PLAY TWITTER",
            METRICS_EVENT_SHARED_TO_PLAY_FB_TWITTER = "Shared to PLAY FB TWITTER";
           

    /**
     * Preference keys that Globals reads and writes as booleans for the share view's Facebook and
     * Twitter choices.
     */
    public static final String IS_FB_POST = "IsFBPost";
    public static final String IS_TWITTER_POST = "IsTwitterPost";
   
}
