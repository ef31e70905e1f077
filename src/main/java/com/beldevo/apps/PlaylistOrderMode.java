package com.beldevo.apps;

/**
 * Order of the playlist's items. Manual keeps them as they were added.
 */
public enum PlaylistOrderMode {
	/**
	 * The only constant, so items always keep the order they were added in.
	 */
	MANUAL
}
