package com.beldevo.apps;

/**
 * Where an audio item's location points: a remote file, a live stream, an asset or a device file.
 */
public enum LocationType {
	REMOTE,
	LIVE_STREAM,
	ASSET,
	EXTERNAL;

	/**
	 * Only LIVE_STREAM counts. A remote file is not a live stream.
	 */
	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
