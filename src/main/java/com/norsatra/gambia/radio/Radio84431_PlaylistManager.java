/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any component. A successful load or expand replaces
 * the static currentPlaylist, and later expand and save requests take it as their input, so a
 * playlist must be loaded or set before either. Cancel requests are acted on in onStartCommand on
 * the main thread, which flags the in-flight loader or expander while the worker is still busy.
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

public class Radio84431_PlaylistManager extends IntentService
{
    /**
     * Request actions read by onHandleIntent; ACTION_C is also intercepted in onStartCommand, so
     * it takes effect while an earlier request is still being handled.
     */
    private static final String ACTION_L = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.LOAD";
    private static final String ACTION_EX= "com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.EXPAND";
    private static final String ACTION_S = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.SAVE";
    private static final String ACTION_C = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME             = "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID         = "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts sent when a request ends; LOADED and EXPANDED carry the new playlist id,
     * while NOT_LOADED and ERROR carry the status name so receivers can tell failures apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED      = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED       = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                = "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS        = "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID   = "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes the status under PREF_STATUS in this preferences file, and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.norsatra.gambia.radio.Radio84431.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Default maximum age of one day (24 × 60 × 60 × 1000 ms), used only when a load intent has no
     * max-age extra.
     */
    private static final long DAY_MILLIS = 86400000L;

    /**
     * In-memory copy of the last status written; broadcasts read it to report why a request ended.
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is the source for expand and save and is
     * replaced on a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the current file operation or
     * expansion from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio84431_PlaylistManager()
    {
        super("Radio84431_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check, so a stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_L,
        		null, context, Radio84431_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or I/O error; on cancel the status set by the
     * caller is left unchanged, on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving during load can mark
        // this loader.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent reading the file does not add to the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {// cancelled or failed
                    // On cancel, onHandleIntent later sets CANCELLED_LOADING after this method
                    // returns.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long ageMillis = nowMillis - loader.timestamp;

                // A max age of 0 or less disables the check. Example: with a max age of 86400000
                // and a timestamp two days old, ageMillis is 172800000, which exceeds it, so the
                // status becomes STALE and null is returned. A timestamp in the future gives a
                // negative age and is also STALE.
                if (maxAgeMillis > 0L)
                {
                    if (ageMillis < 0L || ageMillis > maxAgeMillis)
                    /* addedTime is newer than current time or older than max age */
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, separately from other I/O errors. This
                // catch must come before the IOException one, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ name. The EXTRA_ keys lack the Radio84431
     * segment and do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.norsatra.gambia.radio.Radio84431.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
        // broadcast, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field so that a cancel request reaches this save.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls isSaving already sees
            // the save as finished.
            setStatus(PlaylistStatus.SAVED);
            Intent intent =
            		new Intent()
            			.setAction(BROADCAST_PLAYLIST_SAVED)
            			.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and writes the name synchronously with commit(), so the static readers in
     * other components see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failing status first. The filename
     * and playlist id are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent =
        		new Intent()
        			.setAction(BROADCAST_ERROR)
        			.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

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

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a single expansion makes both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because every broadcast helper uses it, and intents are only handled after
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not cancelled here, so a save in progress
        // continues. Other loader work, and any running or pending expansion, are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()) )
            {
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_L.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sets 0, which disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns. A cancel from onStartCommand replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedBroadcast =
                            		new Intent()
                            			.setAction(BROADCAST_PLAYLIST_LOADED)
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                    }
                    else
                    {
                        // A null result without cancellation carries the status loadPlaylist set,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers learn why.
                        Intent notLoadedBroadcast =
                        		new Intent()
                        			.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                        return;
                    }
                }
            }
            else if (ACTION_EX.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one the request fails immediately.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String srcPlaylistID = srcPlaylist.id;
                Playlist playlist = null;

                // Each missing resource id falls back to 0, so the caller has to supply all four
                // string arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename disables saving. A null filename still reads the flag, and if
                // the flag is set, savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                }
                else
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The expander starts from the source id and name; the source's
                        // description, link, image and category are copied onto it before expand
                        // runs.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                        if (expander != null)
                        {
                            String[] files       = res.getStringArray(filesResId);
                            String[] titles      = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes   = res.getStringArray(trackTypesResId);
                            expander.description = srcPlaylist.description;
                            expander.link = srcPlaylist.link;
                            expander.image = srcPlaylist.image;
                            expander.category = srcPlaylist.category;
                            playlist = expander
                            			.expand(files, titles, descriptions, trackTypes)
                            			.build();
                        }
                    }
                }

                // A cancel during expansion takes priority: a playlist built meanwhile is
                // discarded, and currentPlaylist keeps the source.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistID);
                    return;
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent expandedBroadcast =
                        		new Intent()
                        			.setAction(BROADCAST_PLAYLIST_EXPANDED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedBroadcast);
                    }

                    // Saving runs only after the expanded playlist has become currentPlaylist and
                    // been broadcast. On success, the status moves from EXPANDED to SAVED.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistID);
                    return;
                }
            }
            else if (ACTION_S.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_C.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, so a cancel acts at once on the loader and
     * expander the worker may be using, instead of waiting in the queue. Every intent, including
     * the cancel, is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_C.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
