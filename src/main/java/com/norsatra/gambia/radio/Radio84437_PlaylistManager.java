/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers such as isLoading can
 * read progress from any ContextWrapper. The loaded or expanded playlist is kept in a static field
 * shared by all instances, and expand and save act on whatever that field holds, so a load or
 * setPlaylist must fill it first. Cancel requests arrive in onStartCommand on the main thread,
 * which flags the in-flight loader or expander before stopping the service.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84437_PlaylistManager extends IntentService {
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent lacks the max-age
	 * extra, while createLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Name of the private preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.norsatra.gambia.radio.Radio84437.PlaylistManager";
	private static final String ACTION_LOAD = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.ERROR";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; sendError and the not-loaded broadcast copy it
	 * into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance, which stops itself once its queue is empty;
	 * onHandleIntent, getPlaylist and setPlaylist all share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by every load and save, so onStartCommand and onDestroy can set cancelReason on
	 * whichever file job is current.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio84437_PlaylistManager() {
		super("Radio84437_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Matches the start of the action and broadcast constants, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.norsatra.gambia.radio.Radio84437.PlaylistManager.";
	}
	
	/**
	 * EXPANDING counts as both saving and loading, so isSaving and isLoading are both true during
	 * an expansion.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; stored values come only from setStatus writing
	 * status.name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus value = unknown;
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				value = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	/**
	 * A max age of 0 fails the maxAge > 0L test in loadPlaylist, so playlists loaded through this
	 * intent are never reported as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio84437_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. On
	 * cancel the status is left unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stored in the field before load starts so a cancel in onStartCommand can reach it while
		// the file is being read.
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader == null) {
			return playlist;
		}
		try {
			// Time is taken before loading, so the age is measured from when the request began.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			final long age = currentTimeMillis - loader.timestamp;
			// With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and the
			// playlist is fresh; a timestamp in the future gives a negative age and is treated as
			// stale too.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * The success path returns early; a null playlist, null or empty filename, or a failed save
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to be written; onDestroy leaves it alone while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Each extra is added only when it is non-null. The
	 * status extra comes from the field, so setStatus must run before this.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is set before any
		// send.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active load or save is flagged cancelled on destroy, except while the status is
		// SAVING, which lets a running save finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, not after queued work, so a
		// running load or expand sees the cancel at once; the intent still goes to super and later
		// reaches onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				}
				else {
					final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel sources reports CANCELLED_LOADING, even if
					// loadPlaylist returned a playlist.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getPlaylist get the new one.
								currentPlaylist = loaded;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							final Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
					}
				}
			}
			else {
				if (ACTION_EXPAND.equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					// The static field is read once, so later changes from other threads do not
					// affect this expansion.
					final Playlist playlist = currentPlaylist;
					if (playlist != null) {
						final String playlistId = playlist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off; a null filename passes this test,
						// and savePlaylist then reports ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expanded;
						// A cancel seen before work starts ends the job here with
						// CANCELLED_EXPANDING.
						if (this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.sendError(null, playlist.id);
							expanded = null;
							return;
						}
						else if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand or onDestroy can cancel it
								// while it expands.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist takes its metadata from the current
									// one; only the track arrays come from resources.
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.author = playlist.author;
									expander.link = playlist.link;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									expanded = null;
								}
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
						// Checked before the result, so a cancelled expander is reported as
						// cancelled even if it returned a playlist.
						if (expander != null && expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.sendError(null, playlistId);
						}
						else if (expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								final Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the static playlist before broadcasting means a later
								// save or expand uses the expanded version.
								currentPlaylist = expanded;
								expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcastManager.sendBroadcast(expandedBroadcast);
							}
							if (saveAfterExpanding) {
								// The status then moves from EXPANDED to SAVING and ends as SAVED
								// or ERROR_SAVING.
								this.savePlaylist(expanded, filename);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.sendError(null, playlistId);
						}
					}
					else {
						// No playlist has been loaded or set, so there is nothing to expand.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again itself; here it marks the job before the
					// filename is checked.
					this.setStatus(PlaylistStatus.SAVING);
					this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
				else if (ACTION_CANCEL.equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}
	}

}
