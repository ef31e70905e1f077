package com.beldevo.apps;

import android.os.Binder;

/**
 * Binder that hands bound clients the cache service itself.
 */
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	/**
	 * Clients get the service object itself and call it directly.
	 */
	public AudioCacheService getService() {
		return service;
	}
}
