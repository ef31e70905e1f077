package com.beldevo.apps;

/**
 * Playback order of the playlist.
 */
public enum ShuffleMode {
	/**
	 * Declaration order sets the ordinals; anything stored by ordinal depends on it.
	 */
	SEQUENTIAL,
	SHUFFLE
}
