package com.beldevo.apps;

import android.widget.ScrollView;

/**
 * Scrolls the track info text back to where it was before the screen was recreated.
 */
public class ScrollRunnable implements Runnable {

	private final Podcast13733 activity;
	private final ScrollView scrollView;

	public ScrollRunnable(Podcast13733 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Reads the offset when it runs, not when built, so the latest saved value applies.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
