/*
 * Each run flips the current time view between visible and invisible, so repeated runs make it
 * blink; it does nothing while the view field is null.
 */
package com.beldevo.apps;

import android.view.View;

/**
 * Blinks the episode screen's current time while playback is paused.
 */
public class progressCallback implements Runnable {

	private final Podcast13733_Episode episode;

	public progressCallback(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.currentTimeText != null) {
			boolean visible = episode.currentTimeText.getVisibility() == View.VISIBLE;
			episode.currentTimeText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
