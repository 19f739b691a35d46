/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast and as a PlaylistStatus persisted in
 * SharedPreferences. A load reads a saved playlist file and treats it as stale beyond a maximum
 * age; an expand builds a full playlist from the current playlist and four string-array resources,
 * optionally saving it afterwards. The static currentPlaylist links these steps: a successful load
 * or expand replaces it, and expand and save read it. Static query methods read the persisted
 * status, so callers need no instance, while cancellation arrives through onStartCommand and flags
 * the running work directly.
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

public class Radio84446_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and the static accessors; it is written by a successful load or
	 * expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError reads it, so setStatus has to be
	 * called before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * hence volatile; nothing resets it, and each new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast this class sends goes through it, so they stay inside
	 * the app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.LOAD", null, context, Radio84446_PlaylistManager.class);
    	load.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
    	// A maximum age of zero makes loadPlaylist accept the file whatever its age, unlike the
    	// 24-hour default onHandleIntent uses when this extra is absent.
    	long expiry = 0;
    	load.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
    	return load;
	}
	
	/** Constructor */
    public Radio84446_PlaylistManager() {
        super("Radio84446_PlaylistManager");
    }
    
    /** Loads the specified playlist file, unless it is older than the given maximum age. */ 
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	long currentTime = 0;
    	
    	// try to load playlist file
    	playlistFile = new Playlist.PlaylistFile();
    	if(playlistFile != null) {
    		try {
    			// Taken before the load, so the age compares the file's timestamp with the moment
    			// loading began.
    			currentTime = System.currentTimeMillis();   // save current time
    			
    			playlistFile.load(this, filename);    		
				
    			// A cancelled load sets no status here, so the status stays LOADING as set by
    			// onHandleIntent; an invalid file sets ERROR_LOADING.
    			if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAge = currentTime - playlistFile.timestamp;  // how old is the playlist file?
					
	    			// Unless the limit is zero or less, the age must lie between 0 and the limit,
	    			// so a future timestamp counts as stale; e.g. with the 86,400,000 ms default,
	    			// a file saved 90,000,000 ms earlier gives STALE and a null result.
	    			if(maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {    				
	    				playlist = playlistFile.toPlaylist(this);  // previously saved playlist
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService hears of the playlist here, before onHandleIntent sends the
	    				// PLAYLIST_LOADED broadcast.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else
	    				setStatus(PlaylistStatus.STALE);
	    			
    			}
    			else if(!playlistFile.isCancelled())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		catch(FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException ioEx) {
    			ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	// Non-null only on the path that set FRESH; otherwise the status left here tells
    	// onHandleIntent why nothing was loaded.
    	return playlist;
    }
    
    /**
     * Reads the last reported {@link PlaylistStatus} from the storage file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // Same preferences file and key that setStatus writes, so the status is visible from any
	    // instance; a missing key leaves UNKNOWN.
	    SharedPreferences storage = context.getSharedPreferences("com.norsatra.gambia.radio.Radio84446.PlaylistManager", Context.MODE_PRIVATE);
	    if(storage != null) {
	    	if(storage.contains("STATUS"))
	    		status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
    }
    
    /**
     * Returns a prefix string for all Intent action names that are used by this class. 
     */
    public static String getActionPrefix() {
    	// Matches the start of every action string checked in onHandleIntent and of the broadcast
    	// actions sent by this class.
    	return "com.norsatra.gambia.radio.Radio84446.PlaylistManager.";
    }
    
    /**
     * Stores a Playlist object as the currently active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /** Saves specified playlist to specified filename */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist or a null or empty filename skips the write and falls through to the
    	// ERROR_SAVING path below.
    	if(playlist != null && (filename != null) && !"".equals(filename)) {
    		// try to write playlist file
    		setStatus(PlaylistStatus.SAVING);
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if(playlistFile == null)
    			return;
    	    try {
    	    	playlistFile.save(this, filename);
    	    	setStatus(PlaylistStatus.SAVED);
    	    	
    	    	Intent broadcast = new Intent();
    	    	broadcast.setAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	    	broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
    	    	broadcaster.sendBroadcast(broadcast);
    	    	
    	    	// Success returns here, so the error status and broadcast below run only when the
    	    	// arguments were rejected or the write threw.
    	    	return;
    	    }
    	    catch(IOException ioEx) {
    	    	ioEx.printStackTrace();
    	    }
    	}
    	
    	// if we get here, an error occurred
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// Sent without a playlist id; the filename, when non-null, identifies the failed save.
    	broadcastError(filename, null);
    }
    
    /** Updates and keeps track of current {@link PlaylistStatus}. */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
	    SharedPreferences storage = getSharedPreferences("com.norsatra.gambia.radio.Radio84446.PlaylistManager", Context.MODE_PRIVATE);
	    if(storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if(editor != null) {		
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
	    }
    }
    
    /** Broadcasts a standard Intent letting other components know of the error condition. */
    private void broadcastError(String filename, String playlistId) {
    	
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is read from the field at call time, which is why callers set it first.
    	broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null)
    		broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
    	if(playlistId != null)
    		broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	broadcaster.sendBroadcast(broadcast);
    }
      
    static Playlist getCurrentPlaylist() {  return currentPlaylist;  }
        
    /** Returns true if the specified playlist manager is currently busy expanding a playlist. */
    static boolean isExpanding(ContextWrapper context) {
    	// Based on the persisted status, so it reflects the last status any instance wrote.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /** Returns true if the specified playlist manager is currently loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /** Returns true if the specified playlist manager is currently busy saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    //---INHERITED METHODS---
    /*
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Runs before any intent reaches onHandleIntent, which sends all its broadcasts through
    	// this manager.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {  	
    	// A file operation in progress is marked cancelled unless the status is SAVING, in which
    	// case a save is left to finish.
    	if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
    		playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    	// Stops an expansion still pending or running when the service is torn down.
    	if(expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
	}
    
    /*
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.LOAD".equals(action)) {
            	// Persisted first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
            	// Defaults to 24 hours, 24*60*60*1000 = 86,400,000 ms, when the extra is absent;
            	// intents from createLoadIntent carry zero instead.
            	long maxAgeMillisecs = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            	Playlist playlist = null;
            	Intent broadcast = null;
            	
            	if(!(filename == null) && !"".equals(filename)) {  // all arguments were passed
            	
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            					            
                	// Cancellation wins over any result: the CANCEL flag, a cancelled file or a
                	// cancelled expander all lead to CANCELLED_LOADING and an error broadcast.
                	if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                		// cancelled
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
                	}
                	else if(playlist != null) {
                		if(playlist != null) {
        		    	    broadcast = new Intent();
        		    	    broadcast.setAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_LOADED");
        		    	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	            	// Replaces the shared playlist that a later EXPAND or SAVE request
        	            	// works on.
        	            	currentPlaylist = playlist;  // save result
        		    	    broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
        		    	    broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        		    	    broadcaster.sendBroadcast(broadcast);
                		}
                	}
                	else {
            	    	broadcast = new Intent();
            	    	broadcast.setAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	    	// This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            	    	broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
                    	broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
                    	broadcaster.sendBroadcast(broadcast);
                	}
            	}
            	else {  // invalid/missing arguments: can't load
    				// A null or empty filename ends here without any file access.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                }
            	
            }  // END-IF
            else if("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Copied to a local so the whole expansion works on one playlist even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist stubPlaylist = currentPlaylist;
            	String playlistId = null;
            	Playlist expandedPlaylist = null;
            	
            	if(stubPlaylist != null)
            		playlistId = stubPlaylist.id;
            	
            	// These ids name the string arrays read below, passed to expand in the order
            	// files, titles, descriptions, track types.
            	int filesResourceId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResourceId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResourceId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResourceId = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
            	// An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true.
            	boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	
            	if(stubPlaylist == null) {
            		// error expanding
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            	else {
            		// A cancel that arrived before expansion began returns here without creating
            		// an expander.
            		if(cancelled) {
            			// cancelled
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, stubPlaylist.id);
            			return;
            		}
            		else {
	            		Resources resources = getResources();
	            		
	            		if(resources != null) {
	    	        		// Kept in the field so onStartCommand and onDestroy can cancel it
	    	        		// while expand runs.
	    	        		expander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.name);
	    	        		
	            		    if(expander != null) {
	            		    	String[] randomPoolFiles = resources.getStringArray(filesResourceId);
	            		    	String[] randomPoolTitles = resources.getStringArray(titlesResourceId);
	            		    	String[] randomPoolDescriptions = resources.getStringArray(descriptionsResourceId);
	            		    	String[] randomPoolTrackTypes = resources.getStringArray(trackTypesResourceId);
	            		    	
	            	    		// Copies the stub's name, metadata URL, location and image onto
	            	    		// the expander so the built playlist keeps them.
	            	    		expander.name = stubPlaylist.name;
	            	    		expander.metadataUrl = stubPlaylist.metadataUrl;
	            	    		expander.location = stubPlaylist.location;
	            	    		expander.image = stubPlaylist.image;
	            	    		
	            	    		expandedPlaylist = expander.expand(randomPoolFiles, randomPoolTitles, randomPoolDescriptions, randomPoolTrackTypes).build();
	            		    }
	            		}
            		}
            		
            		// Checked after expand returns, so a cancel during expansion means the built
            		// playlist is neither published nor saved.
            		if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
            		}
            		else {
                		if(expandedPlaylist != null) {
        					setStatus(PlaylistStatus.EXPANDED);
        					// AudioService gets the expanded playlist before the broadcast goes
        					// out and before any save.
        					AudioService.onPlaylistExpanded(expandedPlaylist);
        					
        					if(expandedPlaylist != null) {
        			    	    Intent broadcast = new Intent();
        			    	    broadcast.setAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			    	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		            	currentPlaylist = expandedPlaylist;  // save result
        			    	    broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        			    	    broadcaster.sendBroadcast(broadcast);
        					}
        					
        					// Saving sets its own SAVING, SAVED or ERROR_SAVING status and sends
        					// its own broadcast, replacing EXPANDED as the persisted status.
        					if(saveAfter)
        						savePlaylist(expandedPlaylist, filename);
        				}
        				else {
        					setStatus(PlaylistStatus.ERROR_EXPANDING);
        					// Also reached when the resources or the expander were null, since
        					// expandedPlaylist then stays null.
        					broadcastError(null, playlistId);
        				}
            		}
            	}
            	
            }   // END-IF
            else if("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME"));
            }   // END-IF
            else if("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.CANCEL".equals(action)) {
            	// this case is handled by onStartCommand()
            }   // END-IF
            				
        }  // END-IF
    }
    
    /*
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// IntentService handles queued intents one by one, so CANCEL has to act here on the
        	// main thread to reach work already running in onHandleIntent.
        	if("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.CANCEL".equals(action)) {
        		cancelled = true;
        		if(playlistFile != null) 
        			playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        		if(expander != null)
        			expander.cancel();
        		// Requests the service stop, which leads to onDestroy and its own cancellation of
        		// pending work.
        		stopSelf();
        	}
        }
        
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    //---END-INHERITEDMETHODS---
}
