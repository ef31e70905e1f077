package com.beldevo.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads an item's tags off the main thread for the track info dialog and hands them to its
 * callback: title, album, artist, year and the stream's name, null when they can't be read.
 */
public abstract class PlaybackTask<Params> extends AsyncTask<Params, Void, String[]> {

	private final FileLoadCallback callback;

	protected PlaybackTask(FileLoadCallback callback) {
		this.callback = callback;
	}

	/**
	 * The tags of a source that the retriever has been set to.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		try {
			// Callbacks read this order: title, album, artist, year, stream name. A tag the source
			// lacks is null.
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				null
			};
		} finally {
			// Released even when extracting throws.
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// This runs on the main thread. tags is null when the source could not be read.
		callback.onLoaded(tags);
	}
}
