/*
 * Downloads one song over HTTP on its own thread and copies the bytes into a RingBuffer, whose
 * input stream goes to the player. openStream starts the thread once and waits for run to finish
 * the first connect. run then reads chunks and counts totalRead. On any read error it calls
 * reconnect, which fetches a fresh stream URL and resumes with a Range header at startPosition +
 * totalRead. stop clears keepRunning and interrupts the thread, and run ends in disconnect.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

import org.json.JSONObject;

public final class RdioStreamThread implements java.lang.Runnable {
	// 128kb read size
	private static int bufferSize = 131072;
	protected String songId;
	private boolean sendAuth;
	private Timer timeoutTimer;
	private HttpURLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Reset to zero whenever a read returns data; ConnectionTimeoutTask increments it and
	 * interrupts thread once it reaches 4.
	 */
	volatile int stallCount;
	Thread thread;
	private String fetchType;
	private RingBuffer ringBuffer;
	private volatile boolean keepRunning;
	private volatile boolean streamAllowed = true;
	private volatile int totalRead;
	/**
	 * Length from the first response; -1 until known, kept across reconnects, and raised if more
	 * bytes arrive than announced.
	 */
	private volatile int totalLength;
	private int retryCount;
	private int startPosition;
	private volatile boolean started;

	protected RdioStreamThread(String songId, String fetchType, boolean sendAuth, int startPosition) {
		this.songId = songId;
		this.fetchType = fetchType;
		this.sendAuth = sendAuth;
		keepRunning = true;
		totalRead = 0;
		this.startPosition = startPosition;
		this.thread = new java.lang.Thread(this);
		this.ringBuffer = new RingBuffer();
		Log.i("RdioAPI", "Instantiated connection for " + songId + ". Read size " + bufferSize + ". Initial byte position " + startPosition);
		// Unknown until the first connect
		this.totalLength = -1;
	}

	private String fetchStreamUrl(final String fetchType) throws IOException, UnstreamableSongException {
		final long fetchStart = new Date().getTime();
		String streamUrl = "";
		try {
			JSONObject response = RdioApiClient.getInstance().getPlaybackInfo(songId, sendAuth, fetchType);

			JSONObject result = response.optJSONObject("result");

			// Fails unless status is "ok" and a result object is present; every failure except
			// UnstreamableSongException is rethrown as IOException, which reconnect retries.
			boolean success = "ok".equals(response.get("status")) && result != null;

			if (!success) {
				throw new Exception("Rdio could not get track playback info");
			}

			String serror = result.optString("serror");
			// A location change is reported to the listener but does not stop the fetch; the URL
			// is still returned.
			if ("Location Changed".equals(serror)) {
				Log.w("RdioAPI", "Playing elsewhere. Should pause.");
				RdioApi.notifyUserPlayingElsewhere();
			}

			streamUrl = result.optString("surl");

			// Server does not allow streaming this song
			if ("null".equals(streamUrl)) {
				Log.e("RdioAPI", "Not allowed to stream song " + songId);
				// The exception skips the IOException wrapping below, so run and reconnect call
				// stop instead of retrying.
				streamAllowed = false;
				throw new UnstreamableSongException();
			}

		} catch (UnstreamableSongException e) {
			throw e;
		} catch (Exception e) {
			Log.w("RdioAPI", "Unable to get stream URL: " + e.toString());
			throw new IOException("Could not find stream URL");
		}

		long fetchTime1 = new Date().getTime();
		Log.i("RdioAPI", "Track fetch time: " + (fetchTime1 - fetchStart));
		return streamUrl;
	}

	private void connect() throws IOException, UnstreamableSongException {
		Log.i("RdioAPI", "Connecting " + songId + " type: " + this.fetchType);
		final String streamUrl = fetchStreamUrl(fetchType);
		// connection is assigned before any request is made, so a failure later in connect leaves
		// it non-null; this is why reconnect resets it to null.
		connection = (HttpURLConnection) new URL(streamUrl).openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.addRequestProperty("Accept-encoding", "*/*");
		connection.setConnectTimeout(30 * 1000);
		connection.setReadTimeout(30 * 1000);
		// Ask the server not to gzip the stream
		connection.setRequestProperty("Accept-Encoding", "gzip;q=0");
		// Attempt to resume song at correct byte offset based on buffer reads
		int offset = startPosition + totalRead;
		// Add offset header if necessary
		if (offset > 0) {
			Log.i("RdioAPI", "Reconnecting at position " + offset);
			Log.i("RdioAPI", "starting offset was: " + startPosition + " + totalread: " + totalRead);
			// For example, startPosition 0 and totalRead 262144 after two full reads send Range:
			// bytes=262144-.
			connection.addRequestProperty("Range", "bytes=" + offset + "-");
		}
		int code = connection.getResponseCode();
		Log.i("RdioAPI", "Connection response " + code + " message " + connection.getResponseMessage());
		int newTotalLength = connection.getContentLength();
		Log.i("RdioAPI", "Content length is " + newTotalLength);
		// 416 = the requested byte range for reconnect is not available
		if (code == 416) {
			// Both counters drop to zero, so the next connect computes offset 0 and sends no Range
			// header.
			this.startPosition = 0;
			totalRead = 0;
			Log.e("RdioAPI", "Got error code 416, insufficient bytes to resume requested range.  Resetting starting offset...");
		}
		// 404 = the stream URL is not found
		else if (code == 404) {
			throw new StreamNotFoundException();
		}
		inputStream = connection.getInputStream();
		String type = connection.getContentType();

		if ("text/html".equals(type)) {
			Log.e("RdioAPI", "Unexpected type! " + type);

			// Reads up to totalLength bytes once, or 131072 when the length is still unknown, logs
			// them as text and then throws.
			byte[] buffer = new byte[this.totalLength > 0 ? this.totalLength : bufferSize];
			InputStream errorStream = connection.getInputStream();
			errorStream.read(buffer);
			RdioServiceConnector.closeStream(errorStream);
			RdioServiceConnector.closeConnection(connection);

			Log.e("RdioAPI", "Text instead of mp3:\n" + new String(buffer));
			throw new IOException("Unexpected content type " + type);
		}

		// Don't set new content length if reconnecting
		if (this.totalLength <= 0) {
			// A ranged reconnect reports only the remaining bytes as its length, so only the first
			// positive length is kept.
			totalLength = newTotalLength;
		}

		// don't set this again if reconnecting
		if (this.timeoutTimer == null) {
			timeoutTimer = new Timer();
			// Scheduled once per stream: first run after 5 seconds, then every 5 seconds until
			// disconnect cancels it.
			timeoutTimer.scheduleAtFixedRate(new ConnectionCheckTask(this), 5 * 1000, 5 * 1000);
			Log.i("RdioAPI", "run() setting up a repeating Runnable to checkConnectionTimeout for " + songId);
		}
	}

	private void disconnect() {
		Log.i("RdioAPI", "Disconnecting for " + songId);
		RdioServiceConnector.closeStream(inputStream);
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Throwable ignored) {
			}
		}
		RdioServiceConnector.closeConnection(connection);
		// cleanup the periodic check if it exists
		if (this.timeoutTimer != null) {
			Log.i("RdioAPI", "canceling checkConnectionTimeout for " + songId);
			timeoutTimer.cancel();
			timeoutTimer = null;
		} else {
			Log.i("RdioAPI", "no checkConnectionTimeout exists for " + songId);
		}
	}

	private void reconnect() {
		sendAuth = false;
		RdioServiceConnector.closeStream(inputStream);
		RdioServiceConnector.closeConnection(connection);
		connection = null;
		// Loops until a connection is made or keepRunning is false. The first four failures retry
		// at once; from the fifth on, each retry waits min(retryCount, 15) seconds, so the 5th
		// waits 5 s and the 20th waits 15 s.
		while (keepRunning && connection == null) {
			retryCount++;
			try {
				connect();
			} catch (UnstreamableSongException e) {
				Log.w("RdioAPI", "Got unstreamable song.  Closing connection.");
				try {
					stop();
				} catch (IOException closeException) {
					Log.w("RdioAPI", "Failed to close on unstreamable track.  Probably not fatal.");
					closeException.printStackTrace();
				}
				return;
			} catch (Exception e) {
				Log.w("RdioAPI", "Failed to reconnect, retrying soon. Exception: " + e);
				// Resetting connection keeps the loop condition from treating a half-made
				// connection from connect as success.
				RdioServiceConnector.closeStream(inputStream);
				RdioServiceConnector.closeConnection(connection);
				connection = null;
				// Start backing off only after 5 quick failed tries
				if (retryCount >= 5) {
					try {
						Thread.sleep(Math.min(retryCount, 15) * 1000);
					} catch (Exception e2) {
						Log.w("RdioAPI", "Interrupted during reconnect, retrying soon. Exception: " + e);
					}
				}
			}
		}
		// reset retries once connected
		retryCount = 0;
	}

	protected final InputStream openStream(int connectTimeout) throws IOException {
		try {
			// The thread starts while this monitor is held, so run's notify cannot happen before
			// this wait releases it and the wake-up is not lost.
			synchronized (this) {
				if (!started && !this.thread.isAlive()) {
					this.thread.start();
					started = true;
					this.wait(connectTimeout);
				}
			}
		} catch (InterruptedException e) {
			Log.w("RdioAPI", "Interrupted waiting for connect");
		} catch (Exception e) {
			Log.e("RdioAPI", "Error trying to start stream. Probably failed.", e);
			throw new IOException("Error trying to start stream. Probably failed.");
		}
		// Returned even when the wait timed out or was interrupted, and on every call after the
		// first.
		return ringBuffer.getInputStream();
	}

	/**
	 * @return The ID of the song this thread is streaming
	 */
	protected final String getSongId() {
		return songId;
	}

	protected final void stop() throws IOException {
		Log.i("RdioAPI", "Told to close. Will cause disconnect.");
		// Set before the interrupt so both the read loop and reconnect's retry loop stop at their
		// next check.
		this.keepRunning = false;
		try {
			if (this.thread.isAlive()) {
				this.thread.interrupt();
				this.thread.join();
			}
		} catch (InterruptedException e) {
			Log.w("RdioAPI", "Interrupted waiting to shut down connection thread: " + e.toString());
		} catch (Exception e) {
			Log.e("RdioAPI", "Exception waiting to shut down connection thread", e);
		}

		Log.i("RdioAPI", "Finished closing, should be removed from transfer monitor.");
	}

	/**
	 * @return The final ending byte position of the current stream.  Values can change
	 *         slightly depending on if the requested byte range is available during reconnects or not.
	 */
	protected final int getEndPosition() {
		// For example, startPosition 500000 and a first response length of 3000000 give 3500000.
		return totalLength + startPosition;
	}

	/**
	 * Reads the stream into the ring buffer, reconnecting on errors, until it ends or is stopped.
	 */
	@Override
	public final void run() {
		int length = 0;

		Log.i("RdioAPI", "Thread starting");
		outputStream = ringBuffer.getOutputStream();
		byte[] byteBuffer = new byte[bufferSize];
		int amountRead = bufferSize;

		Log.i("RdioAPI", "Starting buffer for song " + songId);
		try {
			// Failures other than 404 fall through; inputStream may then be null, and the first
			// read throws into the loop's catch, which calls reconnect.
			connect();
		} catch (UnstreamableSongException e) {
			try {
				Log.w("RdioAPI", "Got unstreamable song.  Closing connection from run().");
				stop();
			} catch (IOException closeException) {
				Log.w("RdioAPI", "Failed to close unstreamable track.  Probably non-fatal.");
				closeException.printStackTrace();
			}
		} catch (StreamNotFoundException e) {
			Log.e("RdioAPI", "Got 404, bailing out on this connection completely. Sorry dude.");
			disconnect();
			// Returns without notifying, so openStream waits out its full timeout.
			return;
		} catch (Exception e) {
			Log.e("RdioAPI", "Exception in first connect ", e);
		}

		// Position past which only the remaining bytes are requested
		long streamEndWatchdogTime = (totalLength - bufferSize);

		// A length of -1 or 0 disables the end window, so reading ends only at end of stream or on
		// stop.
		if (totalLength <= 0) {
			// Length unknown: read until the stream ends
			streamEndWatchdogTime = Integer.MAX_VALUE;
		}
		// Wake the thread waiting in openStream
		synchronized (this) {
			notify();
		}

		// Read and write bytes until the stream ends, or until we are told to stop
		while (length != -1 && amountRead != 0 && keepRunning) {
			try {
				// exact number of bytes left
				if (this.totalRead > streamEndWatchdogTime) {
					// For example, totalLength 1000000 gives 868928; after seven full reads
					// totalRead is 917504, so the next read asks for 82496 bytes, and at 1000000
					// amountRead becomes 0, which ends the loop.
					amountRead = this.totalLength - this.totalRead;
				}
				length = inputStream.read(byteBuffer, 0, amountRead);
				if (length > 0) {
					// Data arrived; reset the stall counter
					stallCount = 0;
					try {
						outputStream.write(byteBuffer, 0, length);
					} catch (IOException e) {
						Log.w("RdioAPI", "Writing to ringbuffer failed, assume completed");
						keepRunning = false;
						continue;
					}

					totalRead += length;
					// fix length in case it was wrong
					if (totalRead > totalLength) {
						totalLength = totalRead;
					}
				}
			} catch (Exception e) {
				Log.e("RdioAPI", "Exception in readahead thread ", e);
				// The resumed connection starts at startPosition + totalRead; reconnect returns
				// once it connects or keepRunning is false.
				reconnect();
			}
		}

		if (length == -1) {
			Log.i("RdioAPI", "Finishing thread because bytesRead == -1");
		} else if (!keepRunning) {
			Log.i("RdioAPI", "Finishing thread because keepRunning == false");
		}
		try {
			disconnect();
		} catch (Exception e) {
			Log.w("RdioAPI", "Exception in final disconnect " + e.toString());
		}
		Log.i("RdioAPI", "Thread exiting");
	}
}
