/*
 * Records a finished download. It takes the map registered under AUDIO_CACHE_FILENAME, else reads
 * the saved file, else starts an empty map. It then sets KEY's path, cached flag and DOWNLOADED
 * state and writes the map back through AudioCacheSaver.save, in the foreground with the saver's
 * notification.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norsatra.gambia.radio.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A foreground service that marks KEY as downloaded at PATH in the cache-map file AUDIO_CACHE_FILENAME (the
 * registry's map, else the file's) and saves it. Answers SAVED or ERROR with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.norsatra.gambia.radio.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			File file = getFileStreamPath(filename);
			// A registered map wins over the file, so that object itself is changed and its status
			// listener hears of it.
			if ( map == null && file.exists() ) {
				try ( InputStream in = new FileInputStream(file) ) {
					map = AudioCacheMap.read(in);
				}
			}
			if ( map == null ) map = new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra("com.norsatra.gambia.radio.extra.PATH"));
			// The setters run path, then cached, then state, each notifying only on a change, so
			// DOWNLOADED is reported last.
			map.setCached(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			if ( AudioCacheSaver.save(this, filename, map) ) result = "SAVED";
		} catch ( IOException x ) {
		}
		Intent broadcast = new Intent("com.norsatra.gambia.radio.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every incoming extra is echoed, so a receiver can match the reply to its KEY and PATH; a
		// read or write failure leaves the result at ERROR.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
