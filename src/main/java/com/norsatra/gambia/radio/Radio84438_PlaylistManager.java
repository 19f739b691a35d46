/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * driven by action intents, and reports each outcome through local broadcasts. Progress is kept in
 * a status value that is also written to SharedPreferences, so the static helpers can query it
 * from any context without a service instance. A load reads a playlist file, rejects it when older
 * than the allowed age, and makes it the shared current playlist. An expand builds a new playlist
 * from the current one plus four string-array resources and can save it, while a save writes the
 * current playlist to a file, so both need an earlier load or setCurrentPlaylist. A cancel intent
 * is acted on as soon as it arrives, flagging the store and expander that the worker thread
 * checks.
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

public class Radio84438_PlaylistManager extends IntentService {
    private static final String  ACTION_LOAD = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.action.LOAD";
    private static final String  ACTION_SAVE = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME = "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.norsatra.gambia.radio.Radio84438.PlaylistManager";


    /**
     * Last status written by setStatus and mirrored in preferences; broadcastError and the
     * not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy on the main
     * thread set its cancel reason while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared, so afterwards every LOAD, and every EXPAND that
     * finds a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;



    /**
     * Builds a LOAD request for this service. A zero max age turns off the staleness test in
     * loadPlaylist, so any readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84438_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // disable the "stale" feature
        return intent;
    }



    public Radio84438_PlaylistManager() {
        super("Radio84438_PlaylistManager");
    }



    /**
     * Reads the file through a new PlaylistFile and returns a Playlist, or null when the load was
     * cancelled, failed, too old, missing or unreadable; every null case except a plain cancel
     * sets its own status first. On success it sets FRESH and hands the playlist to AudioService
     * before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;


        // Create the PlaylistFile object...
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) return playlist;

        try {
            // Current time, used to work out the playlist's age...
            long now = System.currentTimeMillis();

            // Load the playlist file into memory...
            playlistStore.load(this, playlistFilename);

            // Stop any further processing if loading was cancelled or failed...
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Stop any further processing if the playlist is too old...
            long age = now - playlistStore.timestamp;
            // A positive max age rejects both old and future-dated files: with the one-day default
            // of 86,400,000 ms, a timestamp 90,000,000 ms before now gives an age over the limit,
            // and one after now gives a negative age; both become STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Create a Playlist object from the loaded data...
            playlist = playlistStore.toPlaylist(this);

            // Record that a fresh playlist has been loaded...
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);

        }
        return playlist;
}



    /**
     * Returns PREFS_NAME followed by a dot.
     */
    public static String getPrefsKeyPrefix() {
        return "com.norsatra.gambia.radio.Radio84438.PlaylistManager.";
    }

    /**
     * Reads the STATUS key that setStatus writes and returns UNKNOWN when the key is absent. A
     * stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME
                , MODE_PRIVATE);
        if (settings != null) {
            String statusName = status.name();
            if (settings.contains("STATUS")) {
                statusName = settings.getString("STATUS", status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
}



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before creating any
     * store. On success it broadcasts PLAYLIST_SAVED with the filename; an IOException ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);



        // Create the PlaylistFile object from the playlist...
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
}



    /**
     * Updates the field and the shared preference together; commit writes synchronously, so the
     * static readStatus helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }



    /**
     * Takes EXTRA_STATUS from the status field, so callers set the error status first; the
     * filename and id extras are added only when non-null, which tells receivers which request
     * failed.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
}



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * This helper and the two below read the persisted status rather than the field, so they work
     * from any ContextWrapper, including one outside this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }



    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }



    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    /**
     * The broadcaster has to exist before onHandleIntent runs, since every result path sends
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create the local broadcaster object.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running job instead of waiting behind it. The CANCEL intent is still passed to super and
     * queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
}



    /**
     * Marks a store that is still loading or saving as cancelled, except while status is SAVING so
     * a save under way is not cut off, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Without the extra the max age defaults to one day, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms; createLoadIntent always puts 0, which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                // Checked after loadPlaylist, so a cancel that arrived mid-load wins even when a
                // playlist was read and already passed to AudioService; the result is dropped and
                // CANCELLED_LOADING reported.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(loadedBroadcast);
                    }
                    return;
                }

                    // The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, which is also set when the store reported a failure.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);

                    broadcaster.sendBroadcast(notLoadedBroadcast);

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads currentPlaylist, so it needs an earlier load, expand or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with neither filename
                // nor id in the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource ids name string arrays that are passed in this order to
                // expand; each defaults to 0 when missing from the intent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saving after expanding needs the boolean extra and a filename that is not empty;
                // a null filename still passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {

                        // A new expander is built per request from the source playlist's id and
                        // name and kept in the field so a cancel can reach it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);


                            // These header values from the source playlist are copied onto the
                            // expander before expand and build run.
                            playlistExpander.baseUrl = playlist.baseUrl;
                            playlistExpander.format = playlist.format;
                            playlistExpander.version = playlist.version;
                            playlistExpander.created = playlist.created;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                        }

                    }
                }

                // An expander cancelled during expand is reported as CANCELLED_EXPANDING even if
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist. Broadcast
                    // receivers reach the expanded one through currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a following SAVE or EXPAND work on the
                        // expanded playlist rather than the loaded one.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(expandedBroadcast);
                    }

                    // The save runs inside this same request, so status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds when this request runs; savePlaylist
                // reports ERROR_SAVING if it is null.
                final Playlist playlist = currentPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                savePlaylist(playlist, playlistFilename);

            }
        }
}
}
