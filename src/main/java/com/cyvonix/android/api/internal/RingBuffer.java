package com.cyvonix.android.api.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Bounded byte pipe from the stream thread (writer) to the player (reader). Reads block until
 * data arrives and end once the writer is closed and the data is drained; writes block while the
 * buffer is full and fail once the reader is closed.
 */
final class RingBuffer {
	// four reads of the stream thread
	private static final int CAPACITY = 4 * 131072;

	private final byte[] buffer = new byte[CAPACITY];
	private int start;
	private int count;
	private boolean writerClosed;
	private boolean readerClosed;
	private final InputStream inputStream = new Reader();
	private final OutputStream outputStream = new Writer();

	InputStream getInputStream() {
		return inputStream;
	}

	OutputStream getOutputStream() {
		return outputStream;
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		while (true) {
			if (readerClosed) {
				throw new IOException("Ring buffer closed");
			}
			if (count > 0 || len == 0) {
				break;
			}
			if (writerClosed) {
				return -1;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted waiting for stream data");
			}
		}
		int n = Math.min(len, count);
		int first = Math.min(n, CAPACITY - start);
		System.arraycopy(buffer, start, b, off, first);
		System.arraycopy(buffer, 0, b, off + first, n - first);
		start = (start + n) % CAPACITY;
		count -= n;
		notifyAll();
		return n;
	}

	private synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (readerClosed || writerClosed) {
				throw new IOException("Ring buffer closed");
			}
			if (count == CAPACITY) {
				try {
					wait();
				} catch (InterruptedException e) {
					// The stall check interrupts a stream that reads nothing; waiting here for the
					// player to read is no stall, so keep waiting.
				}
				continue;
			}
			int end = (start + count) % CAPACITY;
			int n = Math.min(len, Math.min(CAPACITY - count, CAPACITY - end));
			System.arraycopy(b, off, buffer, end, n);
			count += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	private synchronized void closeReader() {
		readerClosed = true;
		notifyAll();
	}

	private synchronized void closeWriter() {
		writerClosed = true;
		notifyAll();
	}

	private final class Reader extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = RingBuffer.this.read(one, 0, 1);
			return n == -1 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return RingBuffer.this.read(b, off, len);
		}

		@Override
		public void close() {
			closeReader();
		}
	}

	private final class Writer extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			RingBuffer.this.write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			RingBuffer.this.write(b, off, len);
		}

		@Override
		public void close() {
			closeWriter();
		}
	}
}
