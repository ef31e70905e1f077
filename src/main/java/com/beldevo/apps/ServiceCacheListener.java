package com.beldevo.apps;

/**
 * Broadcasts the state changes of the cache the service made itself.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStateChanged(String uri, CacheState state) {
		// Every state change of this cache goes out as a status broadcast.
		service.broadcastStatusChange(uri, state);
	}
}
