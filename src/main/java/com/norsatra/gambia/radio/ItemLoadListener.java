/*
 * Callback reporting a cache entry's URI and its new state.
 */
package com.norsatra.gambia.radio;

/** Told by AudioCacheMap whenever one of its entries changes. */
public interface ItemLoadListener {
	void onItemLoaded(String fromUri, CacheItem.CacheState state);
}
