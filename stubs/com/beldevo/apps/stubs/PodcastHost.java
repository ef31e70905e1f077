package com.beldevo.apps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the podcast's own web host, which can't be had here: serves the feed and the
 * episode files that a folder holds, on 127.0.0.1 and a free port. The app reaches it as its
 * HTTP proxy (http.proxyHost/http.proxyPort), so the host part of a request is ignored and only
 * its path is looked up in the folder; a missing file answers 404.
 */
public class PodcastHost {
	private final File folder;
	private volatile long chunkDelayMillis;
	private HttpServer server;
	private ExecutorService executor;

	public PodcastHost(File folder) {
		this.folder = folder;
	}

	/**
	 * Waits this long after each 8 KB of a body, so a test can cancel a running download.
	 */
	public PodcastHost setChunkDelay(long millis) {
		chunkDelayMillis = millis;
		return this;
	}

	public PodcastHost start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			// A proxied request line carries an absolute address: its path is all that counts
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path == null ? "" : path);
			if(!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getName();
			String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".mp3") ? "audio/mpeg"
					: name.endsWith(".html") ? "text/html" : "application/octet-stream";
			exchange.getResponseHeaders().set("Content-Type", type);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, head ? -1 : file.length());
			if(head) {
				return;
			}
			try(InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					out.flush();
					if(chunkDelayMillis > 0) {
						Thread.sleep(chunkDelayMillis);
					}
				}
			}
		} catch(IOException | InterruptedException e) {
			// The client went away or the host is stopping
		} finally {
			exchange.close();
		}
	}
}
