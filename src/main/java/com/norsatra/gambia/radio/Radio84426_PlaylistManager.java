/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records its PlaylistStatus both in a field and in SharedPreferences, so other components can
 * query progress through the static getStatus helpers without binding. A loaded or expanded
 * playlist is kept in a static field, and expand works on whatever that field holds, so a load
 * must succeed before an expand has anything to work on. Outcomes are sent as local broadcasts
 * carrying the filename, playlist id or status name, and AudioService is told directly about
 * loaded and expanded playlists.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norsatra.gambia.radio.Playlist.PlaylistExpander;
import com.norsatra.gambia.radio.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous playlist management.
 * <p> In-application user interface is updated by broadcasting intents when playlist operations complete
 */

public class Radio84426_PlaylistManager extends IntentService 
{
    /**
     * loader and expander are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, hence volatile; loader is replaced by every load and save, so
     * it always refers to the latest one.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    /**
     * Static so it outlives a single service instance: a later request may be handled by a new
     * instance, and expand and save read the playlist that an earlier load or expand left here.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    
	/**
	 * SharedPreferences file that holds the persisted status under PREFS_STATUS, written by
	 * setStatus and read by the static getStatus.
	 */
	private final static String PREFS_NAME = "com.norsatra.gambia.radio.Radio84426.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";

    public final static String ACTION_PREFIX = "com.norsatra.gambia.radio.Radio84426.PlaylistManager.";

    public final static String INTENT_EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.extra.";
    public final static String INTENT_STATUS_PREFIX = "com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.";
    
    public final static String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String BROADCAST_ERROR = INTENT_STATUS_PREFIX + "ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = INTENT_STATUS_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_STATUS_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = INTENT_STATUS_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = INTENT_STATUS_PREFIX + "PLAYLIST_SAVED";

    public Radio84426_PlaylistManager() 
    {
        super("Radio84426_PlaylistManager");
    }

	public static final String getActionPrefix() 
	{
    	return ACTION_PREFIX;
    }

    
/** Persistent type-safe representation of the playlist manager status 
    @see PlaylistStatus */
    
    static final PlaylistStatus getStatus(ContextWrapper context) 
    {
    	// Defaults to UNKNOWN when nothing has been stored yet; a stored value is an enum name
    	// written by setStatus, which valueOf maps back, and any other string would make valueOf
    	// throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
    		if (prefs.contains(PREFS_STATUS))
    		{
    	        status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
        }
        
    	return status;
    }

    static final void setCurrentPlaylist(Playlist playlist) 
    {
	    currentPlaylist = playlist;
    }

    static final boolean isExpanding(ContextWrapper context) 
    {
        PlaylistStatus playlistStatus = getStatus(context);
    	return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static final boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus playlistStatus = getStatus(context);
    	return (playlistStatus == PlaylistStatus.LOADING
    			|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand request may go on to save the expanded playlist.
     */
    static final boolean isSavingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus playlistStatus = getStatus(context);
    	return (playlistStatus == PlaylistStatus.SAVING
    			|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    static final Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	// Every broadcast below goes through this manager, so they stay inside the app's own
    	// process.
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
    		String intentAction = intent.getAction();

    		// Handled here rather than in onHandleIntent because the worker handles intents in
    		// order, so a cancel queued behind a long load would only be seen after that load
    		// finished; setting the flag and cancelling here reaches the running loader or
    		// expander immediately.
    		if (ACTION_CANCEL.equals(intentAction))
    		{
    			this.cancelled = true;

              	if (loader != null) loader.cancelReason = PlaylistFile.CancelReason.CANCELLED;
              	if (expander != null) expander.cancel();

                // stopSelf makes the system destroy the service, and onDestroy then cancels any
                // loader or expander still active.
                this.stopSelf();
    		}
    	}
    	
        // super still queues the intent for onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() 
    {
    	// While SAVING the loader is left alone, so a save under way is not flagged as cancelled;
    	// in other states a loading or saving loader is cancelled. The expander is cancelled
    	// whatever the status.
    	if (status != PlaylistStatus.SAVING)
    	{
      	  if ((loader != null) 
      			  && (loader.isLoading() || loader.isSaving()))
      	{
      		loader.cancelReason = PlaylistFile.CancelReason.CANCELLED;
      	}
    	}
    	
  	  	if ((expander != null) 
  			  && (expander.isRunning() || expander.isPending()))
    	{
      		expander.cancel();
    	}

        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // Builds an explicit intent for this service. A max age of 0 disables the age check in
        // loadPlaylist, so a saved copy is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     *
     * @param intent the IntentService's starting intent 
     */

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent the limit is one day: 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent sends 0, meaning no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  

                // A missing or empty name fails at once with ERROR_LOADING; for a null name the
                // error broadcast carries no filename extra.
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                
                // Cancellation wins over a result: even if loadPlaylist returned a playlist, a set
                // flag or cancelled loader makes this CANCELLED_LOADING. AudioService has then
                // already been told of that playlist, but currentPlaylist is not updated.
                if (cancelled 
              	   || (loader != null && loader.isCancelled())
            	   || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                    	// Loading was successful: broadcast PLAYLIST_LOADED intent

                    	if (playlist != null)
                    	{
                    		Intent intentSuccess = new Intent();
                    		intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                    		intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);

                    		// Stored before sending so receivers calling getCurrentPlaylist
                    		// already see the new playlist.
                    		currentPlaylist = playlist;
                    	
                    		intentSuccess.putExtra(EXTRA_FILENAME, playlistFilename);
                    		intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    		localBroadcastManager.sendBroadcast(intentSuccess);
                    	}
                    }
                    else
                    {
                    	// Loading was not successful: broadcast PLAYLIST_NOT_LOADED intent
                	
                    	Intent intentFailure = new Intent();
                    	intentFailure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	intentFailure.addCategory(Intent.CATEGORY_DEFAULT);

                    	// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    	intentFailure.putExtra(EXTRA_STATUS, status.name());
                    	intentFailure.putExtra(EXTRA_FILENAME, playlistFilename);

                    	localBroadcastManager.sendBroadcast(intentFailure);
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
  				String playlistId = null;
            	boolean saveAfterExpanding = false;
            	Playlist expandedPlaylist = null;
            	// The intent carries no playlist; expansion starts from the one the last
            	// successful load or expand stored.
            	Playlist playlistToExpand = currentPlaylist;

            	if (playlistToExpand != null)
            	{
            		playlistId = playlistToExpand.id;
                	// These extras are resource ids of string arrays handed to the expander; a
                	// missing extra gives 0, and Resources.getStringArray throws
                	// Resources.NotFoundException for an id that names no such resource, so
                	// callers must supply all four.
                	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
            		// Saving afterwards needs the flag and a filename other than the empty string;
            		// a null filename passes this test, and savePlaylist then reports ERROR_SAVING
            		// for it.
            		if (!"".equals(outputFilename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            		{
            			saveAfterExpanding = true;
            		}
	            
            		// Checked before any work, so a cancel that arrived while this request waited
            		// in the queue skips the expansion.
            		if (cancelled)
            		{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		return;
            		}
	            	else if (playlistToExpand != null)
	            	{
	            		Resources resources = getResources();

	            		if (resources != null)
	            		{
            				// Stored in the field before expanding so a cancel from onStartCommand
            				// or onDestroy can reach it while expand runs.
            				expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            				
	            			if (expander != null) 
	            			{
		            			String[] files = resources.getStringArray(filesId);
		            			String[] titles = resources.getStringArray(titlesId);
		            			String[] descriptions = resources.getStringArray(descriptionsId);
		            			String[] trackTypes = resources.getStringArray(trackTypesId);
		            			
		            			expander.description = playlistToExpand.description;
		            			expander.author = playlistToExpand.author;

		            			expander.category = playlistToExpand.category;
		            			expander.link = playlistToExpand.link;

		            			// The source playlist's metadata is copied onto the expander
		            			// first; expand then fills it from the four arrays and build
		            			// produces the new Playlist.
		            			PlaylistExpander expandedNonFastForwardPlaylist = 
		            					expander.expand(files, titles, descriptions, trackTypes);
		            			
		            			expandedPlaylist = expandedNonFastForwardPlaylist.build();
		            		}
	            		}
	            	}

	            	// Cancellation is checked before the result, so an expansion cancelled after
	            	// build still ends as CANCELLED_EXPANDING and leaves currentPlaylist
	            	// unchanged.
	            	if (expander != null && expander.isCancelled())
		           	{
	           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           			broadcastError(null, playlistId);
		           	}
	           		else if (expandedPlaylist != null)
	           		{
	           			setStatus(PlaylistStatus.EXPANDED);

	            		AudioService.onPlaylistExpanded(expandedPlaylist);

	            		if (expandedPlaylist != null)
	            		{
	            			// Expansion was successful: broadcast PLAYLIST_EXPANDED intent

	            			Intent intentSuccess = new Intent();
	            			intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);

	            			currentPlaylist = expandedPlaylist;

	            			intentSuccess.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            			
	            			localBroadcastManager.sendBroadcast(intentSuccess);
	            		}

	            		// Status then moves from EXPANDED to SAVING and on to SAVED or
	            		// ERROR_SAVING, with the save's own broadcast following PLAYLIST_EXPANDED.
	            		if (saveAfterExpanding)
	            		{
	            			savePlaylist(expandedPlaylist, outputFilename);
	            		}
		           	}
	           		else
	           		{
	           			setStatus(PlaylistStatus.ERROR_EXPANDING);
	           			broadcastError(null, playlistId);
	           		}
	 			}
            	else
            	{
            		// No playlist has been loaded or expanded yet, so there is nothing to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);

            	String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Saves whatever the last load or expand left; a null playlist or a missing or
            	// empty filename ends in ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, outputFilename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// onStartCommand() already set the cancelled flag and notified the loader
            	//   and/or expander objects, so do nothing here
            	//   NB onDestroy() method also handles the cancellation of loader and expander objects  
            }
        }
    }
    
    /**
     * Load a playlist from a local file
     * <p> The playlist is only used if it is not older than maxAge
     * 
     * @param filename the file to load the playlist from
     * @param maxAge how many milliseconds old the file may be; zero or less means no limit
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
        Playlist playlist = null;
        
        // A new PlaylistFile per load; assigning the field lets a cancel reach this one.
        loader = new PlaylistFile();
        
        if (loader != null)
        {
        	long lastUpdate = 0;
        	long now = 0;

            // This local shadows the status field; the field changes only through setStatus.
            PlaylistStatus status;
            
            try 
            {
            	// Taken before loading, so the age compares the file's timestamp with the moment
            	// this load began.
            	now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled load sets no status here, so status stays LOADING, null is returned
                // and the caller's cancel check decides the outcome.
                if (!loader.isCancelled())
                {
                	if (!loader.hasFailed())
                	{
                		lastUpdate = loader.timestamp;
                		long age = now - lastUpdate;
                		
                		// Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now,
                		// age is 3,600,000 and the playlist is FRESH; a timestamp later than now
                		// gives a negative age and counts as STALE unless maxAge is 0 or less.
                		if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                		{
                			playlist = loader.toPlaylist(this);
                			status = PlaylistStatus.FRESH;
   	                        setStatus(status);

   	                        AudioService.onPlaylistLoaded(playlist);
                		}
                		else
                		{
                			status = PlaylistStatus.STALE;
   	                        setStatus(status);
                		}
                	}
                	else
                	{
                		status = PlaylistStatus.ERROR_LOADING;
                		setStatus(status);
                	}
                }
            }
            catch (FileNotFoundException e) 
            {
            	status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e) 
            {
            	e.printStackTrace();
            	status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
		
		return playlist;
	}

	private void broadcastError(String playlistFilename, String playlistId) 
	{
		Intent intentFailure = new Intent();
		intentFailure.setAction(BROADCAST_ERROR);
		intentFailure.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name comes from the field, so callers set the status first; a null filename
		// or id simply leaves that extra out.
		intentFailure.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null)
		{
			intentFailure.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		
		if (playlistId != null)
		{
			intentFailure.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intentFailure);
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
    	
    	// Stored as the enum name so getStatus can rebuild it with valueOf; commit writes
    	// synchronously, so a getStatus call made after this returns reads the new value.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
  		// A null playlist, a null filename or an empty filename all fall through to the
  		// ERROR_SAVING path at the end.
  		if (playlist != null 
  				&& filename != null
  				&& !"".equals(filename))
  		{
  			setStatus(PlaylistStatus.SAVING);

  	        // The loader field now holds a PlaylistFile built from the playlist, so onDestroy sees
  	        // a saving loader while this runs.
  	        loader = new PlaylistFile(playlist);
  	        
  	        if (loader != null)
  	        {
  	            try 
  	            {
  	                loader.save(this, filename);
  	                setStatus(PlaylistStatus.SAVED);

  	                // Playlist saving was successful: broadcast PLAYLIST_SAVED intent

  	                Intent intentSuccess = new Intent();
  	                intentSuccess.setAction(BROADCAST_PLAYLIST_SAVED);
  	                intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);

  	                intentSuccess.putExtra(EXTRA_FILENAME, filename);

  	                localBroadcastManager.sendBroadcast(intentSuccess);
  	                // Returning skips the shared error path below, which is reached only when the
  	                // input was rejected or save threw IOException.
  	                return;
  	            } 
  	            catch (IOException e) 
  	            {
  	            	e.printStackTrace();
  	            	
  	            	// Drop through to the error handler below
  	            }
  	        }
  		}

  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
	}
}
