/*
 * Writes the audio cache carried in the intent to a private app file, in AudioCacheMap's cache
 * file format, on the IntentService worker thread. It then broadcasts SAVED or ERROR with the same
 * file name, so a receiver can tell which save replied; AudioCacheLoader reads that file back.
 */
package com.beldevo.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service that writes the cache it is given to the app's files and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.beldevo.apps.extra.AUDIO_CACHE");
		String action = "com.beldevo.apps.AudioCacheSaver.broadcast.SAVED";

		try {
			// MODE_PRIVATE replaces any earlier file of that name with this map's entries.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write only changes the action; the file name is still sent.
			action = "com.beldevo.apps.AudioCacheSaver.broadcast.ERROR";
		}

		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.beldevo.apps.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}
}
