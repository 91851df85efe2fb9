// Stand-in for the Gracenote SDK: the microphone and the recognition service, answering with the track set as heard.
package com.gracenote.mmid.MobileSDK;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GNOperations {
	/** Error code of an operation started without a configuration */
	private static final int ERROR_NO_CONFIG = 1;
	private static final int[] RECORDING_PERCENTS = { 0, 25, 50, 75, 100 };

	private static final Map<GNSearchResultReady, Operation> operations = new HashMap<GNSearchResultReady, Operation>();

	private static GNSearchResponse heardTrack;

	/**
	 * Names the track playing near the phone, which the next recognition finds; a null title means
	 * nothing recognizable is playing, so recognition finds no match.
	 *
	 * @param coverImage encoded image bytes, or null for an album without cover art
	 */
	public static synchronized void setHeardTrack(String artist, String album, String title, byte[] coverImage) {
		heardTrack = title == null ? null : new GNSearchResponse(artist, album, title, coverImage == null ? null : new GNCoverArt(coverImage));
	}

	/**
	 * Listens through the microphone and identifies what it hears. Progress (RECORDING with its
	 * percent, FINGERPRINTING, WEBSERVICES) goes to the listener if it is a GNOperationStatusChanged,
	 * then one result; all on the main thread.
	 */
	public static void recognizeMIDStreamFromMic(GNSearchResultReady listener, GNConfig config) {
		GNSearchResponse heard;
		synchronized (GNOperations.class) {
			heard = heardTrack;
		}
		Operation operation = new Operation(listener, config, heard);
		synchronized (operations) {
			Operation previous = operations.put(listener, operation);
			if (previous != null) {
				previous.handler.removeCallbacks(previous);
			}
		}
		operation.handler.post(operation);
	}

	/** Stops the operation of this listener; it reports nothing more */
	public static void cancel(GNSearchResultReady listener) {
		synchronized (operations) {
			Operation operation = operations.remove(listener);
			if (operation != null) {
				operation.handler.removeCallbacks(operation);
			}
		}
	}

	/** Runs on the main thread once per step, posting itself again for the next one */
	private static final class Operation implements Runnable {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final GNSearchResultReady listener;
		private final GNConfig config;
		private final GNSearchResponse heard;
		private int step;

		Operation(GNSearchResultReady listener, GNConfig config, GNSearchResponse heard) {
			this.listener = listener;
			this.config = config;
			this.heard = heard;
		}

		@Override
		public void run() {
			synchronized (operations) {
				if (operations.get(listener) != this) {
					return;
				}
			}
			if (config == null) {
				finish(new GNSearchResult(ERROR_NO_CONFIG, "No configuration"));
				return;
			}
			int recordingSteps = RECORDING_PERCENTS.length;
			if (step < recordingSteps) {
				report(new GNStatus(GNStatusEnum.RECORDING, RECORDING_PERCENTS[step], "Recording"));
			} else if (step == recordingSteps) {
				report(new GNStatus(GNStatusEnum.FINGERPRINTING, 0, "Fingerprinting"));
			} else if (step == recordingSteps + 1) {
				report(new GNStatus(GNStatusEnum.WEBSERVICES, 0, "Querying web service"));
			} else {
				finish(new GNSearchResult(heard));
				return;
			}
			step++;
			handler.post(this);
		}

		private void report(GNStatus status) {
			if (listener instanceof GNOperationStatusChanged) {
				((GNOperationStatusChanged) listener).GNStatusChanged(status);
			}
		}

		private void finish(GNSearchResult result) {
			synchronized (operations) {
				operations.remove(listener);
			}
			listener.GNResultReady(result);
		}
	}
}
