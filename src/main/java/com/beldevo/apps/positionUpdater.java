package com.beldevo.apps;

/**
 * Moves the episode screen's seek bar along with playback.
 */
public class positionUpdater implements Runnable {

	private final Podcast13733_Episode episode;

	public positionUpdater(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		// Each run refreshes once; repeating is up to whoever posts it.
		episode.updateSeekBar();
	}
}
