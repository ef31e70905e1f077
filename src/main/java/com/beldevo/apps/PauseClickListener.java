/*
 * Passes a click on the episode screen's pause button on to that screen, which pauses playback.
 */
package com.beldevo.apps;

import android.view.View;

/**
 * The episode screen's pause button.
 */
public class PauseClickListener implements View.OnClickListener {

	private final Podcast13733_Episode episode;

	public PauseClickListener(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View v) {
		episode.pausePlayback();
	}
}
