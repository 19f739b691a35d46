/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. It also writes a status name to private SharedPreferences, so
 * other components can poll progress through readStatus and the is... helpers. LOAD reads a
 * PlaylistFile, checks its age and stores the result in the static currentPlaylist. EXPAND merges
 * string-array resources into currentPlaylist through a PlaylistExpander, replaces it, and can
 * save it afterwards; SAVE writes currentPlaylist to a file. A CANCEL intent is acted on in
 * onStartCommand, which flags the shared playlistStore and playlistExpander fields that the worker
 * checks after each step.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norsatra.gambia.radio.Playlist.PlaylistExpander;
import com.norsatra.gambia.radio.Playlist.PlaylistFile;
import com.norsatra.gambia.radio.Playlist.PlaylistFile.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84445_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names below start with this string; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.norsatra.gambia.radio.Radio84445.PlaylistManager.";
	}
	/**
	 * Reads the value that setStatus writes under STATUS in the same preferences file, and gives
	 * UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.norsatra.gambia.radio.Radio84445.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE read it, so a playlist must be
	 * loaded or set before either is sent.
	 */
	private static Playlist currentPlaylist = null;
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Receivers get the current status name as the reason, so call setStatus first. FILENAME and
	 * PLAYLIST_ID are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
  		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Mirrors the persisted status; it is volatile because onDestroy reads it on the main thread
	 * while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so any later LOAD with a filename, and any
	 * later EXPAND, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and save and kept in a field so the cancel paths can reach the store
	 * that is currently in use.
	 */
	private volatile PlaylistFile playlistStore;
   private android.support.v4.content.LocalBroadcastManager broadcaster;
   private volatile PlaylistExpander playlistExpander;
	public Radio84445_PlaylistManager() {
   	super("Radio84445_PlaylistManager");
   }
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it only tests maxAge > 0),
	 * unlike the 24-hour default used when the extra is absent.
	 */
	static Intent newLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.LOAD", null, context, Radio84445_PlaylistManager.class);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
   @Override
   public void onCreate() {
   	super.onCreate();
   	// onHandleIntent and broadcastError rely on this being set before any intent is handled.
   	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   @Override
	public void onDestroy() {
		// While the status is SAVING, the store is left alone; otherwise a store still loading or
		// saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isSaving() || playlistStore.isLoading()) {
					playlistStore.cancelReason = CancelReason.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
   /**
    * Returns null when the file is stale, missing, unreadable, stopped or failed. A stopped load
    * leaves the status as the caller set it; a failed one sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
   	Playlist playlist = null;
		// Assigned to the field before load runs, so a CANCEL arriving mid-load can flag this
		// store.
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so slow reading does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						// Example: with maxAge 86,400,000 and a timestamp two days old, age is
						// 172,800,000, which is above maxAge, so the result is STALE and null. A
						// future timestamp gives a negative age and is also treated as stale.
						long age = now - playlistStore.timestamp;
						if (maxAge > 0) {
							if (age < 0 || age > maxAge) {
								playlist = null;
								setStatus(PlaylistStatus.STALE);
								return playlist;
							}
						}
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
	   		}
   		}
			catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
   }
   @Override
	protected void onHandleIntent(Intent intent) {
   	// A null intent carries no action, so there is nothing to do.
   	if (intent == null) {
   		return;
   	}
	   final String action = intent.getAction();
	   if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.LOAD".equals(action)) {
	   	// LOADING is stored first so that isLoadingOrExpanding reports true for the whole request.
	   	setStatus(PlaylistStatus.LOADING);
	   	String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
	   	// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	   	long maxAge = intent.getLongExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			Playlist playlist = null;
	   	if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// Any of three cancel sources ends the request. The expander test also fires if an
				// expander left by an earlier EXPAND on this instance was cancelled.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	   			return;
				}
	   	}
	   	else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
	   		return;
	   	}
			// STATUS carries the reason that loadPlaylist set, such as STALE or NOT_FOUND.
			if (playlist == null) {
	    		Intent notify = new Intent();
	    		notify.setAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		notify.addCategory(Intent.CATEGORY_DEFAULT);
	    		notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS", status.name());
	    		notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
	     		broadcaster.sendBroadcast(notify);
			}
	    	else {
	    		if (playlist != null) {
	    			Intent notify = new Intent();
	    			notify.setAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    			notify.addCategory(Intent.CATEGORY_DEFAULT);
	    			// currentPlaylist is set before the broadcast so receivers that call
	    			// getCurrentPlaylist see the new playlist.
	    			currentPlaylist = playlist;
	    			notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
	    			notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	     			broadcaster.sendBroadcast(notify);
	    		}
	    	}
	   }
	   else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.EXPAND".equals(action)) {
		  	setStatus(PlaylistStatus.EXPANDING);
			// snapshot of the playlist being expanded
			Playlist original = currentPlaylist;
			Playlist playlist = null;
	    	if (original != null) {
	    		playlist = original;
					String playlistID = playlist.id;
		    	// These IDs default to 0; Resources.getStringArray throws NotFoundException for an
		    	// ID of 0, so callers must supply all four.
		    	int allFilesResID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", 0);
		    	int titlesResID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	int descriptionsResID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	int trackTypesResID = intent.getIntExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		if (cancelled) {
					   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					   broadcastError(null, playlist.id);
					   playlist = null;
					   return;
	    		}
	    		else if (playlist != null) {
	      		Resources resources = getResources();
	      		if (resources != null) {
		    			// The expander starts from the playlist's current lists and merges in the
		    			// full resource arrays; build produces a new Playlist.
		    			playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
		    			if (playlistExpander != null) {
		  	  			String[] allFiles = resources.getStringArray(allFilesResID);
		  	    		String[] allTitles = resources.getStringArray(titlesResID);
		    	    	String[] allDescriptions = resources.getStringArray(descriptionsResID);
		    	    	String[] allTrackTypes = resources.getStringArray(trackTypesResID);
		    	    	playlistExpander.files = playlist.files;
		    	    	playlistExpander.titles = playlist.titles;
		    	    	playlistExpander.descriptions = playlist.descriptions;
		    	    	playlistExpander.trackTypes = playlist.trackTypes;
		  	  			playlist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
		    			}
		    			else {
		    				playlist = null;
		    			}
	      		}
	      		else {
	      			playlist = null;
	      		}
	    		}
	    		// The expander sits in a field so onStartCommand or onDestroy can cancel it while
	    		// expand runs; that cancellation is detected here.
	    		if (playlistExpander != null) {
		    		if (playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
		    		}
	    		}
	    		if (playlist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(playlist);
		    		if (playlist != null) {
	  	    		Intent notify = new Intent();
	  	    		notify.setAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	  	    		notify.addCategory(Intent.CATEGORY_DEFAULT);
	  		    		// The playlist is replaced before the broadcast, matching LOAD.
	  		    		currentPlaylist = playlist;
	  	    		notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	  	     		broadcaster.sendBroadcast(notify);
	  	    	}
		    		// When saving, the status moves on from EXPANDED to SAVING and then to SAVED
		    		// or ERROR_SAVING.
		    		if (save) {
			    		savePlaylist(playlist, filename);
		    		}
	    		}
	    		else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		   		broadcastError(null, playlistID);
	    		}
	    	}
		   	else {
	   			// No playlist has been loaded or set, so there is nothing to expand.
	   			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    	}
	   }
	   else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.SAVE".equals(action)) {
		  	setStatus(PlaylistStatus.SAVING);
		  	// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
		  	Playlist playlist = currentPlaylist;
	    	String filename = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");
	    	savePlaylist(playlist, filename);
	   }
	   else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.CANCEL".equals(action)) {
		   	// nothing to do; onStartCommand sets the 'cancelled' flag
	   }
	}
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queuing the intent, so
		// CANCEL reaches work already in progress; the queued CANCEL does nothing later.
		if (intent != null && "com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelReason = CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loading store or pending expander a
			// second time.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// failed stays true unless save returns normally, so bad arguments and IOExceptions both
		// end in ERROR_SAVING.
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
	  		setStatus(PlaylistStatus.SAVING);
	  		playlistStore = new PlaylistFile(playlist);
	  		if (playlistStore == null) {
	  			return;
	  		}
	  		else {
					try {
						playlistStore.save(this, filename);
						failed = false;
			    	setStatus(PlaylistStatus.SAVED);
			    	Intent notify = new Intent();
			    	notify.setAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    	notify.addCategory(Intent.CATEGORY_DEFAULT);
			    	notify.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", filename);
		       	broadcaster.sendBroadcast(notify);
					}
					catch (IOException error) {
						error.printStackTrace();
					}
				}
		}
		if (failed) {
	  		setStatus(PlaylistStatus.ERROR_SAVING);
	  		broadcastError(filename, null);
		}
  	}
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.norsatra.gambia.radio.Radio84445.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
