package com.beldevo.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Service that reads a cache from the app's files and reports LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same name goes back in the broadcast so listeners can tell which cache it is about.
		String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
		Intent localIntent = new Intent("com.beldevo.apps.AudioCacheLoader.broadcast.LOADED");

		// A missing file (nothing saved yet) is reported as an error like any other.
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				localIntent.putExtra("com.beldevo.apps.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
			} finally {
				// Closing in finally releases the file even when reading fails.
				in.close();
			}
		} catch (IOException e) {
			// Any read failure, a truncated file included, sends ERROR with no cache extra.
			localIntent.setAction("com.beldevo.apps.AudioCacheLoader.broadcast.ERROR");
		}

		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.beldevo.apps.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}
}
