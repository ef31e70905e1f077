package com.beldevo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to the audio cache service. Once bound, the screen's cache file
 * is selected and the list shows the cache states.
 */
public class Podcast13733_CacheConnection implements ServiceConnection {

	private final Podcast13733 activity;

	public Podcast13733_CacheConnection(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = ((AudioCacheBinder) binder).getService();
		// Bound and no longer binding. The screen reads these flags.
		activity.audioCacheBound = true;
		activity.audioCacheBinding = false;
		// Selected before the adapter gets the service, so the redraw reads this screen's cache
		// file.
		activity.audioCacheService.selectFile("Podcast13733_cache.dat");
		PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		// With no adapter yet there is no list to refresh.
		if (adapter != null) {
			adapter.setCacheService(activity.audioCacheService);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the connection is lost. The binding flag is left as it is.
		activity.audioCacheService = null;
		activity.audioCacheBound = false;
	}
}
