package com.beldevo.apps;

import android.widget.SeekBar;

/**
 * Dragging the episode screen's seek bar moves the playing track there and keeps the position in
 * the cache for the next play.
 */
public class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	private final Podcast13733_Episode episode;

	public seekBarChangeListener(Podcast13733_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user act; progress set from code neither seeks nor stores.
		if (fromUser) {
			// Seeks only when this screen's track is the one playing; otherwise the stored
			// position serves the next play.
			if (episode.isCurrentPlayingTrack()) {
				episode.audioService.seekTo(progress);
			}
			// Without a bound cache the position isn't kept.
			if (episode.cacheService != null) {
				episode.cacheService.setProgress(episode.getCurrentUri(), progress);
			}
			// progress is in milliseconds, so 30000 shows as 0:30.
			episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
