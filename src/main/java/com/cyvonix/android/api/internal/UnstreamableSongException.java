package com.cyvonix.android.api.internal;

/** The server does not allow this song to be streamed */
final class UnstreamableSongException extends Exception {
	UnstreamableSongException() {
		super("Song may not be streamed");
	}
}
