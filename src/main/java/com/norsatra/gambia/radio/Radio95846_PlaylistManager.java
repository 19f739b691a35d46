/*
 * Loads, expands and saves the app's playlist on the IntentService worker thread, one queued
 * intent at a time. onHandleIntent picks the work by action: LOAD reads a file through
 * Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, and SAVE writes the current playlist. Each stage
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers such as
 * isLoading can read it from other components; outcomes go out as local broadcasts. The static
 * currentPlaylist is the shared result that EXPAND and SAVE work on. CANCEL intents are caught in
 * onStartCommand on arrival and set flags the worker checks between steps.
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

public class Radio95846_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Store and expander are replaced per operation on the worker thread; volatile so that
	 * onStartCommand and onDestroy, which run on the main thread, reach the current ones when
	 * cancelling.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the value that setStatus persists; the error and not-loaded broadcasts copy its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not reset anywhere in this class, so it also stops any later
	 * LOAD or EXPAND this instance handles.
	 */
	private volatile boolean cancelled = false;

	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Radio95846_PlaylistManager() {
		super("Radio95846_PlaylistManager"); // Used to name the worker thread, important only for debugging.
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
	 * accepted; without this extra onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.LOAD", null, context, Radio95846_PlaylistManager.class);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager"+".extra.FILENAME", filename);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager"+".extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
	 * or aborted. Only the cancelled path leaves the status untouched.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMillisecs) {
		// A fresh store per load means a cancel in onStartCommand or onDestroy targets this very
		// read.
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore == null) {
			return null;
		}

		// First read Playlist from persistent storage.
		Playlist playlist = null;
		PlaylistStatus newStatus;
		try {
			// Taken before the read, so the age is measured from the moment loading began.
			long millisecsNow = System.currentTimeMillis();

			playlistStore.load(this, filename);

			// A cancelled read leaves the status as it is; an aborted one sets ERROR_LOADING.
			if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
				if (!this.playlistStore.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with the default limit of 86,400,000 ms, a file stamped 3,600,000 ms ago is
			// accepted; one stamped in the future gives a negative age and is treated as stale as
			// well.
			long playlistAgeMillisecs = millisecsNow - this.playlistStore.timestamp;

			// A limit of 0 or less skips the age check entirely.
			if (maximumAgeMillisecs > 0) {
				if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maximumAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// Finish reading file.
			playlist = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here; setting currentPlaylist and the PLAYLIST_LOADED broadcast
			// are left to onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so its catch must come first for a missing
			// file to map to NOT_FOUND rather than ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so any component can ask even when the
	 * service is not running; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.norsatra.gambia.radio.Radio95846.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.norsatra.gambia.radio.Radio95846.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
	 * broadcast; otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or ERROR_SAVING and an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||  (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistFile(playlist);

		if (this.playlistStore == null) {
			return;
		}

		// Write provided playlist to persistent storage.
		try {
			playlistStore.save(this, filename);
			// Success.
			setStatus(PlaylistStatus.SAVED);
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
				// broadcastManager is set in onCreate, which runs before any intent is handled.
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Error terminations below.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcasts built right after see the new status.
		status = newStatus;
		// Store in SharedPreferences.
		SharedPreferences settings = this.getSharedPreferences("com.norsatra.gambia.radio.Radio95846.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling; FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.ERROR");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) notLoadedIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		if (id != null) notLoadedIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as saving in isBusySaving, since an EXPAND intent
		// can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/***** Android life cycle methods. *****/

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the store is left alone so the file write runs to the end; otherwise a
		// store that is loading or saving is marked cancelled, and a pending or running expander
		// is cancelled either way.
		if (status == PlaylistStatus.SAVING) {
			// Do not interrupt saving playlist files!
		}
		else {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Service method called by startService (which delivers the intent) and processes that intent:
	 * The IntentService class invokes the onHandleIntent asynchronously on a dedicated thread when it receives an Intent.
	 *
	 * @param intent the intent object that is passed to startService(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is recorded before the filename is checked, so an empty name moves it
			// straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
			// Falls back to one day when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Every cancel source is checked after the read, so a cancel that arrived during it
			// replaces whatever status loadPlaylist set with CANCELLED_LOADING.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Action was cancelled, do not continue.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Caller was waiting for this (or doing something similar); notify him of error.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Notify caller that action was completed.
			if (playlist != null) {
				// Register the new Playlist and broadcast its ID.
				if (playlist != null) {
					Intent loadWasSuccessfulIntent = new Intent();
					loadWasSuccessfulIntent.setAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadWasSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before sending so a receiver calling getCurrentPlaylist already gets the
					// new playlist.
					currentPlaylist = playlist;
					loadWasSuccessfulIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
					loadWasSuccessfulIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(loadWasSuccessfulIntent);
				}
			}
			else {
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent loadWasNotSuccessfulIntent = new Intent();
				loadWasNotSuccessfulIntent.setAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadWasNotSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				loadWasNotSuccessfulIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
				if (filename != null) loadWasNotSuccessfulIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(loadWasNotSuccessfulIntent);
			}
		}
		else if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND works on currentPlaylist, so a load must have succeeded, or
			// setCurrentPlaylist been called, beforehand.
			setStatus(PlaylistStatus.EXPANDING);

			// The current playlist is the one to be expanded.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = playlist.id;
			final int fnamesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test when the flag is set; savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist expandedPlaylist = null;

			// Action was cancelled, do not expand.
			if (cancelled) {
				// Caller was waiting for this (or doing something similar); notify him of error.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources r = this.getResources();
				if (r != null) {
					String[] files = null, titles = null, descriptions = null, trackTypes = null;
					// A new expander per request, so a cancel reaches the one now running.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						files = r.getStringArray(fnamesResId);
						titles = r.getStringArray(titlesResId);
						descriptions = r.getStringArray(descrResId);
						trackTypes = r.getStringArray(typesResId);

						// Carry the state of the current playlist over to the expander.
						expander.setCurrentIndex(playlist.getCurrentIndex());

						expandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Ignore the result if expanding was cancelled in the meantime.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist before currentPlaylist is replaced
				// and the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandWasSuccessfulIntent = new Intent();
					expandWasSuccessfulIntent.setAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandWasSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;
					expandWasSuccessfulIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandWasSuccessfulIntent);
				}

				// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers get that first
				// and then a separate saved or error broadcast.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Caller was waiting for this (or doing something similar); notify him of error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}

		}
		else if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or the
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents
	 * are passed on to onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches the running work at
		// once; the flags are set before super queues the intent, and the queued CANCEL is a no-op
		// in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
