/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome with a local broadcast. onHandleIntent picks the work by action: load goes through
 * loadPlaylist, expand builds a new playlist from four resource string arrays plus the metadata of
 * currentPlaylist, and save writes currentPlaylist through savePlaylist. Each status change goes
 * through setStatus, which keeps it in a field and in SharedPreferences, so the static getStatus
 * helpers can read it from other components. Cancel intents are caught in onStartCommand on the
 * main thread, which is why the loader, expander and flags are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("unused")
public class Radio84432_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the leading part of every action and
     * broadcast name.
     */
    @SuppressWarnings("unused")
    static final String PF_NAME = "com.norsatra.gambia.radio.Radio84432.PlaylistManager";
    @SuppressWarnings("unused")
    static final String PREF_STATUS = "STATUS";

    /**
     * Each suffix begins with a dot and is appended to PF_NAME, so getActionPrefix returns the
     * shared leading part of every full action and broadcast string.
     */
    private static final String ACTION_LOAD = ".action.LOAD";
    private static final String ACTION_EXPAND = ".action.EXPAND";
    private static final String ACTION_CANCEL = ".action.CANCEL";
    private static final String ACTION_SAVE = ".action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ".broadcast.ERROR";

    // Extras use a shorter prefix than actions and broadcasts
    static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager";
    /**
     * Extra keys are EXTRA_PREFIX plus a suffix, so the filename key is
     * "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME"; senders and receivers must join
     * them the same way.
     */
    static final String EXTRA_FILENAME = ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = ".extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = ".extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86400000, well inside the int range.
     */
    private static final int MILLISECS_PER_DAY = 86400000; // Milliseconds in a 24-hour day
    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always sets 0
     * instead.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; the expand and save actions read it as
     * their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio84432_PlaylistManager.class);
        intent.setAction(PF_NAME + ACTION_LOAD);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age test; in every other case it
     * returns null and leaves the reason in status. The file's stored timestamp is compared with
     * the time taken just before reading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long currentTimeInMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When cancelled, status is left as it was (LOADING when called from
                // onHandleIntent); when cleared, it becomes ERROR_LOADING. Null is returned.
                if (!playlistLoader.isCancelled() && (!playlistLoader.hasFailed())) {
                    long playlistFileAgeInMilliseconds = currentTimeInMilliseconds - playlistLoader.timestamp;
                    // With now = 1,000,000 and a timestamp of 900,000 the age is 100,000, fresh
                    // under the one-day default; a timestamp after now gives a negative age, which
                    // also counts as STALE.
                    if (maxAgeInMilliseconds > 0 && (playlistFileAgeInMilliseconds < 0L || playlistFileAgeInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored; UNKNOWN when nothing has been stored yet. valueOf
     * throws IllegalArgumentException for a string that names no constant, and setStatus only ever
     * writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            returnValue = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    public static String getActionPrefix() {
        return PF_NAME + ".";
    }

    /**
     * Lets other components supply the playlist that a later expand or save action will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, sends the saved broadcast and returns early; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PF_NAME + BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a receiver calling getStatus after the following broadcast
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PF_NAME + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public Radio84432_PlaylistManager() {
        super("Radio84432_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before onStartCommand and onHandleIntent.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, unless the status is
        // SAVING, in which case the save is left to run.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Service, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     * #startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PF_NAME + ACTION_LOAD).equals(action)) {
                // Set before reading so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves status at LOADING when cancelled, so cancellation is
                    // detected here from the flag set in onStartCommand or from the loader and
                    // expander states.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PF_NAME + BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status name in the extra
                        // tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PF_NAME + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((PF_NAME + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call during expansion does not change
                // the source of this run.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    // Each id defaults to 0 when missing; getStringArray(0) throws
                    // Resources.NotFoundException, so senders must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is honoured only when the filename is not empty; a null
                    // filename passes this test and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The id and name come through the constructor and the remaining
                                // metadata is copied here, so the expanded playlist keeps the
                                // source's identity.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                playlist = playlistExpander
                                        .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Order: status, audio service, currentPlaylist replaced, expanded
                        // broadcast, then the optional save, which sets SAVING or SAVED and sends
                        // its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PF_NAME + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ((PF_NAME + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((PF_NAME + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // If the task is cancelled, stop service
    @SuppressWarnings("UnnecessaryReturnStatement")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker may still be
        // busy, so cancellation reaches a running load or expansion. The cancelled flag is never
        // reset, so later intents handled by this instance also see it. The cancel intent is still
        // passed to super and queued, and onHandleIntent ignores it.
        if (intent != null && (PF_NAME + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
