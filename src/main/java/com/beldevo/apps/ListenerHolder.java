package com.beldevo.apps;

import android.os.Handler;

/**
 * Holds a callback that, once posted to the handler, runs again every delayMillis until it is
 * removed from the handler.
 */
public class ListenerHolder {

	/**
	 * Created without a looper, so the holder must be built on a thread that has one.
	 */
	final Handler handler = new Handler();
	final long delayMillis = 500;
	boolean scheduled;
	final Runnable callback;

	public ListenerHolder(final Runnable listener) {
		callback = new Runnable() {
			@Override
			public void run() {
				listener.run();
				// Reposting itself after each run makes the callback repeat.
				handler.postDelayed(this, delayMillis);
			}
		};
	}
}
