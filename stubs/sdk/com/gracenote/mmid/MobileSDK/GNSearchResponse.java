// Stand-in for the Gracenote SDK: one matched track.
package com.gracenote.mmid.MobileSDK;

public class GNSearchResponse {
	private final String artist;
	private final String albumTitle;
	private final String trackTitle;
	private final GNCoverArt coverArt;

	GNSearchResponse(String artist, String albumTitle, String trackTitle, GNCoverArt coverArt) {
		this.artist = artist;
		this.albumTitle = albumTitle;
		this.trackTitle = trackTitle;
		this.coverArt = coverArt;
	}

	/** Null when the album has no cover image */
	public GNCoverArt getCoverArt() {
		return coverArt;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public String getArtist() {
		return artist;
	}

	public String getTrackTitle() {
		return trackTitle;
	}
}
