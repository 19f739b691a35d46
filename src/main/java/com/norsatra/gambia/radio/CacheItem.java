/*
 * A mutable record of one cached audio item: whether its file is complete, its path, a progress
 * value and a CacheState.
 */
package com.norsatra.gambia.radio;

/** One entry of the audio cache map, keyed by the item's URI. */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The file at fileName holds the whole track. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** Absolute path of the cached file, null when the item has none. */
	public String fileName;
	public int progress;

	/**
	 * A fresh entry: state NONE, not cached, no file, progress 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
