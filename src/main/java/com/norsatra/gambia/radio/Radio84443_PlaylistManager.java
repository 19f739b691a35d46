package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread and reports the results through local
 * broadcasts.
 */
public class Radio84443_PlaylistManager extends IntentService {

  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Once true it is never reset in this instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives single intents and service instances. Only one playlist is
   * held in memory at a time.
   */
  private static Playlist currentPlaylist;

  private static final String ACTION_PREFIX = "com.norsatra.gambia.radio.Radio84443.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.";

  /**
   * Name of the shared preferences holding the last {@link PlaylistStatus}.
   */
  private static final String PREFERENCES_NAME = "com.norsatra.gambia.radio.Radio84443.PlaylistManager";

  /**
   * Broadcast action for playlist errors.
   */
  public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Broadcast action for when the current playlist has been loaded into memory.
   *
   * @see #loadPlaylist
   * @see Radio84443_PlaylistManager#ACTION_LOAD
   */
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action for when the current playlist has failed to load.
   *
   * @see #loadPlaylist
   * @see Radio84443_PlaylistManager#ACTION_LOAD
   */
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action for when the current playlist has been expanded in memory.
   *
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action for when the current playlist has been saved.
   *
   * @see #savePlaylist
   * @see Radio84443_PlaylistManager#ACTION_SAVE
   */
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Extra for the playlist status sent with error and not-loaded broadcasts.
   *
   * @see Radio84443_PlaylistManager#ACTION_BROADCAST_ERROR
   */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Intent extra for the filename of the playlist to be
   * {@link Radio84443_PlaylistManager#savePlaylist saved} or
   * {@link Radio84443_PlaylistManager#loadPlaylist loaded}.
   *
   * @see Radio84443_PlaylistManager#ACTION_LOAD
   * @see Radio84443_PlaylistManager#ACTION_SAVE
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * Intent extra for a playlist ID.
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Intent extra to inform the {@link Radio84443_PlaylistManager} how old the
   * playlist file may be before it will be considered 'Stale' and not
   * loaded. A value of zero or less disables the check.
   *
   * @see Radio84443_PlaylistManager#ACTION_LOAD
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");

  /**
   * Intent extra giving the resource ID of a String array containing
   * filenames of the audio files to be added to a playlist when expanding.
   *
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");

  /**
   * Intent extra giving the resource ID of a String array containing
   * short titles for the audio files to be added to a playlist when expanding.
   *
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");

  /**
   * Intent extra giving the resource ID of a String array containing
   * longer descriptions for the audio files to be added to a playlist when
   * expanding.
   *
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");

  /**
   * Intent extra giving the resource ID of a String array containing
   * the types of the tracks to be added to a playlist when expanding.
   * 
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");

  /**
   * Intent extra to inform {@link Radio84443_PlaylistManager} whether or not
   * the playlist should by saved after it's been expanded.
   *
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Maximum age of playlist file in milliseconds used when a load request
   * carries no {@link Radio84443_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}.
   * Files that are younger than this will be loaded into memory.
   *
   * @see Radio84443_PlaylistManager#EXTRA_MAX_AGE_MILLISECS
   */
  public static final long DEFAULT_EXPIRY_PERIOD_MILLIS = 24 * 60 * 60 * 1000;

  /**
   * Action used to load the current playlist.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");

  /**
   * Action used to save the current playlist. The playlist to be saved must be
   * already loaded into memory. Only one playlist can be loaded into memory at
   * a time.
   */
  public static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");

  /**
   * Action to add tracks to the current playlist. The playlist to be expanded
   * must be already loaded into memory. Only one playlist can be loaded into
   * memory at a time.
   */
  public static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");

  /**
   * Action to cancel whatever the {@link Radio84443_PlaylistManager} is doing.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

  /**
   * Writes the playlist to newPlaylistFile. On success it broadcasts SAVED with the filename;
   * otherwise it sets ERROR_SAVING and calls broadcastError. A null playlist, or a null or empty
   * filename, fails before anything is written.
   */
  private void savePlaylist(Playlist playlist, String newPlaylistFile) {
    if (playlist == null || newPlaylistFile == null || "".equals(newPlaylistFile)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(newPlaylistFile, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    Playlist.PlaylistFile loader = new Playlist.PlaylistFile(playlist);
    playlistLoader = loader;
    if (loader == null) {
      return;
    }
    try {

      playlistLoader.save(this, newPlaylistFile);
      setStatus(PlaylistStatus.SAVED);
      Intent saveBroadcast = new Intent();
      saveBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      saveBroadcast.putExtra(EXTRA_FILENAME, newPlaylistFile);
      broadcastManager.sendBroadcast(saveBroadcast);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(newPlaylistFile, null);
    }
  }

  public Radio84443_PlaylistManager() {
    super("Radio84443_PlaylistManager");

  }

  /**
   * A max age of 0 turns the stale check off, so the file loads whatever its timestamp. Without
   * this extra, onHandleIntent would apply DEFAULT_EXPIRY_PERIOD_MILLIS instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent loadIntent = new Intent(ACTION_LOAD,  // action
            null,    // URI
            context, // context
            Radio84443_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, fileName);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Reads the status persisted by setStatus, so callers need no running service instance. A stored
   * name that matches no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    if (null != preferences && (preferences.contains("STATUS"))) {
      String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  /**
   * @return the value of the ACTION_PREFIX member
   * @see Radio84443_PlaylistManager#ACTION_PREFIX
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, with the matching status set. It
   * also returns null when the loader reports cancelled, and then the status stays at LOADING, or
   * failed, and then it becomes ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
    Playlist loadedPlaylist = null;
    Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
    playlistLoader = loader;
    if (loader != null) {
      try {
        // Taken before the load, so the age is measured from when the request began rather than
        // after the file I/O.
        long nowMillis = System.currentTimeMillis();
        playlistLoader.load(this, playlistFile);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
          return loadedPlaylist;
        }
        // Example: with maxAgeMillis 86,400,000 (24 h), a timestamp 25 h old gives ageMillis
        // 90,000,000, so the file is STALE. A negative age, meaning a timestamp in the future, is
        // also stale.
        long ageMillis = nowMillis - playlistLoader.timestamp;
        if (maxAgeMillis > 0
                && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        loadedPlaylist = playlistLoader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService hears of the playlist before the LOADED broadcast is sent.
        AudioService.onPlaylistLoaded(loadedPlaylist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * commit() writes synchronously, so getStatus and the is... helpers see the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus currentStatus) {
    this.status = currentStatus;
    SharedPreferences preferences = getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString("STATUS", currentStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * While status is SAVING the loader is not marked cancelled, so a running save is left to
   * finish.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
      playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    }

    if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();

  }

  /**
   * IntentService delivers intents here one at a time on its worker thread. CANCEL is acted on
   * earlier, in onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      String fileToSave;

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 h when the extra is absent. A value of zero or less disables the age
        // check.
        long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_EXPIRY_PERIOD_MILLIS);
        if (playlistFile == null || "".equals(playlistFile)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMills);
        // Cancellation is checked first because a cancelled load also returns null. That null must
        // not be reported as NOT_LOADED.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                || playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFile, null);
          return;
        } else if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent loadBroadcast = new Intent();
            loadBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist only changes on a successful load. A failed load keeps the previous
            // playlist.
            Radio84443_PlaylistManager.currentPlaylist = loadedPlaylist;
            loadBroadcast.putExtra(EXTRA_FILENAME, playlistFile);
            loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadBroadcast);
          }
        } else {
          Intent loadBroadcast = new Intent();
          loadBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left behind, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          loadBroadcast.putExtra(EXTRA_STATUS, status.name());
          loadBroadcast.putExtra(EXTRA_FILENAME, playlistFile);
          broadcastManager.sendBroadcast(loadBroadcast);

        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the playlist already in memory. With none loaded it fails at once.
        Playlist playlist = Radio84443_PlaylistManager.currentPlaylist;
        if (null == playlist) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;

        // A missing resource ID extra gives 0, which getStringArray rejects with
        // Resources.NotFoundException.
        final int resId_fileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int resId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        fileToSave = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename still passes this check, and
        // savePlaylist then reports ERROR_SAVING.
        boolean shouldSave = !"".equals(fileToSave) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Resources resources;
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (null != playlist) {
          resources = getResources();
          if (null != resources) {
            playlistExpander = new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.name);

            if (null != playlistExpander) {
              final String[] trackFileNames = resources.getStringArray(resId_fileNames);
              final String[] trackShortTitles = resources.getStringArray(resId_titles);
              final String[] trackDescriptions = resources.getStringArray(resId_descriptions);
              final String[] trackTypes = resources.getStringArray(resId_trackTypes);
              // The expander takes the source playlist's folder, link and format, so the added
              // tracks share its location and format.
              playlistExpander.folder = playlist.folder;
              playlistExpander.link = playlist.link;
              playlistExpander.format = playlist.format;
              expandedPlaylist = playlistExpander.expand(
                      trackFileNames,
                      trackShortTitles,
                      trackDescriptions,
                      trackTypes).build();
            }
          }
        }

        // A cancel arriving during expansion wins over any result, and currentPlaylist is left
        // unchanged.
        if (null != playlistExpander && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (expandedPlaylist != null) {
          // expandedPlaylist is now in memory and may still need saving
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            Intent expandBroadcast = new Intent();
            expandBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before the broadcast so that receivers calling getCurrentPlaylist get the
            // expanded playlist.
            Radio84443_PlaylistManager.currentPlaylist = expandedPlaylist;
            expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandBroadcast);
          }

          // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
          // ERROR.
          if (shouldSave) {
            savePlaylist(expandedPlaylist, fileToSave);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(Radio84443_PlaylistManager.currentPlaylist, file);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }

    }
  }

  /**
   * Runs on the main thread as each intent arrives. This lets CANCEL take effect while another
   * intent is still being handled, instead of waiting in the queue. The CANCEL intent is still
   * passed to super and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (null != playlistLoader) {
          playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() without a start ID does not wait for intents still queued.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Broadcast error with the given file name and/or playlist id; either may be null
   *
   * @param filename filename of the playlist in error
   * @param id playlist id of the playlist in error
   */
  private void broadcastError(String filename, String id) {
    // EXTRA_STATUS carries whatever status was set just before this call, so callers set the
    // status first.
    Intent errorBroadcast = new Intent();
    errorBroadcast.setAction(ACTION_BROADCAST_ERROR);
    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      errorBroadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != id) {
      errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(errorBroadcast);
  }

  /**
   * Get the Playlist which should be saved, loaded, etc
   *
   * @return The Playlist which should be saved, loaded, etc
   *
   * @see #setCurrentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Whether the current playlist is being expanded
   * @param context the application context
   * @return whether the current playlist is being expanded
   *
   */
  static boolean isExpanding(ContextWrapper context) {
    // These checks read the persisted status. If the process ends mid-operation, that status stays
    // at EXPANDING, LOADING or SAVING.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Whether the current playlist is being loaded or expanded
   * @param context the application context
   * @return whether the current playlist is being loaded or expanded
   *
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
  }

  /**
   * Whether the current playlist is being saved or expanded
   * @param context the application context
   * @return whether the current playlist is being saved or expanded
   *
   * @see #savePlaylist
   * @see Radio84443_PlaylistManager#ACTION_EXPAND
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
