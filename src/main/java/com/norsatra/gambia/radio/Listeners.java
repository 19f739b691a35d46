/*
 * Operations a bound screen calls on the audio cache service, each keyed by the track's source URI
 * except the two that take a file name.
 */
package com.norsatra.gambia.radio;

import android.app.PendingIntent;

/** What AudioCacheService offers its bound screens: the cache map of the selected file and the downloads. */
public interface Listeners {
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);
	CacheItem getCacheItem(String fromUri);
	boolean enqueueDownload(String fromUri);
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);
	boolean isTracked(String fromUri);
	boolean hasFile(String fromUri);
	String getFilePath(String fromUri);
	void requestLoad(String filename);
	void selectFile(String filename);
}
