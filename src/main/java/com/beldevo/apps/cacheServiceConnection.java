package com.beldevo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's connection to the audio cache service. Once bound, the screen's cache file
 * is selected and the episode's cache state, position and menu items are shown.
 */
public class cacheServiceConnection implements ServiceConnection {

	private final Podcast13733_Episode episode;

	public cacheServiceConnection(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.cacheService = ((AudioCacheBinder) binder).getService();
		episode.cacheServiceBound = true;
		episode.cacheServiceBinding = false;
		// The cache file is chosen before any state or position is read from it.
		episode.cacheService.selectFile("Podcast13733_cache.dat");
		// With no playlist or an index out of range, status and position are skipped; the menu is
		// still refreshed.
		if (episode.playlist != null && episode.playlist.isValidIndex(episode.trackIndex)) {
			episode.updateStatusFromCache(episode.getCurrentUri());
			episode.updateProgressFromCache(episode.getCurrentUri());
		}
		episode.updateMenuItems();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.cacheService = null;
		// cacheServiceBinding is left as the connect set it.
		episode.cacheServiceBound = false;
	}
}
