/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. It stores the latest PlaylistStatus in
 * private SharedPreferences, so other components can poll readStatus, isLoading, isSaving and
 * isExpanding. A successful load or expand replaces the static currentPlaylist and notifies
 * AudioService. Expanding builds a new playlist from currentPlaylist, so a load or
 * setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread, and it signals the running job through volatile fields shared with the worker thread.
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

/**
 * Intent service that loads, saves and expands playlists.
 */

public class Radio84428_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use PREFIX, while extras use the different EXTRA_PREFIX, so senders
     * must build extra keys from these constants and not from getActionPrefix.
     */
    private static final String PREFIX = "com.norsatra.gambia.radio.Radio84428.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent has no max-age
     * extra; createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day in millisecs
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.norsatra.gambia.radio.Radio84428.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * Static, so it outlives each service instance and other classes in the package can read it
     * without binding. Only a successful load, a successful expand or setCurrentPlaylist replaces
     * it.
     */
    private static Playlist currentPlaylist = null; // the current playlist, which might not be fully loaded yet or fully expanded.


    // state

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read or changed from the main thread in
     * onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelled;
    /**
     * setStatus mirrors this into preferences, and every broadcast's EXTRA_STATUS is read from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // implementation

    /**
     * Returns a prefix that can be used for action names when calling startService().
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns the last status stored in the preferences of the specified Context.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // An absent key leaves UNKNOWN. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Returns whether the specified Context has a readable preference, indicating there is an ongoing expanding task.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the specified Context has a readable preference, indicating there is an ongoing loading or expanding task.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
        // check also waits out an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the specified Context has a readable preference, indicating there is an ongoing saving or expanding task.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist, which might not be fully loaded yet or fully expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio84428_PlaylistManager() {
        super("Radio84428_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio84428_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; callers that
        // want the one-day default must leave the extra out.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast methods can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file is not flagged, so destroying the service does not
        // interrupt a save in progress; loads are flagged cancelled.
        if (status != PlaylistStatus.SAVING)
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default, and 0 or a negative value disables
                // the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A result is reported only if none of the three cancel sources fired;
                    // otherwise status becomes CANCELLED_LOADING and an error broadcast is sent,
                    // even if a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist set last: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading; the error broadcast then carries no
                    // filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // The four resource ids default to 0, which Resources.getStringArray rejects
                    // with NotFoundException, so an expand intent must supply all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename with the flag set
                    // still reaches savePlaylist, which rejects it and replaces EXPANDED with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published to the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] resourceFiles = resources.getStringArray(filesResId);
                                final String[] resourceTitles = resources.getStringArray(titlesResId);
                                final String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
                                // The constructor takes only id and name, so the remaining
                                // metadata is copied from the old playlist before expanding.
                                expander.name = oldPlaylist.name;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                newPlaylist = expander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is discarded.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // swapped for it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is swapped before the broadcast
                            // goes out.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save happens after the expanded broadcast, so listeners then see
                        // SAVING followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a bad filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel request - nothing else to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this is the only
        // path that can reach work already running in onHandleIntent. When the queued cancel
        // intent later reaches onHandleIntent, it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so after a cancel every later request that checks it in
            // this service instance is reported as cancelled.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Publishing the loader in playlistFile lets a cancel request or onDestroy set its
        // cancelReason while load runs.
        Playlist.PlaylistFile newLoader = playlistFile = new Playlist.PlaylistFile();
        if (newLoader != null)
            try {
                // now is taken before loading, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // Example: with the max age at 86,400,000 and a timestamp two hours old, age
                    // is 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
                    // negative age and STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onStartCommand flag the saving file. onDestroy leaves it
            // alone because status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (final IOException e) {
                // On failure saved stays false, so the block below reports ERROR_SAVING.
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes the preference synchronously on the calling
     * thread, so readStatus in other components sees the change as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers call setStatus before this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
