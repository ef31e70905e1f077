package com.beldevo.apps;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and says that the item's info couldn't be read.
 */
public class TrackInfoErrorRunnable implements Runnable {

	private final Podcast13733 activity;
	private final AudioItem item;

	public TrackInfoErrorRunnable(Podcast13733 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// The progress dialog is removed first, then the toast names the item by its title.
		activity.removeDialog(Podcast13733.DIALOG_PROGRESS_ID);
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.getTitle()), Toast.LENGTH_LONG).show();
	}
}
