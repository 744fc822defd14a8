/*
 * Drives the real service under AppHost from a list of steps given on the command line. It prints
 * each step, each service broadcast with its extras sorted by key, and the download notification
 * after every step and at every PROGRESS. After STOP it also prints the contents of the app's
 * files.
 */
package com.selveria.music.tecknodev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

/**
 * Starts AudioCacheService on Robolectric, which stands in for the device, and runs the steps of
 * -Dsteps, split by ';': DOWNLOAD uri, DELETE uri, SAVE_CACHE [file], LOAD_CACHE [file], ITEM uri, STOP
 * (which also shows the cache files the app keeps).
 * Not a test: run it with mvn -q test -Dtest=AudioCacheServiceLauncher -Dsteps="...".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceLauncher {
	@Test
	public void run() {
		AppHost host = new AppHost();
		IntentFilter filter = AppHost.broadcastFilter();
		filter.addAction("com.example.music.app.FileDownloader.broadcast.PROGRESS");
		// Registered after AppHost is built, so broadcasts from starting the service are not
		// printed; PROGRESS is added here because AppHost's filter lacks it.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Printing the notification at each PROGRESS shows how it looked while the
				// download ran.
				if (intent.getAction().endsWith(".PROGRESS")) print("  progress", host.notification());
				else System.out.println("  broadcast " + intent.getAction().replace(AppHost.BROADCAST, "") + extras(intent.getExtras()));
			}
		}, filter);
		NotificationChannel channel = host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
		System.out.println("started: channel " + channel.getId() + " (" + channel.getName() + ")");
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split("\\s+", 2);
			String argument = words.length > 1 ? words[1] : "";
			if (words[0].isEmpty()) continue;
			System.out.println("> " + step.trim());
			switch (words[0]) {
				case "ITEM":
					AudioCacheControl control = host.bind();
					String path = control.getItemPath(argument);
					System.out.println("  cached=" + control.isCached(argument) + " path=" + path
						+ " alternate=" + control.getItemAlternatePath(argument)
						+ " status=" + control.getItem(argument).status
						+ " size=" + (path.isEmpty() ? "-" : new File(path).length()));
					// continue skips the notification print that follows the switch.
					continue;
				case "STOP":
					host.cache.destroy();
					// Running until idle after destroy lets whatever the service started on its
					// way out finish before the files are listed.
					host.runUntilIdle();
					for (String name : host.app.fileList())
						System.out.println("  file " + name + ":\n    " + read(host.app.getFileStreamPath(name)).trim().replace("\n", "\n    "));
					break;
				case "DOWNLOAD":
				case "DELETE":
					host.send(words[0], "FROM_URI", argument);
					break;
				default:
					// Any other word, such as SAVE_CACHE or LOAD_CACHE, is sent as an action with
					// FILENAME.
					host.send(words[0], "FILENAME", argument);
			}
			print("  notification", host.notification());
		}
	}

	private static void print(String what, Notification notification) {
		if (notification == null) {
			System.out.println(what + ": none");
			return;
		}
		Bundle extras = notification.extras;
		// getInt gives 0 when a progress extra is absent.
		System.out.println(what + ": " + extras.get(Notification.EXTRA_TITLE) + " / " + extras.get(Notification.EXTRA_TEXT)
			+ " / " + extras.getInt(Notification.EXTRA_PROGRESS) + " of " + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A file that cannot be read shows its exception instead of ending the run.
			return e.toString();
		}
	}

	private static String extras(Bundle extras) {
		StringBuilder text = new StringBuilder();
		if (extras != null)
			for (String key : new TreeSet<>(extras.keySet()))
				text.append(' ').append(key.replace(AppHost.EXTRA, "")).append('=').append(extras.get(key));
		return text.toString();
	}
}
