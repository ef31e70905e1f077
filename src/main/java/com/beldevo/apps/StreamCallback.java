package com.beldevo.apps;

/**
 * Takes the name read from a live stream for the track info dialog.
 */
public class StreamCallback extends FileLoadCallback {

	/**
	 * Behaves exactly as FileLoadCallback; only the type differs.
	 */
	public StreamCallback(Podcast13733 activity, AudioItem item) {
		super(activity, item);
	}
}
