package com.beldevo.apps;

/**
 * Takes the outcome of deleting a cached file back to the cache service.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void deleted() {
		// Flag first, then state, then the deleted broadcast.
		service.setDownloaded(uri, false);
		service.setState(uri, CacheState.READY);
		service.broadcastDeleted(uri, path);
	}

	void failed(String message) {
		// On failure the entry is left as it was.
		service.broadcastErrorMessage(path, message);
	}
}
