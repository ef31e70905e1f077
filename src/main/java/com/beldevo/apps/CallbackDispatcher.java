package com.beldevo.apps;

/**
 * Dispatches callbacks to the list screen.
 */
public class CallbackDispatcher {

	public CallbackDispatcher(ActivityCallback callback) {
	}
}
