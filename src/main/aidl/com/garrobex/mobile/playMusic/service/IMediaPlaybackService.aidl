package com.garrobex.mobile.playMusic.service;

/**
 * Binder interface of MediaPlaybackService. ServiceStub implements it, and the screens reach it
 * through Stub.asInterface on the binder they are given.
 */
interface IMediaPlaybackService
{
	void openRdioStream(String key, boolean manualPlay);
	void openFileAsync();
	void openFile(String path, boolean oneShot);
	boolean isPlaying();
	boolean isPaused();
	void stop();
	void quit();
	void pause();
	void play();
	void prev();
	void next();
	String getTrackName();
	String getAlbumName();
	String getArtistName();
	String getPath();
	long position();
	long duration();
	long seek(long pos);
	int getMediaMountedCount();
	void playAsyncList(String songPath, int sourceId, String songAlbum, String sourceName, int artistId);
	String getPosterUrl();
	long getPosterId();
	int getSourceId();
	int getNowPlayingType();
	void toggleShuffle();
	int getShuffleMode();
	void toggleRepeat();
	int getRepeatMode();
}
