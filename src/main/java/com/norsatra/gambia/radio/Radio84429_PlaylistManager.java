/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Loading reads a playlist file,
 * rejects it when too old, and stores the result in the static currentPlaylist. Expanding builds a
 * fuller playlist from four string-array resources plus the metadata of currentPlaylist, replaces
 * currentPlaylist with it, and can save it afterwards. Saving writes currentPlaylist to a file, so
 * expand and save depend on an earlier load or setCurrentPlaylist. Progress is kept in a status
 * that is mirrored to shared preferences for the static query helpers, and cancellation arrives
 * through onStartCommand on the main thread.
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

public class Radio84429_PlaylistManager extends IntentService {

    /**
     * Action names and broadcast names share this prefix; its trailing dot is removed to form the
     * preferences file name.
     */
    private static final String ACTION_PREFIX = "com.norsatra.gambia.radio.Radio84429.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String MAX_PLAYLIST_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * For example, "…Radio84429.PlaylistManager." becomes the preferences name
     * "…Radio84429.PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it
     * instead of reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster = null;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * nothing resets it while this service instance lives.
     */
    private volatile boolean cancelled;
    /**
     * The expander and the file worker of the current task are kept in fields so that
     * onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;

    /**
     * Static, so a playlist outlives the service instance; load and expand replace it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;

    public Radio84429_PlaylistManager() {
        super("Radio84429_PlaylistManager");
    }

    /**
     * maxAge 0 turns off the staleness check, because loadPlaylist tests age only when maxAge > 0;
     * without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84429_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(MAX_PLAYLIST_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, finds a stale file, finds no file, or throws
     * an IOException. On cancellation the status is left as the caller set it (LOADING); a
     * reported failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The start time is taken before reading, so the time spent loading does not count
                // toward the age; with maxAge 86400000 and a timestamp 1000 ms before start, diff
                // is 1000 and the file is fresh, while a two-day-old file gives diff 172800000 and
                // is STALE.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled read leaves the status alone; onHandleIntent then sees
                    // loader.isCancelled() and sets CANCELLED_LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // The saved playlist is stale when it is older than maxAge (or dated in the future)
                final long diff = start - loader.timestamp;
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than a service field, so any component can query progress
     * without a service instance; it gives UNKNOWN when no status has been saved, and valueOf
     * throws if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Success sets SAVED and
     * broadcasts the filename, while bad arguments or an IOException fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                // broadcaster is created in onCreate, which runs before any intent is handled.
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences. commit writes synchronously, so a readStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the error broadcast, so receivers can tell which step failed;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                STATUS_EXTRA,
                status.name()
        );
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The static status checks compare the last persisted status, so they reflect the most recent
     * setStatus from any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a file operation is left alone while the status
        // is SAVING, so a save in progress is not cut short by destruction.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        // The expander is cancelled only while it is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Without the extra, maxAge is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0 to disable the check.
                final long maxAge = intent.getLongExtra(MAX_PLAYLIST_AGE_MILLISECS_EXTRA, 86400000L);
                // The status is already LOADING, so a missing filename is reported as
                // ERROR_LOADING before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over any result, so a playlist
                // read just before a cancel is discarded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadPlaylist;
                        loadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, loadPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    notLoadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String filename;
                boolean saveAfterExpanding;
                // A local snapshot of the static field keeps the whole expansion working on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                // Callers must supply all four resource IDs. A missing one becomes 0, and
                // getStringArray throws Resources.NotFoundException for an ID that names no
                // resource.
                final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
                filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Saving follows only when requested and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                Playlist playlist = null;
                // A cancel that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name from the loaded playlist, copies its
                        // description, author, image and category, and gets its tracks from the
                        // four arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.image = loadedPlaylist.image;
                            expander.category = loadedPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion overrides a built playlist, so nothing is broadcast or
                // saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // The order here is: set status EXPANDED, notify AudioService, replace
                    // currentPlaylist, broadcast, and then optionally save, which moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is in currentPlaylist; if nothing was loaded, that is null
                // and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running task at
     * once instead of waiting behind it; the CANCEL intent is still queued by super and ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // worker still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
