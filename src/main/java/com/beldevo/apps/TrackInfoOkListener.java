/*
 * Clears the activity's flag before dismissing, and the cancel listener clears the same flag, so
 * both ways of closing the dialog leave the same state.
 */
package com.beldevo.apps;

import android.content.DialogInterface;

/**
 * OK closes the track info dialog.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

	private final Podcast13733 activity;

	public TrackInfoOkListener(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		dialog.dismiss();
	}
}
