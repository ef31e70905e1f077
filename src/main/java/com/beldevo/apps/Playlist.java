package com.beldevo.apps;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current track, its playback modes and the player state
 * that the audio service writes into it. The name is the folder the builder was given.
 */
public class Playlist {

	private final String name;
	private final String folder;
	private final String type;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. clearItems resets the index to it.
	 */
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlaylistOrderMode orderMode = PlaylistOrderMode.MANUAL;
	private PlayerState playerState = PlayerState.Stopped;

	public Playlist(String name, String folder, String type) {
		this.name = name;
		this.folder = folder;
		this.type = type;
	}

	/**
	 * True when the activity's own track types list a podcast feed, which the playlist manager
	 * expands into episodes.
	 */
	public static boolean isExpandable(Context activity) {
		Resources res = activity.getResources();
		// The array is named after the activity's simple class name. For example, Podcast13733
		// looks up Podcast13733_track_types. An id of 0 means the array does not exist.
		int id = res.getIdentifier(activity.getClass().getSimpleName() + "_track_types", "array", activity.getPackageName());
		if (id != 0) {
			for (String trackType : res.getStringArray(id)) {
				if ("podcast".equals(trackType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called before the list screen matches its playlist with the player's; it does nothing.
	 */
	public static void beginSync() {
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}

	public String getType() {
		return type;
	}

	/**
	 * This is the live list, not a copy. A caller that changes it must keep currentIndex in range.
	 */
	public List<AudioItem> getItems() {
		return items;
	}

	public void addItem(AudioItem item) {
		items.add(item);
	}

	public void clearItems() {
		items.clear();
		currentIndex = -1;
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getLocation() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// There is no range check. An out-of-range index makes getCurrentItem return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(String location) {
		for (int i = 0; i < items.size(); i++) {
			// The first item with an equal location wins, so later duplicates are never found.
			if (items.get(i).getLocation().equals(location)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(AudioItem item) {
		return item != null ? indexOf(item.getLocation()) : -1;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public void setOrderMode(PlaylistOrderMode orderMode) {
		this.orderMode = orderMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/**
	 * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
	 * only ALL_TRACKS wraps to the first. Returns false when the index can't move.
	 */
	public boolean next(PlaylistAdvanceReason reason) {
		// MANUAL skips repeat-one, so the next button still moves on.
		if (reason != PlaylistAdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
			// The track stays the same. The result is true only when the current index is valid.
			return isValidIndex(currentIndex);
		}
		// For example, with 3 items, index 2 wraps to 0 under ALL_TRACKS and otherwise returns
		// false with the index unchanged. Index -1 moves to 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track; before the first only ALL_TRACKS wraps to the last.
	 */
	public boolean previous() {
		// From index 0 or -1, ALL_TRACKS wraps to the last item; for example, 3 items give index
		// 2.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	public boolean isSameName(Playlist other) {
		// A null name never matches, not even another null name.
		return other != null && name != null && name.equals(other.name);
	}

	/**
	 * True when the other playlist needs no matching: same name, size and current track.
	 */
	public boolean matches(Playlist other) {
		// Items are not compared one by one, only the count.
		return isSameName(other) && items.size() == other.items.size() && currentIndex == other.currentIndex;
	}
}
