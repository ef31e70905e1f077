package com.beldevo.apps;

/**
 * Replaces the episode screen's "deleted" message with the file's cache state.
 */
public class statusResetRunnable implements Runnable {

	private final Podcast13733_Episode.AudioCacheServiceReceiver receiver;

	public statusResetRunnable(Podcast13733_Episode.AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		// Reads the current uri when it runs, so it shows the state of whatever track the screen
		// has by then.
		receiver.episode.updateStatusFromCache(receiver.episode.getCurrentUri());
	}
}
