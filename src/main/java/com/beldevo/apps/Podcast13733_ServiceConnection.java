package com.beldevo.apps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The list screen's connection to the playback service. Once bound, the list's playlist is synced
 * with the service's and the list and menu are refreshed.
 */
public class Podcast13733_ServiceConnection implements ServiceConnection {

	private final Podcast13733 activity;

	public Podcast13733_ServiceConnection(Podcast13733 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = ((AudioService.LocalBinder) binder).getService();
		activity.serviceBound = true;
		// Bound and not in progress are set together, before any refresh that reads them.
		activity.bindingInProgress = false;
		activity.syncPlaylistWithService(activity.playlist);
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		// The bind can complete before the list has an adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Redrawn only after the sync above, so the rows and menu reflect the playlist the service
		// holds.
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the reference and the bound flag are cleared; bindingInProgress stays as the
		// connect left it.
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
