/*
 * Reads the tags of an asset through its file descriptor in the background and hands them, or null
 * on failure, to the callback.
 */
package com.beldevo.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file in the app's assets.
 */
public class LoadTaskWithAsset extends PlaybackTask<AssetFileDescriptor> {

	public LoadTaskWithAsset(FileLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's own bytes within the shared file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		} catch (RuntimeException e) {
			e.printStackTrace();
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}
}
