package com.selveria.music.tecknodev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under FILENAME to that file of the app's private files. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The saver and the updater are started as foreground services, so each shows this while it works. */
	static void showWorkingNotification(Service service) {
		// Both workers use the one id, so a second worker replaces the notification rather than
		// adding another.
		service.startForeground(R.id.audio_save_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called first, since a service started in the foreground must call startForeground
		// promptly.
		showWorkingNotification(this);
		String filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// With no map registered under the name, nothing is written and ERROR is sent.
		if (cacheMap != null) {
			// MODE_PRIVATE replaces the file's contents whole.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.write(out);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent("com.example.music.app.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.music.app.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
