/*
 * Static checks the cache consults: caching depends on external storage being mounted, and
 * automatic re-download is always on.
 */
package com.norsatra.gambia.radio;

import android.os.Environment;

/** When the audio cache may keep and fetch files. */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** The cache directory lives on external storage, so caching works while it is mounted. */
	public static boolean isEnabled() {
		// Any other storage state, such as read-only or removed, disables caching.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** QUEUED entries are enqueued again when a screen syncs with the cache. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
