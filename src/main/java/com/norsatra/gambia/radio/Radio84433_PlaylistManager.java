/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the loaded or expanded playlist in a static field shared across service instances.
 * Each step writes a PlaylistStatus both to a field and to private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers
 * without binding to the service. Results go out as local broadcasts and, for loads and
 * expansions, as direct calls into AudioService. A CANCEL intent is caught in onStartCommand on
 * the main thread, flags the running file or expander, and stops the service. Expansion works on
 * currentPlaylist, so a LOAD or an earlier expansion must have succeeded first.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio84433_PlaylistManager extends IntentService
{
    /**
     * the currently loaded playlist object
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status written by setStatus. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a CANCEL. onHandleIntent reads it before and after the work
     * and turns the outcome into a CANCELLED status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The file or expander now in use, held in fields so that onStartCommand and onDestroy can
     * cancel it from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Radio84433_PlaylistManager()
    {
        super("Radio84433_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist in the background
     *
     * @param context  the application context
     * @param filename the name of the file from which to load the playlist
     * @return intent for playlist loading
     */

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(
                "com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.LOAD", null, context, Radio84433_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename
        );
        // A max age of 0 switches off the age check in loadPlaylist, which tests age only when
        // maxAgeMillis > 0, so loads started from here never end as STALE. The 24-hour default in
        // onHandleIntent applies only to intents without this extra.
        loadIntent.putExtra(
                "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L
        );
        return loadIntent;
    }

    /**
     * @param fileName     the filename
     * @param maxAgeMillis maximum file age in milliseconds
     * @return {@code Playlist} object or {@code null} if loading failed
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading, so that a CANCEL arriving in onStartCommand can set
        // its cancelReason while load is still running.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null) {
            // bail out if playlistFile is null (error condition)
            return null;
        }

        try {
            // Taken before the load, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            // A cancelled load returns without a new status, so the status stays LOADING, as set by
            // onHandleIntent; a failed one sets ERROR_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // check file age, if maxAgeMillis > 0
            long fileAge = now - playlistFile.timestamp;
            // Example with the 24-hour default of 86,400,000 ms: a file stamped 25 hours ago has a
            // fileAge of 90,000,000, which is too old, so the result is STALE. A timestamp in the
            // future gives a negative age, which is also STALE.
            if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told of the playlist here, before onHandleIntent checks for
            // cancellation and before currentPlaylist is updated.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND, not ERROR_LOADING. This catch must come
            // before the IOException catch because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Reads the same preferences file and key that setStatus writes, so it works from any
        // context whether or not the service is running. With no stored value it returns UNKNOWN.
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        String statusPreferenceKey = "STATUS";
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.norsatra.gambia.radio.Radio84433.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(statusPreferenceKey)) {
            String statusString = sharedPreferences.getString(
                    statusPreferenceKey, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusString);
        }

        return readStatus;
    }

    /**
     * Only the action strings use this prefix. The extra keys begin with
     * "com.norsatra.gambia.radio.PlaylistManager." without Radio84433.
     */
    public static String getActionPrefix()
    {
        return "com.norsatra.gambia.radio.Radio84433.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio84433_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String destinationFile)
    {
        // A missing playlist (as when SAVE arrives before any load) or a null or empty destination
        // ends with ERROR_SAVING and an error broadcast. That broadcast carries the filename extra
        // only when the destination is non-null.
        if (playlist == null || destinationFile == null || "".equals(destinationFile)) {
            // bail out if there is no playlist or no destination file
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFile, null);
            return;
        }

        // SAVING is set before writing. onDestroy does not cancel the file while this status
        // holds, so a save in progress is left to finish.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            // bail out if playlistFile is null (error condition)
            return;
        }

        try {
            playlistFile.save(this, destinationFile);

            // SAVED and the PLAYLIST_SAVED broadcast with the destination filename follow only
            // when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            Intent notifyPlaylistSavedIntent = new Intent();
            notifyPlaylistSavedIntent
                    .setAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            notifyPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyPlaylistSavedIntent.putExtra(
                    "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", destinationFile);
            localBroadcastManager.sendBroadcast(notifyPlaylistSavedIntent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFile, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError and onDestroy read it in this
        // instance. commit writes synchronously, so a readStatus call made after this returns sees
        // the new value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.norsatra.gambia.radio.Radio84433.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * @param filename   the playlist filename (pass only if in relation to current file)
     * @param playlistId  the playlist ID (pass only if in relation to playlist)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status held at call time, so every caller sets the failure status before
        // calling this.
        errorIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @return {@code true} if the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return {@code true} if a playlist file is loading or a playlist is being expanded
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return {@code true} if the playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be ready before any intent is handled, since every broadcast in this class goes
        // through it. onCreate runs before onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file is left alone while status is SAVING. Otherwise a file still loading or saving is
        // marked CANCELLED, and a pending or running expander is cancelled, so worker-thread work
        // does not go on after the service ends.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so readers see LOADING for
                // the whole attempt. loadPlaylist leaves it in place when the load is cancelled.
                setStatus(PlaylistStatus.LOADING);
                String fileName
                        = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when the intent has no
                // MAX_AGE_MILLISECS extra.
                long MAX_PLAYLIST_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;
                long maxAgeMillis
                        = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE_MILLISECONDS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation wins over any result. Even a playlist loaded just before the CANCEL
                // is dropped, currentPlaylist stays as it was, and the outcome is reported as
                // CANCELLED_LOADING.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else if (loadedPlaylist == null) {
                    Intent failedToLoadIntent = new Intent();
                    failedToLoadIntent.setAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    failedToLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                    failedToLoadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", this.status.name());
                    failedToLoadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(failedToLoadIntent);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = loadedPlaylist;

                    playlistLoadedIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", fileName);
                    playlistLoadedIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    return;
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist. When there is
                // none, the result is ERROR_EXPANDING with neither a filename nor an ID in the
                // broadcast.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // get playlist ID for use in case we get cancelled
                String playlistId = playlistToExpand.id;
                // Each resource ID defaults to 0 when its extra is missing.
                int filesResourceId = intent.getIntExtra(
                        "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0
                );
                int titlesResourceId = intent.getIntExtra(
                        "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0
                );
                int descriptionsResourceId = intent.getIntExtra(
                        "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                );
                int trackTypesResourceId = intent.getIntExtra(
                        "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                );
                String destinationFilename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
                boolean savePlaylist = false;
                // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read, and if
                // it is true, savePlaylist then reports ERROR_SAVING. Only an empty string skips
                // the save.
                if (!"".equals(destinationFilename)) {
                    savePlaylist = intent.getBooleanExtra(
                            "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // cancelled before expanding started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlistToExpand != null) {

                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand or onDestroy can
                        // cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.name);

                        if (expander != null) {
                            // load arrays for files, titles, descriptions and track types
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // copy the playlist's attributes to the expander
                            expander.description = playlistToExpand.description;
                            expander.image = playlistToExpand.image;
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expand and build return, so an expansion cancelled while running
                // is discarded even if build produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // As with loading, the shared playlist is replaced before the broadcast so
                        // receivers see the expanded version.
                        currentPlaylist = expandedPlaylist;

                        playlistExpandedIntent.putExtra(
                                "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id
                        );

                        localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save follows the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or a save error.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, destinationFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static currentPlaylist, which stays null until a load or an expansion
                // has succeeded in this process.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still being handled. The intent is still passed on to
        // the queue, where onHandleIntent does nothing with it.
        if (intent != null && "com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks for
            // the file and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
