/*
 * Cancelling the dialog cancels any running lookup task with interruption and clears both the task
 * and the pending item, so nothing still points at the dropped lookup.
 */
package com.beldevo.apps;

import android.content.DialogInterface;

/**
 * Cancelling the track info progress dialog stops the lookup.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

	private final Podcast13733 activity;

	public ProgressCancelListener(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.currentTask != null) {
			activity.currentTask.cancel(true);
			activity.currentTask = null;
		}
		activity.gettingTrackInfoItem = null;
	}
}
