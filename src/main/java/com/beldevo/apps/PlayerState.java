package com.beldevo.apps;

/**
 * State of the player. The names travel in STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	/**
	 * Renaming a constant changes what STATE_CHANGED broadcasts carry.
	 */
	Playing,
	Paused,
	Stopped,
	Preparing
}
