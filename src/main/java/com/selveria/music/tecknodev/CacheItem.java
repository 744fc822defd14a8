package com.selveria.music.tecknodev;

/** One entry of an AudioCacheMap: where the audio of a URI is stored and how far it has got. */
public class CacheItem {
	/**
	 * Stored by name in cache files, so renaming a constant makes older files unreadable.
	 */
	public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public String path = "";
	/** The earlier copy, which stays playable while a new download is written to path. */
	public String alternatePath = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	/** No paths, not cached, READY. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
