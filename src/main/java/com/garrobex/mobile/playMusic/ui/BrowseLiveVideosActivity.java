/*
 * Shows a live-video page in a WebView with JavaScript enabled, starting at the passed music
 * source's content URL when it is non-empty, else at a global default. While a page loads, a
 * progress view replaces the WebView. Back walks the WebView history before leaving the screen,
 * and the refresh menu item reloads the page. Navigation to any URL other than the start page is
 * handed to LiveshowSplashActivity instead of loading in place.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;

/**
 * The Class BrowseLiveVideosActivity.To show the live videos in webview
 */

public class BrowseLiveVideosActivity extends MetricsActivity {

   private ProgressView mProgressView;
   private WebView mWebView;
   /**
    * Default start URL, replaced in onCreate by a non-empty content URL from the extra.
    */
   private String mBrowseLiveVideoUrl = Globals.getLiveVideoUrl();

   public static final String EXTRA_MUSIC_SOURCE = "musicSource";
   private MusicSource mMusicSource;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);


      mMusicSource = getIntent().getParcelableExtra(EXTRA_MUSIC_SOURCE);

      // Must hold the URL actually loaded, because shouldOverrideUrlLoading compares every
      // navigation against this field.
      if (mMusicSource != null && !StringUtil.isNullOrEmpty(mMusicSource.getContentUrl())) {
         mBrowseLiveVideoUrl = mMusicSource.getContentUrl();
      }

      setContentView(R.layout.activity_browse_live_videos);

      mProgressView = (ProgressView) findViewById(R.id.progress_view);
      mProgressView.setTitle(getString(R.string.loading_));

      mWebView = (WebView) findViewById(R.id.web_view);

      mWebView.setVerticalScrollBarEnabled(false);
      mWebView.setHorizontalScrollBarEnabled(false);

      mWebView.setWebViewClient(new LiveShowsWebViewClient());

      WebSettings settings = mWebView.getSettings();
      settings.setJavaScriptEnabled(true);

      mWebView.loadUrl(mBrowseLiveVideoUrl);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.browse_live_videos_menu, menu);
      return true;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;

      // Back returns to the previous page in the WebView when there is one; otherwise default
      // handling applies.
      if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {

         mWebView.goBack();
         handled = true;

      }
      else
         handled = super.onKeyDown(keyCode, event);
      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;
      int optionSelected = item.getItemId();

      // Any item other than refresh returns false, leaving it to default handling.
      switch (optionSelected) {
         case R.id.menu_refresh:
            mWebView.reload();
            handled = true;
            break;
      }

      return handled;
   }

   /**
    * Exactly one of the progress view and the WebView is visible after each call.
    */
   private void showProgress(boolean showProgress) {

      if (showProgress) {
         mProgressView.showProgress();
         mProgressView.setVisibility(View.VISIBLE);
         mWebView.setVisibility(View.GONE);
      }
      else {
         mProgressView.setVisibility(View.GONE);
         mProgressView.hideProgress();
         mWebView.setVisibility(View.VISIBLE);
      }
   }

   private class LiveShowsWebViewClient extends WebViewClient {

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

         super.onReceivedError(view, errorCode, description, failingUrl);

         // The "error" resource is a format string that receives the WebView's error description.
         Toast.makeText(BrowseLiveVideosActivity.this,
                 String.format(getString(R.string.error), description), Toast.LENGTH_LONG).show();

      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
         showProgress(true);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
         try {
            showProgress(false);

         }
         catch (Exception e) {
         }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

         boolean result;

         // stay in the web view only for the start page, open everything else as a show
         if ((url.replace("/", "")).equals(mBrowseLiveVideoUrl.replace("/", ""))) {
            result = false;
         }
         else {
            Intent intent = new Intent(BrowseLiveVideosActivity.this, LiveshowSplashActivity.class);
            intent.putExtra("startShowUrl", url);
            startActivity(intent);
            result = true;
         }

         return result;
      }

   }
}
