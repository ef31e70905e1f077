package com.beldevo.apps;

/**
 * Takes the tags read for an item and shows them in the list screen's track info dialog. Tags
 * that weren't read fall back to the item's own; when nothing could be read the error is shown.
 */
public class FileLoadCallback {

	final Podcast13733 activity;
	final AudioItem item;

	public FileLoadCallback(Podcast13733 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onLoaded(String[] tags) {
		// Cleared first so the task and pending item are gone on the error path too.
		activity.currentTask = null;
		activity.gettingTrackInfoItem = null;
		if (tags == null) {
			new TrackInfoErrorRunnable(activity, item).run();
			return;
		}
		// Tags by index: title, album, artist, year, then shoutcast info, which has no fallback.
		activity.trackInfoTitle = tags[0] != null ? tags[0] : item.getTitle();
		activity.trackInfoAlbum = tags[1] != null ? tags[1] : item.getAlbum();
		activity.trackInfoArtist = tags[2] != null ? tags[2] : item.getArtist();
		activity.trackInfoYear = tags[3] != null ? tags[3] : item.getYear();
		activity.trackInfoShoutcast = tags[4];
		activity.trackInfoDescription = item.getDescription();
		// The dialog opens scrolled to its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The progress dialog is removed before the info dialog is shown.
		activity.removeDialog(Podcast13733.DIALOG_PROGRESS_ID);
		activity.showDialog(Podcast13733.DIALOG_TRACK_INFO_ID);
	}
}
