/*
 * Turns the current playlist into list rows with each item's title, date and cache state. Swapping
 * the playlist or the cache service redraws the list, and the row of the playing track shows a
 * playing label instead of its cache state.
 */
package com.beldevo.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows the playlist's items in the list, each with its title, date and cache state. The row of
 * the track that plays shows that instead of its cache state.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Context context;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private NameResolver nameResolver;

	public PlaylistAdapter(Context context, Playlist playlist, AudioCacheService cacheService) {
		this.context = context;
		this.playlist = playlist;
		this.cacheService = cacheService;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheService(AudioCacheService cacheService) {
		this.cacheService = cacheService;
		notifyDataSetChanged();
	}

	public void setNameResolver(NameResolver nameResolver) {
		this.nameResolver = nameResolver;
	}

	@Override
	public int getCount() {
		// With no playlist the list is empty.
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is used as it is; every text is set again below, so no old value
		// survives.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.item_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.item_date)).setText(item.getDate());
		// Without a bound cache service every row reads as not cached.
		CacheState state = cacheService != null ? cacheService.getState(item.getUri()) : CacheState.NONE;
		// Only the current track while the player state is Playing gets the label; a paused
		// current track shows its cache state.
		if (playlist.isCurrentIndex(position) && playlist.getPlayerState() == PlayerState.Playing) {
			state = CacheState.PLAYING;
		}
		((TextView) row.findViewById(R.id.item_state)).setText(state.getLabel(context));
		return row;
	}
}
