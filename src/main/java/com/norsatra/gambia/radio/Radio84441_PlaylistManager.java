/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static helpers can report progress to other components
 * without binding. A load or expand puts its result in the static currentPlaylist and passes it to
 * AudioService; a later expand or save works on that playlist, and an expand can chain into a
 * save. A cancel request is handled in onStartCommand on the main thread: it marks the in-flight
 * file or expander as cancelled, and the worker checks those marks after the work returns.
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

public class Radio84441_PlaylistManager extends IntentService
{

    /**
     * Written only by onStartCommand on the main thread and read by the worker in onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;


    /**
     * Mirror of the last value passed to setStatus; broadcastError copies its name into
     * EXTRA_STATUS, and onDestroy reads it to decide whether to interrupt the file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A new one is created for each load or save, and the main thread reads it in onStartCommand
     * and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;


    public Radio84441_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio84441_PlaylistManager");
    }


    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error.
     * Cancelled loads leave the status as the caller set it; failed ones set ERROR_LOADING. A max
     * age of 0 or less skips the age check. Example: with a max of 86,400,000 ms and data saved
     * 25 h ago, the age is 90,000,000 ms and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null)
        {
            try
            {
                // The clock is read before the load, so the age is measured from the moment the
                // request started, not from when reading ended.
                long timeNow = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // Cancellation is checked before failure, so a cancelled load is never reported as
                // ERROR_LOADING.
                if (playlistStorage.isCancelled())
                {
                    return null;
                }

                if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }


                // A negative age means the saved timestamp is ahead of the clock; with a positive
                // max, a timestamp 1,000 ms ahead gives -1,000 and is treated as STALE.
                long dataAge = timeNow - playlistStorage.timestamp;
                if ((maxAgeMilliSecs > 0)
                        && ((dataAge < 0) || (dataAge > maxAgeMilliSecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = playlistStorage.toPlaylist(this);

                // FRESH is persisted before AudioService hears of the playlist, and onHandleIntent
                // sends the loaded broadcast only after this returns.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }


    /**
     * Builds an explicit intent for this service with a max age of 0, which turns off the
     * staleness check; a load intent without that extra gets the 24-hour default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio84441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Reads the persisted status, giving UNKNOWN when the preferences or the key are absent; a
     * stored string that is not a constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0x0);
        if (settings != null
                && settings.contains(PREFS_STATUS))
        {
            ret = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;

    }

    public static String getPrefix()
    {
        return "com.norsatra.gambia.radio.Radio84441.PlaylistManager.";
    }


    /**
     * Static, so it outlives this service instance between requests and lets expand and save act
     * on what an earlier load or expand left.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Success is set only once save returns without an IOException. A null playlist, or a null or
     * empty filename, skips SAVING and goes straight to ERROR_SAVING with an error broadcast that
     * carries the filename, even when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if ((playlist != null))
        {
            if ((filename != null))
            {
                if (!("".equals(filename)))
                {
                    setStatus(PlaylistStatus.SAVING);

                    playlistStorage = new Playlist.PlaylistFile(playlist);
                    if (playlistStorage != null)
                    {


                        try
                        {
                            playlistStorage.save(this, filename);
                            success = true;
                            // SAVED is persisted before the broadcast, so receivers that call
                            // getStatus already see it.
                            setStatus(PlaylistStatus.SAVED);

                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Broadcast_PlaylistSaved);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field first and then persists with commit, which writes synchronously, so the
     * stored status is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0x0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name, so callers must call setStatus before this; the filename and
     * ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {

        Intent intent = new Intent();
        intent.setAction(Broadcast_Error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStatus(ctx);
        return (currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStatus(ctx);
        return (currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A file that is loading or saving is marked cancelled unless the status is SAVING, so a save
     * in progress is left to finish; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            if (playlistStorage != null)
            {
                if ((playlistStorage.isSaving())
                        || (playlistStorage.isLoading()))
                {
                    playlistStorage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
            }
        }

        if (playlistExpander != null)
        {
            if ((playlistExpander.isRunning())
                    || (playlistExpander.isPending()))
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the extras are read, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);


                // Without the extra the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent sends 0 to turn the check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if ((filename != null)
                        && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancel signal wins, even when loadPlaylist returned a playlist, and the
                    // outcome is reported as CANCELLED_LOADING. The expander checked here may be
                    // one left by an earlier expand in this instance.
                    if ((cancelled)
                            || ((playlistStorage != null) && (playlistStorage.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {


                            if (playlist != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(Broadcast_PlaylistLoaded);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast is sent, so
                                // receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        }
                        else
                        {
                            // A null result that was not cancelled is reported with the status
                            // loadPlaylist left.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Broadcast_PlaylistNotLoaded);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);


                        }
                    }
                }
                else
                {
                    // Reached for a null or empty filename; loadPlaylist is not called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }


            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist left by a previous load or expand; if there is none, the
                // status becomes ERROR_EXPANDING and the error broadcast carries no filename and
                // no ID.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String oldPlaylistID = playlist.id;


                    // A missing extra gives 0, which is not a valid resource ID, so the matching
                    // getStringArray call below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is called with null and reports ERROR_SAVING after the expand
                    // has succeeded.
                    boolean saveAfterExpanding = ((!("".equals(filename)))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist extendedPlaylist = null;

                    // Checked before any expander is built, so a cancel that arrives earlier skips
                    // the resource reads entirely.
                    if ((cancelled))
                    {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {


                        Resources resources = getResources();
                        if (resources != null)
                        {

                            // The expander keeps the old ID and name, and the remaining metadata
                            // is copied onto it before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] tracks = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);


                                String[] description = resources.getStringArray(descrsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.image = playlist.image;


                                extendedPlaylist = playlistExpander.expand(tracks, titles, description, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes priority over any result, and the error broadcast carries
                    // the ID from before the expansion.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylistID);
                    }
                    else if (extendedPlaylist != null)
                    {
                        // EXPANDED is persisted and AudioService is told before currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(extendedPlaylist);


                        if (extendedPlaylist != null)
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Broadcast_PlaylistExpanded);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = extendedPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }


                        // The save runs after the expanded broadcast, so receivers see EXPANDED,
                        // then SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {


                            savePlaylist(extendedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, oldPlaylistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid input; for invalid input it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist current = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            }
            else if ((ACTION_CANCEL.equals(action)))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel can reach work that is already running. The CANCEL intent is still passed to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {

            String action = intent.getAction();

            if ((ACTION_CANCEL).equals(action))
            {
                cancelled = true;

                if (playlistStorage != null)
                {
                    // loadPlaylist sees this through isCancelled and returns null, and
                    // onHandleIntent then reports CANCELLED_LOADING.
                    playlistStorage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (playlistExpander != null)
                {


                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling any work that is
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Prefixes the action and broadcast names and also names the preferences file; extras use the
     * separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_NAME = "com.norsatra.gambia.radio.Radio84441.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager";


    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String Broadcast_Error = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String Broadcast_PlaylistExpanded = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String Broadcast_PlaylistLoaded = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String Broadcast_PlaylistNotLoaded = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String Broadcast_PlaylistSaved = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";


    /**
     * The service instance and the static getStatus both read this same file and key, so the
     * status stays consistent across components.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME;
    private static final String PREFS_STATUS = "STATUS";



}
