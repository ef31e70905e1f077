package com.beldevo.apps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the downloader: open a connection, check its content type, copy its body to a file.
 */
public class HttpTransfer {
	/**
	 * After this many followed redirects a further 3xx answer is not followed, so it fails the 2xx
	 * check below and throws.
	 */
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Returns a connected connection with a 2xx answer. Redirects between http and https, which
	 * HttpURLConnection does not follow itself, are followed here. The third parameter is unused.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String unused, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URL url = new URL(uri);
		for (int hops = 0; ; hops++) {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (acceptHeader != null) {
				conn.setRequestProperty("Accept", acceptHeader);
			}
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			// HttpURLConnection follows same-protocol redirects itself, so a 3xx that reaches the
			// check below switches between http and https.
			conn.setInstanceFollowRedirects(true);

			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null && hops < MAX_REDIRECTS) {
				conn.disconnect();
				// The Location is resolved against the current URL, so relative locations work
				// too.
				url = new URL(url, location);
				continue;
			}
			// A 3xx without a Location header also ends here and throws.
			if (code < 200 || code >= 300) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}
			return conn;
		}
	}

	/**
	 * Compares the content type without its parameters (after ';').
	 */
	public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<?> types) {
		String type = conn.getContentType();
		// With no content type header the answer counts as acceptable.
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		// The entries in types must be lower case. For example, "Text/HTML; charset=UTF-8" is
		// looked up as "text/html".
		return types.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Copies the body to the file until done or cancelled. A file left incomplete is deleted, since
	 * the downloader takes an existing file as already downloaded.
	 */
	public static void writeTo(HttpURLConnection conn, File file, DownloadTask task) throws IOException {
		// This is -1 when the server sends no length; progress gets it as it is.
		long total = conn.getContentLengthLong();
		long bytes = 0;
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			// Cancellation is checked before each read, so it takes effect after the current chunk
			// at most.
			while (!task.cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				bytes += count;
				task.progress(bytes, total, false);
			}
			// This stays false when a read or write throws, so the finally block deletes the
			// partial file.
			complete = !task.cancelled;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			conn.disconnect();
			// The file is deleted only after its stream is closed.
			if (!complete) {
				file.delete();
			}
		}
		// The final progress call with done set to true is made only after a complete copy, never
		// on an exception.
		if (complete) {
			task.progress(bytes, total, true);
		}
	}
}
