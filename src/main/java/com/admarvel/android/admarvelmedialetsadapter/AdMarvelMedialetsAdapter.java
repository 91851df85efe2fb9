/*
 * Connects the Medialets ad SDK to AdMarvel. loadAd copies the publisher id, test flag, creative
 * type, app name and app version from the parsed XML attributes onto the AdMarvelAd, and marks the
 * ad as an error with code 306 when a value is missing or unsupported. requestNewAd then reuses or
 * creates a started AdManager from the static map, keyed by "appName|appVersion", and builds a
 * banner or an interstitial. The inner listener reports results to the AdMarvel listener stored by
 * that request. onStartActivity and onStopActivity start or stop the managers named in the
 * Medialets entries and keep the shared map in step.
 */
package com.admarvel.android.admarvelmedialetsadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelEmptyView;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.ads.SDKAdNetwork;
import com.medialets.advertising.AdListener;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.AdView;
import com.medialets.advertising.BannerAdView;
import com.medialets.advertising.InterstitialAdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdMarvelMedialetsAdapter extends AdMarvelAdapter {
    
    /**
     * One listener per adapter instance. Its callbacks read adMarvelAdapterListener, so results go
     * to the listener passed to the most recent requestNewAd.
     */
    private InternalMedialetsListener internalMedialetsListener = new InternalMedialetsListener();
    /**
     * Stays null until requestNewAd runs, which is why every callback checks it before reporting.
     */
    private AdMarvelAdapterListener adMarvelAdapterListener;
    
    /******************************************************************\
     *
     * Medialets specific publisher & creative unit id parameter names
     *
     \******************************************************************/
    
    private static final String PUBID_NAME = "pubid";
    private static final String CREATIVE_TYPE_NAME = "creativetype";
    private static final String MEDIALETS_APPNAME = "appname";
    private static final String MEDIALETS_APPVERSION = "appversion";

    /**
     * Static, so it is shared by every adapter instance. Keys use the same "appName|appVersion"
     * form, for example "MyApp|1.0", that the lifecycle methods split on '|'.
     */
    private static Map<String,AdManager> adManagers = new HashMap<String,AdManager>();

    @Override
    protected AdMarvelAd loadAd(AdMarvelAd ad, AdMarvelXMLReader reader) {
        
        // Retrieve parsed XML data
        AdMarvelXMLElement adXMLElement = reader.getParsedXMLData();
        
        String pubId = (String) adXMLElement.getAttributes().get(PUBID_NAME);
        // Ensure the pubId is present
        if (pubId != null && pubId.length() > 0 ) {            
            ad.setPubId(pubId);
        } else {           
            // The checks do not return early. Each later failure overwrites the error reason, so
            // with both pubid and appname missing the reason ends as "Missing SDK app name".
            // Values that pass are still set on an error ad.
            ad.setAdType(AdMarvelAd.AdType.ERROR);
            ad.setErrorCode(306);
            ad.setErrorReason("Missing SDK publisher id");
        }
        
        String isTest = (String) adXMLElement.getAttributes().get("test");
        // Only a case-insensitive "true" sets test mode. An absent value or any other value sets
        // false.
        if (isTest != null && isTest.equalsIgnoreCase("true")) {
            ad.setTest(true);
        } else {
            ad.setTest(false);
        }
        
        // Ensure the creative type is present. Banner or Interstitial.
        String creativeType = (String) adXMLElement.getAttributes().get(CREATIVE_TYPE_NAME);
        if (creativeType != null && creativeType.length() > 0) {
            // The match is case-sensitive, so "Banner" falls through to the unsupported-type
            // error.
            if("banner".equals(creativeType)) {
                ad.setCreativeType(creativeType);
            } else if("interstitial".equals(creativeType) ){
                ad.setCreativeType(creativeType);
            } else {
                ad.setAdType(AdMarvelAd.AdType.ERROR);
                ad.setErrorCode(306);
                ad.setErrorReason("Unsupported SDK creative type: " + creativeType);
            }
        } else {
            ad.setAdType(AdMarvelAd.AdType.ERROR);
            ad.setErrorCode(306);
            ad.setErrorReason("Missing SDK creative type");
        }   
        
        String appName = (String) adXMLElement.getAttributes().get(MEDIALETS_APPNAME);
        if (appName != null && appName.length() > 0) {
            ad.setAppName(appName);
        } else {           
            ad.setAdType(AdMarvelAd.AdType.ERROR);
            ad.setErrorCode(306);
            ad.setErrorReason("Missing SDK app name");
        }
        
        String appVersion = (String) adXMLElement.getAttributes().get(MEDIALETS_APPVERSION);
        if (appVersion != null && appVersion.length() > 0) {
            ad.setAppVersion(appVersion);
        } else {           
            ad.setAdType(AdMarvelAd.AdType.ERROR);
            ad.setErrorCode(306);
            ad.setErrorReason("Missing SDK app version");
        }
        
        return ad;
    }
    
    @Override
    protected View requestNewAd(AdMarvelAdapterListener listener, Context context, AdMarvelAd ad, Map<String,String> targettingParams, int backgroundColor, int textFontColor) {
        
        this.adMarvelAdapterListener = listener;
        
        String appNameVersionPair = ad.getAppName() + "|" + ad.getAppVersion();
        
        AdManager mAdManager = adManagers.get(appNameVersionPair);
        // A manager is created and started only once per pair, then reused. The cast needs the
        // context to be an Activity, otherwise a ClassCastException is thrown here.
        if(mAdManager == null) {
            mAdManager = AdManager.getInstance(ad.getAppName(), ad.getAppVersion());
            mAdManager.start((Activity)context);
            adManagers.put(appNameVersionPair, mAdManager);
        }
        
        if(ad.isTest()) {
            // This is called on the shared manager, so it affects every request that uses the same
            // app name and version.
            mAdManager.useTestServers();
        }
        
        // The shared manager receives this adapter's listener on every request, so load results
        // come back through InternalMedialetsListener.
        mAdManager.setAdListener(internalMedialetsListener);
        
        if (ad.getCreativeType() != null && ad.getCreativeType().equals("banner")) {
            BannerAdView bannerAdView = new BannerAdView(context);
            // The fixed height of 50 matches the height field set below, while the width fills the
            // parent even though the ad width is 320.
            bannerAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,50));
            bannerAdView.slotName = ad.getPubId();
            bannerAdView.width = 320;
            bannerAdView.height = 50;
            bannerAdView.loadWhenReady(true);
            bannerAdView.display();
            mAdManager.prepare(bannerAdView);
            return bannerAdView;
        } else if (ad.getCreativeType() != null && ad.getCreativeType().equals("interstitial")) {
            InterstitialAdView interstitialAdView = new InterstitialAdView(context);
            interstitialAdView.slotName = ad.getPubId();
            mAdManager.displayInterstitialAd(interstitialAdView);
            // The manager presents the interstitial itself, so AdMarvel only gets an empty
            // placeholder view.
            return new AdMarvelEmptyView(context);
        }
        
        // A null or unrecognised creative type returns an empty view and triggers no listener
        // callback.
        return new AdMarvelEmptyView(context);
    }

    /**
     * Stops the Medialets ad managers for the "appName|appVersion" pairs registered for Medialets.
     * 
     * @param context
     *            The current application Context
     */  
    @Override
    protected void onStopActivity(Context context, Map<SDKAdNetwork,String> sdkAdNetresourceId) {
        try {           
            if(sdkAdNetresourceId != null && sdkAdNetresourceId.size() > 0) {
                Iterator<Map.Entry<SDKAdNetwork,String>> iterator = sdkAdNetresourceId.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<SDKAdNetwork,String> pairs = iterator.next();
                    if(pairs.getKey().equals(SDKAdNetwork.MEDIALETS)) {
                        String appNameVersionPair = pairs.getValue();
                        // split takes a regex, so the pipe is escaped. A value without '|' yields
                        // one element, and str[1] then throws ArrayIndexOutOfBoundsException,
                        // which the catch below logs.
                        String [] str = appNameVersionPair.split("\\|");
                        String appName = str[0];
                        String appVersion = str[1];
                        // The manager comes from getInstance rather than from the map, so it is
                        // stopped even when the map has no entry for the pair.
                        AdManager mAdManager = AdManager.getInstance(appName, appVersion);
                        mAdManager.stop();
                        AdMarvelMedialetsAdapter.adManagers.remove(appNameVersionPair);
                    }
                }
                
            }
        } catch (Exception e) {
            // Any exception ends the loop, so Medialets entries after the failing one are not
            // processed.
            Log.e("admarvel", Log.getStackTraceString(e));    
        }
    }
    
    
    /**
     * Starts the Medialets ad managers for the "appName|appVersion" pairs registered for Medialets.
     * 
     * @param context
     *            The current application Context
     *            
     */
    @Override
    protected void onStartActivity(Context context, Map<SDKAdNetwork,String> sdkAdNetresourceId) {
        try {           
            if(sdkAdNetresourceId != null && sdkAdNetresourceId.size() > 0) {
                Iterator<Map.Entry<SDKAdNetwork,String>> iterator = sdkAdNetresourceId.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<SDKAdNetwork,String> pairs = iterator.next();
                    if(pairs.getKey().equals(SDKAdNetwork.MEDIALETS)) {
                        String appNameVersionPair = pairs.getValue();
                        String [] str = appNameVersionPair.split("\\|");
                        String appName = str[0];
                        String appVersion = str[1];
                        AdManager mAdManager = AdManager.getInstance(appName, appVersion);
                        // Restarting and then re-registering the manager in the map lets
                        // requestNewAd reuse it without calling start again.
                        mAdManager.start((Activity)context);                        
                        AdMarvelMedialetsAdapter.adManagers.put(appNameVersionPair, mAdManager);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("admarvel", Log.getStackTraceString(e));    
        }
    }
    
    
    @Override
    protected String getAdnetworkSDKVersionInfo() {
        // Returns a fixed placeholder string, because no SDK version information is read here.
        return "version: N/A; date: N/A";
    }
    
    @Override
    public String getAdapterVersion() {
        return Version.ADAPTER_VERSION;
    }
    
    private class InternalMedialetsListener implements AdListener {

        @Override
        public void onDownloadFailed(int ads) {
            // Report the failed ad request to AdMarvel
            if (adMarvelAdapterListener != null) {
                // A download failure and an empty inventory, below, both report error 205 with the
                // reason text AdMarvelView gives for that code.
                adMarvelAdapterListener.onFailedToReceiveAd(AdMarvelMedialetsAdapter.this, 205, AdMarvelView.getErrorReason(205));
            }   
        }

        @Override
        public void onFinishedLoadingView(AdView adView) {
            // Report the received ad to AdMarvel
            if (adMarvelAdapterListener != null) {
                // Success is reported when any view finishes loading, whether banner or
                // interstitial.
                adMarvelAdapterListener.onReceiveAd(AdMarvelMedialetsAdapter.this);
            }          
        }

        /**
         * Interstitial dismissal is not forwarded to AdMarvel.
         */
        @Override
        public void onInterstitialDismissed() {
        
        }

        @Override
        public void onNoAdsAvailable() {
            // Report the failed ad request to AdMarvel
            if (adMarvelAdapterListener != null) {
                adMarvelAdapterListener.onFailedToReceiveAd(AdMarvelMedialetsAdapter.this, 205, AdMarvelView.getErrorReason(205));
            }            
                        
        }
        
        
    }
}
