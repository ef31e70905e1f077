package com.beldevo.apps;

/**
 * A callback that holds the list screen.
 */
public class ActivityCallback {

	public ActivityCallback(Podcast13733 activity) {
	}
}
