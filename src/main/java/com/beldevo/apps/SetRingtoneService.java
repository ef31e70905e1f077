/*
 * Handles each intent on the IntentService worker thread. It reads the item and sound type from
 * extras and picks the public folder and media store flag for that type. It then copies the audio
 * into shared storage, registers it and makes it the default. The outcome is always broadcast as
 * the prefix plus RINGTONE_SET or ERROR, so a caller also learns of failure.
 */
package com.beldevo.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's sound to the public ringtone, notification or alarm folder and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and result action is this prefix plus a suffix.
	 */
	private static final String PREFIX = "com.beldevo.apps.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays ERROR unless a uri comes back and the default is set; any exception, such as a
		// null item, leaves it too.
		String result = "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			// A missing extra means ringtone, and any type other than alarm or notification also
			// takes the ringtone branch.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String location = item.getLocation();
			// The name is the text after the last slash, so "sounds/bell.mp3" gives "bell.mp3";
			// with no slash, lastIndexOf is -1 and the whole location is kept.
			String name = location.substring(location.lastIndexOf('/') + 1);
			String folder;
			String kind;
			if(type == RingtoneManager.TYPE_ALARM) {
				folder = Environment.DIRECTORY_ALARMS;
				kind = MediaStore.Audio.AudioColumns.IS_ALARM;
			} else if(type == RingtoneManager.TYPE_NOTIFICATION) {
				folder = Environment.DIRECTORY_NOTIFICATIONS;
				kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			} else {
				folder = Environment.DIRECTORY_RINGTONES;
				kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(kind, true);
			// A device file is read from its path, anything else from the playlist's folder in the assets
			Uri uri;
			InputStream in;
			if(item.isExternal()) {
				in = new FileInputStream(location);
			} else {
				in = getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + location);
			}
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the media store writes the public folder: the sound goes through its uri
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(folder);
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
			} finally {
				// The input is closed even when the copy or the insert throws; copy closes the
				// output itself.
				in.close();
			}
			// insert can return null, and then no default is set and the broadcast reports ERROR.
			if(uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch(Exception e) {
			Log.w("SetRingtoneService", "Unable to set the sound", e);
		}
		Intent done = new Intent(PREFIX + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1 and always closes the output, but leaves
	 * the input for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
