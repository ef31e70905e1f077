package com.beldevo.apps;

import android.content.Context;

/**
 * State of one cached audio file. The names travel in STATUS_CHANGE broadcasts and in the cache file.
 */
public enum CacheState {
	/**
	 * Stored by name: renaming or removing a constant makes older cache files fail to load.
	 */
	NONE(R.string.state_none),
	QUEUED(R.string.state_queued),
	DOWNLOADING(R.string.state_downloading),
	DOWNLOADED(R.string.state_downloaded),
	CANCELLED(R.string.state_cancelled),
	ERROR(R.string.state_error),
	READY(R.string.state_ready),
	PLAYING(R.string.state_playing),
	PAUSED(R.string.state_paused),
	STOPPED(R.string.state_stopped),
	STREAMING(R.string.state_streaming);

	private final int label;

	CacheState(int label) {
		this.label = label;
	}

	/**
	 * Looked up on each call, in the context's locale.
	 */
	public String getLabel(Context context) {
		return context.getString(label);
	}
}
