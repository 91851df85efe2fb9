// Stand-in for the phone's media store (authority "media"): the tracks that the start and the tests name,
// kept in an in-memory SQLite database and served through the MediaStore URIs that the app queries.
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Answers queries on the external audio URIs of the media authority from an in-memory SQLite
 * database that addTrack, addPlaylist and sample fill. db() builds a fresh database whenever the
 * running application changes, so tracks never carry over from one application to the next. query
 * maps each URI to a table or view and narrows item and member URIs to the id in the fourth path
 * segment. It orders by a default column when the caller gives none. Each added track is also
 * registered with Robolectric's ShadowMediaPlayer under its path, so it plays for its length.
 */
public class MediaStand extends ContentProvider {
	private static final String MUSIC_DIR = "/storage/emulated/0/Music/";

	private static final int MEDIA = 1;
	private static final int MEDIA_ID = 2;
	private static final int ARTISTS = 3;
	private static final int ARTIST_ID = 4;
	private static final int ARTIST_ALBUMS = 5;
	private static final int ALBUMS = 6;
	private static final int ALBUM_ID = 7;
	private static final int GENRES = 8;
	private static final int GENRE_ID = 9;
	private static final int GENRE_MEMBERS = 10;
	private static final int PLAYLISTS = 11;
	private static final int PLAYLIST_ID = 12;
	private static final int PLAYLIST_MEMBERS = 13;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("media", "external/audio/media", MEDIA);
		sMatcher.addURI("media", "external/audio/media/#", MEDIA_ID);
		sMatcher.addURI("media", "external/audio/artists", ARTISTS);
		sMatcher.addURI("media", "external/audio/artists/#", ARTIST_ID);
		sMatcher.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
		sMatcher.addURI("media", "external/audio/albums", ALBUMS);
		sMatcher.addURI("media", "external/audio/albums/#", ALBUM_ID);
		sMatcher.addURI("media", "external/audio/genres", GENRES);
		sMatcher.addURI("media", "external/audio/genres/#", GENRE_ID);
		sMatcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		sMatcher.addURI("media", "external/audio/playlists", PLAYLISTS);
		sMatcher.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
		sMatcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
	}

	/** The store of the running application: each test (each application) starts with an empty phone. */
	private static SQLiteDatabase sDb;
	private static Application sOwner;

	static void install(Application app) {
		Robolectric.setupContentProvider(MediaStand.class, "media");
	}

	/**
	 * Puts a track on the phone: its file under the Music folder, its tags (genre may be null) and its length,
	 * which the audio output plays it for. Returns the track's id.
	 */
	public static long addTrack(String artist, String album, String title, String genre, int durationMs) {
		SQLiteDatabase db = db();
		long artistId = idOf(db, "artists", "artist_id", "artist", artist);
		Long albumId = single(db, "SELECT album_id FROM albums WHERE album = ? AND artist_id = ?", album, String.valueOf(artistId));
		if (albumId == null) {
			ContentValues albumRow = new ContentValues();
			albumRow.put("album", album);
			albumRow.put("artist_id", artistId);
			albumId = db.insert("albums", null, albumRow);
		}
		long track = single(db, "SELECT COUNT(*) FROM audio_meta WHERE album_id = ?", String.valueOf(albumId)) + 1;
		String path = MUSIC_DIR + artist + "/" + album + "/" + String.format("%02d %s.mp3", track, title);
		ContentValues row = new ContentValues();
		row.put("_data", path);
		row.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
		row.put("title", title);
		row.put("artist_id", artistId);
		row.put("album_id", albumId);
		row.put("track", track);
		row.put("duration", durationMs);
		row.put("mime_type", "audio/mpeg");
		long id = db.insert("audio_meta", null, row);
		if (genre != null) {
			ContentValues member = new ContentValues();
			member.put("audio_id", id);
			member.put("genre_id", idOf(db, "genres", "_id", "name", genre));
			db.insert("audio_genres_map", null, member);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return id;
	}

	/** Makes a playlist of those tracks, in that order. Returns the playlist's id. */
	public static long addPlaylist(String name, long... trackIds) {
		SQLiteDatabase db = db();
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("_data", MUSIC_DIR + name + ".m3u");
		long id = db.insert("audio_playlists", null, row);
		for (int i = 0; i < trackIds.length; i++) {
			ContentValues member = new ContentValues();
			member.put("audio_id", trackIds[i]);
			member.put("playlist_id", id);
			member.put("play_order", i + 1);
			db.insert("audio_playlists_map", null, member);
		}
		return id;
	}

	/** A few tracks by two artists, in two genres, and one playlist: a new user's phone. */
	public static void sample() {
		long a1 = addTrack("Ada Vale", "Northern Lights", "Aurora", "Pop", 201000);
		long a2 = addTrack("Ada Vale", "Northern Lights", "Polar Night", "Pop", 187000);
		addTrack("Ada Vale", "Harbour", "Tidewater", "Pop", 224000);
		long b1 = addTrack("Ben Okoro", "City Blocks", "Downtown", "Jazz", 243000);
		addTrack("Ben Okoro", "City Blocks", "Late Train", "Jazz", 198000);
		addPlaylist("Road Trip", b1, a2, a1);
	}

	private static synchronized SQLiteDatabase db() {
		Application app = RuntimeEnvironment.getApplication();
		if (sDb == null || sOwner != app) {
			sOwner = app;
			sDb = SQLiteDatabase.create(null);
			sDb.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
			sDb.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY, album TEXT, artist_id INTEGER)");
			sDb.execSQL("CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
					+ " artist_id INTEGER, album_id INTEGER, track INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1)");
			sDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
			sDb.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
			sDb.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
			sDb.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
			sDb.execSQL("CREATE VIEW audio AS SELECT m._id AS _id, m._data AS _data, m._display_name AS _display_name,"
					+ " m.title AS title, m.track AS track, m.duration AS duration, m.mime_type AS mime_type, m.is_music AS is_music,"
					+ " m.artist_id AS artist_id, ar.artist AS artist, m.album_id AS album_id, al.album AS album"
					+ " FROM audio_meta m JOIN artists ar ON ar.artist_id = m.artist_id JOIN albums al ON al.album_id = m.album_id");
			sDb.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
					+ " COUNT(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id");
			sDb.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs"
					+ " FROM audio WHERE is_music = 1 GROUP BY album_id");
			sDb.execSQL("CREATE VIEW artist_albums AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs_by_artist"
					+ " FROM audio WHERE is_music = 1 GROUP BY album_id, artist_id");
			sDb.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, g.genre_id AS genre_id"
					+ " FROM audio_genres_map g JOIN audio ON audio._id = g.audio_id");
			sDb.execSQL("CREATE VIEW playlist_members AS SELECT p._id AS _id, p.audio_id AS audio_id, p.playlist_id AS playlist_id,"
					+ " p.play_order AS play_order, a._data AS _data, a.title AS title, a.track AS track, a.duration AS duration,"
					+ " a.artist_id AS artist_id, a.artist AS artist, a.album_id AS album_id, a.album AS album"
					+ " FROM audio_playlists_map p JOIN audio a ON a._id = p.audio_id");
		}
		return sDb;
	}

	private static long idOf(SQLiteDatabase db, String table, String idColumn, String nameColumn, String name) {
		Long id = single(db, "SELECT " + idColumn + " FROM " + table + " WHERE " + nameColumn + " = ?", name);
		if (id != null) return id;
		ContentValues row = new ContentValues();
		row.put(nameColumn, name);
		return db.insert(table, null, row);
	}

	private static Long single(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getLong(0) : null;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view;
		String key = null;
		String defaultOrder;
		// An item URI (or an item's members) narrows its view to the id that follows the table's name.
		String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
		switch (sMatcher.match(uri)) {
		case MEDIA_ID:
			key = "_id";
		case MEDIA:
			view = "audio";
			defaultOrder = "title";
			break;
		case ARTIST_ID:
			key = "_id";
		case ARTISTS:
			view = "artist_info";
			defaultOrder = "artist";
			break;
		case ARTIST_ALBUMS:
			view = "artist_albums";
			key = "artist_id";
			defaultOrder = "album";
			break;
		case ALBUM_ID:
			key = "_id";
		case ALBUMS:
			view = "album_info";
			defaultOrder = "album";
			break;
		case GENRE_ID:
			key = "_id";
		case GENRES:
			view = "genres";
			defaultOrder = "name";
			break;
		case GENRE_MEMBERS:
			view = "genre_members";
			key = "genre_id";
			defaultOrder = "title";
			break;
		case PLAYLIST_ID:
			key = "_id";
		case PLAYLISTS:
			view = "audio_playlists";
			defaultOrder = "name";
			break;
		case PLAYLIST_MEMBERS:
			view = "playlist_members";
			key = "playlist_id";
			defaultOrder = "play_order";
			break;
		default:
			// Only the external volume's audio paths are matched, so internal-volume and other
			// media URIs that the platform's media provider answers end up here.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (key != null) {
			selection = selection == null ? key + " = ?" : key + " = ? AND (" + selection + ")";
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = id;
			if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selectionArgs = args;
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(view);
		Cursor c = builder.query(db(), projection, selection, selectionArgs, null, null,
				sortOrder == null ? defaultOrder : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI, unlike the platform's media provider, which
		// returns directory and item types for its audio URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are refused for every URI here, while the platform's media provider accepts
		// inserts, updates and deletes from callers holding the needed permissions.
		throw new UnsupportedOperationException("The phone's tracks are named by the start and the tests: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The phone's tracks are named by the start and the tests: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The phone's tracks are named by the start and the tests: " + uri);
	}
}
