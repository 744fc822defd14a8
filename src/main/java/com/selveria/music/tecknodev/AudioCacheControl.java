/*
 * Declares what a client bound to the cache service can ask for, each call keyed by the item's
 * source URI: starting downloads and deletions, setting an item's flag, progress and status,
 * reading items and their paths, and registering a listener for status changes.
 */
package com.selveria.music.tecknodev;

/** What a client bound to AudioCacheService can ask of the cache. */
public interface AudioCacheControl {
	interface AudioCacheStatusListener {
		void setItemStatus(String fromUri, CacheItem.Status status);
	}

	void setStatusListener(AudioCacheStatusListener listener);

	boolean downloadItem(String fromUri);

	boolean deleteItem(String fromUri);

	void setItemFlag(String fromUri, boolean flag);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

	void setItemStatus(String fromUri, CacheItem.Status status);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemAlternatePath(String fromUri);

	String getCacheDirectory();
}
