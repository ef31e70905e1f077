/*
 * As a Runnable it can be posted to the UI thread, and the null check makes it do nothing before a
 * list adapter is set.
 */
package com.beldevo.apps;

import android.widget.BaseAdapter;

/**
 * Redraws the list screen's rows.
 */
public class UpdateRunnable implements Runnable {

	private final Podcast13733 activity;

	public UpdateRunnable(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
