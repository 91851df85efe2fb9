package com.garrobex.mobile.playMusic;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.data.MusicSource;
import com.garrobex.mobile.playMusic.ui.TitleBarView;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.RdioHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class Globals {
	/****************/
	/* Process Wide */
	/****************/
	public static String LOG_TAG = Globals.class.getSimpleName();

	private static final String PROPERTY_FILE_NAME = "mobile";
	private static final String PROPERTY_FILE_EXT = ".properties";
	private static final String PROPERTY_DIR = "aol";
	public static int sTrace=Constants.TRACE_NONE;
	public static int sLogLevel=Constants.LOG_LEVEL_NONE;

	public static Resources sRes;
	public static Context sContext;
	public static NotificationManager sNotificationManager;
	public static int sNotificationCount;
	public static boolean sIsGoldAlertState = false;

    private static ConnectivityManager sConnectivityManager;
    private static boolean sInitialized = false;
	private static boolean sWasSplashScreenShown=false;

	private static String sConfigFileUrlOverride;
	private static String sLiveVideoUrlOverride;

    // Play Url base is initialized on init and not read from preference every time to save some performance
    public static String sPlayUrlBase;

	public static TitleBarView sTitleBarView;
	private static boolean sIsComingFromRegistration=false;
    private static boolean IsIntroOverlayAlreadyDisplayed = false;
	
	private static ArrayList<MusicSource> mMusicSources;
	
	private static int mSelectedTab;
    private static Activity mPreSignupActivity;

	protected Globals()
	{
	}
	
	public static void init(Context ctx)
	{
		if ( sInitialized == false )
		{

	        sRes = ctx.getResources();
            sContext = ctx.getApplicationContext();
            sConnectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			openPropertyFiles(ctx);
			ImageLoader.init(ctx);
			mSelectedTab = Constants.PLAY_TAB;
			RdioHelper.init();
            sPlayUrlBase = getPlayUrlBase();

            sNotificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);

			sInitialized = true;
			
			// is gold alert state
            boolean pref_isGoldAlertState = PreferenceStore.hasUnreadAlert( ctx  );
			sIsGoldAlertState = pref_isGoldAlertState;
		}
	}

    public static boolean isConnected()
    {
            boolean connected = false;
            if(sConnectivityManager != null)
            {
                    NetworkInfo activeNetwork = sConnectivityManager.getActiveNetworkInfo();
                    connected = ((activeNetwork != null) && (activeNetwork.isConnected()));
            }

            return connected;
    }

    public static String getResourceString(int resourceId)
    {
            return Globals.sContext.getResources().getString(resourceId);
    }

    public static String getRdioApiUrl()
    {
            return Constants.RDIO_URL_BASE;
    }

	public static int getSelectedTab()
	{
		return mSelectedTab;
	}
	
	public static void setSelectedTab( int selectedTab )
	{
		mSelectedTab = selectedTab;
	}
	
	public static boolean wasSplashScreenShown()
	{
		return sWasSplashScreenShown;
	}
	
	public static void setWasSplashScreenShown()
	{
		sWasSplashScreenShown=true;
	}		

	public static ArrayList<MusicSource> getMusicSources()
	{
		return mMusicSources;
	}
	
	public static void setMusicSources( ArrayList<MusicSource> musicSources )
	{
		mMusicSources = musicSources;
	}

	public static boolean IsComingFromRegistration() {
		return sIsComingFromRegistration;
	}

	public static void setIsComingFromRegistration() {
		Globals.sIsComingFromRegistration = true;
	}

    public static boolean IsIntroOverlayAlreadyDisplayed() {
        return IsIntroOverlayAlreadyDisplayed;
    }

    public static void setIsIntroOverlayAlreadyDisplayed() {
        Globals.IsIntroOverlayAlreadyDisplayed = true;
    }


    public static String getConfigFileUrl()
    {
            String url;

            if(StringUtil.isNullOrEmpty(sConfigFileUrlOverride))
            	url = Globals.sPlayUrlBase + "/" + Constants.CONFIG_FILENAME;
            else
            	url = sConfigFileUrlOverride + "/" + Constants.CONFIG_FILENAME;

            return url;
    }

    public static String getLiveVideoUrl()
    {
            return StringUtil.isNullOrEmpty(sLiveVideoUrlOverride) ? Constants.DEFAULT_LIVE_VIDEO_URL : sLiveVideoUrlOverride;
    }

    public static boolean isConfigFileUrlOverriden()
    {
            return !StringUtil.isNullOrEmpty(sConfigFileUrlOverride);
    }

    public static boolean isLiveVideoOverriden()
    {
            return !StringUtil.isNullOrEmpty(sLiveVideoUrlOverride);
    }

	private static void openPropertyFiles(Object ctx)
	{
		// Read config in order default, then app-specific.
		File sd = ((Context) ctx).getFilesDir();
		String pathName = sd.getAbsolutePath() + File.separator + PROPERTY_DIR + File.separator;

		// Default Config  
		String filename = pathName + PROPERTY_FILE_NAME + PROPERTY_FILE_EXT;
		readPropertiesFile(filename);

		// Config unique to app, named after the last package segment
		String[] appname = ctx.getClass().getPackage().toString().split(".*(\\.)");
		if (appname.length > 1) {
			filename = pathName + appname[1] + PROPERTY_FILE_EXT;
			readPropertiesFile(filename);
		}
	}


	private static void readPropertiesFile(String filename)
	{
		try 
		{
			File file = new File(filename);

			if(file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				try
				{
					Properties props = new Properties();
					props.load(fis);
					Logger.d(LOG_TAG, "Reading properties file: " + filename);
					props.list(System.out);

					processPropertiesFile(props);
				}
				finally
				{
					fis.close();
				}
			}
		} 
		catch (IOException e) 
		{
			Logger.d(LOG_TAG, "Filename:"+filename+" error:"+e.getMessage());
			// do nothing. We do not care file does not exist.
		} 
		catch (NumberFormatException e) 
		{
			Logger.d(LOG_TAG, "Filename:"+filename+" error:"+e.getMessage());
		} 
	}

	private static void processPropertiesFile(Properties props) {
		String tmpStr=null;

		// Load config url server.
		tmpStr = "config-url";
		if (props.containsKey(tmpStr)) {
			sConfigFileUrlOverride = props.getProperty(tmpStr);
		}
		
		// Load live video url server.
		tmpStr = "livevideo-url";
		if (props.containsKey(tmpStr)) {
			sLiveVideoUrlOverride = props.getProperty(tmpStr);
		}
		
		// trace
		tmpStr = "trace";
		if (props.containsKey(tmpStr)) {
			tmpStr = props.getProperty(tmpStr);
			sTrace = Integer.decode(tmpStr);
		}

		// loglevel
		tmpStr="loglevel";
		if (props.containsKey(tmpStr)) {
			tmpStr = props.getProperty(tmpStr);
			sLogLevel = Integer.decode(tmpStr);
		}

	}

    public static String getPlayUrlBase() {
        String playUrlBase = PreferenceStore.getPrefString(sContext, Constants.PLAY_URL);
        if ("".equals(playUrlBase)) {
            playUrlBase = Constants.PLAY_URL_BASE_PROD;
        }
        return playUrlBase;
    }

    public static boolean setPlayUrlBase(String newPlayUrlBase) {
        // we are caching this value just in case for performance
        Globals.sPlayUrlBase = newPlayUrlBase;
        return PreferenceStore.savePrefString(sContext, Constants.PLAY_URL, newPlayUrlBase);
    }

	/**
	 * 
	 * @return boolean
	 *             Return the isFacebookPost value saved in the preference store
	 */
	
	public static boolean isFacebookPost()
	{
		return PreferenceStore.getPrefBoolean( sContext, Constants.IS_FB_POST );
	}

	/**
	 * Set and store the facebook post preference. This will be used in
	 * the share view of a media selection.
	 * 
	 * @param isFacebookPost boolean to set the share with facebook
	 * 
	 * @return boolean
	 * 
	 */
	
	public static boolean setIsFacebookPost( boolean isFacebookPost )
	{
		return PreferenceStore.savePrefBoolean( sContext, Constants.IS_FB_POST, isFacebookPost );
	}
	
	/**
	 * 
	 * @return boolean
	 *             Return the isTwitterPost value saved in the preference store
	 */
	
	public static boolean isTwitterPost()
	{
		return PreferenceStore.getPrefBoolean( sContext, Constants.IS_TWITTER_POST );
	}

	/**
	 * Set and store the tw post preference. This will be used in
	 * the share view of a media selection.
	 * 
	 * @param isTwitterPost boolean to set the share with twitter
	 * 
	 * @return boolean
	 * 
	 */
	public static boolean setIsTwitterPost( boolean isTwitterPost )
	{
		return PreferenceStore.savePrefBoolean( sContext, Constants.IS_TWITTER_POST, isTwitterPost );
	}
	
	/**
	 * 
	 * @return boolean
	 *             Return the isTestModeEnabled value saved in the preference store
	 */
	
	public static boolean isTestModeEnabled()
	{
		return PreferenceStore.getPrefBoolean( sContext, Constants.TEST_MODE_FLAG );
	}

	/**
	 * Set and store the test mode preference. This will be used to set the current server
	 * 
	 * @param isTestModeEnabled boolean to enable the test server
	 * 
	 * @return boolean
	 * 
	 */
	
	public static boolean setTestModeEnabled( boolean isTestModeEnabled )
	{
		return PreferenceStore.savePrefBoolean( sContext, Constants.TEST_MODE_FLAG, isTestModeEnabled );
	}
	
	/**
	 * Set the current activity before logging in or signing up. 
	 * 
	 * @param currentActivity Activity currently active
	 */
	
	public static void setPreSignupActivity( Activity currentActivity )
	{
	    mPreSignupActivity = currentActivity;
	}
	
	/**
	 * Get & return the pre-signup activity. 
	 * 
	 * @return Activity pre-signup activity
	 * 
	 */
	
	public static Activity getPreSignupActivity()
	{
	    return mPreSignupActivity;
	}

}
