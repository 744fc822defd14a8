package com.selveria.music.tecknodev;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread, then reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback may be null.
		if (callback != null) callback.onDeleteResult(success);
	}
}
