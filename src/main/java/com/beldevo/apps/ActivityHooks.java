package com.beldevo.apps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks the screens call. This app needs none but the deferred start, which runs what
 * it is given at once.
 */
public class ActivityHooks {

	/**
	 * Every hook but runDeferred does nothing, so screens may call them in any order.
	 */
	public static void onCreate(Activity activity) {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	/**
	 * Runs the runnable at once on the caller's thread; nothing is queued.
	 */
	public static void runDeferred(Activity activity, Runnable runnable) {
		runnable.run();
	}
}
