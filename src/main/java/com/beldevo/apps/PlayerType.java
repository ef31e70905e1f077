package com.beldevo.apps;

/**
 * Play mode: stream the address, or download the file first and play it from the cache.
 */
public enum PlayerType {
	/**
	 * Names of the two play modes an episode screen can pick.
	 */
	STREAM,
	DOWNLOAD
}
