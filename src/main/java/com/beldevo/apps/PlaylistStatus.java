package com.beldevo.apps;

/**
 * Status of the playlist manager's last request. The names travel in its ERROR broadcasts.
 */
public enum PlaylistStatus {
	NONE,
	LOADING,
	LOADED,
	NOT_LOADED,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	/**
	 * The ERROR_ names are the ones fail sends in the status extra.
	 */
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING
}
