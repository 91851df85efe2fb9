// Stand-in for the Rdio web API (search, playback token, playback info) and its stream host, serving a small track catalogue.
package stubs;

import com.garrobex.mobile.playMusic.Constants;
import com.sun.net.httpserver.HttpsExchange;

import oauth.signpost.OAuth;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the API host and the stream host with one handler, picked by the Host header: API calls
 * must be POST to /1/ and are dispatched on the method parameter, where getPlaybackToken and
 * search need a valid OAuth signature and getPlaybackInfo needs a token from an earlier
 * getPlaybackToken. Static state is shared by all calls: the issued tokens, the token sent with
 * the latest auth=true getPlaybackInfo (any other token then gets serror "Location Changed"), and
 * logs of keys asked about and streamed, which reset() clears while tokens outlive it. The stream
 * host serves each streamable track's generated audio, whole or by byte range.
 */
public final class RdioSite implements Servers.Site {
	static final String API_HOST = "api.cyvonix.com";
	static final String STREAM_HOST = "stream.cyvonix.com";
	private static final String STREAM_PATH = "/audio/";

	/** Key of a track that the catalogue holds but may not stream. */
	public static final String UNSTREAMABLE = "t1004";

	/** The developer accounts: OAuth consumer key to secret. */
	private static final Map<String, String> CONSUMERS = Collections.singletonMap(Constants.RDIO_CUSTOMER_KEY, Constants.RDIO_SECRET);

	private static final Map<String, Track> CATALOGUE = new LinkedHashMap<String, Track>();

	static {
		add(new Track("t1001", "Harbor Lights", "The Tidewater", "Low Country", 214, true, 60));
		add(new Track("t1002", "Paper Boats", "The Tidewater", "Low Country", 187, true, 48));
		add(new Track("t1003", "Night Bus", "Mara Quill", "City Sleepers", 242, true, 72));
		add(new Track(UNSTREAMABLE, "Vault Session", "Mara Quill", "Archive Tapes", 305, false, 0));
	}

	/** Playback tokens handed out; they stay valid for the life of the server. */
	private static final Set<String> sTokens = ConcurrentHashMap.newKeySet();
	/** The token that last authorized a play; any other token streaming on is playing elsewhere. */
	private static volatile String sPlayingToken;
	private static final List<String> sInfoAsked = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> sStreamed = Collections.synchronizedList(new ArrayList<String>());

	private static final class Track {
		final String key, name, artist, album;
		final int duration;
		final boolean canStream;
		final byte[] audio;

		Track(String key, String name, String artist, String album, int duration, boolean canStream, int frames) {
			this.key = key;
			this.name = name;
			this.artist = artist;
			this.album = album;
			this.duration = duration;
			this.canStream = canStream;
			this.audio = mp3(duration, frames);
		}

		String url() {
			return "/artist/" + slug(artist) + "/album/" + slug(album) + "/track/" + slug(name) + "/";
		}

		String words() {
			return (name + " " + artist + " " + album).toLowerCase(Locale.US);
		}
	}

	private static void add(Track track) {
		CATALOGUE.put(track.key, track);
	}

	/** Registers the site for the API host and the stream host. */
	static void register() {
		RdioSite site = new RdioSite();
		Servers.host(API_HOST, site);
		Servers.host(STREAM_HOST, site);
	}

	/** Clears what the readers below report; the playback tokens handed out stay valid. */
	public static void reset() {
		sInfoAsked.clear();
		sStreamed.clear();
		sPlayingToken = null;
	}

	/** Track keys that getPlaybackInfo was asked about, in order. */
	public static List<String> playbackInfoAsked() {
		synchronized (sInfoAsked) {
			return new ArrayList<String>(sInfoAsked);
		}
	}

	/** Track keys whose audio the stream host served, in order. */
	public static List<String> streamed() {
		synchronized (sStreamed) {
			return new ArrayList<String>(sStreamed);
		}
	}

	@Override
	public void handle(Servers.Request request) throws IOException {
		String host = request.exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		if (host.equals(STREAM_HOST)) {
			stream(request);
			return;
		}
		if (!request.path.equals("/1/") || !request.method.equals("POST")) {
			request.send(404, "text/plain", "Not found");
			return;
		}
		try {
			String method = request.param("method");
			JSONObject answer;
			if ("getPlaybackToken".equals(method)) {
				if (!signed(request)) {
					request.send(401, "text/plain", "Invalid signature");
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				sTokens.add(token);
				answer = ok(token);
			} else if ("search".equals(method)) {
				if (!signed(request)) {
					request.send(401, "text/plain", "Invalid signature");
					return;
				}
				answer = search(request);
			} else if ("getPlaybackInfo".equals(method)) {
				answer = playbackInfo(request);
			} else {
				answer = error("Unknown method: " + method);
			}
			request.send(200, "application/json", answer.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("status", "ok").put("result", result);
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("status", "error").put("message", message);
	}

	/** Tracks whose name, artist or album hold the query's words: all of them with never_or, else any, best matches first. */
	private static JSONObject search(Servers.Request request) throws JSONException {
		String types = request.param("types");
		boolean tracks = types == null || types.toLowerCase(Locale.US).contains("track");
		String query = request.param("query");
		if (query == null || query.trim().isEmpty()) return error("query is required");
		String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
		boolean neverOr = "true".equals(request.param("never_or"));
		List<Track> found = new ArrayList<Track>();
		final Map<Track, Integer> hits = new LinkedHashMap<Track, Integer>();
		for (Track track : tracks ? CATALOGUE.values() : Collections.<Track>emptyList()) {
			List<String> own = Arrays.asList(track.words().split("\\s+"));
			int n = 0;
			for (String word : words)
				if (own.contains(word)) n++;
			if (neverOr ? n == words.length : n > 0) {
				found.add(track);
				hits.put(track, n);
			}
		}
		// A stable sort keeps the catalogue's order among equal matches.
		Collections.sort(found, (a, b) -> hits.get(b) - hits.get(a));
		int start = number(request.param("start"), 0);
		int count = number(request.param("count"), found.size());
		JSONArray results = new JSONArray();
		for (int i = Math.max(start, 0); i < found.size() && i < start + count; i++) {
			Track track = found.get(i);
			results.put(new JSONObject().put("type", "t").put("key", track.key).put("name", track.name)
					.put("artist", track.artist).put("album", track.album).put("duration", track.duration)
					.put("url", track.url()).put("canStream", track.canStream).put("canSample", true));
		}
		return ok(new JSONObject().put("number_results", found.size()).put("results", results));
	}

	/** Where to stream a track from, for a holder of a playback token; "null" for a track that may not stream. */
	private static JSONObject playbackInfo(Servers.Request request) throws JSONException {
		String key = request.param("key");
		String token = request.param("playbackToken");
		sInfoAsked.add(String.valueOf(key));
		if (token == null || !sTokens.contains(token)) return error("Invalid playback token");
		Track track = CATALOGUE.get(key);
		if (track == null) return error("No such track: " + key);
		String serror = "";
		if ("true".equals(request.param("auth"))) sPlayingToken = token;
		else if (sPlayingToken != null && !sPlayingToken.equals(token)) serror = "Location Changed";
		String surl = track.canStream ? "http://" + STREAM_HOST + STREAM_PATH + track.key + ".mp3" : "null";
		return ok(new JSONObject().put("surl", surl).put("serror", serror));
	}

	/** Serves a track's audio, whole or from the byte a Range header names. */
	private static void stream(Servers.Request request) throws IOException {
		Matcher path = Pattern.compile(Pattern.quote(STREAM_PATH) + "(\\w+)\\.mp3").matcher(request.path);
		Track track = path.matches() ? CATALOGUE.get(path.group(1)) : null;
		if (track == null || !track.canStream) {
			request.send(404, "text/plain", "Not found");
			return;
		}
		sStreamed.add(track.key);
		byte[] audio = track.audio;
		request.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = request.exchange.getRequestHeaders().getFirst("Range");
		Matcher from = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (!from.matches()) {
			request.send(200, "audio/mpeg", audio);
			return;
		}
		int first = Integer.parseInt(from.group(1));
		int last = from.group(2).isEmpty() ? audio.length - 1 : Math.min(Integer.parseInt(from.group(2)), audio.length - 1);
		if (first >= audio.length || first > last) {
			request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + audio.length);
			request.send(416, "text/plain", "Requested range not satisfiable");
			return;
		}
		request.exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + audio.length);
		byte[] part = new byte[last - first + 1];
		System.arraycopy(audio, first, part, 0, part.length);
		request.send(206, "audio/mpeg", part);
	}

	/**
	 * Checks the OAuth 1.0 HMAC-SHA1 signature of the Authorization header against a registered
	 * consumer's secret, over the method, URL, query, form body and oauth_ parameters.
	 */
	private static boolean signed(Servers.Request request) {
		String header = request.exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null) return false;
		HttpParameters params = OAuth.oauthHeaderToParamsMap(header);
		String signature = OAuth.percentDecode(params.getFirst(OAuth.OAUTH_SIGNATURE));
		String secret = CONSUMERS.get(OAuth.percentDecode(params.getFirst(OAuth.OAUTH_CONSUMER_KEY)));
		if (signature == null || secret == null || !"HMAC-SHA1".equals(params.getFirst(OAuth.OAUTH_SIGNATURE_METHOD))) return false;
		params.remove(OAuth.OAUTH_SIGNATURE);
		params.remove("realm");
		String query = request.exchange.getRequestURI().getRawQuery();
		if (query != null) params.putAll(OAuth.decodeForm(query), true);
		String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith(OAuth.FORM_ENCODED))
			params.putAll(OAuth.decodeForm(new String(request.body, StandardCharsets.UTF_8)), true);
		String url = (request.exchange instanceof HttpsExchange ? "https://" : "http://")
				+ request.exchange.getRequestHeaders().getFirst("Host") + request.path;
		HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
		signer.setConsumerSecret(secret);
		try {
			return signer.sign(new SignedRequest(request.method, url), params).equals(signature);
		} catch (OAuthMessageSignerException e) {
			return false;
		}
	}

	/** The method and URL of a received request, as the signer reads them. */
	private static final class SignedRequest implements oauth.signpost.http.HttpRequest {
		private final String method, url;

		SignedRequest(String method, String url) {
			this.method = method;
			this.url = url;
		}

		public String getMethod() {
			return method;
		}

		public String getRequestUrl() {
			return url;
		}

		public void setRequestUrl(String url) {
		}

		public void setHeader(String name, String value) {
		}

		public String getHeader(String name) {
			return null;
		}

		public Map<String, String> getAllHeaders() {
			return Collections.emptyMap();
		}

		public InputStream getMessagePayload() {
			return new ByteArrayInputStream(new byte[0]);
		}

		public String getContentType() {
			return null;
		}

		public Object unwrap() {
			return null;
		}
	}

	private static int number(String text, int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String slug(String text) {
		return text.replace(' ', '_');
	}

	/** An ID3 tag giving the track's length, then MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each) holding silence. */
	private static byte[] mp3(int seconds, int frames) {
		byte[] tag = FeedSites.id3("TLEN", String.valueOf(seconds * 1000)), silence = ShoutcastSite.audio(frames * 417);
		byte[] audio = Arrays.copyOf(tag, tag.length + silence.length);
		System.arraycopy(silence, 0, audio, tag.length, silence.length);
		return audio;
	}
}
