package com.beldevo.apps;

/**
 * How the playlist advances at the end of a track.
 */
public enum RepeatMode {
	/**
	 * Declaration order sets the ordinals; anything stored by ordinal depends on it.
	 */
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
