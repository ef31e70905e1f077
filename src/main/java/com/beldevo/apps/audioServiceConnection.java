package com.beldevo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's connection to the playback service. Once bound, the seek bar and the
 * go-to-current menu item are refreshed.
 */
public class audioServiceConnection implements ServiceConnection {

	private final Podcast13733_Episode episode;

	public audioServiceConnection(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.audioService = ((AudioService.LocalBinder) binder).getService();
		episode.audioServiceBound = true;
		// The fields are set first, so the refreshes that follow see a bound service.
		episode.audioServiceBinding = false;
		episode.updateSeekBar();
		episode.updateGotoMenuItem();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the reference and bound flag are cleared; audioServiceBinding stays as the connect
		// left it.
		episode.audioService = null;
		episode.audioServiceBound = false;
	}
}
