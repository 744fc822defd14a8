/*
 * Exercises the real service end to end under AppHost, with a local HTTP server supplying the
 * audio. Each test starts a fresh host and binds to it, drives the service through action intents
 * or the bound control, and runs the app until idle. It then checks the cache through the control,
 * the files written, and the service's recorded broadcasts and notification.
 */
package com.selveria.music.tecknodev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * setUp fills it with the byte pattern 0 to 255, repeated, so a stored file can be compared
	 * byte for byte.
	 */
	private static final byte[] AUDIO = new byte[50000];
	private HttpServer server;
	private String a;
	private AppHost host;
	private AudioCacheControl control;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; paths ending in a.mp3 get the 50000 bytes with
		// status 200, and all others get 404 with no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith("a.mp3");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			if (found) exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		a = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/a.mp3";
		host = new AppHost();
		control = host.bind();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static AudioCacheMap read(File file) throws IOException {
		// maxSize 10 is enough for the few items these tests save.
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = new FileInputStream(file)) {
			map.read(in);
		}
		return map;
	}

	@Test
	public void downloadCachesTheFileThenReportsItAlreadyInCache() throws IOException {
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		// send runs the service and every worker it starts until idle, so the file is fully
		// fetched before the checks.
		host.send("DOWNLOAD", "FROM_URI", a);
		assertTrue(control.isCached(a));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(control.getItemPath(a)).toPath()));
		assertEquals(1, host.broadcasts("DOWNLOADING").size());
		assertEquals(control.getItemPath(a), host.broadcasts("DOWNLOADED").get(0).getStringExtra(AppHost.EXTRA + "TO_PATH"));
		assertNull(host.notification());

		// A second DOWNLOAD of a cached URI reports ALREADY_IN_CACHE and adds no DOWNLOADED.
		host.send("DOWNLOAD", "FROM_URI", a);
		assertEquals(1, host.broadcasts("ALREADY_IN_CACHE").size());
		assertEquals(1, host.broadcasts("DOWNLOADED").size());
		assertNull(host.notification());
	}

	@Test
	public void failedFetchIsAnErrorAndNothingIsQueuedWithoutUriOrStorage() {
		String missing = a.replace("a.mp3", "b.mp3");
		// The server answers 404, so the item ends in ERROR and no file exists at its path.
		host.send("DOWNLOAD", "FROM_URI", missing);
		assertEquals(CacheItem.Status.ERROR, control.getItem(missing).status);
		assertEquals(1, host.broadcasts("ERROR").size());
		assertFalse(new File(control.getItemPath(missing)).exists());
		assertNull(host.notification());

		// An empty URI, and then unmounted storage, are refused at the call; nothing is started
		// and no notification appears.
		assertFalse(control.downloadItem(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(control.downloadItem(a));
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertNull(host.notification());
	}

	@Test
	public void autoplaySendsItsPendingIntentOnceTheFileIsThere() {
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start(new Intent(AppHost.ACTION + "DOWNLOAD").setClass(host.app, AudioCacheService.class)
			.putExtra(AppHost.EXTRA + "FROM_URI", a)
			.putExtra(AppHost.EXTRA + "AUTOPLAY", true)
			.putExtra(AppHost.EXTRA + "AUTOPLAY_INTENT", play));
		host.runUntilIdle();
		// Local broadcasts do not pass through the application context, so the first broadcast
		// recorded there is the one the PendingIntent sent.
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void boundSetterReachesTheStatusListenerAndBroadcasts() {
		List<String> heard = new ArrayList<>();
		control.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		control.setItemStatus(a, CacheItem.Status.CANCELLED);
		// Runs the app so the STATUS_CHANGE broadcast is delivered before it is checked.
		host.runUntilIdle();
		assertEquals(List.of(a + " CANCELLED"), heard);
		assertEquals("CANCELLED", host.broadcasts("STATUS_CHANGE").get(0).getStringExtra(AppHost.EXTRA + "STATUS"));
	}

	@Test
	public void deleteRemovesACachedFileAndRefusesAnUncachedItem() {
		host.send("DOWNLOAD", "FROM_URI", a);
		String path = control.getItemPath(a);
		host.send("DELETE", "FROM_URI", a);
		assertFalse(new File(path).exists());
		assertFalse(control.isCached(a));
		assertEquals(path, host.broadcasts("DELETED").get(0).getStringExtra(AppHost.EXTRA + "TO_PATH"));
		// The item is now uncached, so a bound delete is refused.
		assertFalse(control.deleteItem(a));
	}

	@Test
	public void eldestItemBeyondTheSizeGoesWithItsFile() {
		host.send("DOWNLOAD", "FROM_URI", a);
		String path = control.getItemPath(a);
		// a is the eldest; adding getDefaultCacheSize() new URIs makes one item too many, so a is
		// evicted and its file deleted, which is reported as DELETED with FROM_URI a.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			control.setItemStatus("uri" + i, CacheItem.Status.READY);
		host.runUntilIdle();
		assertFalse(control.hasItem(a));
		assertFalse(new File(path).exists());
		assertEquals(a, host.broadcasts("DELETED").get(0).getStringExtra(AppHost.EXTRA + "FROM_URI"));
	}

	@Test
	public void savedMapLoadsInAFreshServiceAndStopSavesChanges() throws IOException {
		host.send("DOWNLOAD", "FROM_URI", a);
		host.send("SAVE_CACHE", "FILENAME", "songs");
		assertEquals(1, host.broadcasts("SAVED").size());
		host.cache.destroy();
		AudioCacheService.registerCacheMap("songs", null); // a fresh process has no map registered

		host = new AppHost();
		control = host.bind();
		// A missing file yields an ERROR broadcast; the saved file yields LOADED with a still
		// cached.
		host.send("LOAD_CACHE", "FILENAME", "nothere");
		assertEquals(1, host.broadcasts("ERROR").size());
		host.send("LOAD_CACHE", "FILENAME", "songs");
		assertEquals(1, host.broadcasts("LOADED").size());
		assertTrue(control.isCached(a));

		// A change made after loading reaches the file once the service is destroyed.
		control.setItemStatus("later", CacheItem.Status.READY);
		host.cache.destroy();
		host.runUntilIdle();
		assertTrue(read(host.app.getFileStreamPath("songs")).hasItem("later"));
	}

	@Test
	public void changeMadeWhileASaveIsUnderWayIsSavedLater() throws IOException, InterruptedException {
		host.send("SAVE_CACHE", "FILENAME", "songs");
		host.send("LOAD_CACHE", "FILENAME", "songs");
		host.start(new Intent(AppHost.ACTION + "SAVE_CACHE").setClass(host.app, AudioCacheService.class));
		// Takes the saver intent instead of letting AppHost start it, so the save runs at a chosen
		// moment.
		Intent saver = shadowOf(host.app).getNextStartedService();
		// the saver writes the file here; its SAVED broadcast waits until the app next runs
		Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
		Thread.sleep(2); // times are in milliseconds
		control.setItemStatus("later", CacheItem.Status.READY);
		host.runUntilIdle();
		// The count covers the first SAVE_CACHE and the save run by hand; the final check shows
		// the change made after that save still reaches the file on destroy.
		assertEquals(2, host.broadcasts("SAVED").size());
		host.cache.destroy();
		host.runUntilIdle();
		assertTrue(read(host.app.getFileStreamPath("songs")).hasItem("later"));
	}

	@Test
	public void downloadForAnEarlierFileIsRecordedThereByTheUpdater() throws IOException {
		host.send("SAVE_CACHE", "FILENAME", "first");
		host.send("LOAD_CACHE", "FILENAME", "first");
		host.start(new Intent(AppHost.ACTION + "DOWNLOAD").setClass(host.app, AudioCacheService.class).putExtra(AppHost.EXTRA + "FROM_URI", a));
		// The downloader is held back while the service switches to a second file, so the download
		// finishes for a file no longer in use.
		Intent download = shadowOf(host.app).getNextStartedService();
		host.app.openFileOutput("second", Context.MODE_PRIVATE).close();
		host.send("LOAD_CACHE", "FILENAME", "second");

		host.start(download);
		host.runUntilIdle();
		// The item lands in first, the file named when the download began.
		assertTrue(read(host.app.getFileStreamPath("first")).isCached(a));
		assertEquals(a, host.broadcasts("DOWNLOADED").get(0).getStringExtra(AppHost.EXTRA + "FROM_URI"));
	}

	@Test
	public void mergeTakesTheOtherFilesItemsAndDeletesIt() throws IOException {
		control.setItemStatus("mine", CacheItem.Status.READY);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("theirs", true);
		// Writes a second cache file holding one cached item for the loader to merge.
		other.write(host.app.openFileOutput("other", Context.MODE_PRIVATE));
		host.start(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(AppHost.EXTRA + "FILENAME", "other")
			.putExtra(AppHost.EXTRA + "MERGE_AND_DELETE", true));
		host.runUntilIdle();
		assertTrue(control.hasItem("mine"));
		assertTrue(control.isCached("theirs"));
		assertFalse(host.app.getFileStreamPath("other").exists());
		// The service also records a preference keyed notfound_other.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
		assertEquals(1, host.broadcasts("LOADED").size());
	}
}
