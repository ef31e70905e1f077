/*
 * Keyed by uri. In AudioCacheMap, setters create a missing entry, while getters on an unknown uri
 * answer a fresh empty item.
 */
package com.beldevo.apps;

/**
 * Per-uri states, playback positions and files of downloaded audio.
 */
public interface CacheStore {
	CacheItem getItem(String uri);
	String getDirectory();
	void setListener(CacheListener listener);
	void setProgress(String uri, int progress);
	/**
	 * Sets both in one call; in AudioCacheMap only the state change reaches the listener.
	 */
	void setProgressState(String uri, int progress, CacheState state);
	void setState(String uri, CacheState state);
	void setFilePath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isCached(String uri);
	int getProgress(String uri);
	CacheState getState(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String getTempPath(String uri);
}
