/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist is taken from the manager's static slot and given repeat OFF and the activity's shuffle
 * mode. It is then synced with the audio service, shown in the list, and handed to the service if
 * that service was idle or playing a playlist of the same name. A failed load falls back to
 * expanding, and the end of an expansion, finished or failed, hides the refresh spinner. Only the
 * loaded path saves the playlist again, because expandPlaylist already asks the manager to save
 * after expanding.
 */
package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13733$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Podcast13733 activity;
	
	public Podcast13733$PlaylistManagerReceiver(Podcast13733 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
    	if("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		// Hand the new playlist to the service only when the service has no playlist or one with the same name
    		boolean startPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameName(activity.playlist));
    		
    		RepeatMode defaultRepeatMode = RepeatMode.OFF;
    		
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// getPlaylist reads the manager's static slot. startPlaying above was computed against
			// the playlist still shown, before this branch replaces it.
			Playlist playlist = Podcast13733_PlaylistManager.getPlaylist();
			if(playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(defaultRepeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
	    		
	    		// Sync the playlist with the player service before updating the adapter
				activity.syncPlaylistWithService(activity.playlist);

				// syncPlaylistWithService has already handed the playlist to a bound service; the
				// startPlaying block below repeats setPlaylist and refreshPlaylist.
				activity.updateListView(activity.getListView());
				// Writes the freshly loaded list back through the manager, which also puts it into
				// the manager's static slot.
				activity.savePlaylist();
    			if(startPlaying) {
    				activity.audioService.setPlaylist(activity.playlist);
	    			activity.audioService.refreshPlaylist();
    			}
				// Rebuilds the options menu so the go-to-current-track item and the refresh item
				// reflect the new playlist.
				activity.invalidateOptionsMenu();
			}
    	} else if("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// When no saved playlist is usable, the activity builds it from resources instead;
    		// that request ends in PLAYLIST_EXPANDED or ERROR here.
    		activity.expandPlaylist();
    	} else if("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// Hand the new playlist to the service only when the service has no playlist or one with the same name
    		boolean startPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameName(activity.playlist));
    		
    		RepeatMode defaultRepeatMode = RepeatMode.OFF;
    		
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Podcast13733_PlaylistManager.getPlaylist();
			if(playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(defaultRepeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
	    		
	    		// Sync the playlist with the player service before updating the adapter
				activity.syncPlaylistWithService(activity.playlist);

				activity.updateListView(activity.getListView());
    			if(startPlaying) {
    				activity.audioService.setPlaylist(activity.playlist);
	    			activity.audioService.refreshPlaylist();
    			}
				activity.invalidateOptionsMenu();
			}
			// Runs even when getPlaylist returned null, so the spinner does not stay up after an
			// expansion ends.
			activity.hideRefreshProgress();
    	} else if("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    	} else if("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String statusString = intent.getStringExtra("com.beldevo.apps.PlaylistManager.extra.STATUS");
    		if(statusString != null) {
    			// valueOf throws IllegalArgumentException for a status string that names no
    			// PlaylistStatus constant.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
    			switch(status) {
        			// Only an expansion failure hides the spinner; every other error status is
        			// ignored here.
        			case ERROR_EXPANDING: {
        				activity.hideRefreshProgress();
        				break;
        			}
        			default:
        				break;
        		}
    		}
    	}
	}
	
}
