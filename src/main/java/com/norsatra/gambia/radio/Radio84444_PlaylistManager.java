/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time, in
 * response to the LOAD, EXPAND and SAVE actions, and reports each outcome as a local broadcast.
 * Each step records its progress through setStatus, which keeps the status in a field and also
 * writes it to shared preferences. That lets the static helpers such as getStatus and
 * isLoadingOrExpanding answer without a running instance. The current playlist lives in a static
 * field, which a successful load or expand sets and which expand and save read. CANCEL is acted on
 * in onStartCommand on the main thread, so it can flag work that onHandleIntent is already
 * running.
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

public class Radio84444_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts both build on this prefix, and getActionPrefix exposes it. Extras use
     * the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = 
        "com.norsatra.gambia.radio.Radio84444.PlaylistManager.";
    
    private static final String EXTRA_PREFIX = 
        "com.norsatra.gambia.radio.PlaylistManager.";
    
	// Actions this manager can respond to 
    
	private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    
	/**
	 * Sent with EXTRA_STATUS holding the current status name, plus EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID when those are non-null.
	 */
	public static final String BCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

	// Broadcasts this manager can send 
	
	public static final String BCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Extras for intents
	
	public static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
        EXTRA_PREFIX + "extra.STATUS";

	/**
	 * These three fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static, so the playlist stays reachable by other components and by later
	 * service instances after the service stops itself.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when
     * maxAgeMillis > 0. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new 
            Intent(Radio84444_PlaylistManager.ACTION_LOAD, null, context, 
                    Radio84444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

	/**
	 * Returns null on cancel, failure, stale, not found or an IO error. In the cancel case the
	 * status the caller set is left unchanged; a failure sets ERROR_LOADING. On success it sets
	 * FRESH and notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		PlaylistStatus newStatus = null;
		// The loader is stored in a field so that onStartCommand and onDestroy can set its
		// cancelReason while load runs.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (playlistFile != null)
		{
			try
			{
				// The age check sees a file as stale when it is older than maxAgeMillis or when
				// its timestamp lies in the future. For example, with maxAge 86,400,000 and a
				// timestamp 90,000,000 ms before now, the age exceeds the limit and the status
				// becomes STALE. An age of -5,000 is also STALE.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
                // The status stays LOADING here; onHandleIntent detects the cancel afterwards and
                // sets CANCELLED_LOADING.
                if (playlistFile.isCancelled())
                    return playlist;
                
                if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
				long age = now - playlistFile.timestamp;
				
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					newStatus = PlaylistStatus.STALE;
				}
				else
				{
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent stores it
                    // statically and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (newStatus != null)
				setStatus(newStatus);
		}
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any ContextWrapper without the
	 * service running. It returns UNKNOWN when no status has been written yet. The stored string
	 * is always an enum name, which is what lets valueOf succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences userPrefs = 
            caller.getSharedPreferences("com.norsatra.gambia.radio.Radio84444.PlaylistManager", Context.MODE_PRIVATE);
        
        if (userPrefs != null)
        {
            if (userPrefs.contains("STATUS"))
            {
                String statusString = 
                    userPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return status;
	}
	
	public Radio84444_PlaylistManager()
	{
		super("Radio84444_PlaylistManager");
	}
	
	public static String getActionPrefix()
    {
        return Radio84444_PlaylistManager.ACTION_PREFIX;
    }

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast. The same happens when save throws an IOException. Only
	 * a successful save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
	                Intent intent = new Intent();
			        intent.setAction(Radio84444_PlaylistManager.BCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(Radio84444_PlaylistManager.EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent);
			        
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously. Once this returns, getStatus in any component sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
        SharedPreferences userPrefs = 
            getSharedPreferences("com.norsatra.gambia.radio.Radio84444.PlaylistManager", Context.MODE_PRIVATE);
        
        if (userPrefs != null)
        {
            SharedPreferences.Editor editor = userPrefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * This method carries whatever status was set last, so callers set the error status first and
	 * then broadcast.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(Radio84444_PlaylistManager.BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio84444_PlaylistManager.EXTRA_STATUS, status.name());
        
        if (filename != null)
        	intent.putExtra(Radio84444_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(Radio84444_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers query the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return 
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return 
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
        // Every broadcast sent by this instance goes through this manager, so it must be set
        // before onHandleIntent runs. The IntentService lifecycle ensures that.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, a running file operation is left to finish. Otherwise an in-progress load
		// or save is marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isLoading() || playlistFile.isSaving())
					playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
			
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	    // A null intent carries no action and is ignored.
	    if (intent == null)
	    	return;
	    
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is set before the filename is validated, so isLoadingOrExpanding reports
			// true from the start of handling.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default 1000*60*60*24 is 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation wins over any loaded result, whether the service flag set it or the
			// loader or expander recorded it.
			if (cancelled || 
                (playlistFile != null && playlistFile.isCancelled()) ||
                (playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
	                Intent result = new Intent();
			        result.setAction(Radio84444_PlaylistManager.BCAST_PLAYLIST_LOADED);
			        result.addCategory(Intent.CATEGORY_DEFAULT);
			        // The playlist is stored statically before the broadcast, so receivers that
			        // call getLoadedPlaylist see the new one.
			        Radio84444_PlaylistManager.setLoadedPlaylist(playlist);
			        result.putExtra(Radio84444_PlaylistManager.EXTRA_FILENAME, filename);
			        result.putExtra(Radio84444_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(result);
				}
				return;
			}
			
	        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
	        // ERROR_LOADING.
	        Intent result = new Intent();
	        result.setAction(Radio84444_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
	        result.addCategory(Intent.CATEGORY_DEFAULT);
	        result.putExtra(Radio84444_PlaylistManager.EXTRA_STATUS, status.name());
	        result.putExtra(Radio84444_PlaylistManager.EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(result);
			return;
		}

		// Expansion works on the playlist already held statically. The resource-id extras default
		// to 0 when absent.
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			String playlistId = null;
			Playlist expanded = null;
			boolean savePlaylist = false;
			String filename = "";
			
			if (playlist != null)
			{
				playlistId = playlist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables the follow-up save. A null filename with the flag set
				// passes through, and savePlaylist then ends in ERROR_SAVING.
				savePlaylist = "".equals(filename) ? false : 
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, 
                        false
                    );

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// The expander is stored in a field so that a CANCEL or onDestroy can
						// reach it during expand. It copies the source playlist's metadata before
						// expanding.
						playlistExpander = 
                            new Playlist.PlaylistExpander(
                                playlist.id, 
                                playlist.name
                            );
						
						if (playlistExpander != null)
						{
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] types = resources.getStringArray(typesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.created = playlist.created;
                            playlistExpander.author = playlist.author;
                            playlistExpander.updated = playlist.updated;
                            
                            expanded = 
                                playlistExpander.expand(
                                    files, 
                                    titles, 
                                    descrs, 
                                    types
                                ).build();
						}
					}
				}
			}
			
			// A cancel recorded by the expander during expand turns the whole result into
			// CANCELLED_EXPANDING.
			if (playlist != null && playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
				
			if (expanded != null)
			{
				// Order here: status EXPANDED, notify AudioService, replace the static playlist,
				// broadcast, then the optional save. The save moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
				
                if (expanded != null)
                {
                    Intent result = new Intent();
                    result.setAction(Radio84444_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio84444_PlaylistManager.setLoadedPlaylist(expanded);
                    result.putExtra(Radio84444_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(result);
                }

                if (savePlaylist)
					savePlaylist(expanded, filename);

				return;
			}
			
			// Reached when no playlist was loaded, resources were null, or build returned null.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself, and it handles a null loaded playlist or
			// filename by reporting ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename;
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, before it is queued. A CANCEL
	 * therefore takes effect while earlier work is still in onHandleIntent. The CANCEL intent is
	 * still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
		    String action = intent.getAction();
		    
		    if (ACTION_CANCEL.equals(action))
		    {
		    	cancelled = true;
				
                if (playlistFile != null)
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				
                if (playlistExpander != null)
                    playlistExpander.cancel();

				stopSelf();
		    }
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
}
