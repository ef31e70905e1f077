/*
 * Opens the stream address only to read its response headers, and reports the announced name in
 * the last of the five tag slots.
 */
package com.beldevo.apps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the name that a live stream's server announces (its icy-name header).
 */
public class LoadTaskStream extends PlaybackTask<String> {

	public LoadTaskStream(StreamCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(String... locations) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(locations[0]).openConnection();
			conn.setRequestProperty("Icy-MetaData", "1");
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			try {
				// This sends the request and waits for the headers; the body is never read, and a
				// missing header leaves the name null.
				conn.getResponseCode();
				return new String[] { null, null, null, null, conn.getHeaderField("icy-name") };
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
