/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND and SAVE action intents. Each step writes a PlaylistStatus both to a volatile field
 * and to SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers, and each outcome is reported as a local broadcast. The playlist produced by LOAD or
 * EXPAND is kept in the static loadedPlaylist, which EXPAND and SAVE then read, so EXPAND needs an
 * earlier load or a call to setLoadedPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, by setting flags that the worker checks after each step.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio199698_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is set by LOAD, by EXPAND and by
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread to cancel the running operation.
	 */
	private volatile Playlist.PlaylistFile playlistIo = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so every later intent handled by this instance
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager; 
	
	/**
	 * @return Intent - to be passed to startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.LOAD",
				null, context, Radio199698_PlaylistManager.class);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, because only positive ages are
		// checked; a LOAD intent without this extra gets one day instead.
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/*
	 * @return the playlist loaded from disk
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistIo = new Playlist.PlaylistFile();
		if (playlistIo != null) {
			try	{
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A cancelled load sets no status here; the status set by the caller stays and
				// onHandleIntent decides what to report.
				if (playlistIo.isCancelled()) return null; // Cancelled
				if (playlistIo.hasFailed()) { // Failed or timed-out
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example: with a max age of 86400000 and a file timestamp 90000000 ms before now,
				// age is 90000000, which is greater than the max, so the result is STALE; a
				// timestamp in the future gives a negative age, which is also STALE.
				long age = now - playlistIo.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Playlist too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistIo.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told here, but loadedPlaylist is only replaced in onHandleIntent
				// after the cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Both checks read the persisted status, so they report the last value written, even one left
	 * by an earlier run; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return PlaylistStatus retrieved from SharedPreferences or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.norsatra.gambia.radio.Radio199698.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static public String getActionPrefix() {
		return "com.norsatra.gambia.radio.Radio199698.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
	 * success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the field, so a CANCEL that arrives now targets the save and not an
		// earlier load.
		playlistIo = new Playlist.PlaylistFile(playlist);
		
		if (playlistIo == null) return;
		
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.norsatra.gambia.radio.Radio199698.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	public Radio199698_PlaylistManager() {
		super("Radio199698_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast; onCreate runs before onHandleIntent, so every
		// handler can use it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.LOAD".equals(action)) {
				/*
				 * LOAD
				 */
				
				// Status
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				Playlist playlist = null;
				
				// Load the playlist for filename
				filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename is reported at once as ERROR_LOADING, without touching
				// the disk.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					
				}

				// loadPlaylist returns null without setting a status when it is cancelled, so the
				// status becomes CANCELLED_LOADING here.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the playlist loaded from disk
						Intent broadcast = new Intent();
						broadcast.setAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only after the cancellation check, so a cancelled or failed load
						// keeps the previous playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast the fact that no playlist was loaded
					Intent broadcast = new Intent();
					broadcast.setAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				return;
				
			} else if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.EXPAND".equals(action)) {
				/*
				 * EXPAND
				 */
				// Status
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist already held; with none, it ends in ERROR_EXPANDING
				// with no playlist ID.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					// Get the ID of the playlist to preserve it
					String playlistId = playlist.id;
					
					// Expand the playlist
					int entriesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					// The four string arrays are read by these IDs and passed together to the
					// expander.
					int titlesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean bSaveAfterExpanding = ! "".equals(filename) &&
							intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before this point stops the expansion before any resource
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
						
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the source playlist's id and name, and it is
							// stored in the field so that CANCEL can reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] entries = resources.getStringArray(entriesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.format = playlist.format;
								expandedPlaylist = playlistExpander.expand(entries, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation made during expand is only detected after it returns, and it
					// discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before loadedPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						
						// Save playlist?
						if (bSaveAfterExpanding) {
							// The save runs inside this same intent, so the status goes on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}
				return;
				
			} else if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.SAVE".equals(action)) {
				/*
				 * SAVE
				 */
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever loadedPlaylist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
				
			} else if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * CANCEL (handled in onStartCommand())
				 */
				return;
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * CANCEL
				 */
				// Stop any running load or expansion
				cancelled = true;
				// Marks the current file load or save with the CANCELLED reason.
				if (playlistIo != null) playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running load or save is cancelled unless the status is SAVING; an expansion that is
		// pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
			playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
}
