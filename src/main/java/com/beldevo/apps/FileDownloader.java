/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage (downloading, progress, downloaded, error, cancelled) as broadcasts carrying the
 * source URI. onHandleIntent reads the request extras and calls download, which resolves the
 * destination file, holds a Wi-Fi lock, and hands the connection to HttpTransfer with a fresh
 * DownloadTask. Cancel requests arrive through onStartCommand on the main thread, so the cancelled
 * flag, currentUri and worker are volatile fields shared between the two threads.
 */
package com.beldevo.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService{
	private volatile String currentUri = null;
	private volatile boolean cancelled = false;
	/**
	 * Replaced with a new DownloadTask for each download; cancel paths set its cancelled flag
	 * directly.
	 */
	volatile DownloadTask worker;

	public FileDownloader(){		
		super("FileDownloader");
	}
	
	private void sendCancelled(String fromUri){
		Intent localIntent = new Intent();
		localIntent.setAction("com.beldevo.apps.FileDownloader.broadcast.CANCELLED");
		localIntent.putExtra("com.beldevo.apps.extra.FROM_URI", fromUri);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(localIntent);
	}
	private void sendError(String fromUri, String message){
		Intent localIntent = new Intent();
		localIntent.setAction("com.beldevo.apps.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.beldevo.apps.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.beldevo.apps.extra.ERROR_MESSAGE", message);
		sendBroadcast(localIntent);
	}

	/**
	 * Progress and total bytes travel as long extras alongside the source URI.
	 */
	final void sendProgress(String fromUri, long progress, long total){
		Intent localIntent = new Intent();
		localIntent.setAction("com.beldevo.apps.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.beldevo.apps.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.beldevo.apps.extra.PROGRESS_BYTES", progress);
		localIntent.putExtra("com.beldevo.apps.extra.TOTAL_BYTES", total);
		sendBroadcast(localIntent);
	}

	
	/**
	 * Returns null when uri or path is null, or after an ERROR broadcast on IOException. Throws
	 * IllegalArgumentException when a directory is given and no filename can be guessed.
	 */
	private File download(String uri, String path, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite){
		if (uri == null || path == null)
			return null;
		
		File destFile = new File(path);
		// A directory path gets a filename guessed from the URI, e.g. a path naming a directory
		// plus a URI ending in song.mp3 gives that directory joined with the guessed name.
		if (destFile.isDirectory()){
			String filename = URLUtil.guessFileName(uri, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, filename);
		}
		if (!overwrite && destFile.exists()){
			return destFile; // no overwrite so return success if the file exists already.
		}

		
		WifiManager.WifiLock lock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try{
			if (lock != null){
				// Not reference counted, so the single release in the finally block frees it
				// however many acquires happened.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e){
					e.printStackTrace();
				}
			}
			
			String downloadingPath = destFile.getAbsolutePath();

			Intent localIntent = new Intent();
			localIntent.setAction("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADING");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
			localIntent.putExtra("com.beldevo.apps.extra.TO_PATH", downloadingPath);
			sendBroadcast(localIntent);

			worker = new DownloadTask(this, uri);
			try {
	            // Timeouts of 30 000 and 60 000 milliseconds are passed to HttpTransfer.
	            HttpURLConnection conn = HttpTransfer.openConnection(uri, acceptHeader, null, 30 * 1000, 60 * 1000);
			    if (conn != null){
				    // A rejected content type is thrown as FileNotFoundException, which the
				    // IOException handler below turns into an ERROR broadcast with that message.
				    if (unacceptableMimeTypes != null && HttpTransfer.isUnacceptableContentType(conn, unacceptableMimeTypes)){
				    	conn.disconnect();
				    	throw new FileNotFoundException("Unacceptable content-type.");
				    }
				    HttpTransfer.writeTo(conn, destFile, worker);
			    }
			} catch (IOException e) {
				e.printStackTrace();
				sendError(uri, e.getMessage());
				return null;
			}
		}finally{
			// Runs on every exit, including the early return after an error.
			if (lock != null && lock.isHeld()) lock.release();
		}

		return destFile;
	}

	@Override
	public void onDestroy(){
		// Raising both flags here lets a running transfer see the service being torn down.
		cancelled = true;
		if (worker != null)
			worker.cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent){
		// A cancel was handled in onStartCommand; its queued copy is no download.
		if ("com.beldevo.apps.FileDownloader.action.CANCEL".equals(intent.getAction())){
			return;
		}
		// Kept in a field so onStartCommand can match a cancel request against the running
		// download.
		currentUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
		String destPath = intent.getStringExtra("com.beldevo.apps.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.beldevo.apps.extra.ACCEPT_HEADER");
		ArrayList<String> rejectedTypes = intent.getStringArrayListExtra("com.beldevo.apps.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing OVERWRITE means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.beldevo.apps.extra.OVERWRITE", true);

		if (currentUri == null || destPath == null){
			sendError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File destFile = download(currentUri, destPath, acceptHeader, rejectedTypes, overwrite);
		// Cancellation is checked first, so a cancelled run reports CANCELLED even if download
		// returned a file.
		if (cancelled){
			sendCancelled(currentUri);
		}else if (destFile != null){
			boolean autoplay = intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false);
			String downloadedPath = destFile.getAbsolutePath();
			
			Intent localIntent = new Intent();
			localIntent.setAction("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.beldevo.apps.extra.FROM_URI", currentUri);
			localIntent.putExtra("com.beldevo.apps.extra.TO_PATH", downloadedPath);
			localIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", autoplay);
			sendBroadcast(localIntent);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.beldevo.apps.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
				// only cancel if no uri is given or it matches the current task.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))){
					cancelled = true;
					if (worker != null)
						worker.cancelled = true;
					sendCancelled(currentUri);
					// Stopping the service leads to onDestroy, which raises the same flags again.
					stopSelf();
				}
			}
		}
	    // Every intent, cancels included, is still handed to super, which queues it for
	    // onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
