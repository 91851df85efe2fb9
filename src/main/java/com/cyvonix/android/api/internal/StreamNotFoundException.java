package com.cyvonix.android.api.internal;

import java.io.IOException;

/** The stream URL answered 404 */
final class StreamNotFoundException extends IOException {
	StreamNotFoundException() {
		super("Stream not found");
	}
}
