/*
 * Keeps URI-to-item records in an access-ordered LinkedHashMap: get moves an item to the young
 * end, and once a put makes the size exceed maxSize the eldest item is dropped together with its
 * file. Setters create items on demand and notify the status listener outside the lock. write and
 * read move items as tab-separated lines, and mergeFrom copies items between maps.
 */
package com.selveria.music.tecknodev;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URI -> CacheItem in least-recently-used order, kept within maxSize. Every access is synchronized:
 * the service and its worker services use the same map from different threads.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * With maxSize 0 every item put into it is evicted at once, so it stays empty.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Each listener is read once into a local before use, so the null check and the call see the
	 * same listener even if another thread swaps it.
	 */
	public volatile AudioCacheControl.AudioCacheStatusListener statusListener;
	public volatile FileDeleteListener deleteListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// true selects access order; removeEldestEntry runs after each put, so an eleventh
		// distinct URI in a map of maxSize 10 evicts the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) return false;
				deleteFile(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	/** The file of an item dropped from the map goes with it. */
	private void deleteFile(String uri, String path) {
		File file = new File(path);
		// An empty path means no file was assigned, so nothing is deleted or reported.
		if (path.length() > 0 && file.exists()) {
			boolean success = file.delete();
			FileDeleteListener listener = deleteListener;
			if (listener != null) listener.onFileDeleted(uri, path, success);
		}
	}

	/** The item of the URI, created when absent; the caller holds the lock. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// This put may first evict the eldest item and delete its file.
			items.put(uri, item);
		}
		return item;
	}

	private void tellStatus(String uri, CacheItem.Status status) {
		AudioCacheControl.AudioCacheStatusListener listener = statusListener;
		if (listener != null) listener.setItemStatus(uri, status);
	}

	public void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			item(uri).status = status;
		}
		// Called after the lock is released, so the listener can call back into this map while it
		// runs.
		tellStatus(uri, status);
	}

	public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(uri);
			item.progress = progress;
			item.status = status;
		}
		tellStatus(uri, status);
	}

	public synchronized void setFlag(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	/** The former path stays as the alternate path: that copy is playable while the new one is written. */
	public synchronized void setPath(String uri, String path) {
		CacheItem item = item(uri);
		// Setting the same path again leaves alternatePath alone, so the earlier copy is not lost.
		if (!path.equals(item.path)) {
			item.alternatePath = item.path;
			item.path = path;
		}
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	public synchronized String getItemAlternatePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.alternatePath : "";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/** A path in the cache folder named after the URI's last segment, numbered while that name is taken. */
	public synchronized String getNewItemPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int number = 1; file.exists() || isHeldByAnother(uri, file.getPath()); number++)
			file = new File(getDirectory(), base + "-" + number + extension);
		return file.getPath();
	}

	/**
	 * Both paths of every other URI count, so a file kept as an alternate copy is not handed out
	 * again.
	 */
	private boolean isHeldByAnother(String uri, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			if (!entry.getKey().equals(uri) && (path.equals(item.path) || path.equals(item.alternatePath)))
				return true;
		}
		return false;
	}

	/** Takes the other map's items that this one lacks, and its cached items where this one's is not. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// The snapshot is taken under the other map's lock, which is released before this one is
		// taken, so this method never holds both monitors at once.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				// Adds what this map lacks and lets a cached item replace an uncached one; when
				// both are cached, or theirs is not, this map's item stays.
				if (mine == null || (item.cached && !mine.cached))
					items.put(entry.getKey(), copy(item));
			}
		}
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.path = item.path;
		copy.alternatePath = item.alternatePath;
		copy.cached = item.cached;
		copy.status = item.status;
		copy.progress = item.progress;
		return copy;
	}

	private static String format(String uri, CacheItem item) {
		return uri + '\t' + item.path + '\t' + item.alternatePath + '\t' + item.cached + '\t' + item.status + '\t' + item.progress;
	}

	private static CacheItem parse(String[] fields) {
		CacheItem item = new CacheItem();
		item.path = fields[1];
		item.alternatePath = fields[2];
		item.cached = Boolean.parseBoolean(fields[3]);
		item.status = CacheItem.Status.valueOf(fields[4]);
		item.progress = Integer.parseInt(fields[5]);
		return item;
	}

	/** One line an item, eldest first, its fields split by tabs. */
	public synchronized void write(OutputStream out) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			writer.write(format(entry.getKey(), entry.getValue()) + '\n');
		writer.flush();
	}

	/** Adds the items written by write; an unreadable stream changes nothing. */
	public void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<String, CacheItem> read = new LinkedHashMap<>();
		for (String line; (line = reader.readLine()) != null; ) {
			// The limit -1 keeps empty fields, so an item with empty paths still splits into six
			// fields.
			String[] fields = line.split("\t", -1);
			// Too few fields, an unknown status name or a bad number comes out here as a
			// RuntimeException.
			try {
				read.put(fields[0], parse(fields));
			} catch (RuntimeException e) {
				throw new IOException("Unreadable cache line: " + line, e);
			}
		}
		// Applied only after every line has parsed, so a failure adds nothing; items missing from
		// the stream stay, and putAll can evict.
		synchronized (this) {
			items.putAll(read);
		}
	}
}
