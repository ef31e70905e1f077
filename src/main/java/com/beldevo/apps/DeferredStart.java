/*
 * Holds an activity and an intent, so starting that activity can be passed around as a Runnable
 * and run later.
 */
package com.beldevo.apps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
public class DeferredStart implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public DeferredStart(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
