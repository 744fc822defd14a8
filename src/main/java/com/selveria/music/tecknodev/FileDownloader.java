/*
 * Streams a URL to a file on the service's worker thread. It announces DOWNLOADING first, then
 * DOWNLOADED or ERROR, with PROGRESS in between when the length is known. Every result is built
 * from the start intent's extras, so receivers get back whatever the starter put in. An existing
 * file that may not be overwritten, a bad HTTP code or an unacceptable content type ends as ERROR
 * before any byte is written.
 */
package com.selveria.music.tecknodev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread and reports DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR; each result echoes what the cache service needs to tell whose download it was.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
		File file = new File(toPath);
		// Set only once the checks have passed, so a file refused for existing without OVERWRITE
		// is never deleted by the catch below.
		boolean written = false;
		send(result(intent, "DOWNLOADING"));
		try {
			if (file.exists() && !intent.getBooleanExtra("com.example.music.app.extra.OVERWRITE", false))
				throw new IOException(toPath + " exists");
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.example.music.app.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// Any non-2xx code fails: 404 gives 4, and the -1 of an unreadable response gives
				// 0.
				if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra("com.example.music.app.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off before matching, so audio/mpeg; charset=x is checked as
			// audio/mpeg.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type + " for " + fromUri);
			long totalBytes = connection.getContentLengthLong();
			written = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long shownPercent = -1;
				for (int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// at most one PROGRESS a whole percent
					long percent = totalBytes > 0 ? bytes * 100 / totalBytes : -1;
					if (percent != shownPercent) {
						shownPercent = percent;
						send(result(intent, "PROGRESS")
							.putExtra("com.example.music.app.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.example.music.app.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			send(result(intent, "DOWNLOADED"));
		} catch (IOException e) {
			if (written) file.delete();
			// String.valueOf turns a missing message into the text null.
			send(result(intent, "ERROR").putExtra("com.example.music.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
	}

	private static Intent result(Intent start, String what) {
		// the start's extras come back whole: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT
		Intent intent = new Intent("com.example.music.app.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtras(start);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
