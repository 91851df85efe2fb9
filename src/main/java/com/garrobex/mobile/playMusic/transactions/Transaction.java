/*
 * Builds one HTTP request to a Play endpoint and hands the response to a handler. A subclass picks
 * a constructor and URL, then fills the shared mParams bundle with appendString or appendByteArray
 * before calling executeGet or executePost. GET encodes the bundle into the query string, while
 * POST sends it as a multipart form. A non-null JSONHandler parses the body as JSON and applies it
 * through the content resolver; otherwise executeGet parses the body with the XmlHandler.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.HttpClientFactory;
import com.garrobex.mobile.playMusic.io.JSONHandler;
import com.garrobex.mobile.playMusic.io.XmlHandler;
import com.garrobex.mobile.playMusic.utils.ParserUtils;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parent transaction class. Handles all network communication.
 */
public abstract class Transaction {

	/**
	 * The constructor used decides which handler is set; executeGet takes the JSON path whenever
	 * mJSONHandler is non-null.
	 */
	protected JSONHandler mJSONHandler;
    protected XmlHandler mXmlHandler;
    protected Context mContext;
	/**
	 * All request parameters collect here; each constructor creates the bundle, so subclasses can
	 * append in their own constructors.
	 */
	protected Bundle mParams;

    protected String mUrl;
    protected final ContentResolver mResolver;
	protected final HttpClient mHttpClient;

    /* Protocol constants */
    protected static final String HTTP = "https://";
    protected static final String HTTPS = "https://";

    public Transaction(Context context, JSONHandler handler, String url,
            boolean needsAuthParams, boolean isSessionParams)
    {
        mContext = context;
        mResolver = context.getContentResolver();
        mHttpClient = HttpClientFactory.getHttpClient(context);

        mJSONHandler = handler;
        mUrl = url;

        mParams = new Bundle();
        // The timestamp and the api_auth_hash derived from it are fixed when the object is built,
        // not when the request is sent.
        if (isSessionParams) {
            mParams.putString("format", "json");
            mParams.putString("api_key", "YOUR_API_KEY");
            String timestamp = String.valueOf(Utils.getCurrentTimestamp());
            mParams.putString("timestamp",timestamp);
            String device_id = Utils.getDeviceId(context);
            mParams.putString("device_id",device_id);
            String sig = Utils.getAuthHash(device_id,timestamp);
            mParams.putString("api_auth_hash",sig);
        }
        // The token comes from the profile for Globals.sContext rather than the context passed in,
        // and it is read even when needsAuthParams is false.
        String sessionToken = ProfileManager.get(Globals.sContext).getAuthToken();
        if(needsAuthParams) {
            mParams.putString("user_auth_hash", sessionToken);
        }
    }

    /**
     * Adds no session or auth parameters, so the bundle stays empty unless a subclass appends to
     * it.
     */
    public Transaction(Context context, XmlHandler handler, String url) {
        mContext = context;
        mResolver = context.getContentResolver();
        mHttpClient = HttpClientFactory.getHttpClient(context);

        mXmlHandler = handler;
        mUrl = url;
        mParams = new Bundle();
    }

    public Transaction(Context context, JSONHandler handler, String url) {
        // The three-argument JSON form turns on both the session and the auth parameters.
        this(context, handler, url, true, true);
    }

    public String executeGet() throws JSONHandler.HandlerException, JSONException
    {
		// Defaults to parseAndApply, so results are written through the content resolver.
		return executeGet(false);
	}

	/**
	 * Executes the transaction and returns the response as a JSON string
	 * 
	 * @param parseOnly
	 *            - If true, only parses the results; otherwise also applies
	 *            them to the content provider
	 * @return the raw JSON response, or null for XML responses
     *
	 */
    public String executeGet(boolean parseOnly) throws JSONHandler.HandlerException, JSONException
    {
        String json = null;
        StringBuilder getUrl = new StringBuilder(mUrl);

        // The "?" is added only when there are parameters; with an empty bundle the bare URL is
        // requested.
        if (mParams.size() > 0) {
            getUrl.append("?");
            getUrl.append(Utils.encodeUrl(mParams));
        }
        String fullUrl = getUrl.toString();
        HttpUriRequest req = new HttpGet(fullUrl);
        try {
            HttpResponse resp = mHttpClient.execute(req);
            int statusCode = resp.getStatusLine().getStatusCode();
            // Any status other than 200, including 201 or 204, throws before the body is read.
            if (statusCode != 200) {
                throw new JSONHandler.HandlerException("Unexpected server response " + resp.getStatusLine()
                        + " for " + req.getRequestLine());
            }
            InputStream input = resp.getEntity().getContent();
            try {
                // The raw JSON is kept so it can be returned; on the XML path json stays null.
                if(mJSONHandler!=null) {
                    json = ParserUtils.convertStreamToString(input);
                    if (parseOnly) {
                        // parseSimple gets only the JSON object, while parseAndApply also receives
                        // the resolver.
                        mJSONHandler.parseSimple(new JSONObject(json));
                    } else {
                        mJSONHandler.parseAndApply(new JSONObject(json), mResolver);
                    }
                } else {
                    XmlPullParser parser = ParserUtils.newPullParser(input);
                    mXmlHandler.parseAndApply(parser, mResolver);
                }
            } catch (XmlPullParserException e) {
                // XML parse errors are wrapped, but a JSONException from building the JSONObject
                // reaches the caller unwrapped.
                throw new JSONHandler.HandlerException("Malformed response for " + req.getRequestLine(), e);
            } finally {
                // Closes the stream after both success and failure.
                if (input != null) input.close();
            }
        } catch (JSONHandler.HandlerException e) {
            // A HandlerException is passed on unchanged, and only an IOException is wrapped as
            // "Network Error".
            throw e;
        } catch (IOException e) {
            throw new JSONHandler.HandlerException("Network Error", e);
        }
        return json;
    }

    /**
	 * Executes the transaction via POST and returns the response as a JSON
	 * string
	 * 
	 * @return the raw response, or null if there was no response entity
	 */
    public String executePost() throws JSONHandler.HandlerException, JSONException
    {
		try {
			String responseString = null;
			HttpPost req = new HttpPost(mUrl);
			if (mParams != null) {
                // Each entry of the bundle becomes one part of this form.
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                Set<String> keySet = mParams.keySet();
				for (String key : keySet) {
					ContentBody body = null;
					Object value = mParams.get(key);
					// Null values are skipped, so no part is added for them.
					if (value != null) {
						// Byte arrays become binary parts whose file name is the key itself.
						if(value instanceof byte[]){
                            byte[] image = (byte[]) value;
							body = new ByteArrayBody(image,
									"content/unknown", key);
						}
						else {
							String strValue = String.valueOf(value);
                            // Other values are turned into strings, and empty ones are dropped;
                            // for example lastname "" adds no part.
                            if (!StringUtil.isNullOrEmpty(strValue)) {
								body = StringBody.create(strValue,
										"text/plain", Charset.defaultCharset());
							}
						}
					}
					if (body != null) {
						reqEntity.addPart(key, body);
					}
				}
				req.setEntity(reqEntity);
			}
			// The status code is not checked here, so any response body is passed on for JSON
			// parsing.
			HttpResponse response = mHttpClient.execute(req);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				responseString = EntityUtils.toString(resEntity);
                // With only an XmlHandler set, the body is returned but never parsed.
                if(mJSONHandler!=null) {
                    mJSONHandler.parseAndApply(new JSONObject(responseString), mResolver);
                }
			}
			return responseString;
        } catch (JSONHandler.HandlerException e) {
            throw e;
        } catch (IOException e) {
            throw new JSONHandler.HandlerException("Network Error", e);
        }
    }

    public void appendString(String key, String value) {
        mParams.putString(key,value);
    }

    /**
     * Removes the entry under this key whatever type its value has.
     */
    public void removeString(String key) {
        mParams.remove(key);
    }

    /**
     * Only subclasses can add binary values, which executePost then sends as file parts.
     */
    protected void appendByteArray(String key, byte[] value) {
        mParams.putByteArray(key, value);
    }

    public String getUrl() {
        // "?" is always appended, so an empty bundle gives a URL ending in "?".
        StringBuilder getUrl = new StringBuilder(mUrl);
        getUrl.append("?");
        getUrl.append(Utils.encodeUrl(mParams));
        return getUrl.toString();
    }

}
