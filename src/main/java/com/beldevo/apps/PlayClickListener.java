package com.beldevo.apps;

import android.view.View;

/**
 * The episode screen's play button: plays the episode in the chosen play mode.
 */
public class PlayClickListener implements View.OnClickListener {

	private final Podcast13733_Episode episode;

	public PlayClickListener(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View v) {
		// The play mode is read at click time, so a mode chosen later still applies.
		episode.startPlayback(episode.playMode);
	}
}
