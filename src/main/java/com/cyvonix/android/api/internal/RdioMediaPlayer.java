package com.cyvonix.android.api.internal;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * A MediaPlayer whose data source is an Rdio song: an RdioStreamThread downloads it into its ring
 * buffer, and the player reads it from there.
 */
final class RdioMediaPlayer extends MediaPlayer {
	private static final String FETCH_TYPE = "stream";
	// How long to wait for the stream to connect
	private static final int CONNECT_TIMEOUT = 30 * 1000;

	private StreamDataSource dataSource;

	/**
	 * @param uri         key of the song to play
	 * @param doPrevFetch whether the first fetch of the stream authorizes a new play of the song
	 */
	RdioMediaPlayer(String uri, boolean doPrevFetch) throws IOException {
		RdioStreamThread stream = new RdioStreamThread(uri, FETCH_TYPE, doPrevFetch, 0);
		InputStream input = stream.openStream(CONNECT_TIMEOUT);
		dataSource = new StreamDataSource(stream, input);
		setDataSource(dataSource);
	}

	@Override
	public void release() {
		dataSource.close();
		super.release();
	}

	/**
	 * Serves the player's reads from the ring buffer. Bytes read from it are kept, so the player
	 * can read any position up to the end of what has arrived; reads past it wait for the stream.
	 */
	private static final class StreamDataSource extends MediaDataSource {
		private RdioStreamThread stream;
		private InputStream input;
		private long totalSize;
		private byte[] data = new byte[131072];
		private int length;
		private boolean ended;

		StreamDataSource(RdioStreamThread stream, InputStream input) {
			this.stream = stream;
			this.input = input;
			// Known once the stream has connected, if the server gave a content length
			int end = stream.getEndPosition();
			this.totalSize = end > 0 ? end : -1;
		}

		@Override
		public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
			while (position + size > length && !ended) {
				if (length == data.length) {
					byte[] grown = new byte[data.length * 2];
					System.arraycopy(data, 0, grown, 0, length);
					data = grown;
				}
				int n = input.read(data, length, data.length - length);
				if (n == -1) {
					ended = true;
				} else {
					length += n;
				}
			}
			if (position >= length) {
				return -1;
			}
			int n = (int) Math.min(size, length - position);
			System.arraycopy(data, (int) position, buffer, offset, n);
			return n;
		}

		@Override
		public long getSize() {
			return totalSize;
		}

		/** Stops the stream; closing the ring buffer's reader first frees a stream thread waiting to write */
		@Override
		public void close() {
			try {
				input.close();
				stream.stop();
			} catch (IOException e) {
				Log.w("RdioAPI", "Error closing stream for " + stream.getSongId() + ": " + e);
			}
		}
	}
}
