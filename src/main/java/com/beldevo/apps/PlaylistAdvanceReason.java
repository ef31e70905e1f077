package com.beldevo.apps;

/**
 * Why the playlist moves on: the user asked, or the track came to its end.
 */
public enum PlaylistAdvanceReason {
	/**
	 * Only MANUAL ignores repeat-one in Playlist.next.
	 */
	MANUAL,
	TRACK_COMPLETED
}
