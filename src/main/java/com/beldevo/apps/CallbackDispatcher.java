package com.beldevo.apps;

/**
 * Made by the list screen around its callback; it keeps nothing and calls nothing.
 */
public class CallbackDispatcher {

	/**
	 * The callback argument is ignored; no field holds it.
	 */
	public CallbackDispatcher(ActivityCallback callback) {
	}
}
