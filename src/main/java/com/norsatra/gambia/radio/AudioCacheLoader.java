/*
 * Loads a saved cache map in the background. onHandleIntent resolves FILENAME among the app's
 * private files, parses it with AudioCacheMap.read and stores it in the AudioCacheService
 * registry. It then reports the outcome as a local broadcast whose action ends in the result word.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache-map file FILENAME, registers the map with AudioCacheService.putMap and answers
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the echoed MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
		String result = "LOADED";
		File file = getFileStreamPath(filename);
		// A missing file is reported on its own rather than as ERROR, and nothing is registered
		// for it.
		if ( ! file.exists() ) result = "FILE_NOT_FOUND";
		else {
			try ( InputStream in = new FileInputStream(file) ) {
				// A malformed line makes read throw, so a partly read map is never registered.
				AudioCacheService.putMap(filename, AudioCacheMap.read(in));
			} catch ( IOException x ) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.norsatra.gambia.radio.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
		// This service only passes the flag back to the receiver and does nothing with it itself.
		broadcast.putExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
