/*
 * Relays the audio service's playback broadcasts to the list activity, but only while the
 * activity's playlist has the same name as the service's, so broadcasts about another playlist are
 * dropped. State changes redraw the list, position changes move the seek bar and time text, and
 * error messages replace the track title.
 */
package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast13733$AudioServiceReceiver extends BroadcastReceiver {
	
	
	final Podcast13733 activity;
	
	public Podcast13733$AudioServiceReceiver(Podcast13733 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Only respond to broadcasts when this activity's playlist is the one being played
		if(activity.isCurrentPlaylistPlaying()) {
			if("com.beldevo.apps.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.beldevo.apps.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
			    	// A missing extra reads as 0 and moves the bar to the start; the same value is
			    	// formatted for the time label, so the bar and label stay in step.
			    	int seekPosition = intent.getIntExtra("com.beldevo.apps.extra.SEEK_POSITION", 0);
			    	activity.seekBar.setProgress(seekPosition);
			    	activity.setTimeCurrentText(TimeFormatter.formatTime(seekPosition));
		    	}
		    } else if("com.beldevo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    } else if("com.beldevo.apps.broadcast.TRACK_CHANGED".equals(action)) {
		    } else if("com.beldevo.apps.broadcast.ERROR".equals(action)) {
		    	String errorMessage = intent.getStringExtra("com.beldevo.apps.extra.ERROR_MESSAGE");
		    	// setTrackTitle also stores the text in statusText, so the error survives activity
		    	// recreation.
		    	if(errorMessage != null) {
		    		activity.setTrackTitle(errorMessage);
		    	}
		    }
		}
	}
	
}
