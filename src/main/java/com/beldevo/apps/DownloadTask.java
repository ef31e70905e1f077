package com.beldevo.apps;

/**
 * One running download: reports its progress through the downloader and carries its cancel flag.
 */
public class DownloadTask {
	private static final long REPORT_INTERVAL_MS = 250;

	private final FileDownloader service;
	private final String uri;
	private long lastReport;
	/**
	 * Volatile so a cancel set on one thread is seen by the downloading one.
	 */
	volatile boolean cancelled;

	public DownloadTask(FileDownloader service, String uri) {
		this.service = service;
		this.uri = uri;
	}

	/**
	 * Sends at most one progress broadcast per interval, and always the final one.
	 */
	void progress(long bytes, long total, boolean last) {
		long now = System.currentTimeMillis();
		// E.g. calls at 0, 100 and 300 ms report at 0 and 300; the one at 100 is dropped.
		if (last || now - lastReport >= REPORT_INTERVAL_MS) {
			lastReport = now;
			service.sendProgress(uri, bytes, total);
		}
	}
}
