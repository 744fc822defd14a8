package com.selveria.music.tecknodev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part under Robolectric, which records the services the app starts but runs none:
 * shared storage mounted, AudioCacheService started with START, and every service the app starts
 * built and started as Android would, until the app is idle. It records the service's broadcasts.
 */
final class AppHost {
	static final String ACTION = "com.example.music.app.AudioCache.action.";
	static final String BROADCAST = "com.example.music.app.AudioCache.broadcast.";
	static final String EXTRA = "com.example.music.app.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final ServiceController<AudioCacheService> cache;
	/**
	 * Workers still running; each is destroyed once it has stopped itself.
	 */
	private final List<ServiceController<? extends IntentService>> workers = new ArrayList<>();
	private final AtomicInteger tasks = new AtomicInteger();
	/**
	 * Each start gets a new id, as Android gives one, counting from 1.
	 */
	private int startId;

	AppHost() {
		// LocalBroadcastManager is a singleton: a fresh one per run, so no receiver of an earlier test is left
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Mounted so DownloadPolicy lets downloads and deletes through; a test may unmount
		// afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs on threads of its own, counted so that runUntilIdle can wait for it
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			// Counted before the thread starts, so runUntilIdle never sees zero while a task is
			// about to run.
			tasks.incrementAndGet();
			new Thread(() -> {
				try {
					command.run();
				} finally {
					tasks.decrementAndGet();
				}
			}).start();
		});
		// Registered before the service starts, so its first broadcasts are recorded too.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, broadcastFilter());
		cache = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, ++startId);
		runUntilIdle();
	}

	/** Every broadcast of the service. */
	static IntentFilter broadcastFilter() {
		IntentFilter filter = new IntentFilter();
		// Actions are matched exactly, so each one is listed.
		for (String action : new String[]{"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
			filter.addAction(BROADCAST + action);
		// The service's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists
		// every category of the intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Sends an action to the service, then lets the app run until it is idle. */
	void send(String action, String extra, String value) {
		Intent intent = new Intent(ACTION + action);
		if (extra != null) intent.putExtra(EXTRA + extra, value);
		// setClass, so start can tell the service from a worker by class name.
		start(intent.setClass(app, AudioCacheService.class));
		runUntilIdle();
	}

	AudioCacheControl bind() {
		// onBind is called directly; the binder hands back the service object.
		return (AudioCacheControl) ((ServiceBinder<?>) cache.get().onBind(new Intent())).getService();
	}

	/** Starts one service as Android would: the running AudioCacheService, or a new worker. */
	@SuppressWarnings("unchecked")
	void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioCacheService.class.getName())) {
			// The running service gets the intent as a new start, not as a new instance, as
			// Android delivers to a started service.
			cache.withIntent(intent).startCommand(0, ++startId);
			return;
		}
		try {
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
			// A new instance for each start; runUntilIdle destroys it once it has stopped itself.
			workers.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts what the app started, waits for its worker threads and tasks, and delivers broadcasts until nothing is left. */
	void runUntilIdle() {
		// Fails after 60 s rather than hanging a test.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs what is queued on the main looper, which may start more services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				start(started);
				// Loops back after each start, so a service started by another one is started in
				// the same round.
				continue;
			}
			boolean busy = tasks.get() > 0;
			for (Iterator<ServiceController<? extends IntentService>> it = workers.iterator(); it.hasNext(); ) {
				ServiceController<? extends IntentService> worker = it.next();
				// Destroyed only after stopping itself, so onDestroy runs once its work is over.
				if (shadowOf(worker.get()).isStoppedBySelf()) {
					worker.destroy();
					it.remove();
				} else busy = true;
			}
			// what a worker or task sent before it finished is on the main looper by now
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("the app is still busy");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The service's download notification, or null when there is none. */
	Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by this id, so the workers' foreground notification is not seen.
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	/** The broadcasts recorded so far with this action suffix. */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + action)) found.add(intent);
		return found;
	}
}
