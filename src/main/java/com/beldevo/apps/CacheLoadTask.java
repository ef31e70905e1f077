package com.beldevo.apps;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs after the list screen's cache is loaded: an entry marked downloaded whose file is gone
 * from the device is marked not downloaded, then the list is redrawn.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, Void> {

	private final Podcast13733 activity;

	public CacheLoadTask(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Read once; with no cache or playlist yet nothing is checked.
		AudioCacheService cache = activity.audioCacheService;
		Playlist playlist = activity.playlist;
		if (cache != null && playlist != null) {
			for (AudioItem item : playlist.getItems()) {
				// After a cancel onPostExecute isn't called, so the list isn't redrawn.
				if (isCancelled()) {
					break;
				}
				// Only entries marked downloaded are checked, and only their flag is cleared.
				if (cache.isCached(item.getUri()) && !activity.isDownloaded(item.getUri())) {
					cache.setDownloaded(item.getUri(), false);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
