/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents for playlists, one request at a time on the
 * IntentService worker thread, and keeps one static playlist in loadedPlaylist between requests.
 * LOAD reads a playlist file, may reject it by age, and publishes it. EXPAND builds a new playlist
 * from the loaded one and four string-array resources, and can then save it. SAVE writes the
 * loaded playlist to a file. Each step records a PlaylistStatus in the status field and in private
 * shared preferences under "STATUS", so other components can poll progress through readStatus and
 * the is* helpers. Results go out as local broadcasts, while CANCEL is acted on in onStartCommand
 * by flagging the service and the current loader or expander.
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
* Service that loads, expands and saves playlists.
*/
public class Radio84427_PlaylistManager extends IntentService
{
    /**
     * Last value passed to setStatus. It is volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver for the request now being handled. It is replaced on each load or save so
     * that onStartCommand and onDestroy can reach the current one to cancel it.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Set only while handling EXPAND and kept afterwards, so the cancellation check after a later
     * LOAD still consults it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true only by a CANCEL intent and never cleared here. Once set, any later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist. EXPAND and SAVE use it as their source, so with
     * nothing loaded they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;

    public Radio84427_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio84427_PlaylistManager");
    }

    /**
    * Create an intent to load the playlist from the given file,
    * with no limit on the age of the playlist.
    */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            "com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.LOAD",
            null,
            context,
            Radio84427_PlaylistManager.class);

        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", 
            filename);
        // A max age of 0 turns off the age check in loadPlaylist. When this extra is absent,
        // onHandleIntent uses 86400000 ms, which is 24 hours.
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            0L);

        return intent;
    }

    /*
    * Load the playlist in the given file. 
    *
    * If maxAgeMillis > 0 the playlist will only be loaded 
    * if it is no older than maxAgeMillis milliseconds,
    * otherwise the status will be set to STALE.
    */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader is stored in the field before loading starts, so a cancel arriving on the
        // main thread can set its cancelReason during the load.
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;

        Playlist value = null;
        PlaylistStatus errorStatus = null;

        try 
        {
            // The time is taken before the load, so the age is measured from when the request
            // started, not from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed open throws nothing. A cancel leaves errorStatus null and
            // status LOADING; a failure sets ERROR_LOADING. Either way null is returned.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // For example, now = 10000 and timestamp = 4000 give an age of 6000, which is
                // STALE when maxAgeMillis is 5000 and accepted when it is 0.
                long age = now - loader.timestamp;

                // A negative age (a timestamp later than now) is also treated as stale. A
                // maxAgeMillis of 0 or less accepts any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    value = null;
                    errorStatus = PlaylistStatus.STALE;
                }
                else
                {
                    value = loader.toPlaylist(this);
                    // FRESH is recorded and AudioService is handed the playlist before
                    // onHandleIntent sends PLAYLIST_LOADED.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(value);
                }
            }
            else if (!loader.isCancelled())
            {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        catch (FileNotFoundException fnf)
        {
            value = null;
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            value = null;
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // The status is written only for errors. Success has already set FRESH, and a cancel
        // leaves the LOADING status set by onHandleIntent.
        if (errorStatus != null)
        {
            setStatus(errorStatus);
        }

        return value;
    }

    /**
     * Reads the persisted status rather than the field, so code outside the running instance can
     * see it. It returns UNKNOWN when no status has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The preferences name
     * must match the one used in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = 
            context.getSharedPreferences("com.norsatra.gambia.radio.Radio84427.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast action string in this class starts with this prefix, for example
     * prefix + "action.LOAD". Extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.norsatra.gambia.radio.Radio84427.PlaylistManager.";
    }

    /**
     * Lets a caller supply the source playlist for EXPAND or SAVE without going through LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // A new file object wraps the playlist and is stored in loader so cancellation can
            // reach the save.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
            {
                return;
            }

            try 
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast notification that playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", 
                    filename);
                broadcastManager.sendBroadcast(broadcast);

                // Returning here skips the error path below, which is reached both on invalid
                // input and after an IOException.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast the error
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the preference write, so broadcastError called right afterwards
        // sends the new value. commit() writes synchronously on the worker thread, so readStatus
        // sees the value once this method returns.
        this.status = status;
        SharedPreferences sharedPrefs = 
            getSharedPreferences("com.norsatra.gambia.radio.Radio84427.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus first. FILENAME and
     * PLAYLIST_ID are added only when non-null, so receivers must handle them being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // broadcast the error with the current status
        Intent broadcast = new Intent();
        broadcast.setAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", 
            status.name());

        if (filename != null)
        {
            broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", 
                filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", 
                playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, because an expand may end with a save.
        return (status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast sent from this class needs this manager, and all of them happen after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // first cancel any long-running tasks
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    // cancel the pending or running file task
                    loader.cancelReason = 
                        Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
            }
        }

        // An expander that is pending or running is cancelled whatever the status.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                // cancel expanding if it hasn't finished yet
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.LOAD".equals(action)) 
            {
                // LOADING is recorded before the filename is checked, so even an invalid request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to a one-day limit, whereas createLoadIntent passes 0
                // for no limit.
                long maxAgeMillisecs = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source counts here: the CANCEL flag, a cancelled loader,
                    // or a cancelled expander left over from an earlier EXPAND.
                    if (!cancelled 
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // broadcast that the playlist was loaded
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored so that a later EXPAND or SAVE works on this playlist.
                                loadedPlaylist = playlist;

                                broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", 
                                    filename);
                                broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", 
                                    playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // broadcast that the playlist could not be loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", 
                                status.name());
                            broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", 
                                filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast the cancellation
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING with no load
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist value = null;
                // The source is read once, so a change to loadedPlaylist by another caller during
                // this request does not affect it.
                Playlist source = loadedPlaylist;

                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get parameters for the expander
                int filesResId = 
                    intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = 
                    intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = 
                    intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = 
                    intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = 
                    intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
                // Only an empty filename is excluded here. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before expansion started ends the request before the
                // expander is built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast the cancellation
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The expander is stored in the field so onStartCommand or onDestroy can
                        // cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(source.id, 
                            source.name);

                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the source so the expanded playlist keeps
                            // its author, image, description and category.
                            expander.author = source.author;
                            expander.image = source.image;
                            expander.description = source.description;
                            expander.category = source.category;

                            Playlist.PlaylistExpander expanded = 
                                expander.expand(files, titles, descriptions, trackTypes);

                            value = expanded.build();
                        }
                    }
                }

                // A cancel during expansion takes precedence over any result that was built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast the cancellation
                    broadcastError(null, source.id);
                    return;
                }

                if (value != null)
                {
                    // expanding succeeded
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which is also published
                    // through loadedPlaylist.
                    AudioService.onPlaylistExpanded(value);

                    if (value != null)
                    {
                        // broadcast that expanding is complete
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist is replaced by the expanded one, so a following SAVE
                        // writes the expanded version.
                        loadedPlaylist = value;

                        broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", 
                            value.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast. It moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(value, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast the error
                    broadcastError(null, source.id);
                    return;
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here even when savePlaylist is about to reject the input and
                // switch to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand(...)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // request cancellation of any pending tasks
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Requests that the service stop. onDestroy then repeats the cancellation checks
                // on the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
