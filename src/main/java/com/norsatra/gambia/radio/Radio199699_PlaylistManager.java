/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist from string-array resources, and saves a playlist to a file,
 * reporting each outcome through LocalBroadcastManager. Progress is kept as a PlaylistStatus, both
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers without binding to the service. A loaded or expanded playlist
 * goes into the static currentPlaylist, which expand and save read, so an expand needs an earlier
 * successful load or a setCurrentPlaylist call. Cancel requests are caught in onStartCommand on
 * the main thread and set flags that the worker checks after each blocking step.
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

public class Radio199699_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; only a successful load or expand replaces it
     * here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;


    private static final String
            ACTION_LOAD =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.action.LOAD";
    private static final String
            ACTION_EXPAND =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.action.EXPAND";
    private static final String
            ACTION_SAVE =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.action.SAVE";


    private static final String
            ACTION_CANCEL =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.action.CANCEL";


    private static final String
            BROADCAST_PLAYLIST_LOADED =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String
            BROADCAST_PLAYLIST_NOT_LOADED =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String
            BROADCAST_PLAYLIST_EXPANDED =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String
            BROADCAST_ERROR =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.norsatra.gambia.radio.Radio199699.PlaylistManager.broadcast.PLAYLIST_SAVED";


    private static final String
            EXTRA_FILENAME =
            "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
    private static final String
            EXTRA_PLAYLIST_ID =
            "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String
            EXTRA_MAX_AGE_MILLISECS =
            "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";


    private static final String
            EXTRA_STATUS =
            "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
    private static final String
            EXTRA_FILES_RES_ID =
            "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String
            EXTRA_TITLES_RES_ID =
            "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String
            EXTRA_DESCRIPTIONS_RES_ID =
            "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


    private static final String
            EXTRA_TRACK_TYPES_RES_ID =
            "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String
            EXTRA_SAVE_AFTER_EXPANDING =
            "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because maxAge <= 0 accepts
     * any age. A LOAD intent built without this extra instead falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio199699_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Radio199699_PlaylistManager() {
        super("Radio199699_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is running, the open file is left alone so that it is not flagged as
        // cancelled; a load in progress gets the CANCELLED reason. A pending or running expander
        // is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    public static String getPackagePrefix() {
        // The prefix ends with a dot; setStatus cuts off that last character to get the
        // preferences file name, which is the same literal that readStatus opens.
        return "com.norsatra.gambia.radio.Radio199699.PlaylistManager.";
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String prefKey = "STATUS";
        SharedPreferences playlistInfoPrefs =
                contextWrapper.getSharedPreferences(
                        "com.norsatra.gambia.radio.Radio199699.PlaylistManager", MODE_PRIVATE);
        if (playlistInfoPrefs != null) {
            if (playlistInfoPrefs.contains(prefKey)) {
                String playlistStatusString = playlistInfoPrefs.getString(prefKey, status.name());
                status = PlaylistStatus.valueOf(playlistStatusString);
            }
        }
        return status;
    }


    /**
     * Like the helpers below, this reads the persisted status, so it reports the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation is handled here and not in onHandleIntent because the worker handles
            // intents one after another, so a queued cancel would be seen only after the running
            // job had finished.
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;
                if (playlistFile != null)
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                // always puts 0, which turns the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked only after the blocking load returns: the service
                    // flag, the file's own cancel state or a cancelled expander turns the result
                    // into CANCELLED_LOADING and an error broadcast carrying the filename.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    //noinspection ConstantConditions
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())
                    ) {


                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, before
                                // the broadcast is sent, so receivers can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left. It may be STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                // Slots in order: files, short titles, long descriptions and track types. Each
                // defaults to 0 when its extra is missing and is passed to getStringArray in the
                // same order.
                int[] resourceIds = new int[4];
                String toFilename = null;

                Playlist p = currentPlaylist;
                String pId;
                if (p != null) {
                    pId = p.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                resourceIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                resourceIds[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                resourceIds[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                resourceIds[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                toFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename still reads the save flag; savePlaylist then rejects the null
                // name and reports ERROR_SAVING.
                if (!"".equals(toFilename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // A cancel that arrived before expansion starts skips the work and is reported
                // with the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {

                    if (p != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The expander takes its id and name from the current playlist, copies
                            // its description, language, category and location, then expands the
                            // four arrays and builds a new Playlist.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] playlistTracks = res.getStringArray(resourceIds[0]);
                                String[] shortTrackDescriptions =
                                        res.getStringArray(resourceIds[1]);
                                String[] longTrackDescriptions = res.getStringArray(resourceIds[2]);
                                String[] trackTypes = res.getStringArray(resourceIds[3]);
                                expander.description = p.description;
                                expander.language = p.language;
                                expander.category = p.category;
                                expander.location = p.location;
                                expandedPlaylist = expander
                                        .expand(playlistTracks, shortTrackDescriptions,
                                                longTrackDescriptions, trackTypes).build();
                            }
                        }
                    }
                }

                //noinspection ConstantConditions
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pId);
                } else if (expandedPlaylist != null) {
                    // On success the order is: status EXPANDED, AudioService notified,
                    // currentPlaylist replaced, EXPANDED broadcast with the new id, then the
                    // optional save. Receivers therefore get the expanded broadcast before any
                    // SAVED or error broadcast from the save.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;

                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    if (save)
                        savePlaylist(expandedPlaylist, toFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with a null playlist or an empty or null
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * The field is set first and the preference is written with commit(), which writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        String prefKey = "STATUS";

        SharedPreferences playlistInfoPrefs =
                getSharedPreferences(getPackagePrefix().substring(0,
                        getPackagePrefix().length() - 1), MODE_PRIVATE);
        if (playlistInfoPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistInfoPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, status.name());
                prefsEditor.commit();
            }
        }
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        // Assigning the field before loading lets onStartCommand and onDestroy set cancelReason on
        // this file while load is still blocking.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the age. Example: with maxAge 86400000 and a timestamp 2 hours old, age
                // is 7200000, so the playlist is FRESH; at 25 hours old, age 90000000 exceeds
                // maxAge, so it is STALE and null is returned. A timestamp in the future gives a
                // negative age, which also counts as STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // returns null with ERROR_LOADING.
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long age = now - playlistFile.timestamp;
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            p = playlistFile.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told only about fresh playlists; STALE and failed
                            // loads return null without notifying it.
                            AudioService.onPlaylistLoaded(p);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }


    /**
     * The playlist is wrapped in a new PlaylistFile that replaces the field, so cancel and
     * onDestroy act on the save rather than on an earlier load. Success sends SAVED and returns
     * early; a rejected argument or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The current status name is always sent; the filename and playlist id are added only when
     * non-null, so receivers must read them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
