package com.beldevo.apps;

/**
 * Made by the list screen for its dispatcher; it keeps nothing.
 */
public class ActivityCallback {

	/**
	 * The activity argument is ignored; no field holds it.
	 */
	public ActivityCallback(Podcast13733 activity) {
	}
}
