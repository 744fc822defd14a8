/*
 * Records a finished download in a cache file and writes that file back. It uses the map
 * registered under that name if there is one, otherwise an unregistered map read from the file, or
 * an empty one when the file is missing. The broadcast stays ERROR unless the whole update and
 * write succeed, and KEY is added either way.
 */
package com.selveria.music.tecknodev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY stored at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one the service uses now, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showWorkingNotification(this);
		String filename = intent.getStringExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.music.app.extra.KEY");
		String path = intent.getStringExtra("com.example.music.app.extra.PATH");
		Intent broadcast = new Intent("com.example.music.app.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			// A fresh map has no listeners, so the status set below reaches only the file.
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						cacheMap.read(in);
					}
				}
			}
			// setPath keeps any former path as the alternate before the item is marked cached and
			// DOWNLOADED.
			cacheMap.setPath(key, path);
			cacheMap.setFlag(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.write(out);
			}
			broadcast = new Intent("com.example.music.app.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.example.music.app.extra.PATH", path);
			broadcast.putExtra("com.example.music.app.extra.AUTOPLAY",
				intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false));
			// The cast selects putExtra's Parcelable overload.
			broadcast.putExtra("com.example.music.app.extra.AUTOPLAY_INTENT",
				(Parcelable) intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT"));
		} catch (IOException | IllegalArgumentException e) {
			// reported as ERROR
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.music.app.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
