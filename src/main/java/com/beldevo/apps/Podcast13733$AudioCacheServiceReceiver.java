/*
 * Reacts to the audio cache service's broadcasts for the list activity it was built with. Status
 * changes and a loaded cache file redraw the list. A finished or already-cached download whose
 * source URI is in the playlist starts playback at that item, but only when the download asked for
 * autoplay. Deletion of a playlist item's file and any non-empty error message are shown as
 * toasts. The activity registers it in onStart and unregisters it in onStop, and it reads and
 * writes the activity's package-private fields directly.
 */
package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast13733$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The activity whose playlist, services, list adapter and cache load task each broadcast acts
	 * on.
	 */
	final Podcast13733 activity;
	
	public Podcast13733$AudioCacheServiceReceiver(Podcast13733 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
    	if("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    		if(adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
    	} else if("com.beldevo.apps.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    		String fromUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
    		if(fromUri != null && fromUri.length() > 0) {
				// indexOf on the URI string gives -1 both when the item is not in the playlist and
				// when there is no playlist, so either case skips autoplay.
				int currentIndex = activity.playlist != null ? activity.playlist.indexOf(fromUri) : -1;
				if(currentIndex != -1) {
					// Autoplay is an attribute of the download intent for this item
					boolean autoplay = intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false);
					if(autoplay) {
			    		if(activity.audioService != null) {
			    			// The service gets the activity's playlist before the PLAY intent so
			    			// TRACK_INDEX refers to this list. When the service is not bound yet
			    			// this is skipped, and bindPlayerService below binds it.
			    			activity.audioService.setPlaylist(activity.playlist);
				    		activity.audioService.refreshPlaylist();
				    		activity.audioService.setUserAction(true);
			    		}
				    	// Start playlist playing at the item that was downloaded
			    		Intent i = new Intent("com.beldevo.apps.audio.action.PLAY", null, activity, AudioService.class);
			    		i.putExtra("com.beldevo.apps.extra.TRACK_INDEX", currentIndex);
			    		// Player type 2 is the same value that bindPlayerService and the play
			    		// button send.
			    		i.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);
			    		activity.startService(i);

			    		// Make sure the audio service is bound
			    		activity.bindPlayerService();
			    	}
				}
    		}
    	} else if("com.beldevo.apps.AudioCache.broadcast.DELETED".equals(action)) {
    		String fromUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
    		if(fromUri != null && fromUri.length() > 0 && activity.playlist != null && activity.playlist.indexOf(fromUri) != -1) {
				Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    		}
    	} else if("com.beldevo.apps.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
			// Only the load of this podcast's own cache file starts a CacheLoadTask; loads of
			// other files are ignored.
			if(fileName != null && fileName.equals("Podcast13733_cache.dat")) {
	    		// Replaces any earlier task reference without cancelling that task; onStop cancels
	    		// the one held here.
	    		activity.cacheLoadTask = new CacheLoadTask(activity);
	    		if(activity.cacheLoadTask != null) {
	    			activity.cacheLoadTask.execute();
	    		}
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
    	} else if("com.beldevo.apps.AudioCache.broadcast.CANCELLED".equals(action)) {
    	} else if("com.beldevo.apps.AudioCache.broadcast.ERROR".equals(action)) {
    		String error = intent.getStringExtra("com.beldevo.apps.extra.ERROR_MESSAGE");
    		if(error != null && error.length() > 0) {
    			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    		}
    	}
	}
	
}
