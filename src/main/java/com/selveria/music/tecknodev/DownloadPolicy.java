package com.selveria.music.tecknodev;

import android.os.Environment;

final class DownloadPolicy {
	private DownloadPolicy() {
	}

	/** The cache folder lives in shared storage, so nothing is fetched or deleted while it is not mounted. */
	static boolean canDownload() {
		// A read-only mount counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
