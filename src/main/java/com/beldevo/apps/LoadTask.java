/*
 * Reads the tags of a device path or remote address on a background thread and hands them to the
 * callback, or null when the retriever rejects the source.
 */
package com.beldevo.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or device file.
 */
public class LoadTask extends PlaybackTask<String> {

	public LoadTask(FileLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(String... locations) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A leading slash marks a device path; anything else is passed as a URI with an empty
			// request header map.
			if (locations[0].startsWith("/")) {
				retriever.setDataSource(locations[0]);
			} else {
				retriever.setDataSource(locations[0], new HashMap<String, String>());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}
}
