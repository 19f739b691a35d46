/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests
 * read. Each step records its status both in a volatile field and in private SharedPreferences, so
 * the static status helpers can answer from any context without a reference to the service.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying
 * the status name. A CANCEL request is caught in onStartCommand on the main thread, where it marks
 * the running loader and cancels the expander before queued work resumes.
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
 * Work arrives as intents whose action selects load, expand, save or cancel; every action,
 * broadcast and extra name is one of the private constants below.
 */
public class Radio84439_PlaylistManager extends IntentService
//______________________________________________________________________________
{

    /**
     * File handler for whichever load or save is in progress; volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Expander for the current EXPAND request, read from the main thread in the same way so it can
     * be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building
     * the expander.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled; broadcasts sent through it
     * reach only receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by all instances: LOAD and EXPAND store their result here, EXPAND expands what it
     * holds, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Radio84439_PlaylistManager()
    //--------------------------------------------------------------------------
    {
        super("Radio84439_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which disables the staleness check in loadPlaylist because that check
     * applies only above 0; the one-day default in onHandleIntent is used only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    //--------------------------------------------------------------------------
    {
    	Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Radio84439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
	 * error. For a cancel the status is left as it was; a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
    //--------------------------------------------------------------------------
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Taken before the load runs, so the file's age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a max age of 86400000 and a file timestamp 90000000 ms before
                    // now, fileAge is 90000000 and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    long fileAge = now - loader.timestamp;
                    if (maxPlaylistAgeMillis > 0
                        && (fileAge < 0 || fileAge > maxPlaylistAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // AudioService is told first; onHandleIntent later publishes the playlist as
                    // current and sends the loaded broadcast.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (!loader.isCancelled())
                {
                    // A cancelled loader skips this branch and leaves the status unchanged, so
                    // onHandleIntent can report CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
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
	 * Reads the status persisted by setStatus, so it reflects the service's last step even when
	 * called from another component, and gives UNKNOWN when nothing is stored. A stored string
	 * that is not an enum constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    //--------------------------------------------------------------------------
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MGR,
                                                               Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_MGR_STATUS))
        {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_MGR_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	/**
	 * Prefix shared by action and broadcast names; the preference file name below is the same text
	 * without the trailing dot.
	 */
	public static String getActionPrefix()
    //--------------------------------------------------------------------------
    {
        return "com.norsatra.gambia.radio.Radio84439.PlaylistManager.";
    }

    static private final String PREFS_PLAYLIST_MGR =
        "com.norsatra.gambia.radio.Radio84439.PlaylistManager";

    static private final String PREFS_PLAYLIST_MGR_STATUS = "STATUS";

    static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Extras use a different prefix than actions and broadcasts
    static private final String EXTRA_PREFIX =
        "com.norsatra.gambia.radio.PlaylistManager.";

	static private final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";

	static private final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Replaces the playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
    //--------------------------------------------------------------------------
    {
        currentPlaylist = playlist;
    }

	/**
	 * Writes the playlist through a PlaylistFile. Success reports SAVED with a PLAYLIST_SAVED
	 * broadcast; failure reports ERROR_SAVING with an error broadcast. A null playlist or a null
	 * or empty filename fails before any file work.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
    //--------------------------------------------------------------------------
    {
        if (playlist == null
            || playlistFilename == null
            || "".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // Set here as well because the EXPAND path calls this method directly, without going
        // through ACTION_SAVE.
        setStatus(PlaylistStatus.SAVING);

        // Replacing loader lets a CANCEL that arrives during the save reach this file handler.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    static private final String ACTION_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The preference write uses commit, which writes synchronously, so readStatus callers see the
     * new status before the caller's next step.
     */
    private void setStatus(PlaylistStatus status)
    //--------------------------------------------------------------------------
    {
	    this.status = status;

	    SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MGR,
                                                       Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
		    SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MGR_STATUS, status.name());
                editor.commit();
            }
	    }
    }

    /**
     * Reports whatever status was set last, so callers must call setStatus with the failure status
     * first. The filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    //--------------------------------------------------------------------------
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static private final String ACTION_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	static private final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

    static Playlist getCurrentPlaylist()
    //--------------------------------------------------------------------------
    {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context)
    //--------------------------------------------------------------------------
    {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than the field, because callers hold only a
     * context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    //--------------------------------------------------------------------------
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    //--------------------------------------------------------------------------
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

	@Override
    public void onCreate()
    //--------------------------------------------------------------------------
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    //--------------------------------------------------------------------------
    {
        // A load in progress is marked cancelled when the service is destroyed. This is skipped
        // while the status is SAVING, which leaves a running save alone.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }

        // Only an expander that is pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
    //--------------------------------------------------------------------------
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so status queries see the
                // request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxPlaylistAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist has already set the status for every outcome except cancellation.
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

                // Cancellation takes precedence over any result: even a loaded playlist is dropped
                // and CANCELLED_LOADING is reported. The check also looks at an expander left from
                // an earlier EXPAND request.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published as current before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                     playlist.id);
                    broadcaster.sendBroadcast(loadedBroadcast);
                }
                else
                {
                    // A null result without cancellation carries the status loadPlaylist set, such
                    // as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedBroadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; when there is none it fails at once.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                String unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filenamesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The save flag is skipped only for an empty filename. "".equals(null) is false,
                // so a missing filename still reads the flag, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(playlistFilename))
                {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                               false);
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        if (expander != null)
                        {
                            String[] filenames =
                                resources.getStringArray(filenamesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // Copies the unexpanded playlist's description, source, format and
                            // options onto the expander before expanding.
                            expander.description = unexpandedPlaylist.description;
                            expander.source = unexpandedPlaylist.source;
                            expander.format = unexpandedPlaylist.format;
                            expander.options = unexpandedPlaylist.options;

                            // expand takes the four resource arrays and build produces the new
                            // playlist; a null result leads to ERROR_EXPANDING below.
                            expandedPlaylist =
                                expander.expand(
                                    filenames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expansion discards the result; the id captured
                // before expanding names the playlist in the error broadcast.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // The status, the AudioService call, the new current playlist and the EXPANDED
                    // broadcast all come before the optional save, so the save's own status and
                    // broadcast come last.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                      Intent expandedBroadcast = new Intent();
                      expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                      expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      currentPlaylist = expandedPlaylist;
                      expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                       expandedPlaylist.id);
                      broadcaster.sendBroadcast(expandedBroadcast);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, playlistFilename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; the playlist saved is whatever is current when
                // this intent is handled.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }        
    }

	static private final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    static private final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static private final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static private final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static private final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static private final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    static private final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static private final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static private final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while earlier work is still running on the worker thread. The cancel intent still
     * goes to super and is queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    //--------------------------------------------------------------------------
    {
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // After stopSelf, onDestroy also checks for a loader or expander still running and
            // cancels it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
