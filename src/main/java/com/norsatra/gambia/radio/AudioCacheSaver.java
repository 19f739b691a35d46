/*
 * Persists a cache map as a foreground job. onStartCommand posts the shared low-importance
 * notification before the IntentService queues the work. onHandleIntent then looks up the map by
 * FILENAME in AudioCacheService's registry and writes it with save. The result goes out as a local
 * broadcast whose action ends in SAVED or ERROR; save and notification are also used by
 * AudioCacheUpdater.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the registry's map for FILENAME (AudioCacheService.getMap) to the
 * app-private file of that name and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on every start, before super queues the intent, so the service is already in
		// the foreground while the write runs.
		startForeground(R.id.audio_cache_save_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// A file name with no registered map is reported as ERROR, and nothing is written.
		String result = map != null && save(this, filename, map) ? "SAVED" : "ERROR";
		Intent broadcast = new Intent("com.norsatra.gambia.radio.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static boolean save(Service service, String filename, AudioCacheMap map) {
		// MODE_PRIVATE replaces any existing file of that name; try-with-resources closes the
		// stream after write has flushed it.
		try ( OutputStream out = service.openFileOutput(filename, MODE_PRIVATE) ) {
			map.write(out);
			return true;
		} catch ( IOException x ) {
			return false;
		}
	}

	/** The "Saving the audio cache" notification that the saver and the updater show in the foreground. */
	static Notification notification(Service service) {
		// Channels exist only from API 26; creating the same channel id on later calls keeps the
		// existing channel.
		if ( Build.VERSION.SDK_INT >= 26 ) {
			NotificationChannel channel = new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.setOngoing(true)
			.build();
	}
}
