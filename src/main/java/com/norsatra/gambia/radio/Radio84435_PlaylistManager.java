/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static status queries
 * can read it from any component that has a context. The static currentPlaylist links the actions:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander through volatile
 * fields and stops the service.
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

public class Radio84435_PlaylistManager extends IntentService {

  /**
   * Broadcast actions. PLAYLIST_LOADED carries FILENAME and PLAYLIST_ID, PLAYLIST_EXPANDED carries
   * PLAYLIST_ID, PLAYLIST_SAVED carries FILENAME, PLAYLIST_NOT_LOADED carries STATUS and FILENAME,
   * and ERROR carries STATUS plus FILENAME or PLAYLIST_ID when they are known.
   */
  private static final String PLAYLIST_LOADED =
          Radio84435_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_EXPANDED =
          Radio84435_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED =
          Radio84435_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR =
          Radio84435_PlaylistManager.getPrefix() + "broadcast.ERROR";
  private static final String PLAYLIST_NOT_LOADED =
          Radio84435_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Extra keys use their own literal prefix rather than getPrefix(), so they differ from the
   * action strings.
   */
  private static final String FILENAME = "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS = "com.norsatra.gambia.radio.PlaylistManager.extra.STATUS";
  private static final String DESCRIPTIONS_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String FILES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String MAX_AGE_MILLISECS = "com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING = "com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String TITLES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
   */
  private final static String LOAD =
          Radio84435_PlaylistManager.getPrefix() + "action.LOAD";
  private final static String EXPAND =
          Radio84435_PlaylistManager.getPrefix() + "action.EXPAND";
  private final static String SAVE =
          Radio84435_PlaylistManager.getPrefix() + "action.SAVE";
  private final static String CANCEL =
          Radio84435_PlaylistManager.getPrefix() + "action.CANCEL";
  /**
   * Private preferences file holding a single string: the PlaylistStatus name under STATUS_KEY,
   * written by setStatus and read by getStatus.
   */
  private static final String PREFERENCES_FILE = "com.norsatra.gambia.radio.Radio84435.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  //  The currently- or last-loaded playlist.
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  //  Flag to stop the loading or expanding of a playlist.
  private volatile boolean cancelled;
  /**
   * Holds whichever PlaylistFile is loading or saving, so a cancel or onDestroy can mark it.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Holds the last value given to setStatus. broadcastError and the NOT_LOADED intent read this
   * field, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio84435_PlaylistManager() {

    super("Radio84435_PlaylistManager");

  }

  /**
   * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist skip the
   * age check; an intent without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(
          final Context context,
          final String filename) {

    final Intent result = new Intent(Radio84435_PlaylistManager.LOAD,
            null, context, Radio84435_PlaylistManager.class);

    result.putExtra(Radio84435_PlaylistManager.FILENAME, filename);
    result.putExtra(Radio84435_PlaylistManager.MAX_AGE_MILLISECS,
            0L);

    return result;

  }

  /**
   * Returns the converted playlist only when the load neither failed nor was cancelled and the
   * file is young enough; otherwise it returns null. Each null return leaves a status behind:
   * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel or failure, which
   * onHandleIntent then resolves.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeInMilliSeconds) {

    Playlist result = null;

    loader = new Playlist.PlaylistFile();

    if (loader != null) {

      PlaylistStatus status;

      try {

        // The clock is read before loading, so the time spent loading does not count toward the
        // file's age.
        final long loadStartTime = System.currentTimeMillis();

        //  Load the specified playlist file.
        loader.load(this, filename);

        if (!loader.isCancelled()
                && !loader.hasFailed()) {

          // Example: a start of 100,000,000 and a timestamp of 10,000,000 give an age of
          // 90,000,000 ms. That is above the one-day default of 86,400,000, so the status is STALE
          // and null is returned. A timestamp later than the start gives a negative age, which is
          // also STALE.
          final long ageInMilliSeconds = loadStartTime - loader.timestamp;

          //  Ensure the loaded playlist is less than maxAgeInMilliSeconds
          //  old, unless that value is zero.
          //  (If it's zero, that indicates to ignore the age.)
          if (maxAgeInMilliSeconds > 0 &&
                  (ageInMilliSeconds < 0 ||
                          ageInMilliSeconds > maxAgeInMilliSeconds)) {

            setStatus(PlaylistStatus.STALE);

          } else { //  The playlist has been successfully loaded.

            result = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the new playlist before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);

          }

        }

      } catch (final FileNotFoundException fileNotFoundException) {

        // FileNotFoundException is a subclass of IOException, so it must be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);

      } catch (final IOException e) {

        e.printStackTrace();

        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);

      }

    }

    return result;

  }

  //  Get the current playlist status from shared preferences.
  static PlaylistStatus getStatus(final ContextWrapper context) {

    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCES_FILE,
                    Context.MODE_PRIVATE);

    if (preferences != null) {

      if (preferences.contains(STATUS_KEY)) {

        // valueOf accepts only an exact constant name, which setStatus supplies by storing
        // status.name().
        result = PlaylistStatus.valueOf(preferences.getString(
                STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

      }

    }

    return result;

  }

  /**
   * Static, so the field initializers above can build their strings from it.
   */
  public static String getPrefix() {
    return "com.norsatra.gambia.radio.Radio84435.PlaylistManager.";
  }

  /**
   * Sets the playlist that the next EXPAND or SAVE works on.
   */
  static void setCurrentPlaylist(final Playlist playlist) {

    currentPlaylist = playlist;

  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
   * broadcast, and an IOException ends the same way. A successful save moves SAVING to SAVED,
   * sends PLAYLIST_SAVED with the filename and returns early.
   */
  private void savePlaylist(final Playlist playlistToSave,
                            final String filename) {

    if (playlistToSave != null &&
            filename != null &&
            !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);

      // Kept in the loader field so onDestroy and onStartCommand can see the save in progress.
      loader = new Playlist.PlaylistFile(playlistToSave);

      if (loader == null) {
        return;
      }

      try {

        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedIntent.putExtra(
                Radio84435_PlaylistManager.FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);

        // Returning here keeps a successful save from reaching the error path below.
        return;

      } catch (IOException e) {

        e.printStackTrace();

      }

    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    // filename may be null here; broadcastError then leaves out the FILENAME extra.
    broadcastError(filename, null);

  }

  //  Set the current playlist status and save it in shared preferences.
  private void setStatus(final PlaylistStatus status) {

    // The field is set first so a broadcast sent right afterwards reads the new value, even when
    // the preferences are unavailable.
    this.status = status;

    final SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_FILE,
                    Context.MODE_PRIVATE);

    if (preferences != null) {

      final SharedPreferences.Editor editor =
              preferences.edit();

      if (editor != null) {

        editor.putString(STATUS_KEY, status.name());

        // commit writes synchronously, so getStatus called from other components sees the new
        // value before any broadcast that follows.
        editor.commit();

      }

    }

  }

  /**
   * Sends ERROR with the current status name and whichever of filename and playlist ID are
   * non-null. The status is read from the field, so callers set it beforehand.
   */
  private void broadcastError(final String filename,
                              final String playlistID) {

    final Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    errorIntent.putExtra(Radio84435_PlaylistManager.STATUS, status.name());

    if (filename != null) {
      errorIntent.putExtra(Radio84435_PlaylistManager.FILENAME, filename);
    }

    if (playlistID != null) {
      errorIntent.putExtra(
              Radio84435_PlaylistManager.PLAYLIST_ID, playlistID);
    }

    broadcastManager.sendBroadcast(errorIntent);

  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These queries read shared preferences rather than the field, so they work from any component
   * without a reference to the running service.
   */
  static boolean isExpanding(final ContextWrapper context) {

    return (getStatus(context) == PlaylistStatus.EXPANDING);

  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {

    final PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);

  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {

    final PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);

  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Obtained here so it is ready before the first onHandleIntent, which runs only after
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {

    // While the status is SAVING the loader is left alone, so a save can finish. Otherwise a
    // loader that is still loading or saving is marked CANCELLED when the service is destroyed.
    if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() || loader.isSaving())) {

      //  Cancel the loading of the playlist.
      loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

    }

    if (expander != null &&
            (expander.isPending() ||
                    expander.isRunning())) {

      //  Cancel the expanding of the playlist.
      expander.cancel();

    }

    super.onDestroy();

  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    // Runs on the worker thread, one intent at a time; a null intent is ignored.
    if (intent != null) {

      final String action = intent.getAction();

      if (Radio84435_PlaylistManager.LOAD.equals(action)) {

        //  Save the current status.
        setStatus(PlaylistStatus.LOADING);

        final String filename =
                intent.getStringExtra(FILENAME);
        // Without this extra the limit is 1000*60*60*24 = 86,400,000 ms, one day. createLoadIntent
        // always supplies 0 instead, which turns the check off.
        final long maxAge = intent.getLongExtra(
                MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

        // A missing or empty filename ends with ERROR_LOADING and an ERROR broadcast, without
        // creating a loader.
        if (filename == null || "".equals(filename)) {

          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

        } else {

          //  Load the specified playlist.
          final Playlist playlist =
                  loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, because a cancelled load returns null and
          // would otherwise be reported as PLAYLIST_NOT_LOADED.
          if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (playlist != null) {

            if (playlist != null) {

              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Only a successful load replaces currentPlaylist; after a failed load the previous
              // playlist stays for EXPAND and SAVE.
              currentPlaylist = playlist;

              loadedIntent.putExtra(Radio84435_PlaylistManager.FILENAME,
                      filename);
              loadedIntent.putExtra(
                      Radio84435_PlaylistManager.PLAYLIST_ID,
                      playlist.id);

              broadcastManager.sendBroadcast(loadedIntent);

            }

          } else {

            // A status already set by loadPlaylist, such as STALE or NOT_FOUND, is kept; only a
            // load still marked LOADING becomes ERROR_LOADING. For example, a stale file sends
            // PLAYLIST_NOT_LOADED with STATUS STALE.
            if (status == PlaylistStatus.LOADING) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }

            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            notLoadedIntent.putExtra(
                    Radio84435_PlaylistManager.STATUS,
                    status.name());
            notLoadedIntent.putExtra(Radio84435_PlaylistManager.FILENAME,
                    filename);

            broadcastManager.sendBroadcast(notLoadedIntent);

          }

        } // end else filename has a meaningful value

      } else if (Radio84435_PlaylistManager.EXPAND.equals(action)) {

        //  Save the current status.
        setStatus(PlaylistStatus.EXPANDING);

        // Read once, so the whole job works on the same object even if currentPlaylist is set
        // again in the meantime.
        final Playlist playlistToExpand = currentPlaylist;

        Playlist expandedPlaylist = null;

        if (playlistToExpand != null) {

          final String playlistID = playlistToExpand.id;

          // Each ID must name a string-array resource. The default 0 names none, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResID =
                  intent.getIntExtra(FILES_RES_ID, 0);
          final int titlesResID =
                  intent.getIntExtra(TITLES_RES_ID, 0);
          final int descriptionsResID =
                  intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID =
                  intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

          final String filename =
                  intent.getStringExtra(FILENAME);

          boolean saveAfterExpanding = false;

          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING after a successful expansion.
          if (!"".equals(filename)) {
            //  Don't save the playlist after expanding it unless
            //  the specified file has been set.
            saveAfterExpanding =
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          }

          // A cancel that arrived before expanding began ends the job here with
          // CANCELLED_EXPANDING, skipping the resource lookups.
          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;

          } else {

            if (playlistToExpand != null) {

              final Resources resources = getResources();

              if (resources != null) {

                // Stored in the expander field before expanding starts, so onStartCommand or
                // onDestroy can cancel it while it runs.
                expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                        playlistToExpand.name);

                if (expander != null) {

                  //  Obtain the file titles and description arrays.
                  final String[] files =
                          resources.getStringArray(filesResID);
                  final String[] titles =
                          resources.getStringArray(titlesResID);
                  final String[] descriptions =
                          resources.getStringArray(descriptionsResID);
                  final String[] trackTypes =
                          resources.getStringArray(trackTypesResID);

                  //  Expand the original playlist.
                  expander.description = playlistToExpand.description;
                  expander.language = playlistToExpand.language;
                  expander.category = playlistToExpand.category;
                  expander.version = playlistToExpand.version;
                  expandedPlaylist =
                          expander.expand(files,
                                  titles,
                                  descriptions,
                                  trackTypes).build();

                }

              }

            }

          }

          // A cancel during expanding takes precedence over any playlist built, and is reported as
          // CANCELLED_EXPANDING with the original ID.
          if (expander != null && expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);

          } else {

            if (expandedPlaylist != null) {

              // The order is: status EXPANDED, AudioService notified, currentPlaylist replaced and
              // PLAYLIST_EXPANDED sent. An optional save then moves the status on to SAVING, then
              // SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);

              AudioService.onPlaylistExpanded(expandedPlaylist);

              if (expandedPlaylist != null) {

                final Intent expandedIntent =
                        new Intent();
                expandedIntent.setAction(PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = expandedPlaylist;

                expandedIntent.putExtra(Radio84435_PlaylistManager.PLAYLIST_ID,
                        expandedPlaylist.id);

                broadcastManager.sendBroadcast(expandedIntent);

              }

              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }

            } else {

              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);

            }

          }

        } else {

          // No playlist has been loaded, so the ERROR broadcast carries neither a filename nor a
          // playlist ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        }

      } else if (Radio84435_PlaylistManager.SAVE.equals(action)) {

        //  Save the current status.
        setStatus(PlaylistStatus.SAVING);

        // Writes whatever currentPlaylist holds, which is set by the last successful LOAD or
        // EXPAND or by setCurrentPlaylist; when it is null, savePlaylist reports ERROR_SAVING.
        final Playlist playlistToSave = currentPlaylist;
        final String filename = intent.getStringExtra(FILENAME);

        savePlaylist(playlistToSave, filename);

      } else if (Radio84435_PlaylistManager.CANCEL.equals(action)) {

        //  Cancelling is handled in onStartCommand.

      }

    }

  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startID) {

    // Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
    // job still running on the worker thread.
    if (intent != null) {

      final String action = intent.getAction();

      if (Radio84435_PlaylistManager.CANCEL.equals(action)) {

        // Only ever set to true, and stopSelf follows, so the flag holds for the rest of this
        // service instance.
        cancelled = true;

        if (loader != null) {
          loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }

        if (expander != null) {
          //  Cancel the expanding of the playlist.
          expander.cancel();
        }

        //  Cause this service to shut down.
        stopSelf();

      }

    }

    // The CANCEL intent still goes to super.onStartCommand, which queues it; onHandleIntent does
    // nothing for CANCEL.
    return (super.onStartCommand(intent, flags, startID));

  }

}
