/*
 * Clearing the flag on cancel leaves the same state as the OK button, so a dialog closed with back
 * is not counted as still showing.
 */
package com.beldevo.apps;

import android.content.DialogInterface;

/**
 * Back closes the track info dialog.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Podcast13733 activity;

	public TrackInfoCancelListener(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
