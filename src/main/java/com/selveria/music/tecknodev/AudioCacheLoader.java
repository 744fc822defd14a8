package com.selveria.music.tecknodev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into the map registered under that name, creating and registering
 * one when there is none. Each result echoes MERGE_AND_DELETE, with which a merge is asked for.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		// A missing file is reported as FILE_NOT_FOUND and no map is registered.
		if (file.exists()) {
			// A map already registered under the name is read into, so its items stay and the
			// file's items replace those with the same URI.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try (InputStream in = new FileInputStream(file)) {
				cacheMap.read(in);
				// Registered only after a full read; a failed read leaves the registry as it was.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.example.music.app.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.music.app.extra.FILENAME", filename);
		// Echoed so the receiver knows whether to merge this map into its own and delete the file.
		broadcast.putExtra("com.example.music.app.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
