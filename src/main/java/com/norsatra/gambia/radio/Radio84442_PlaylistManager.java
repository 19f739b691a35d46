/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread, chosen by
 * the intent's action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * private SharedPreferences, so the static helpers can read it from any ContextWrapper. The
 * playlist lives in a static field: a successful LOAD or EXPAND stores it there, and EXPAND and
 * SAVE read it, as does setCurrentPlaylist from outside. CANCEL is handled in onStartCommand on
 * the main thread. There it flags the running loader or expander and stops the service; onDestroy
 * cancels running work the same way, except during a save.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap. onStartCommand and onDestroy run on the main thread, and the volatile
 * fields below carry state between the two threads.
 */
public class Radio84442_PlaylistManager extends IntentService {
    /** Prefix of the playlist manager actions */
    private static final String ACTION_PREFIX = "com.norsatra.gambia.radio.Radio84442.PlaylistManager.";
    /** Name of the preferences holding the playlist manager status */
    private static final String PREFS_NAME = "com.norsatra.gambia.radio.Radio84442.PlaylistManager";
    /** Preferences key of the playlist manager status */
    private static final String ACTION_STATUS = "STATUS";

    /**
     * These actions are handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * EXTRA_FILENAME is the file to read for LOAD, the target for SAVE and the save-as name for
     * EXPAND; broadcasts also carry it back to listeners.
     */
    static final String EXTRA_FILENAME = "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for LOAD in milliseconds. Zero or a negative value turns the age check off,
     * and a missing extra defaults to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These resource ids name string arrays used by EXPAND; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; savePlaylist then turns a null name
     * into ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast intent action when a playlist has been loaded */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast intent action when a playlist has been NOT loaded */
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast intent action when a playlist has been saved */
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast intent action when playlist expansion has finished */
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast intent action when an error occurs */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The worker thread publishes its loader and expander here so the main thread can cancel them.
     * That covers the loader of the current load or save and the expander of the current
     * expansion.
     */
    private volatile Playlist.PlaylistFile currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;

    /**
     * Broadcasts read this field, and onDestroy checks it so a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing resets it. For the rest of this instance, every
     * LOAD ends as CANCELLED_LOADING, and every EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate. Broadcasts sent through it stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /** The currently loaded and/or expanded playlist */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio84442_PlaylistManager() {
        super("Radio84442_PlaylistManager");
    }
    //-------------- Static companion methods ---------------//
    /**
     * Create a service {@link Intent} for loading a playlist.<br/>
     * Sets the {@link #ACTION_LOAD} action and puts loading parameters in the intent extras
     * @param context Parent {@link Context}
     * @param filename Name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent with a null data URI, addressed only to this service; the caller
        // still has to pass it to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 disables the age check
        return intent;
    }
    /** Get the playlist manager action prefix */
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * onHandleIntent reads this static field on the worker thread for EXPAND and SAVE, and
     * overwrites it after a successful LOAD or EXPAND.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio84442_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /** Is the playlist manager expanding a playlist? */
    static boolean isExpanding(ContextWrapper wrapper) { return getStatus(wrapper) == PlaylistStatus.EXPANDING; }
    /** Is the playlist manager loading or expanding a playlist? */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /** Is the playlist manager saving or expanding a playlist? */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    //--------------- Instance methods ---------------------//
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus called from another component sees the new
        // value once this returns.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(ACTION_STATUS, status.name());
                edit.commit();
            }
        }
    }
    /**
     * Sends ACTION_ERROR carrying the current status name, so each caller sets the failure status
     * first; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reads the value persisted by setStatus, so it works even when the service is not running.
     * The stored name outlives both the service and the process, so it is simply the last status
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(ACTION_STATUS)) {
            // A missing key yields UNKNOWN; valueOf throws IllegalArgumentException for a stored
            // name that is not a PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(ACTION_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    /**
     * Reads the file through a new PlaylistFile, published in currentLoader so CANCEL can reach
     * it. A playlist comes back only when the read neither failed nor was cancelled and the file
     * passes the age check; otherwise the result is null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        currentLoader = new Playlist.PlaylistFile();
        Playlist.PlaylistFile loader = currentLoader;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the read, so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // With a limit of 86400000 (one day), a file written 30 hours earlier has an
                    // age of 108000000 and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE; a limit of 0 skips both tests.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Writes the playlist through a PlaylistFile that wraps it, published in currentLoader. On
     * success it sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, but a CANCEL intent
            // still sets its cancelReason.
            setStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistFile(playlist);
            Playlist.PlaylistFile loader = currentLoader;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    /* Notify listeners that the playlist has been saved */
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);    // for sending broadcasts
    }
    /**
     * May run while onHandleIntent is still working. It only signals cancellation; onHandleIntent
     * then finds the loader or expander cancelled and reports a CANCELLED status.
     */
    @Override public void onDestroy() {
        // Don't cancel the loader while saving
        if (this.status != PlaylistStatus.SAVING) {
            // Copied to a local so the null check and the use see the same object, even if the
            // worker replaces the field in between.
            Playlist.PlaylistFile loader = currentLoader;
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        Playlist.PlaylistExpander playlistExpander = currentExpander;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action, including a queued CANCEL, matches no branch and does nothing.
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist and broadcast results
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent puts 0 to turn the
                // check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null result, because a cancelled load also returns null.
                    // An expander left cancelled by an earlier EXPAND in this instance also counts
                    // here.
                    if (cancelled || (currentLoader != null && currentLoader.isCancelled())
                            || (currentExpander != null && currentExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        /* Notify listeners if we have NOT loaded an existing playlist */
                        Intent anIntent = new Intent();
                        anIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status, such as STALE, NOT_FOUND or ERROR_LOADING, tells listeners
                        // why no playlist was loaded.
                        anIntent.putExtra(EXTRA_STATUS, status.name());
                        anIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(anIntent);
                    } else {
                        if (playlist != null) {
                            /* Notify listeners that we have loaded the playlist */
                            Intent anIntent = new Intent();
                            anIntent.setAction(PLAYLIST_LOADED_ACTION);
                            anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the shared static field so a later EXPAND or SAVE works on
                            // this playlist.
                            currentPlaylist = playlist;
                            anIntent.putExtra(EXTRA_FILENAME, filename);
                            anIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(anIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist (on background thread) and broadcast result to foreground thread.
                // Also save a copy of the expanded playlist if the save flag is true in the input intent.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, used for the rest of this branch even if
                // setCurrentPlaylist changes the field meanwhile.
                Playlist currentPlaylist = Radio84442_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // getStringArray throws Resources.NotFoundException for an id with no array,
                    // such as 0.
                    int urlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int infoId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveAsFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Published in currentExpander before expanding, so CANCEL and
                            // onDestroy can cancel it while it runs.
                            currentExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            Playlist.PlaylistExpander playlistExpander = currentExpander;
                            if (playlistExpander != null) {
                                String files[] = resources.getStringArray(urlsId);
                                String titles[] = resources.getStringArray(namesId);
                                String descriptions[] = resources.getStringArray(infoId);
                                String types[] = resources.getStringArray(typesId);
                                // The expander starts from the current playlist's track arrays,
                                // and expand receives the four resource arrays before build
                                // creates the new playlist.
                                playlistExpander.files = currentPlaylist.files;
                                playlistExpander.titles = currentPlaylist.titles;
                                playlistExpander.descriptions = currentPlaylist.descriptions;
                                playlistExpander.trackTypes = currentPlaylist.trackTypes;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Tested first, so a cancelled run reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before listeners receive PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            /* Notify listeners that the playlist has been expanded */
                            Intent anIntent = new Intent();
                            anIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Written through this, the assignment still updates the static field,
                            // so later intents and getCurrentPlaylist see the expanded playlist.
                            this.currentPlaylist = expandedPlaylist;
                            anIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(anIntent);
                            // The save runs after the expand broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                            if (save) {
                                savePlaylist(expandedPlaylist, saveAsFilename);
                            }
                        }
                    }
                } else {
                    // ERROR: No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again, and turns a null current playlist or filename
                // into ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect while another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                Playlist.PlaylistFile loader = currentLoader;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                Playlist.PlaylistExpander expander = currentExpander;
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to destroy the service, which in turn runs onDestroy.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
