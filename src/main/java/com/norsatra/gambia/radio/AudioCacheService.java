/*
 * Keeps a per-playlist map of which remote audio files have local copies, and drives downloads,
 * deletions, loads and saves of that map through separate helper services that report back by
 * local broadcast. Requests arrive through the Listeners methods (bound clients) or onStartCommand
 * actions, update the active cacheMap, and start FileDownloader, AudioCacheLoader, AudioCacheSaver
 * or AudioCacheUpdater. Four inner receivers turn those services' broadcasts into map updates and
 * into AudioCache broadcasts for the UI. A static registry of maps keyed by cache filename is how
 * maps are handed to and from the loader and saver. A download counter holds the service in the
 * foreground until the last download ends, when a changed map is saved.
 */
package com.norsatra.gambia.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.norsatra.gambia.radio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements Listeners {

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Registry shared with the loader and saver services, keyed by cache filename; created lazily
	 * on the first putMap and concurrent because those services may touch it from other threads.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	
	/**
	 * Registers map under filename, or removes the entry when map is null; empty or null names are
	 * ignored, so an empty key is never stored.
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if ( ! ( filename == null || filename.length() == 0 ) ) {
			if ( cacheMaps == null ) cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			if ( cacheMaps != null ) {
				if ( map == null ) cacheMaps.remove(filename);
				else cacheMaps.put(filename, map);
			}
		}
	}
	
	/**
	 * Returns null for an empty or null name, before anything is registered, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getMap(String filename) {
		if ( filename == null || filename.length() == 0 ) return null;
		if ( cacheMaps == null ) return null;
		return cacheMaps.get(filename);
	}
	
	/**
	 * URIs whose download this service started or saw begin; nulled when emptied, so every reader
	 * must go through isPending.
	 */
	private Set<String> pendingDownloads;
	
	private ItemLoadListener listener;
	
	/**
	 * Cache file whose map is cacheMap; starts empty, so the first selectFile takes the
	 * adopt-and-merge branch.
	 */
	private String currentFilename = "";

	/**
	 * A load to start after the running save finishes; the saver receiver consumes it on any save
	 * outcome.
	 */
	private String nextFilename = "";
	
	/**
	 * Name handed to the saver most recently; blocks a second save of the same name until a SAVED,
	 * CANCELLED or ERROR broadcast for it clears the field.
	 */
	private String savingFilename;
	
	/**
	 * Name handed to the loader most recently; startLoading skips a repeat, and loader results are
	 * only honoured for this name.
	 */
	private String loadingFilename;
	
	/**
	 * Number of download requests holding the foreground notification; each download call adds one
	 * and onDownloadFinished takes one away.
	 */
	private int activeDownloads;
	
	/**
	 * Time of the last status change or merge; compared with lastSaveTime by isDirty.
	 */
	private long lastChangeTime;
	
	private long lastSaveTime;

	/**
	 * Called by the map when it removes an entry's file, turning the outcome into a DELETED
	 * broadcast or an error message naming the path.
	 */
	private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener() {

		@Override
		public final void onFileRemoved(String fromUri, String toPath, boolean success) {
			if ( success ) broadcastDeleted(fromUri, toPath);
			else {
				broadcastErrorMessage(
					fromUri, 
					getString(R.string.unable_to_delete_file, toPath)
					);
			}
		}
		
	};
	
	/**
	 * Starts non-null so methods called before onCreate have a map; onCreate keeps it unless it is
	 * the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	
	/**
	 * Receives every status change from the active map; stamping lastChangeTime here is what makes
	 * isDirty true and causes a later save.
	 */
	private ItemLoadListener mapStatusListener = new ItemLoadListener() {

		@Override
		public final void onItemLoaded(String fromUri, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.norsatra.gambia.radio.extra.STATUS", state.name());
			intent.putExtra("com.norsatra.gambia.radio.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if ( listener != null ) listener.onItemLoaded(fromUri, state);
		}
		
	};
	
	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled; the current filename goes along so the
	 * CANCELLED reply counts as current in FileDownloaderReceiver.
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if ( cacheMap == null ) return;
		if ( fromUri == null ) return;
		if ( fromUri.length() == 0 ) return;
		CacheState policy = cacheMap.getStatus(fromUri);
		if ( policy == CacheState.QUEUED || policy == CacheState.DOWNLOADING ) {
			Intent intent = new Intent("com.norsatra.gambia.radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
			intent.putExtra("com.norsatra.gambia.radio.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.norsatra.gambia.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}
	
	/**
	 * Returns false when the cache is off or the URI is untracked, and true otherwise, even when
	 * the path is empty and there is nothing to delete. An existing file is deleted on a
	 * background task, and the entry is reset to not cached and READY only after a successful
	 * delete. A file already missing from disk resets the entry at once, without a DELETED
	 * broadcast.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		if ( cacheMap == null ) return false;
		if ( fromUri == null ) return false;
		if ( fromUri.length() == 0 ) return false;
		if ( ! CachePolicy.isEnabled() ) return false;
		if ( ! cacheMap.hasFile(fromUri) ) return false;
		final String toPath = cacheMap.getPath(fromUri);
		if ( toPath == null ) return true;
		if ( toPath.length() == 0 ) return true;
		File file = new File(toPath);
		if ( file.exists() ) {
			FileDeleteTask task = new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback() {

				@Override
				public final void onDeleted(final boolean success) {
					
					if ( success ) { 
						cacheMap.setCached(fromUri, false);
						cacheMap.setStatus(fromUri, CacheState.READY);
						broadcastDeleted(fromUri, toPath);
					} else {
						broadcastErrorMessage(
							fromUri, 
							getString(R.string.unable_to_delete_file, toPath)
							);
					}
				}
			});
			task.execute(toPath);
		} else {
			cacheMap.setCached(fromUri, false);
			cacheMap.setStatus(fromUri, CacheState.READY);
		}
		return true;
	}
	
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		if ( cacheMap != null ) return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}
	
	@Override
	public final boolean enqueueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		
		// A second request for the same URI neither raises the counter nor starts another
		// download.
		if ( isPending(fromUri) ) {
			return true;
		}
		NotificationCompat.Builder begin = getNotificationBuilder();
		// Clears text left on the shared builder by an earlier progress update.
		String blanks = "";
		NotificationCompat.Builder builder = begin.setContentText(blanks);
		Notification notification = builder.build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		String toPath;
		if ( cacheMap == null || fromUri == null || fromUri.length() == 0 ) {
			onDownloadFinished();
			return false;
		}
		// Without overwrite, a file already on disk ends the request here with READY and an
		// ALREADY_IN_CACHE broadcast; an entry whose file has vanished falls through to a new
		// download.
		if ( ! overwrite ) {
			if ( cacheMap.hasFile(fromUri) ) {
				toPath = cacheMap.getPath(fromUri);
				File file = new File(toPath);
				if ( file.exists() ) {
					cacheMap.setStatus(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
					intent.putExtra("com.norsatra.gambia.radio.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(intent);
					onDownloadFinished();
					return true;
				}
			}
		}
		if ( ! CachePolicy.isEnabled() ) {
			onDownloadFinished();
			return false;
		}
		// The map entry is QUEUED and its path stored before the downloader starts, so the
		// downloader's broadcasts find a tracked entry.
		cacheMap.setStatus(fromUri, CacheState.QUEUED);
		File parent = new File(cacheMap.getDirectory());
		// Creates the cache directory if absent; the result is not checked.
		parent.mkdirs();
		toPath = cacheMap.createPath(fromUri);
		cacheMap.setPath(fromUri, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
		intent.putExtra("com.norsatra.gambia.radio.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.norsatra.gambia.radio.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", autoplay);
		// Tags the download with the current cache file so replies can be matched to it even if
		// another file becomes current meanwhile.
		intent.putExtra("com.norsatra.gambia.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.norsatra.gambia.radio.extra.TIMESTAMP", System.currentTimeMillis());
		if ( playIntent != null ) {
			intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", playIntent);
		}
		intent.putExtra("com.norsatra.gambia.radio.extra.OVERWRITE", false);
		// HTML responses are listed as unacceptable for this request.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.norsatra.gambia.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		// Marked pending only after the downloader has been started, so the isPending check at the
		// top guards later duplicate calls.
		addPending(fromUri);
		return true;
	}
	
	@Override
	public final boolean isTracked(String fromUri) {
		if ( cacheMap != null ) return cacheMap.contains(fromUri);
		return false;
	}

	@Override
	public final boolean hasFile(String fromUri) {
		if ( cacheMap != null ) return cacheMap.hasFile(fromUri);
		return false;
	}

	@Override
	public final String getFilePath(String fromUri) {
		if ( cacheMap != null ) return cacheMap.getPath(fromUri);
		return "";
	}

	@Override
	public final void requestLoad(String filename) {
		
		// An empty name returns here, so the later length check is always true; a null name is not
		// handled.
		if ( filename.length() == 0 ) return;
		
		// files marked as not found are not requested again
		boolean ignoreRequest = false;
		if ( filename.length() > 0 ) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				ignoreRequest = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		
		if ( ! ignoreRequest ) {
			if ( ! filename.equals(currentFilename) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
				intent.putExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	@Override
	public final void selectFile(String filename) {
		if ( filename.length() == 0 ) return;
		if ( cacheMap != null ) {
			if ( filename.equals(currentFilename) ) return;
			if ( currentFilename != null && currentFilename.length() > 0 ) {
				putMap(currentFilename, cacheMap);
				saveFile(currentFilename);
			} else {
				setCurrentFile(filename, true);
				return;
			}
		}
		setCurrentFile(filename, false);
	}
	
	/**
	 * These three pass straight through to the active map and do nothing when it is null, as after
	 * onDestroy.
	 */
	public final void setCached(String fromUri, boolean enable) {
		if ( cacheMap != null ) cacheMap.setCached(fromUri, enable);
	}
	
	public final void setProgress2(String fromUri, int progress) {
		if ( cacheMap != null ) cacheMap.setProgress(fromUri, progress);
	}

	public final void setStatus(String fromUri, CacheState policy) {
		if ( cacheMap != null ) cacheMap.setStatus(fromUri, policy);
	}
	
	/**
	 * Saves filename from the active map, even if filename is not the current file.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}
	
	// --- Callback methods
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out this instance, so clients call the Listeners methods directly on the
		// service's thread.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channel id "audio_cache" must match the id given to the notification builder; channels
		// exist only from API 26.
		if ( Build.VERSION.SDK_INT >= 26 ) {
			String id = "audio_cache";
			NotificationChannel notificationChannel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// Listeners are attached here, because the map created at field time has no status
		// listener.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = mapStatusListener;
		
		// Each receiver is registered at most once; the null checks keep repeated onCreate calls
		// from registering twice.
		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norsatra.gambia.radio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norsatra.gambia.radio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norsatra.gambia.radio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh receiver means no save is in flight, so the guard name is reset.
				savingFilename = "";
			}
		}
		
		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		
		if ( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if ( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if ( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		
		if ( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		
		if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.START") ) {
			// little to do
		} else if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given; with
			// neither, the call is a no-op because startSaver and startLoading ignore empty names.
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFilename != null && currentFilename.length() > 0 ) filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.norsatra.gambia.radio.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when isDirty reports a change newer than the
			// last save.
			if ( ! onlyIfChanged || isDirty() ) saveFile(filename);
		} else if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFilename != null && currentFilename.length() > 0 ) filename = currentFilename;
			}
			startLoading(filename);
		} else if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.SET_ITEM") ) {
			// ignored
		} else if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD") ) {
			String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.norsatra.gambia.radio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
			PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, playIntent);
		} else if ( action.equals("com.norsatra.gambia.radio.AudioCache.action.DELETE") ) {
			String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	// --- Broadcast receivers
	
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.AUDIO_CACHE_FILENAME");
			// true when the download belongs to the currently selected cache file
			boolean isCurrent = filename != null && filename.equals(currentFilename); 
			
			if ( "com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {

				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.contains(fromUri) ) {
						String toPath = intent.getStringExtra("com.norsatra.gambia.radio.extra.TO_PATH");
						// Seeing DOWNLOADING also marks the URI pending, so downloads started
						// elsewhere are counted for isPending.
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
						addPending(fromUri);
						Intent broadcast = new Intent();
						broadcast.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.norsatra.gambia.radio.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if ( "com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.contains(fromUri) ) {
						String toPath = intent.getStringExtra("com.norsatra.gambia.radio.extra.TO_PATH");
						// Marks the file cached and DOWNLOADED; both changes pass through
						// mapStatusListener and stamp lastChangeTime.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
						// Autoplay fires the caller's PendingIntent; a cancelled intent is
						// ignored.
						if ( intent.getBooleanExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false) ) {
							
							PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT");
							if ( playIntent != null ) {
								
								try {
									playIntent.send();
								} catch ( PendingIntent.CanceledException x ) {
									;
								}
								
							}
						}
						// Computed before removePending, which would otherwise make isPending
						// false and skip onDownloadFinished.
						boolean lastDownload = isCurrent || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if ( lastDownload ) onDownloadFinished();
					}
					// Downloads tagged with another cache file are also forwarded to
					// AudioCacheUpdater, so that file records the result; a URI tracked here but
					// tagged elsewhere gets both updates.
					if ( ! isCurrent ) {
						String toPath = intent.getStringExtra("com.norsatra.gambia.radio.extra.TO_PATH");
						sendUpdate(filename, fromUri, toPath, intent);
					}
				}
				
			} else if ( "com.norsatra.gambia.radio.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.contains(fromUri) ) {
						// Progress is read as longs and cast to int for the notification's max and
						// current values.
						long bytesCurrent = intent.getLongExtra("com.norsatra.gambia.radio.extra.PROGRESS_BYTES", 0L);
						long bytesTotal = intent.getLongExtra("com.norsatra.gambia.radio.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("com.norsatra.gambia.radio.extra.TO_PATH");
						String toFilename = "";
						// Shows only the last path segment, e.g. "/cache/a/b.mp3" becomes "b.mp3".
						if ( toPath != null ) toFilename = baseName(toPath);
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder = builder.setContentText(toFilename);
						builder = builder.setProgress((int)bytesTotal, (int)bytesCurrent, false);
						Notification notification = builder.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			} else if ( "com.norsatra.gambia.radio.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.contains(fromUri) ) {
						cacheMap.setStatus(fromUri, CacheState.CANCELLED);
						// CANCELLED and ERROR release the foreground count only for current or
						// pending downloads, mirroring DOWNLOADED.
						if ( isCurrent || isPending(fromUri) ) {
							removePending(fromUri);
							onDownloadFinished();
						}
					}
				}
				
			} else if ( "com.norsatra.gambia.radio.FileDownloader.broadcast.ERROR".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.contains(fromUri) ) {
						cacheMap.setStatus(fromUri, CacheState.ERROR);
						// A non-empty downloader message is sent on as the FILE extra of the error
						// broadcast; otherwise a generic error with an empty FILE is sent.
						String filepath = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
						if ( filepath != null && filepath.length() > 0 ) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.norsatra.gambia.radio.extra.FILE", filepath);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if ( isCurrent || isPending(fromUri) ) {
							removePending(fromUri);
							onDownloadFinished();
						}
					}
				}
				
			}
		}
		
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		public AudioCacheSaverReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ( "com.norsatra.gambia.radio.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					// Stamping lastSaveTime makes isDirty false until the next change.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if ( nextFilename != null && nextFilename.length() > 0 ) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
			
			} else if ( "com.norsatra.gambia.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ( nextFilename != null && nextFilename.length() > 0 ) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
				
			} else if ( "com.norsatra.gambia.radio.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					broadcastError();
					savingFilename = "";
					if ( nextFilename != null && nextFilename.length() > 0 ) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
					
			}
		}
		
	}
	
	private AudioCacheSaverReceiver saverReceiver;

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ( "com.norsatra.gambia.radio.AudioCacheLoader.broadcast.LOADED".equals(action) ) {

				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				if ( filename != null && filename.length() > 0 ) {
					if ( intent.getBooleanExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", false) ) {
						// lastChangeTime is stamped only when the merge happened, so the merged
						// map is saved later.
						if ( mergeAndDelete(filename) ) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if ( filename.equals(currentFilename) ) {
							setCurrentFile(filename, true);
							if ( filename.equals(nextFilename) ) nextFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			
			} else if ( "com.norsatra.gambia.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				
			} else if ( "com.norsatra.gambia.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				// A missing file from a merge request is flagged in preferences, so requestLoad
				// never asks for it again.
				if ( intent.getBooleanExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				} else if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
				
			} else if ( "com.norsatra.gambia.radio.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.extra.FILENAME");
				// Errors from merge requests are dropped; only the plain load in progress reports
				// one.
				if ( ! intent.getBooleanExtra("com.norsatra.gambia.radio.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
					
			}
		}
		
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		public AudioCacheUpdaterReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ( "com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {

				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.KEY");
				if ( fromUri != null && fromUri.length() > 0 ) {
					String toPath = intent.getStringExtra("com.norsatra.gambia.radio.extra.PATH");
					if ( intent.getBooleanExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false) ) {
						
						PendingIntent playIntent = (PendingIntent)intent.getParcelableExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT");
						if ( playIntent != null ) {
							
							try {
								playIntent.send();
							} catch ( PendingIntent.CanceledException x ) {
								;
							}
							
						}
					}
					if ( isPending(fromUri) ) {
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						onDownloadFinished();
					} else {
						// A SAVED reply for a URI not pending here still gets a DOWNLOADED
						// broadcast.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			
			} else if ( "com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.KEY");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isPending(fromUri) ) {
						removePending(fromUri);
						onDownloadFinished();
					}	
				}
				
			} else if ( "com.norsatra.gambia.radio.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				
				String fromUri = intent.getStringExtra("com.norsatra.gambia.radio.extra.KEY");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isPending(fromUri) ) {
						removePending(fromUri);
						onDownloadFinished();
					}	
				}
					
			}
		}
		
	}
	
	private AudioCacheUpdaterReceiver updaterReceiver;

	// --- Utilities
	
	private static void markNotFound(Context context, String filename) {
		if ( ! ( filename == null || filename.length() == 0 ) ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Generic error: same action as broadcastErrorMessage but with an empty FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.norsatra.gambia.radio.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
		intent.putExtra("com.norsatra.gambia.radio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", fromUri);
		intent.putExtra("com.norsatra.gambia.radio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the saver only for a non-empty name and non-null map, and not while the same name is
	 * being saved. The map is registered under filename first, because the saver takes the map
	 * from the registry, not from the intent. The saver is started as a foreground service.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if ( ! ( filename == null || filename.length() == 0 ) ) {
			if ( map != null ) {
				if ( ! filename.equals(savingFilename) ) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// the saver picks the map up from the shared registry
					putMap(filename, map);
					intent.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
					savingFilename = filename;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	
	/**
	 * Skips a name already being loaded; starting the load also clears the same name from
	 * nextFilename so it is not loaded twice.
	 */
	final void startLoading(String filename) {
		if ( ! ( filename == null || filename.length() == 0 ) ) {
			if ( ! filename.equals(loadingFilename) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.norsatra.gambia.radio.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if ( filename.equals(nextFilename) ) nextFilename = "";
			}
		}
	}
	
	/**
	 * With no map registered for filename, a fresh one becomes active, is registered, and the file
	 * is loaded; the loader's LOADED reply then calls back here with wasLoaded true. With a
	 * registered map, it is rewired to this service's listeners and becomes active. When wasLoaded
	 * is true, the previous active map is passed to its merge first. currentFilename changes in
	 * both branches.
	 */
	private void setCurrentFile(String filename, boolean wasLoaded) {
		AudioCacheMap map = getMap(filename);
		if ( map == null ) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = mapStatusListener;
			putMap(filename, cacheMap);
			startLoading(filename);
		} else {
			map.removalListener = mapListener;
			map.statusListener = mapStatusListener;
			if ( wasLoaded ) {
				if ( cacheMap != null ) {
					if ( map != cacheMap ) {
						map.merge(cacheMap);
					}
				}
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}
	
	private boolean isDirty() {
		// Dirty when the last change is newer than the last save, e.g. a change at 5000 ms after a
		// save at 4000 ms; both start at 0, so a fresh service is clean.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Saves the current file only when dirty; the map and name are used as they are at call time.
	 */
	private void saveIfChanged() {
		if ( isDirty() ) {
			long ms = System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	// merges the loaded map into the current one, then deletes the loaded file
	private boolean mergeAndDelete(String filename) {
		// Returns false for an empty name, the current file itself, or a name with no registered
		// map, and true once the merge is done. The registered map becomes active and is
		// registered under currentFilename. The source file is then deleted in the background,
		// flagged not found and dropped from the registry.
		if ( filename == null || filename.length() == 0 ) return false;
		if ( filename.equals(currentFilename) ) return false;
		AudioCacheMap map = getMap(filename);
		if ( map == null ) return false;
		if ( map != null ) {
			map.removalListener = mapListener;
			map.statusListener = mapStatusListener;
			if ( map != cacheMap ) {
				if ( cacheMap != null ) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
			putMap(currentFilename, cacheMap);
		}
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// loader read it.
		File file = getFileStreamPath(filename);
		String localPath = file.getAbsolutePath();
		boolean exists = file.exists();
		if ( exists ) {
			FileDeleteTask task = new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback() {

				@Override
				public final void onDeleted(final boolean success) {
				}
			});
			task.execute(localPath);
		}
		markNotFound(AudioCacheService.this, filename);
		if ( ! ( filename == null || filename.length() == 0 ) ) {
			if ( cacheMaps != null ) cacheMaps.remove(filename);
		}
		return true;
	}
	
	/**
	 * Takes the text after the last '/', or after the last '\\' if there is no '/'; "a\\b.mp3"
	 * gives "b.mp3", and a name with neither is returned whole.
	 */
	private static final String baseName(String filepath) {
		if ( filepath == null ) return "";
		int i = filepath.lastIndexOf('/');
		if ( i < 0 ) i = filepath.lastIndexOf('\\');
		if ( i >= 0 ) return filepath.substring(i + 1);
		return filepath;
	}
	
	/**
	 * Built once and reused, so content text and progress set by one caller stay until
	 * overwritten; onlyAlertOnce keeps progress updates silent after the first.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) notificationBuilder = new NotificationCompat.Builder(
			getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		return notificationBuilder;
	}
	
	/**
	 * An ArraySet created on demand; adding a URI twice keeps a single entry.
	 */
	private void addPending(String fromUri) {
		if ( pendingDownloads == null ) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}
	
	private void removePending(String fromUri) {
		if ( pendingDownloads != null ) {
			pendingDownloads.remove(fromUri);
			if ( pendingDownloads.isEmpty() ) {
				pendingDownloads = null;
			}
		}
	}
	
	/**
	 * Null-safe for both the set and the URI.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Called once per finished or abandoned request; the count is floored at zero. When it reaches
	 * zero, a changed map is saved and the foreground notification is removed. Example: two
	 * downloads give a count of 2; the first finish leaves 1, and the second drops it to 0 and
	 * saves.
	 */
	private void onDownloadFinished() {
		--activeDownloads;
		if ( activeDownloads <= 0 ) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Needs non-empty filename, URI and path. The downloader's extras are copied first, then
	 * AUDIO_CACHE_FILENAME, KEY and PATH are set, so the updater gets these values plus the
	 * autoplay extras. It is started as a foreground service.
	 */
	private void sendUpdate(String filename, String fromUri, String toPath, Intent intent) {
		if ( filename == null || filename.isEmpty() ) return;
		if ( fromUri == null || fromUri.isEmpty() ) return;
		if ( toPath == null || toPath.isEmpty() ) return;
		Intent update = new Intent("com.norsatra.gambia.radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if ( intent != null ) update.putExtras(intent.getExtras());
		update.putExtra("com.norsatra.gambia.radio.extra.AUDIO_CACHE_FILENAME", filename);
		update.putExtra("com.norsatra.gambia.radio.extra.KEY", fromUri);
		update.putExtra("com.norsatra.gambia.radio.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, update);
	}
	
}
