// Stand-in for the music feeds: MP3 of the Day and SXSW RSS, the CDLP album set and album tracks, the news RSS, the more-apps RSS, the live video page, the DIMS image resizer, and the images and audio they name.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers HTTP requests for several hosts from fixed in-memory songs, albums, stories, apps and
 * shows, building RSS, JSON and HTML text and generating PNG, JPEG and MP3 bytes on each request.
 * register() maps every host to one shared instance, and handle() strips any port from the Host
 * header, then picks an answer by host and a whole-path regex, falling back to 404. empty() and
 * reset() share a concurrent set of feed names; of() turns an emptied feed into an empty list, so
 * its feed and its lookups by slug answer as if it held nothing. song() and imageNamed() read the
 * full lists instead, so an emptied feed's MP3s and pictures are still served.
 */
public final class FeedSites implements Servers.Site {
	static final String SPINNER = "www.spinner.com";
	static final String CASTFIRE = "api.castfire.com";
	static final String IMAGES = "images.example";
	static final String LIVE = "livevideo.stream-host.example";
	static final String[] NEWS_HOSTS = { "music.example", "music.vendor-portal.example" };
	static final String[] APPS_HOSTS = { "apps.example", "mobile.vendor-portal.example" };
	/** The sites that carry their own news feed at /dl-rss.xml; the combined feed holds them all. */
	static final String[] NEWS_SOURCES = { "blog.music.vendor-portal.example", "www.noisecreep.com", SPINNER,
			"www.theboot.com", "www.theboombox.com" };

	/** The names of the feeds, for empty(). */
	public static final String MP3OTD = "mp3otd", SXSW = "sxsw", CDLP = "cdlp", NEWS = "news", APPS = "apps", LIVE_SHOWS = "live";

	private static final Set<String> sEmpty = ConcurrentHashMap.newKeySet();

	/** A song of an RSS feed, or a track of an album. */
	static final class Song {
		final String slug, title, artist, album;
		final int seconds;

		Song(String slug, String title, String artist, String album, int seconds) {
			this.slug = slug;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.seconds = seconds;
		}
	}

	static final class Album {
		final String slug, name, artist, label, description, sponsor;
		final List<Song> tracks = new ArrayList<Song>();

		Album(String slug, String name, String artist, String label, String description, String sponsor) {
			this.slug = slug;
			this.name = name;
			this.artist = artist;
			this.label = label;
			this.description = description;
			this.sponsor = sponsor;
		}

		Album track(String slug, String title, int seconds) {
			tracks.add(new Song(slug, title, artist, name, seconds));
			return this;
		}
	}

	/** A news story (from one of NEWS_SOURCES), an app, or a live show: title, text, picture. */
	static final class Entry {
		final String source, slug, title, text, image;

		Entry(String source, String slug, String title, String text, String image) {
			this.source = source;
			this.slug = slug;
			this.title = title;
			this.text = text;
			this.image = image;
		}
	}

	static final List<Song> MP3_OF_THE_DAY = List.of(
			new Song("quiet-storm", "Quiet Storm", "Ada Reyes", "North Rooms", 185),
			new Song("glass-house", "Glass House", "The Fenwicks", "Weather", 168));
	static final List<Song> SXSW_SONGS = List.of(
			new Song("open-road", "Open Road", "Cactus Flower", "Austin Nights", 201),
			new Song("neon-rain", "Neon Rain", "Bright Static", "Live in Austin", 176),
			new Song("dust", "Dust", "Amber Fields", "Dry County", 232));
	static final List<Album> ALBUMS = List.of(
			new Album("night-drive", "Night Drive", "The Lanterns", "Harbor Light Records",
					"Ten songs for the road after dark.", "Presented by Radio Nine")
					.track("headlights", "Headlights", 184).track("overpass", "Overpass", 211).track("last-exit", "Last Exit", 240),
			new Album("paper-boats", "Paper Boats", "Mira Vale", "Small Hours",
					"A quiet record made by the sea.", "Presented by Radio Nine")
					.track("harbour", "Harbour", 150).track("low-tide", "Low Tide", 199));
	static final List<Entry> NEWS_ITEMS = List.of(
			new Entry(SPINNER, "lanterns-tour", "The Lanterns announce a fall tour",
					"The band takes <b>Night Drive</b> on the road in twelve cities.", "lanterns-tour.jpg"),
			new Entry("www.theboot.com", "mira-vale-duet", "Mira Vale records a duet",
					"A new song with an old friend, out next week.", "mira-vale-duet.jpg"),
			new Entry("www.noisecreep.com", "bright-static-live", "Bright Static film a live set",
					"Their festival show becomes a concert film.", null));
	static final List<Entry> APPS_LIST = List.of(
			new Entry("example.radiodial", "radiodial", "Radio Dial", "Tune in to stations near you.", "radiodial.png"),
			new Entry("example.lyricpad", "lyricpad", "Lyric Pad", "Write & keep your song lyrics.", "lyricpad.png"));
	static final List<Entry> LIVE_LIST = List.of(
			new Entry(LIVE, "loft-lanterns", "Live from the Loft: The Lanterns", "Tonight at nine.", null),
			new Entry(LIVE, "acoustic-mira", "Acoustic Hour: Mira Vale", "Recorded last week.", null));

	/** Makes each named feed answer with no entries, as a feed with nothing in it would. */
	public static void empty(String... feeds) {
		for (String feed : feeds) sEmpty.add(feed);
	}

	/** Makes every feed answer with its entries again. */
	public static void reset() {
		sEmpty.clear();
	}

	private static <T> List<T> of(String feed, List<T> entries) {
		return sEmpty.contains(feed) ? List.<T>of() : entries;
	}

	static void register() {
		FeedSites site = new FeedSites();
		for (String host : new String[] { SPINNER, CASTFIRE, IMAGES, LIVE }) Servers.host(host, site);
		for (String host : NEWS_HOSTS) Servers.host(host, site);
		for (String host : APPS_HOSTS) Servers.host(host, site);
		for (String host : NEWS_SOURCES) Servers.host(host, site);
	}

	@Override
	public void handle(Servers.Request request) throws IOException {
		String host = request.exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = request.path;
		Matcher m;
		if (host.equals(SPINNER) && path.equals("/mp3-of-the-day.xml")) {
			request.send(200, "application/rss+xml", showsFeed("MP3 of the Day", of(MP3OTD, MP3_OF_THE_DAY)));
		} else if (host.equals(SPINNER) && path.equals("/sxsw-mp3-feed.xml")) {
			request.send(200, "application/rss+xml", showsFeed("SXSW MP3s", of(SXSW, SXSW_SONGS)));
		} else if (host.equals(SPINNER) && (m = match("/mp3/([^/]+)\\.mp3", path)) != null && song(m.group(1)) != null) {
			request.send(200, "audio/mpeg", audio(song(m.group(1))));
		} else if (host.equals(CASTFIRE) && path.equals("/rest/json/")) {
			request.send(200, "application/json", albumSet(request.param("method"), request.param("set_slug")));
		} else if (host.equals(CASTFIRE) && (m = match("/cdlp/([^/]+)/audio:([^/]+)/?", path)) != null && album(m.group(1)) != null) {
			request.send(200, "application/json", albumTracks(album(m.group(1))));
		} else if (host.equals(CASTFIRE) && (m = match("/cdlp/([^/]+)/tracks/([^/]+)\\.mp3", path)) != null
				&& track(album(m.group(1)), m.group(2)) != null) {
			request.send(200, "audio/mpeg", audio(track(album(m.group(1)), m.group(2))));
		} else if (contains(NEWS_HOSTS, host) && path.equals("/api/all-news-full.xml")) {
			request.send(200, "application/rss+xml", newsFeed("All music news", null));
		} else if (contains(NEWS_SOURCES, host) && path.equals("/dl-rss.xml")) {
			request.send(200, "application/rss+xml", newsFeed(host, host));
		} else if (contains(NEWS_SOURCES, host) && (m = match("/news/([^/]+)", path)) != null && story(host, m.group(1)) != null) {
			Entry story = story(host, m.group(1));
			request.send(200, "text/html", "<html><body><h1>" + xml(story.title) + "</h1><p>" + story.text + "</p></body></html>");
		} else if (contains(APPS_HOSTS, host) && path.equals("/android-moreapps.xml")) {
			request.send(200, "application/rss+xml", appsFeed());
		} else if (host.equals(LIVE) && (path.isEmpty() || path.equals("/"))) {
			request.send(200, "text/html", livePage());
		} else if (host.equals(LIVE) && (m = match("/shows/([^/]+)\\.mp4", path)) != null && show(m.group(1)) != null) {
			request.send(200, "video/mp4", ("live show " + show(m.group(1)).title).getBytes("UTF-8"));
		} else if (host.equals(IMAGES) && (m = match("/dims-global/dims4/GLOB/[0-9a-f]+/\\d+/resize/\\d*x\\d*/(.+)", path)) != null) {
			resized(request, m.group(1).replaceFirst("^(https?):/+", "$1://"));
		} else if (host.equals(IMAGES) && imageNamed(path)) {
			boolean png = path.endsWith(".png");
			request.send(200, png ? "image/png" : "image/jpeg", image(path, png ? "png" : "jpeg"));
		} else {
			request.send(404, "text/plain", "not found: " + host + path);
		}
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static boolean contains(String[] hosts, String host) {
		for (String h : hosts) if (h.equals(host)) return true;
		return false;
	}

	// ---- MP3 of the Day and SXSW ----

	private static Song song(String slug) {
		for (List<Song> feed : List.of(MP3_OF_THE_DAY, SXSW_SONGS))
			for (Song song : feed) if (song.slug.equals(slug)) return song;
		return null;
	}

	/** A podcast RSS with an item per song: its MP3 enclosure, the song, artist and album (quoted as the feed writes them), and its thumbnail. */
	private static String showsFeed(String title, List<Song> songs) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>")
				.append(xml(title)).append("</title><link>http://").append(SPINNER).append("/</link>\n");
		long day = 24L * 60 * 60 * 1000;
		for (int i = 0; i < songs.size(); i++) {
			Song s = songs.get(i);
			String mp3 = songUrl(s);
			rss.append("<item><title>").append(xml(s.artist + ", '" + s.title + "'")).append("</title>")
					.append("<description>").append(xml(s.artist + " plays " + s.title + " from " + s.album + "."))
					.append("</description><pubDate>").append(rfc822(System.currentTimeMillis() - i * day))
					.append("</pubDate><enclosure url=\"").append(mp3).append("\" length=\"").append(audio(s).length)
					.append("\" type=\"audio/mpeg\"/><category>Music</category>")
					.append("<songtitle>\"").append(xml(s.title)).append("\"</songtitle>")
					.append("<itunes:artist>\"").append(xml(s.artist)).append("\"</itunes:artist>")
					.append("<itunes:album>\"").append(xml(s.album)).append("\"</itunes:album>")
					.append("<itunes:author>").append(xml(s.artist)).append("</itunes:author>")
					.append("<itunes:duration>").append(s.seconds / 60).append(':').append(String.format("%02d", s.seconds % 60))
					.append("</itunes:duration><itunes:explicit>no</itunes:explicit>")
					.append("<itunes:image>http://").append(IMAGES).append("/mp3/").append(s.slug).append("_thumbnail.png</itunes:image>")
					.append("<downloadlink>").append(mp3).append("</downloadlink></item>\n");
		}
		return rss.append("</channel></rss>").toString();
	}

	static String songUrl(Song song) {
		return "http://" + SPINNER + "/mp3/" + song.slug + ".mp3";
	}

	private static String rfc822(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	// ---- CDLP ----

	private static Album album(String slug) {
		for (Album album : of(CDLP, ALBUMS)) if (album.slug.equals(slug)) return album;
		return null;
	}

	private static Song track(Album album, String slug) {
		if (album == null) return null;
		for (Song track : album.tracks) if (track.slug.equals(slug)) return track;
		return null;
	}

	private static String albumUrl(Album album) {
		return "http://" + CASTFIRE + "/cdlp/" + album.slug;
	}

	static String trackUrl(Album album, Song track) {
		return albumUrl(album) + "/tracks/" + track.slug + ".mp3";
	}

	private static String art(Album album, boolean thumbnail) {
		return "http://" + IMAGES + "/cdlp/" + album.slug + (thumbnail ? "_thumb" : "") + ".png";
	}

	/** The set of public.getFilteredSet: each album's content url and its cdlp metadata, as {_content} values. */
	private static String albumSet(String method, String slug) {
		try {
			if (!"public.getFilteredSet".equals(method) || !"music-spinner".equals(slug))
				return new JSONObject().put("status", "fail").put("message", "no such set").toString();
			JSONArray items = new JSONArray();
			for (Album album : of(CDLP, ALBUMS)) {
				JSONObject cdlp = new JSONObject().put("album_name", content(album.name)).put("artist_name", content(album.artist))
						.put("album_art", content(art(album, false))).put("album_thumbnail", content(art(album, true)))
						.put("label", content(album.label)).put("description", content(album.description))
						.put("sponsor", content(album.sponsor)).put("copyright", content("(c) " + album.label));
				items.put(new JSONObject().put("value", content(albumUrl(album))).put("metadata", new JSONObject().put("cdlp", cdlp)));
			}
			JSONObject set = new JSONObject().put("name", content("music-spinner"))
					.put("metadata", new JSONObject().put("cdlp_mobile", new JSONObject().put("extension", content("64.mp3"))))
					.put("items", new JSONObject().put("item", items));
			return new JSONObject().put("status", "ok").put("set", set).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject content(String value) throws JSONException {
		return new JSONObject().put("_content", value);
	}

	/** One album's tracks: the album fields as plain strings, and each track's title, MP3 url and seconds. */
	private static String albumTracks(Album album) {
		try {
			JSONObject cdlp = new JSONObject().put("album_name", album.name).put("artist_name", album.artist)
					.put("album_art", art(album, false)).put("album_thumbnail", art(album, true))
					.put("description", album.description).put("sponsor", album.sponsor);
			JSONArray tracks = new JSONArray();
			for (Song track : album.tracks)
				tracks.put(new JSONObject().put("title", track.title).put("duration", track.seconds)
						.put("url", trackUrl(album, track)));
			return new JSONObject().put("cdlp", cdlp).put("tracks", tracks).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- news, more apps, live shows ----

	private static Entry story(String source, String slug) {
		for (Entry story : of(NEWS, NEWS_ITEMS)) if (story.source.equals(source) && story.slug.equals(slug)) return story;
		return null;
	}

	/** The news RSS of one source site, or of all of them when source is null; a story's picture is a JPEG enclosure. */
	private static String newsFeed(String title, String source) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
				.append(xml(title)).append("</title>\n");
		for (Entry story : of(NEWS, NEWS_ITEMS)) {
			if (source != null && !source.equals(story.source)) continue;
			rss.append("<item><title>").append(xml(story.title)).append("</title><link>http://").append(story.source)
					.append("/news/").append(story.slug).append("</link><description>").append(xml(story.text)).append("</description>");
			if (story.image != null)
				rss.append("<enclosure url=\"http://").append(IMAGES).append("/news/").append(story.image).append("\" type=\"image/jpeg\"/>");
			rss.append("</item>\n");
		}
		return rss.append("</channel></rss>").toString();
	}

	/** The more-apps RSS: each app's market link, and a description holding its icon tag and then its text. */
	private static String appsFeed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>More apps</title>\n");
		for (Entry app : of(APPS, APPS_LIST))
			rss.append("<item><title>").append(xml(app.title)).append("</title><link>market://details?id=").append(app.source)
					.append("</link><description>").append(xml("<img src=\"http://" + IMAGES + "/apps/" + app.image + "\"/>" + xml(app.text)))
					.append("</description></item>\n");
		return rss.append("</channel></rss>").toString();
	}

	private static Entry show(String slug) {
		for (Entry show : of(LIVE_SHOWS, LIVE_LIST)) if (show.slug.equals(slug)) return show;
		return null;
	}

	/** The live video page: a link to each show's stream. */
	private static String livePage() {
		StringBuilder html = new StringBuilder("<html><head><title>Live shows</title></head><body><h1>Live shows</h1><ul>");
		for (Entry show : of(LIVE_SHOWS, LIVE_LIST))
			html.append("<li><a href=\"http://").append(LIVE).append("/shows/").append(show.slug).append(".mp4\">")
					.append(xml(show.title)).append("</a> ").append(xml(show.text)).append("</li>");
		return html.append("</ul></body></html>").toString();
	}

	// ---- images and audio ----

	/** The DIMS resizer: answers with the image at the original url. */
	private static void resized(Servers.Request request, String original) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(original).openConnection();
		int status = connection.getResponseCode();
		if (status != 200) {
			request.send(status, "text/plain", "no image at " + original);
			return;
		}
		try (InputStream in = connection.getInputStream()) {
			String type = connection.getContentType();
			request.send(200, type == null ? "application/octet-stream" : type, Servers.readAll(in));
		}
	}

	/** Whether path is a picture that a song, album, story or app of the data set names. */
	private static boolean imageNamed(String path) {
		List<String> names = new ArrayList<String>();
		for (Song s : MP3_OF_THE_DAY) names.add("/mp3/" + s.slug);
		for (Song s : SXSW_SONGS) names.add("/mp3/" + s.slug);
		for (String name : new ArrayList<String>(names)) names.add(name + "_thumbnail");
		for (Album album : ALBUMS) names.add("/cdlp/" + album.slug);
		for (Album album : ALBUMS) names.add("/cdlp/" + album.slug + "_thumb");
		for (int i = 0; i < names.size(); i++) names.set(i, names.get(i) + ".png");
		for (Entry story : NEWS_ITEMS) if (story.image != null) names.add("/news/" + story.image);
		for (Entry app : APPS_LIST) names.add("/apps/" + app.image);
		return names.contains(path);
	}

	/** A small picture in the given format, its colour drawn from its path, so each image looks different. */
	static byte[] image(String path, String format) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 16, 16);
		g.setColor(Color.WHITE);
		g.fillRect(4, 4, 8, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A short MP3 for a song: an ID3 tag naming it and giving its length, then silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
	static byte[] audio(Song song) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(id3("TIT2", song.artist + " - " + song.title, "TLEN", String.valueOf(song.seconds * 1000)));
		for (int i = 0; i < 4; i++) {
			byte[] mpeg = new byte[417];
			mpeg[0] = (byte) 0xff;
			mpeg[1] = (byte) 0xfb;
			mpeg[2] = (byte) 0x90;
			mpeg[3] = (byte) 0x04;
			out.writeBytes(mpeg);
		}
		return out.toByteArray();
	}

	/** An ID3v2.3 tag of Latin-1 text frames, given as id, text, id, text, ... */
	static byte[] id3(String... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			int size = 1 + text.length;
			body.writeBytes(frames[i].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
			body.writeBytes(new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, 0 });
			body.writeBytes(text);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (body.size() >> 7), (byte) (body.size() & 0x7f) });
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
