package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.io.GetAuthUrlData;

/**
 * Facebook or Twitter sign-in page. It opens the url of the GetAuthUrlData passed as the "data"
 * extra and watches where the page leads. A URL starting with the intercept ends the page with
 * RESULT_OK and the code it carries as "auth_code" (the "code" query parameter, or
 * "oauth_verifier" on an OAuth 1 page). A URL starting with the error intercept, or backing out,
 * ends it with RESULT_CANCELED.
 */
public class NetworkLoginActivity extends NoAuthMetricsActivity {

    private GetAuthUrlData mData;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mData = getIntent().getParcelableExtra("data");

        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new LoginWebViewClient());
        mWebView.loadUrl(mData.getUrl());
    }

    /**
     * Returns true when the URL ended the page.
     */
    private boolean handleUrl(String url) {
        if (startsWith(url, mData.getIntercept())) {
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            if (code == null) {
                code = uri.getQueryParameter("oauth_verifier");
            }
            setResult(RESULT_OK, new Intent().putExtra(AOLLoginActivity.EXTRA_AUTH_CODE, code));
            finish();
            return true;
        }
        if (startsWith(url, mData.getErrorIntercept())) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    /**
     * An empty prefix matches nothing, since GetAuthUrlData turns a missing intercept into "".
     */
    private static boolean startsWith(String url, String prefix) {
        return !StringUtil.isNullOrEmpty(prefix) && url.startsWith(prefix);
    }

    private class LoginWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The first load, and some redirects, reach only this callback.
            if (handleUrl(url)) {
                view.stopLoading();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }
}
