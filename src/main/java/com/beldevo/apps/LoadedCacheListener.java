package com.beldevo.apps;

/**
 * Broadcasts the state changes of a cache that the loader brought in.
 */
public class LoadedCacheListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStateChanged(String uri, CacheState state) {
		// Each state change becomes a broadcast from the service that owns the receiver.
		receiver.service.broadcastStatusChange(uri, state);
	}
}
