package com.beldevo.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, String> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Answers null when every file is gone, else the error message.
	 */
	@Override
	protected String doInBackground(String... paths) {
		for (String path : paths) {
			File file = new File(path);
			// A file already gone counts as deleted.
			if (!file.delete() && file.exists()) {
				// Stops at the first failure; later paths are not tried.
				return "Unable to delete " + path;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String error) {
		if (error == null) {
			callback.deleted();
		} else {
			callback.failed(error);
		}
	}
}
