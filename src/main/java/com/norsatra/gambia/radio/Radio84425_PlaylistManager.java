/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each action reports its outcome through local broadcasts
 * and records a PlaylistStatus in private shared preferences, so the static helpers can read
 * progress from any context without a service instance. The latest playlist sits in a static field
 * that LOAD and EXPAND replace and SAVE reads. A CANCEL intent is caught in onStartCommand and
 * flags the running loader or expander, because queued intents only reach onHandleIntent after the
 * current one has finished.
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

public class Radio84425_PlaylistManager extends IntentService {

	/**
	 * Loader and expander of the current job. They are volatile because onHandleIntent sets them
	 * on the worker thread, while onStartCommand and onDestroy read and cancel them on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Static, so it outlives service instances: a playlist loaded by one start is what a later
	 * EXPAND or SAVE works on. It can also be set from outside through setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist = null; 
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * its name, while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND checks it
	 * before reading resources.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager; 
	
	public Radio84425_PlaylistManager() {
		super("Radio84425_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist, so
	 * a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.LOAD", null, context, Radio84425_PlaylistManager.class);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
	 * set here tells these cases apart, except that a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    
		// Records the time, loads the file, and then, unless the loader was cancelled or failed,
		// compares its timestamp against maxAgeMillis. With maxAgeMillis 86400000 (24 hours), a
		// file stamped 25 hours ago gives age 90000000, which is over the limit, so the result is
		// STALE and null. A timestamp in the future gives a negative age and is also STALE. With
		// maxAgeMillis 0 the check is skipped.
		Playlist out = null;
		
	    loader = new Playlist.PlaylistFile();
	    if (loader != null) {
	    	try {
	    		// Taken before load, so the age is measured from when the load began.
	    		long expiration = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			
	    			long age = (expiration - loader.timestamp);
	    			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE); 
	    				out = null;
	    			} else {
	    				out = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH); 
	    				// AudioService hears of the playlist here, before onHandleIntent stores it
	    				// as current and broadcasts PLAYLIST_LOADED.
	    				AudioService.onPlaylistLoaded(out); 	    			
	    			}
	    		} else if (!loader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch(FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND); 
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING); 
	    	}
	    }
	    
	    return out;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component with a context can poll it;
	 * returns UNKNOWN when nothing has been stored. Only enum names are ever written, which lets
	 * valueOf map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.norsatra.gambia.radio.Radio84425.PlaylistManager", 
                Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains("STATUS")) {
	    		out = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    
	    return out;
	}

	public static String getActionPrefix() {
		return "com.norsatra.gambia.radio.Radio84425.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an ERROR broadcast. Only a completed save returns early, after the
		// PLAYLIST_SAVED broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING); 
			
			loader = new Playlist.PlaylistFile(playlist);
		    if (loader == null) return;
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		
	    		Intent broadcast = new Intent();
				broadcast.setAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast); 
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
	    
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null); 
	}
	
	/**
	 * Keeps the field and the preference in step. commit writes synchronously, so a status read
	 * right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.norsatra.gambia.radio.Radio84425.PlaylistManager", 
                Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	    		ed.putString("STATUS", newStatus.name());
	    		ed.commit();
	    	}
	    }
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so callers set the specific failure
	 * status first. Filename and playlist id are added only when they are given.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.ERROR"); 
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcast); 
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These checks read the persisted value, so they reflect the last status written by any
	 * instance of this service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load or save still running under any other
		// status is marked CANCELLED, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
	    	if (loader.isLoading() || loader.isSaving()) {
	    		loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
	    	}
	    }
	    if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
	    }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents here one at a time on its worker thread, so LOAD, EXPAND and
		// SAVE never overlap within one instance.
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.LOAD".equals(action)) {
			
			// LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist
			
			String fileName = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
			// Intents without this extra get a 24-hour limit (86400000 ms); createLoadIntent sets
			// 0 instead.
			long maxAge = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			Playlist playlist = null;
			
			if (fileName != null && !"".equals(fileName)) {
			
				playlist = loadPlaylist(fileName, maxAge);
			
				// Cancellation takes priority: even a playlist that loaded is discarded and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null); 
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored as current before the broadcast, so receivers that call
						// getCurrentPlaylist get this playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", fileName);
						broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast); 
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A missing or empty filename is reported as an error without attempting a load.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null); 
			}
			
			
		} else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.EXPAND".equals(action)) {
			
			// Expansion works on the current static playlist. With none, it ends as
			// ERROR_EXPANDING with an ERROR broadcast that carries neither filename nor id.
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the playlist
			
			Playlist playlist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String playlistID = null;
			String filename = null;
			boolean savePlaylistAfterExpansion = false;
			
			if (playlist != null) {
				
				playlistID = playlist.id;
				
				// Resource ids of four string arrays, each 0 when its extra is absent. They are
				// passed in this order to expander.expand as files, titles, descriptions and track
				// types.
				int filesStringArrayID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesStringArrayID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionStringArrayID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeStringArrayID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
				
				// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that
				// is not empty. A null filename passes this test and then makes savePlaylist
				// report ERROR_SAVING.
				savePlaylistAfterExpansion = 
					!"".equals(filename) 
						&& intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// A CANCEL that arrived earlier stops the expansion before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
												
							String[] files = res.getStringArray(filesStringArrayID);
							String[] titles = res.getStringArray(titlesStringArrayID);
							String[] descriptions = res.getStringArray(descriptionStringArrayID);
							String[] types = res.getStringArray(trackTypeStringArrayID);
							
							// The expander is built from the id and name; the remaining metadata
							// is copied onto it before expand and build run.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
		
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); 
				return;
			}
			
			// A cancel during expand wins over any result, as it does in LOAD.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID); 
				return;
			}
			
			if (expandedPlaylist != null) {
				// On success the steps are: set EXPANDED, notify AudioService, make the expanded
				// playlist current, broadcast its id, then save if asked. A save sets its own
				// status, so in that case the final persisted status is SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expandedPlaylist);
			
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast); 
				}
				
				if (savePlaylistAfterExpansion) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID); 
			}
			
		} else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.SAVE".equals(action)) {
			
			// SAVE writes whatever playlist is current; savePlaylist treats a null playlist or
			// filename as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			
			Playlist playlist = lastPlaylist;
			String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
			
		} else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so this is the only
		// place a CANCEL can act while another intent is being handled. It sets the flag, marks
		// the loader, cancels the expander and stops the service. The CANCEL intent is still
		// queued and does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
