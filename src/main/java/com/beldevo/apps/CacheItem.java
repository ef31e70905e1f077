package com.beldevo.apps;

/**
 * One cache entry: its state, the playback position in ms (-1 for none), its file and whether it is downloaded.
 */
public class CacheItem {
	CacheState state = CacheState.NONE;
	/**
	 * -1 means no stored position; the player then starts at the beginning.
	 */
	int progress = -1;
	String filePath = "";
	boolean downloaded;

	/**
	 * A fresh entry, which is also what an unknown uri answers.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
