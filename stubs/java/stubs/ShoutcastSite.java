// Stand-in for the SHOUTcast radio directory (genre tree, station lists, tune-in playlists) and its stations' stream servers, serving a small catalogue kept in memory.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ShoutcastSite implements Servers.Site {
	/** The directory's hosts (the featured list is kept on cdn.example) and the stream relay. */
	static final String[] HOSTS = { "api.shoutcast.com", "yp.shoutcast.com", "cdn.example", "relay.stream-host.example" };
	static final String RELAY = "http://relay.stream-host.example/";
	/** Resolves to this machine, where nothing listens on that port: a connection to it is refused. */
	static final String DOWN = "http://down.stream-host.example:1/";
	/** Audio bytes between two metadata blocks, sent as icy-metaint. */
	static final int METAINT = 8192;

	private static final class Genre {
		final int id, parent;
		final String name;

		Genre(int id, int parent, String name) {
			this.id = id;
			this.parent = parent;
			this.name = name;
		}
	}

	private static final class Station {
		final int id, br, listeners;
		final String name, genre, mount, mt = "audio/mpeg";
		final boolean featured;
		final List<String> servers = new ArrayList<String>();
		String title;
		volatile boolean onAir = true;

		Station(int id, String name, String genre, int br, int listeners, boolean featured, String title, String... servers) {
			this.id = id;
			this.name = name;
			this.genre = genre;
			this.br = br;
			this.listeners = listeners;
			this.featured = featured;
			this.title = title;
			this.mount = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
			for (String server : servers) this.servers.add(server + mount);
		}
	}

	private static final List<Genre> sGenres = Arrays.asList(
			new Genre(1, 0, "Rock"), new Genre(2, 1, "Classic Rock"), new Genre(3, 1, "Metal"),
			new Genre(4, 0, "Jazz"), new Genre(5, 4, "Smooth Jazz"), new Genre(6, 4, "Big Band"),
			new Genre(7, 0, "Talk"));

	private static final List<Station> sStations = Arrays.asList(
			new Station(1001, "Rock Planet", "Classic Rock", 128, 420, true, "The Movers - Long Road", DOWN, RELAY),
			new Station(1002, "Iron Hall", "Metal", 192, 95, false, "Anvil Kings - Forge", RELAY),
			new Station(1003, "Blue Lounge", "Smooth Jazz", 128, 310, true, "Sara Vale - Night Walk", RELAY),
			new Station(1004, "Swing Street", "Big Band", 64, 40, false, "The Brass Set - Hop Along", RELAY),
			new Station(1005, "City Talk", "Talk", 32, 150, true, "Morning Call-In", RELAY));

	/** The station moves on to another song: its stream and the directory now carry this title. */
	public static synchronized void play(int stationId, String title) {
		station(stationId).title = title;
	}

	/** The station goes off the air, or back on: while it is off, its stream servers answer without audio. */
	public static synchronized void onAir(int stationId, boolean onAir) {
		station(stationId).onAir = onAir;
	}

	/** The URLs of the station's stream servers, in tune-in order. */
	public static List<String> servers(int stationId) {
		return station(stationId).servers;
	}

	private static Station station(int id) {
		for (Station station : sStations)
			if (station.id == id) return station;
		return null;
	}

	@Override
	public void handle(Servers.Request request) throws IOException {
		String host = request.exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		if (host.equals("relay.stream-host.example")) stream(request);
		else if (request.path.equals("/genre/secondary")) genres(request);
		else if (request.path.equals("/legacy/Top500")) stations(request, null);
		else if (request.path.equals("/os/xml/sc/featured.xml")) stations(request, "featured");
		else if (request.path.equals("/legacy/genresearch")) stations(request, "genre");
		else if (request.path.equals("/legacy/stationsearch")) stations(request, "search");
		else if (request.path.equals("/sbin/tunein-station.pls")) tunein(request);
		else request.send(404, "text/plain", "Not Found");
	}

	/** The genres under parentid, each with its sub-genres nested in its own genrelist. */
	private static void genres(Servers.Request request) throws IOException {
		String parent = request.param("parentid");
		try {
			JSONObject data = new JSONObject().put("genrelist", genreList(parent == null ? 0 : Integer.parseInt(parent), true));
			JSONObject response = new JSONObject().put("statusCode", 200).put("statusText", "Ok").put("data", data);
			request.send(200, "application/json", new JSONObject().put("response", response).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject genreList(int parent, boolean nest) throws JSONException {
		JSONArray list = new JSONArray();
		for (Genre genre : sGenres) {
			if (genre.parent != parent) continue;
			JSONObject entry = new JSONObject().put("id", genre.id).put("name", genre.name).put("parentid", genre.parent);
			JSONObject children = genreList(genre.id, false);
			entry.put("haschildren", children.getJSONArray("genre").length() > 0);
			if (nest && entry.getBoolean("haschildren")) entry.put("genrelist", children);
			list.put(entry);
		}
		return new JSONObject().put("genre", list);
	}

	/**
	 * One list of the directory, limited to the mime type mt and to limit entries: featured stations,
	 * a genre's stations (a genre also holds its sub-genres' stations), the stations whose name, genre or
	 * current song holds the search words, or with no kind the top 500, busiest first.
	 */
	private static synchronized void stations(Servers.Request request, String kind) throws IOException {
		List<Station> found = new ArrayList<Station>();
		String key = kind == null ? null : request.param(kind);
		for (Station station : sStations) {
			if (request.param("mt") != null && !request.param("mt").equalsIgnoreCase(station.mt)) continue;
			if (kind == null || kind.equals("featured") && station.featured
					|| kind.equals("genre") && key != null && inGenre(station, key)
					|| kind.equals("search") && key != null && !key.trim().isEmpty() && matches(station, key))
				found.add(station);
		}
		if (kind == null) found.sort(Comparator.comparingInt((Station s) -> s.listeners).reversed());
		int limit = request.param("limit") == null ? found.size() : Integer.parseInt(request.param("limit"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<stationlist>");
		xml.append("<tunein base=\"/sbin/tunein-station.pls\"></tunein>");
		for (Station station : found.subList(0, Math.min(limit, found.size())))
			xml.append("<station name=\"").append(escape(station.name)).append("\" mt=\"").append(station.mt)
					.append("\" id=\"").append(station.id).append("\" br=\"").append(station.br)
					.append("\" genre=\"").append(escape(station.genre)).append("\" ct=\"").append(escape(station.title))
					.append("\" lc=\"").append(station.listeners).append("\"></station>");
		request.send(200, "text/xml; charset=UTF-8", xml.append("</stationlist>").toString());
	}

	private static boolean inGenre(Station station, String name) {
		for (Genre genre : sGenres)
			if (genre.name.equalsIgnoreCase(station.genre))
				return genre.name.equalsIgnoreCase(name) || genre.parent != 0 && sGenres.stream()
						.anyMatch(g -> g.id == genre.parent && g.name.equalsIgnoreCase(name));
		return false;
	}

	/** Every word of the search is in the station's name, genre or current song. */
	private static boolean matches(Station station, String search) {
		String text = (station.name + " " + station.genre + " " + station.title).toLowerCase(Locale.US);
		for (String word : search.toLowerCase(Locale.US).trim().split("\\s+"))
			if (!text.contains(word)) return false;
		return true;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The station's tune-in playlist: one FileN line per stream server; an unknown id has none. */
	private static void tunein(Servers.Request request) throws IOException {
		Station station = null;
		try {
			station = station(Integer.parseInt(String.valueOf(request.param("id"))));
		} catch (NumberFormatException e) {
			// no such station
		}
		List<String> servers = station == null ? new ArrayList<String>() : station.servers;
		StringBuilder pls = new StringBuilder("[playlist]\nnumberofentries=").append(servers.size()).append('\n');
		for (int i = 0; i < servers.size(); i++)
			pls.append("File").append(i + 1).append('=').append(servers.get(i)).append('\n')
					.append("Title").append(i + 1).append("=(#").append(i + 1).append(" - ").append(station.listeners)
					.append("/500) ").append(station.name).append('\n')
					.append("Length").append(i + 1).append("=-1\n");
		request.send(200, "audio/x-scpls", pls.append("Version=2\n").toString());
	}

	/**
	 * A station's stream: silent MP3 frames. A client that asks for metadata (Icy-MetaData: 1) gets
	 * icy-metaint and, after that many audio bytes, a block holding StreamTitle='...'; whose first byte
	 * is its length in 16-byte units. The body is cut after a second stretch of audio.
	 */
	private static void stream(Servers.Request request) throws IOException {
		Station station = null;
		for (Station each : sStations)
			if (request.path.equals("/" + each.mount)) station = each;
		if (station == null || !station.onAir) {
			request.send(404, "text/plain", "Stream not found");
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean meta = "1".equals(request.exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		body.write(audio(METAINT));
		if (meta) {
			byte[] text;
			synchronized (ShoutcastSite.class) {
				text = ("StreamTitle='" + station.title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
			}
			int blocks = (text.length + 15) / 16;
			body.write(blocks);
			body.write(Arrays.copyOf(text, blocks * 16));
			request.exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		body.write(audio(METAINT));
		request.exchange.getResponseHeaders().set("icy-url", "http://" + station.mount + ".example/");
		request.send(200, station.mt, body.toByteArray());
	}

	/** count bytes of 128 kbps, 44.1 kHz MPEG-1 layer III frames of silence (417 bytes each). */
	static byte[] audio(int count) {
		byte[] audio = new byte[count];
		for (int frame = 0; frame < count; frame += 417) {
			byte[] header = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64 };
			System.arraycopy(header, 0, audio, frame, Math.min(4, count - frame));
		}
		return audio;
	}
}
