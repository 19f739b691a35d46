/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch from the intent
 * action: loadPlaylist and savePlaylist do file work through Playlist.PlaylistFile, and expansion
 * builds a Playlist.PlaylistExpander from string-array resources. Every status change goes through
 * setStatus, which also writes it to private SharedPreferences so the static getStatus helpers can
 * read it from any ContextWrapper. The static currentPlaylist is shared state: load and expand
 * replace it, and expand and save read it. Cancel intents are acted on in onStartCommand, before
 * they reach the worker queue.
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

/**
 * <p>An <code>IntentService</code> subclass for performing heavy-lifting with <code>Playlist</code> data.</p>
 *
 * <p><code>IntentServices</code> are started with asynchronous <code>Intents</code> that are queued and
 * processed sequentially in a worker thread.  A worker thread and queue is created when the first
 * intent is received and lasts until the queue is empty.</p>
 *
 */
public class Radio84430_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; load and expand replace it before
     * broadcasting, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Holds the file task for both loading and saving, so a cancel request reaches whichever one
     * is running.
     */
    private volatile Playlist.PlaylistFile loadTask;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; nothing here clears it, so it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; broadcasts go only to
     * receivers inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public static final String ACTION_PREFIX = "com.norsatra.gambia.radio.Radio84430.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file name ends in
     * "PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_STATUS = "STATUS";

    public Radio84430_PlaylistManager() {
        // The name is given to the worker thread.
        super(Radio84430_PlaylistManager.class.getSimpleName());
    }


    /**
     * Builds a load request; a max age of 0 turns off the staleness check in loadPlaylist, because
     * that check only runs when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Always load the playlist if it's available, regardless of age
        final int maxAgeMilliseconds = 0;
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84430_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast matters because onHandleIntent reads this with getLongExtra; an int extra would
        // not be found, and the 24-hour default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) maxAgeMilliseconds);

        return intent;
    }


    /**
     * Returns the loaded playlist, or null when the file is stale, missing, fails or is cancelled;
     * in each null case the reason is left in status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long timestamp = System.currentTimeMillis();

                loadTask.load(this, filename);
                // A playlist is only built while the task is neither cancelled nor failed; a failed
                // task sets ERROR_LOADING, a cancelled one leaves the status as the caller left it.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

                    // Example: with a max age of 86,400,000 and a file written 100,000,000 ms
                    // before the request, age exceeds the limit and the result is STALE; a
                    // negative age, from a file timestamp in the future, also counts as stale.
                    long age = timestamp - loadTask.timestamp;

                    if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
                        // The playlist file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Reads the status persisted by setStatus, so callers outside the worker can see progress; if
     * no status has been written it returns UNKNOWN, and a stored name that is not a
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Radio84430_PlaylistManager.currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return Radio84430_PlaylistManager.currentPlaylist;
    }


    /**
     * Each of these checks reads the persisted status anew, so the answer reflects the last
     * setStatus call made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }


    /**
     * Writes the playlist with a new PlaylistFile and broadcasts PLAYLIST_SAVED with the filename;
     * a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);

                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field first, then persists the value; commit writes synchronously, so the stored
     * status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }


    /**
     * Carries the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio84430_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio84430_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio84430_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio84430_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);

    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running load is marked cancelled on shutdown, but not while status is SAVING, so a
        // save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isLoading() || loadTask.isSaving())) {
            loadTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * handle Intents messages sent to this Service
     *   @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 24 * 3600000 = 86,400,000 ms,
                // which is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes priority over the load result: a cancel received during
                    // the load replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
                            // tells the receiver which of these occurred.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion takes the playlist most recently stored in currentPlaylist as its
                // input; if none is stored, the request ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when absent, and every one is passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Load the track files/titles/descriptions from resources and expand them into a full playlist
                                expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expandTask != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander inherits the base URL and the title and
                                    // description keys from the current playlist.
                                    expandTask.baseUrl = playlist.baseUrl;
                                    expandTask.titleKey = playlist.titleKey;
                                    expandTask.descriptionKey = playlist.descriptionKey;
                                    expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander wins over any result it may have produced.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }

                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request reaches the front of the
                // queue.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy; it flags the instance, marks the file task and cancels the
        // expander, and stopSelf leads to onDestroy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
