/*
 * Runs an Android service that keeps an in-memory map of cached audio items, keyed by source URI
 * and tied to a named cache file, and coordinates separate downloader, saver, loader and updater
 * services through local broadcasts. Requests come in as start-command intents or through the
 * AudioCacheControl methods, and FileDownloader broadcasts then move each item through its
 * statuses. Every status change is re-broadcast and stamps an activity time that decides whether a
 * save is due. The activeDownloads counter and pendingUrls track in-flight downloads; when the
 * counter drops to zero the service saves if needed and leaves the foreground. A static registry
 * shares maps by file name with the saver and loader.
 */
package com.selveria.music.tecknodev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Name of the cache file the current map belongs to. Download broadcasts are "valid" only when
	 * their AUDIO_CACHE_FILENAME matches it, and save and load requests with no filename fall back
	 * to it.
	 */
	String currentFilename = "";
	/**
	 * File currently being loaded, or empty when no load is running. startLoading will not start
	 * the same name twice, and loader broadcasts for any other name are ignored.
	 */
	private String loadingFilename;

	/**
	 * File currently being saved, or empty when idle. It guards startSaving against a duplicate
	 * save and filters saver broadcasts.
	 */
	private String savingFilename;
	/**
	 * A file to load once the running save ends. The saver receiver starts it on any outcome and
	 * then clears it.
	 */
	private String pendingFilename = "";

	/**
	 * Stamped by every status change. hasUnsavedChanges compares it with lastSavedTime.
	 */
	private long lastActivityTime;
	private long lastSavedTime;
	/**
	 * Recorded when a save starts and copied into lastSavedTime when that save reports SAVED.
	 */
	private long savingStartTime;
	/**
	 * URIs whose downloads this service is tracking. The field is set back to null rather than
	 * left as an empty set once the last URI is removed, so readers check for null first.
	 */
	private Set<String> pendingUrls;

	/**
	 * Count of downloads that raised the foreground notification. Each completion, cancel or error
	 * for a tracked URI lowers it, and it is clamped at zero.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;

	/**
	 * Built lazily by getNotificationBuilder and reused, so progress updates rebuild the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheControl.AudioCacheStatusListener externalStatusListener;

	/**
	 * Static registry of maps by cache file name, shared by every instance and created on first
	 * registration. getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns a delete performed by the map into a DELETED broadcast, or an ERROR broadcast carrying
	 * a formatted message when it fails.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String fromUri, String path, boolean success) {
			if (success) broadcastDeleted(fromUri, path);
			else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The current map. onCreate replaces it if it is null or EMPTY_MAP, and onDestroy sets it to
	 * null, which is why the accessor methods below check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Each status change stamps lastActivityTime, so a save is due. It then broadcasts
	 * STATUS_CHANGE with the status name and URI, and forwards the change to any external
	 * listener.
	 */
	private AudioCacheControl.AudioCacheStatusListener broadcastStatusListener = new AudioCacheControl.AudioCacheStatusListener() {
		@Override
		public final void setItemStatus(String fromUri, CacheItem.Status status) {
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.music.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.music.app.extra.STATUS", status.name());
			intent.putExtra("com.example.music.app.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null)
				externalStatusListener.setItemStatus(fromUri, status);
		}
	};

	/**
	 * Capacity argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Must be matched by exactly one decrement in a receiver. Reusing one notification id keeps a
	 * single notification however many downloads run.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}


	/**
	 * Ignores a null or empty name. A null map removes the entry, so registerCacheMap("a", null)
	 * forgets file "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMap != null)
				cacheMaps.put(filename, cacheMap);
			else cacheMaps.remove(filename);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels are required from Android O. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration. Its id must match the one used
		// in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Without this listener, status changes would neither be broadcast nor mark the cache as
		// changed.
		cacheMap.statusListener = broadcastStatusListener;

		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.music.app.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.music.app.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.music.app.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.music.app.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.app.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.music.app.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.music.app.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.app.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.music.app.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.music.app.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.app.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.music.app.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.music.app.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.app.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}

	}

	/**
	 * Receivers are unregistered first so that no callback runs during teardown. saveIfChanged
	 * must run before cacheMap is nulled, because startSaving rejects a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();

		// The map can still be reachable through cacheMaps, so its listeners are detached to stop
		// it calling back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only ensure the service is running.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.music.app.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.music.app.AudioCache.action.SAVE_CACHE")) {
			String savedFilename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
			if ((savedFilename == null || savedFilename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				savedFilename = currentFilename;
			}
			// A missing ONLY_IF_CHANGED extra reads as false, so the save always runs. When it is
			// true, the save runs only if activity is newer than the last save.
			if (!intent.getBooleanExtra("com.example.music.app.extra.ONLY_IF_CHANGED", false)
				|| hasUnsavedChanges()) {
				saveCache(savedFilename);
			}
		} else if (action.equals("com.example.music.app.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoading(filename);
		} else if (action.equals("com.example.music.app.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.music.app.AudioCache.action.DOWNLOAD")) {
			queueDownload(
				intent.getStringExtra("com.example.music.app.extra.FROM_URI"),
				intent.getBooleanExtra("com.example.music.app.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.example.music.app.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.example.music.app.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast is acted on when it was tagged with the
	 * current cache file, or when the current map already holds its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String targetFilename = intent.getStringExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME");
			boolean valid = targetFilename != null && targetFilename.equals(AudioCacheService.this.currentFilename);
			String fromUri;
			String toPath;
			int lastSep;
			long progressBytes;

			// Adding the URI to pendingUrls here lets the later completion broadcast lower the
			// counter. pendingUrls is a set, so a URI already added by queueDownload is not
			// counted twice.
			if ("com.example.music.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (valid || cacheMap.hasItem(fromUri))) {
					toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);
					AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.example.music.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (valid || cacheMap.hasItem(fromUri)) {
						toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
						// The flag is set before the DOWNLOADED status, so the status listener and
						// broadcast see the item already flagged.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false)) {
							PendingIntent i = intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT");
							if (i != null) {
								try {
									i.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone; nothing to start
								}
							}
						}
						// Read before the URI is removed below, since isPending would then return
						// false.
						boolean wasPending = valid || AudioCacheService.this.isPending(fromUri);
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							--AudioCacheService.this.activeDownloads;
							// At zero the service saves any changes and stopForeground(true) also
							// removes the notification.
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;

								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}

					// A download tagged for another cache file is handed to AudioCacheUpdater so
					// it can be recorded in that file's map; an untagged or incomplete one is
					// dropped.
					if (!valid) {
						toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
						if (targetFilename != null && targetFilename.length() > 0
							&& fromUri != null && fromUri.length() > 0
							&& toPath != null && toPath.length() > 0) {

							// the download belongs to another cache file; let the updater record it there
							Intent data = new Intent(
								"com.example.music.app.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);

							// All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied so the updater can echo them back; the puts below then override
							// the target name, key and path, and AUTOPLAY when the current map holds
							// the URI, as autoplay was then already sent above.
							data.putExtras(intent.getExtras());
							if (cacheMap.hasItem(fromUri)) data.putExtra("com.example.music.app.extra.AUTOPLAY", false);

							data.putExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME", targetFilename);
							data.putExtra("com.example.music.app.extra.KEY", fromUri);
							data.putExtra("com.example.music.app.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, data);
						}
					}
				}
				return;
			}

			// Shows only the file name from TO_PATH, cutting after the last '/' or, failing that,
			// the last '\'. For example, "/data/a/song.mp3" becomes "song.mp3". A null path shows
			// empty text.
			if ("com.example.music.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (valid || cacheMap.hasItem(fromUri))) {

					progressBytes = intent.getLongExtra("com.example.music.app.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.music.app.extra.TOTAL_BYTES", 0);
					toPath = intent.getStringExtra("com.example.music.app.extra.TO_PATH");
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						lastSep = filename.lastIndexOf('/');
						if (lastSep < 0)
							lastSep = filename.lastIndexOf('\\');
						if (lastSep >= 0)
							filename = filename.substring(lastSep + 1);
					}
					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Posting with the foreground notification's id updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			// Marks the item CANCELLED, and decrements the counter only for downloads that were
			// tracked.
			if ("com.example.music.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (valid || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (valid || AudioCacheService.this.isPending(fromUri)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.example.music.app.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (valid || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					// Uses the downloader's message when it is non-empty, and otherwise sends the
					// plain error broadcast for the URI.
					String errorMessage = intent.getStringExtra("com.example.music.app.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
					} else AudioCacheService.this.broadcastError(fromUri);

					if (valid || AudioCacheService.this.isPending(fromUri)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

		}
	}

	/**
	 * Acts only on broadcasts for savingFilename. Every outcome clears savingFilename, which
	 * allows the next save of that name, and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.example.music.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// The save counts from when it started, so a status change made while it was
					// under way still leaves hasUnsavedChanges set.
					lastSavedTime = savingStartTime;
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}

				}
				return;
			}

			if ("com.example.music.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
				return;
			}

			if ("com.example.music.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// A save error carries no URI, so the generic error broadcast with an empty
					// FILE extra is used.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. MERGE_AND_DELETE loads are handled apart from the normal load
	 * tracked by loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.example.music.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// The loaded map for another file takes in the current map's entries, becomes
					// the current map under currentFilename, and then has its source file deleted,
					// marked not found and dropped from the registry.
					if (intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)) {
						boolean result = false;
						// merge the loaded cache into the current one, then delete its file
						if (!filename.equals(AudioCacheService.this.currentFilename)) {
							// This local shadows the cacheMap field, so the field is reached
							// through AudioCacheService.this.
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
							if (cacheMap != null) {
								cacheMap.deleteListener = AudioCacheService.this.deleteListener;
								cacheMap.statusListener = AudioCacheService.this.broadcastStatusListener;
								// The loaded map receives the current entries, not the other way
								// round.
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								AudioCacheService.this.cacheMap = cacheMap;
								AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleteResult(boolean success) {
											// the result of deleting the merged file is ignored
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);

								if (AudioCacheService.cacheMaps != null)
									AudioCacheService.cacheMaps.remove(filename);
								result = true;
							}
						}

						if (result) {
							lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.switchCacheFile(filename, true);

						if (filename.equals(AudioCacheService.this.pendingFilename))
							AudioCacheService.this.pendingFilename = "";

						lastActivityTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loadingFilename = "";
					}
				}
				return;
			}

			if ("com.example.music.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}

			// For a merge, a missing file is only recorded as not found and no error is broadcast.
			if ("com.example.music.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				} else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}

			// Errors from merge loads are ignored. Only the tracked normal load reports the error
			// and clears loadingFilename.
			if ("com.example.music.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.example.music.app.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.music.app.extra.MERGE_AND_DELETE", false)
					&& filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Writes a boolean true under "notfound_" plus the file name in the private preferences file
	 * "AudioCacheService". For example, "x.cache" becomes "notfound_x.cache". apply() writes
	 * asynchronously. Null or empty names are skipped.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles results for downloads that were recorded in another cache file by AudioCacheUpdater,
	 * which reports the URI in KEY and the path in PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;
			if ("com.example.music.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					toPath = intent.getStringExtra("com.example.music.app.extra.PATH");
					// FileDownloaderReceiver sets AUTOPLAY to false on the forwarded intent when
					// it has already sent autoplay itself, so only one receiver starts playback.
					if (intent.getBooleanExtra("com.example.music.app.extra.AUTOPLAY", false)) {
						PendingIntent i = intent.getParcelableExtra("com.example.music.app.extra.AUTOPLAY_INTENT");
						if (i != null) {
							try {
								i.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone; nothing to start
							}
						}
					}
					// DOWNLOADED is broadcast either way, but the counter is lowered only for a
					// URI this service is tracking.
					if (AudioCacheService.this.isPending(fromUri)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
				}
				return;
			}

			// Cancel and error only release tracking. The item's status is not changed here.
			if ("com.example.music.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this.isPending(fromUri)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.example.music.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.example.music.app.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this.isPending(fromUri)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(fromUri);
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * For example, activity at 1000 followed by a save that started at 900 gives lastSavedTime
	 * 900, so changes are still reported as unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSavedTime;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
		}
	}

	/**
	 * Saves the current map under the given name whether or not anything changed.
	 */
	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Rejects an empty name, a null map, or a save already running for that name. Registering the
	 * map first lets the saver service find it by file name through getCacheMap.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null
			&& !filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.example.music.app.extra.FILENAME", filename);
			this.savingFilename = filename;
			this.savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * With no registered map for the file, it starts with a fresh registered map and asks for a
	 * load. Otherwise it reuses the registered map, re-attaches the listeners and, when
	 * copyExisting is set, merges the old entries into it. Either way, currentFilename changes
	 * last.
	 */
	final void switchCacheFile(String filename, boolean copyExisting) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			AudioCacheService.this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			AudioCacheService.this.cacheMap.statusListener = broadcastStatusListener;
			registerCacheMap(filename, AudioCacheService.this.cacheMap);
			AudioCacheService.this.startLoading(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = broadcastStatusListener;
			if (copyExisting && cacheMap != null && newCache != cacheMap)
				newCache.mergeFrom(cacheMap);
			AudioCacheService.this.cacheMap = newCache;
		}
		AudioCacheService.this.currentFilename = filename;
	}

	/**
	 * A load already running for the same name is not restarted. Starting the pending file's load
	 * clears pendingFilename.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0
			&& !filename.equals(loadingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.example.music.app.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * Ongoing, with alerts only once, so frequent progress rebuilds do not re-alert the user. The
	 * content title is fixed, and only text and progress change per update.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on first use, and adding an existing URI has no effect.
	 */
	private void addPendingDownload(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	/**
	 * The broadcast helpers below go through LocalBroadcastManager, so they stay in this process,
	 * and they carry CATEGORY_DEFAULT like the filters this class registers.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.app.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the same ERROR action as broadcastErrorMessage, but without ERROR_MESSAGE.
	 */
	final void broadcastError(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.music.app.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.app.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.app.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.music.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.app.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Returns true if the URI is already tracked, if its cached file still exists (status READY
	 * plus ALREADY_IN_CACHE), or if a download starts. It returns false for a null map, an empty
	 * URI, or when DownloadPolicy refuses. overwrite only skips the cache check.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(fromUri)) return true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String path = cacheMap.getItemPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (DownloadPolicy.canDownload()) {
				// Only a download that really starts shows the notification and raises
				// activeDownloads; its completion broadcast lowers it again.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Creates the cache directory before a new item path is chosen inside it.
				new File(cacheMap.getDirectory()).mkdirs();
				// The new path is stored in the map and read back for TO_PATH, so the downloader
				// writes where the map expects.
				String path = cacheMap.getNewItemPath(fromUri);
				cacheMap.setPath(fromUri, path);
				Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
				downloader.putExtra("com.example.music.app.extra.FROM_URI", fromUri);
				downloader.putExtra("com.example.music.app.extra.TO_PATH", cacheMap.getItemPath(fromUri));
				downloader.putExtra("com.example.music.app.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.example.music.app.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current file, so the receiver can tell whether the
				// cache file changed before the download finished.
				downloader.putExtra("com.example.music.app.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFilename);
				downloader.putExtra("com.example.music.app.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
					downloader.putExtra("com.example.music.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
				downloader.putExtra("com.example.music.app.extra.OVERWRITE", false);
				// Sends text/html as an unacceptable type for the downloader.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloader.putStringArrayListExtra("com.example.music.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloader);
				// Tracked only after the downloader service has been asked to start.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void setStatusListener(AudioCacheControl.AudioCacheStatusListener listener) {
		externalStatusListener = listener;
	}

	@Override
	public final boolean downloadItem(String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true for any cached URI when DownloadPolicy allows, even if its path is empty. An
	 * existing file is deleted asynchronously with the result reported by broadcast. A missing
	 * file just has its flag cleared and status set to READY, with no DELETED broadcast.
	 */
	@Override
	public final boolean deleteItem(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (DownloadPolicy.canDownload()) {
				if (cacheMap.isCached(fromUri)) {
					final String path = cacheMap.getItemPath(fromUri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public final void onDeleteResult(boolean success) {
									if (success) {
										AudioCacheService.this.cacheMap.setFlag(fromUri, false);
										AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, path);
									} else AudioCacheService.this.broadcastErrorMessage(
										fromUri,
										getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						} else {
							AudioCacheService.this.cacheMap.setFlag(fromUri, false);
							AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These delegates do nothing while cacheMap is null, as it is after onDestroy.
	 */
	@Override
	public final void setItemFlag(String fromUri, boolean flag) {
		if (cacheMap != null) cacheMap.setFlag(fromUri, flag);
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatus(fromUri, status);
	}

	/**
	 * Getters return an empty item, false or an empty string once the map is gone.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cacheMap != null
			? cacheMap.getItem(fromUri)
			: CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cacheMap != null && cacheMap.hasItem(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cacheMap != null && cacheMap.isCached(fromUri);
	}

	@Override
	public final String getItemPath(String fromUri) {
		return cacheMap != null
			? cacheMap.getItemPath(fromUri)
			: "";
	}

	@Override
	public final String getItemAlternatePath(String fromUri) {
		return cacheMap != null
			? cacheMap.getItemAlternatePath(fromUri)
			: "";
	}

	@Override
	public final String getCacheDirectory() {
		return cacheMap != null
			? cacheMap.getDirectory()
			: "";
	}
}
