/*
 * Collects a folder, type, modes and items, then copies them into a new Playlist whose name and
 * folder are both the folder. loadTracks fills the items from string arrays named after the
 * activity's class.
 */
package com.beldevo.apps;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist step by step. The folder also names the playlist.
 */
public class PlaylistBuilder {

	private String folder;
	private String type;
	private PlaylistOrderMode orderMode = PlaylistOrderMode.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public PlaylistBuilder setType(String type) {
		this.type = type;
		return this;
	}

	public PlaylistBuilder setOrderMode(PlaylistOrderMode orderMode) {
		this.orderMode = orderMode;
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Adds the tracks of the activity's own arrays (files, titles, descriptions, types). Podcast
	 * feeds are left to the playlist manager to expand.
	 */
	public PlaylistBuilder loadTracks(Context activity) {
		String[] files = getArray(activity, "_track_files");
		String[] titles = getArray(activity, "_track_titles");
		String[] descriptions = getArray(activity, "_track_descriptions");
		String[] types = getArray(activity, "_track_types");
		// The file array sets the count; shorter title, description or type arrays give empty
		// strings, and an entry typed podcast is skipped.
		for (int i = 0; i < files.length; i++) {
			String trackType = i < types.length ? types[i] : "";
			if (!"podcast".equals(trackType)) {
				items.add(AudioItem.fromTrack(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", trackType));
			}
		}
		return this;
	}

	private static String[] getArray(Context activity, String suffix) {
		Resources res = activity.getResources();
		// For an activity class named Podcast13733 and the suffix _track_files this looks up the
		// array Podcast13733_track_files; 0 means no such array, giving an empty one.
		int id = res.getIdentifier(activity.getClass().getSimpleName() + suffix, "array", activity.getPackageName());
		return id != 0 ? res.getStringArray(id) : new String[0];
	}

	public Playlist build() {
		Playlist playlist = new Playlist(folder, folder, type);
		// The builder keeps its items, so a second build yields another playlist holding the same
		// item objects, and a second loadTracks adds them all again.
		for (AudioItem item : items) {
			playlist.addItem(item);
		}
		playlist.setOrderMode(orderMode);
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}
}
