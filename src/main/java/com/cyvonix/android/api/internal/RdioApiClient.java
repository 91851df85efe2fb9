package com.cyvonix.android.api.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Rdio web API. Every call is a form POST to the API URL naming its method; the
 * answer is JSON {"status": "ok", "result": ...}.
 */
final class RdioApiClient {
	/** The web API, as the app's Constants.RDIO_URL_BASE */
	private static final String API_URL = "http://api.cyvonix.com/1/";

	private static RdioApiClient instance;

	/** Token that authorizes playback requests; null until TokenFetchTask obtains one */
	static String playbackToken;

	/** Set up by ApiSetup */
	HttpClient httpClient;

	static synchronized RdioApiClient getInstance() {
		if (instance == null) {
			instance = new RdioApiClient();
		}
		return instance;
	}

	/**
	 * Ask the server for a playback token, signed with the app's OAuth key and secret.
	 *
	 * @return the answer; "result" holds the token
	 */
	final JSONObject getPlaybackToken(String key, String secret) throws IOException, JSONException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getPlaybackToken"));
		HttpPost post = createPost(params);
		sign(post, key, secret);
		return execute(post);
	}

	/**
	 * Ask the server where to stream a song from, with the playback token.
	 *
	 * @param songId    key of the song
	 * @param sendAuth  whether this fetch authorizes a new play of the song (a reconnect does not)
	 * @param fetchType kind of fetch, e.g. "stream"
	 * @return the answer; "result" holds "surl", the stream URL, and "serror"
	 */
	final JSONObject getPlaybackInfo(String songId, boolean sendAuth, String fetchType) throws IOException, JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getPlaybackInfo"));
		params.add(new BasicNameValuePair("key", songId));
		params.add(new BasicNameValuePair("type", fetchType));
		params.add(new BasicNameValuePair("playbackToken", playbackToken));
		params.add(new BasicNameValuePair("auth", Boolean.toString(sendAuth)));
		return execute(createPost(params));
	}

	/**
	 * Sign a request with OAuth 1.0 (HMAC-SHA1, no user token); form parameters of its body are
	 * part of the signature.
	 *
	 * @param request an Apache HttpRequest, e.g. an HttpPost whose entity is already set
	 */
	final void sign(Object request, String key, String secret) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
		new CommonsHttpOAuthConsumer(key, secret).sign(request);
	}

	private HttpPost createPost(List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(API_URL);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return post;
	}

	private JSONObject execute(HttpPost post) throws IOException, JSONException {
		HttpResponse response = httpClient.execute(post);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		int code = response.getStatusLine().getStatusCode();
		if (code != 200) {
			throw new IOException("Unexpected server response " + response.getStatusLine() + " for " + post.getRequestLine());
		}
		return new JSONObject(body);
	}
}
