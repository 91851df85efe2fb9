// Stand-in for the device's audio decoder, which Robolectric's media player lacks: a source prepares when
// what it names gives MP3 audio (an http(s) address that its server answers with it, or a stream player's
// data source once the stream data arrives), and lasts as long as the audio's ID3 tag says (TLEN), else as
// long as its MP3 frames take; a live (icy) stream has no end. A source that gives no audio, or no answer,
// fails to prepare as on a device: prepare() throws and prepareAsync() reports an I/O error.
package stubs;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(MediaPlayer.class)
public class DevicePlayer extends ShadowMediaPlayer {
	/** How long a live stream plays. */
	private static final int ENDLESS = 24 * 3600 * 1000;
	/** MPEG-1 layer III bit rates in kbit/s, by the frame header's index. */
	private static final int[] KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
	/** What the source being set gives; the phone's own files keep what the media store gave them. */
	private static final ThreadLocal<MediaInfo> sDecoded = new ThreadLocal<MediaInfo>();

	/** Hands the media player what each source gives, from the device's start. */
	static void install() {
		setMediaInfoProvider(source -> sDecoded.get());
	}

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		sDecoded.set(path.startsWith("http://") || path.startsWith("https://") ? fetch(path) : null);
		try {
			super.setDataSource(path);
		} finally {
			sDecoded.remove();
		}
	}

	@Implementation
	@Override
	protected void setDataSource(MediaDataSource stream) throws IOException {
		byte[] head = new byte[4096];
		sDecoded.set(decode(head, stream.readAt(0, head, 0, head.length), stream.getSize(), false));
		try {
			super.setDataSource(stream);
		} finally {
			sDecoded.remove();
		}
	}

	@Implementation
	@Override
	protected void prepare() {
		if (noAudio()) DevicePlayer.<RuntimeException>fail();
		super.prepare();
	}

	@Implementation
	@Override
	protected void prepareAsync() {
		super.prepareAsync();
		if (noAudio())
			postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
	}

	private boolean noAudio() {
		return getMediaInfo() != null && getMediaInfo().getPreparationDelay() < 0;
	}

	/** Throws the IOException a device's prepare() throws, which the shadowed method doesn't declare. */
	@SuppressWarnings("unchecked")
	private static <E extends Exception> void fail() throws E {
		throw (E) new IOException("Prepare failed.: status=0x1");
	}

	private static MediaInfo fetch(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getInputStream()) {
				byte[] head = in.readNBytes(4096);
				boolean live = connection.getHeaderFields().keySet().stream().anyMatch(key -> key != null && key.regionMatches(true, 0, "icy-", 0, 4));
				return decode(head, head.length, connection.getContentLengthLong(), live);
			}
		} catch (IOException e) {
			return new MediaInfo(0, -1);
		}
	}

	/** What the first n bytes of a source of size bytes (-1 when unknown) give; a preparation delay of -1 is no audio. */
	private static MediaInfo decode(byte[] head, int n, long size, boolean live) {
		int tag = n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3' ? 10 + ((head[8] & 0x7f) << 7 | head[9] & 0x7f) : 0;
		int kbps = tag + 4 > n || (head[tag] & 0xff) != 0xff || (head[tag + 1] & 0xe0) != 0xe0 ? 0 : KBPS[(head[tag + 2] >> 4) & 0xf];
		if (kbps == 0) return new MediaInfo(0, -1);
		for (int at = 10; at + 10 <= tag; at += 10 + ((head[at + 6] & 0xff) << 8 | head[at + 7] & 0xff))
			if (new String(head, at, 4, StandardCharsets.ISO_8859_1).equals("TLEN"))
				return new MediaInfo(Integer.parseInt(new String(head, at + 11, (head[at + 7] & 0xff) - 1, StandardCharsets.ISO_8859_1)), 0);
		return new MediaInfo(live || size < 0 ? ENDLESS : (int) ((size - tag) * 8 / kbps), 0);
	}
}
