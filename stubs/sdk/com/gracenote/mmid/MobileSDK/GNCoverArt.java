// Stand-in for the Gracenote SDK: cover image of a matched album.
package com.gracenote.mmid.MobileSDK;

public class GNCoverArt {
	private final byte[] data;

	GNCoverArt(byte[] data) {
		this.data = data;
	}

	/** The encoded image (e.g. JPEG or PNG bytes) */
	public byte[] getData() {
		return data;
	}
}
