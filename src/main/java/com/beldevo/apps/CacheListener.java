package com.beldevo.apps;

/**
 * Told when the state of a cache entry is set.
 */
public interface CacheListener {
	/**
	 * Called on the setter's thread, after the state is stored.
	 */
	void onStateChanged(String uri, CacheState state);
}
