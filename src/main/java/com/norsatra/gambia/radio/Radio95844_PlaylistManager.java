/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the volatile status field and in private shared preferences, so the static getStatus
 * helpers can read progress from other components without a running instance. The playlist most
 * recently loaded or expanded is held in a static field, which expand copies from and save writes
 * out, so a successful load or a setCurrentPlaylist call must come before those actions.
 * Cancellation arrives through onStartCommand on the main thread, which flags the in-flight file
 * or expander and stops the service.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio95844_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; replaced only after a successful load or
	 * expansion, and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent changes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file operation in flight, kept in a field so a cancel or onDestroy on the main thread
	 * can set its cancel reason.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * The expansion in flight, kept so a cancel or onDestroy can call cancel on it while expand is
	 * still running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL start and never cleared in this instance; the load and expand
	 * branches both check it.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Preference file holding the last status, so it survives the service being destroyed.
	 */
	private final static String prefsName = "com.norsatra.gambia.radio.Radio95844.PlaylistManager";
	private final static String prefsStatus = "STATUS";
	
	/**
	 * Actions and broadcasts use getActionPrefix while extras use the different getExtraPrefix
	 * value; receivers must match these exact strings.
	 */
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";	
	public final static String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
	/**
	 * Read by loads; a missing extra becomes 86400000 ms in onHandleIntent, and zero or a negative
	 * value turns the staleness check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource IDs read by the expand branch; each defaults to 0 when the extra is
	 * absent.
	 */
	public final static String EXTRA_FILES_RESID = getExtraPrefix() + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RESID = getExtraPrefix() + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RESID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RESID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";	
	/**
	 * Ignored when the filename extra is empty; a null filename still passes that test and reaches
	 * savePlaylist, which then reports ERROR_SAVING.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the enum name, so receivers recover the value with PlaylistStatus.valueOf.
	 */
	public final static String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";	
	
	public Radio95844_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio95844_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.norsatra.gambia.radio.Radio95844.PlaylistManager.";
	}
	
	private static String getExtraPrefix() {
		return "com.norsatra.gambia.radio.PlaylistManager.";
	}	
	    
    /**
     * Returns UNKNOWN until some instance has stored a status; a stored string that is not an enum
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(prefsStatus)) {
    		retVal = PlaylistStatus.valueOf(prefs.getString(prefsStatus, PlaylistStatus.UNKNOWN.name()));
    	}
    	return retVal;
    }
    
    /**
     * Lets other components seed the playlist that ACTION_EXPAND and ACTION_SAVE use, without
     * running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the other helpers this reads the persisted value, so a status left at LOADING or
     * EXPANDING keeps reporting true until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent is handled, because every broadcast in this class goes
		// through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any running playlist file operation unless a save is in progress,
		// and cancel any running expansion.
		if (status != PlaylistStatus.SAVING) {
			// When the status is SAVING nothing is marked, so that save continues; otherwise only
			// a load or save still running gets the cancel reason.
			if (playlistFile != null) { 
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
		    		playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
			}
		}
		
		// Only a pending or running expansion is cancelled; a finished expander is left alone.
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	    
		super.onDestroy();
	}
   
	/**
	 * Reads the status field, so callers set the failure status first; receivers tell failure
	 * kinds apart by EXTRA_STATUS, and filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);    		
    	}
    	if (playlistID != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	localBroadcastManager.sendBroadcast(broadcastIntent);    	
	}
	
   /**
    * Updates the field and the preferences together; commit writes synchronously on the calling
    * worker thread, so the value is stored before the next broadcast is sent.
    */
   private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(prefsStatus, newStatus.name());
    			editor.commit();
    		}
    	}
    }  
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// ACTION_SAVE has already set SAVING, but the expand path reaches this method from
			// EXPANDED, so it is set again here.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the current playlist to disk
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) { 
			    try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a local message to indicate that the playlist has been saved
		        	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	localBroadcastManager.sendBroadcast(broadcastIntent);
		        	
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);						
				}				
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}    	
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
	 * says which, except that a cancelled load leaves it at LOADING.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Assigned before load starts so a cancel arriving during the read marks this file.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) { 
		    try {
		    	// Taken before the read, so time spent loading does not add to the file's age.
		    	long currentTimeMillis = System.currentTimeMillis();
				
		    	// Attempt to load the playlist
				playlistFile.load(this, filename);
				
				// Continue only if loading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					// See how long ago the playlist file was last modified (in milliseconds)
					long ageMilliSecs = currentTimeMillis - playlistFile.timestamp;
					// With the default 86400000 ms, a file stamped 90000000 ms ago is STALE and
					// one stamped 3600000 ms ago is used; a timestamp in the future gives a
					// negative age and also counts as stale, while a max age of 0 skips the test.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// The file is too old to be used
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Create a playlist from the playlist file
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);							
						// AudioService hears about the playlist here, before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);							
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		
		return playlist; 
	}
	
    /**
     * Max age 0 turns off the staleness check, so any readable file is used regardless of age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent newIntent = new Intent(ACTION_LOAD, null, context, Radio95844_PlaylistManager.class);
    	newIntent.putExtra(EXTRA_FILENAME, filename);
    	newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return newIntent;    	
    }
	
	/**
	 * Each of LOAD, EXPAND and SAVE reports its outcome through a local broadcast; intents are
	 * handled one after another, so a later intent sees the static playlist left by an earlier
	 * one.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
           		setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A missing or empty filename fails before any file object is created.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	
                } else {
    				Playlist playlist = loadFromFile(filename, maxAgeMillisecs);
    				
                	// See if loading was cancelled
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                			(expander != null && expander.isCancelled())) {
                		// Any cancel signal, including one left on an expander from an earlier
                		// expansion, turns the result into CANCELLED_LOADING even when a playlist
                		// was loaded and already handed to AudioService.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                	} else if (playlist == null) {
                		// Indicate that the playlist was not loaded
                    	Intent broadcastIntent = new Intent();
                    	// Receivers read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING
                    	// apart.
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	localBroadcastManager.sendBroadcast(broadcastIntent);
                    	return;
                	}
                	
                	if (playlist != null) {
  				        // Broadcast a local message to indicate that the playlist has been loaded
  			        	Intent broadcastIntent = new Intent();
  			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
  			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
  			        	// The static playlist changes only on success, so a failed or stale load
  			        	// keeps the previous one.
  			        	currentPlaylist = playlist;
  			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  			        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  			        	localBroadcastManager.sendBroadcast(broadcastIntent);		            		
					}
               	}
             } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from four string-array resources while keeping
                // the current playlist's id, name, description, image, category and author.
                setStatus(PlaylistStatus.EXPANDING);
            	
            	// Ensure that there's a current playlist to copy from
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) { 
            		
            		// Copy the data from the current playlist
                    String oldPlaylistID = playlist.id;
                    
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
        			
                    Playlist expandedPlaylist = null;
                    
                    // Expand the playlist
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistID);
                    	return;
                	} else if (playlist != null) {
                		// Create a new playlist from the information in the passed in resources
                		Resources resources = getResources();
                		if (resources != null) {
                			// Stored in the field before expand runs so a cancel from
                			// onStartCommand or onDestroy can reach it mid-expansion.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                			if (expander != null) {
	            		        // The four arrays come from the resource IDs in the intent and are
	            		        // passed to expand together.
	            		        String[] fileURLs = resources.getStringArray(filesResID);
	            		        String[] titles = resources.getStringArray(titlesResID);
	            		        String[] descriptions = resources.getStringArray(descriptionsResID);
	            		        String[] trackTypes = resources.getStringArray(trackTypesResID);            		        	
	            		        expander.description = playlist.description;
	            		        expander.image = playlist.image;
	            		        expander.category = playlist.category;
	            		        expander.author = playlist.author;
	            		        expandedPlaylist = expander.expand(fileURLs, titles, descriptions, trackTypes).build();
                			}
                    	}
                	}
                	
                	// Checked after expand returns, so a playlist produced after a cancel is
                	// discarded with CANCELLED_EXPANDING.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistID);
                    	return;
                	}                	
                	
                	if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// AudioService gets the new playlist before the broadcast and before the
                		// optional save.
                		AudioService.onPlaylistExpanded(expandedPlaylist);                		
                		if (expandedPlaylist != null) { 
        				    // Broadcast a local message to indicate that the playlist has been created
        			       	Intent broadcastIntent = new Intent();
        			       	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			       	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
        		        	// The expanded playlist becomes current, so a later ACTION_SAVE writes
        		        	// it.
        		        	currentPlaylist = expandedPlaylist;
        		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        		       	 	localBroadcastManager.sendBroadcast(broadcastIntent); 	   		
                		}
                		
                		if (saveAfterExpanding) {
                			// Moves the status on from EXPANDED to SAVING and then SAVED or
                			// ERROR_SAVING.
                			savePlaylist(expandedPlaylist, filename);
                		}
                    } else {
                    	// Indicate that the playlist has not been expanded
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, oldPlaylistID);
                	}
                } else {
                	// There is no current playlist to expand from, so no playlist ID can be
                	// reported.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whichever playlist is current when this intent is handled, which may
            	// differ from the one current when it was queued.
            	savePlaylist(currentPlaylist, filename);            	
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }		
	}	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so ACTION_CANCEL
	 * reaches a load or expansion already running on the worker thread instead of waiting behind
	 * it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (Radio95844_PlaylistManager.ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistFile != null) {
		        	playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stops the service, which leads to onDestroy; super is still called afterwards so
	        	// the cancel intent is queued like any other.
	        	stopSelf();
	        }
		}			
        return super.onStartCommand(intent, flags, startId);
    }

}
