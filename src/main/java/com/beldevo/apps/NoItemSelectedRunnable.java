package com.beldevo.apps;

import android.widget.Toast;

/**
 * Closes the track info progress dialog when no item was chosen.
 */
public class NoItemSelectedRunnable implements Runnable {

	private final Podcast13733 activity;

	public NoItemSelectedRunnable(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The dialog is removed so it does not stay open when there is nothing to load.
		activity.removeDialog(Podcast13733.DIALOG_PROGRESS_ID);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
