/*
 * Shows one station's track list in a RecyclerView and controls playback by sending intents to
 * AudioService, which it also binds to in onStart so it can read the playback state directly. The
 * playlist is either built in onCreate from resource arrays or loaded, expanded and saved by
 * Radio84433_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver updates the title, time text, seek bar and
 * play/pause buttons, but only while the service is playing this activity's playlist. Context-menu
 * actions set ringtones, share, fetch track info through two managed dialogs, or drive
 * AudioCacheService. Receivers and the audio binding are set up in onStart and released in onStop,
 * and onPause writes the scroll position and playback state to preferences.
 */
package com.norsatra.gambia.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
 * Shows the track list of a radio station and controls its playback through
 * AudioService.
 */
public class Radio84433 extends AndromoActivity
    implements View.OnClickListener,
           AudioListAdapter.ItemClickListener,
           AudioListAdapter.ContextMenuListener {

  /* STATIC VALUES */
  private static boolean enabled = true;
  /**
   * One checker shared by every instance of this activity; isParentReachable asks it with the
   * "material" argument.
   */
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

  /* CONSTANT VALUES */
  private static final String SAVED_SCROLL_INDEX = "listIndex";
  /**
   * Preference keys written by savePlaybackState into the activity's private preferences;
   * refreshAdapter reads back the scroll index stored under SAVED_SCROLL_INDEX.
   */
  private static final String SAVED_PLAYER_STATE = "playerState";
  private static final String SAVED_CURRENT_TRACK = "currentTrack";
  /**
   * Instance-state key for statusText; onCreate restores the value into the title view.
   */
  private static final String SAVED_STATUS_TEXT = "StatusText";

  /**
   * Bundle keys for the track info dialogs, written in onSaveInstanceState and read in onCreate so
   * a dialog or a pending fetch survives recreation.
   */
  private static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";

  private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";
  /**
   * Bundle key under which lastBadHtml is saved and restored.
   */
  private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
  /**
   * Flags that keep the refresh menu action and its spinner in step across recreation.
   */
  private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
  private static final String START_PROGRESS_WHEN_ACTION_READY_EXTRA = "StartProgressWhenActionReady";

  /**
   * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. It is sent as the max-age extra of
   * the playlist manager's load action; onCreate sends 0 instead when a track info dialog is
   * pending.
   */
  private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Ringtone request codes. They are passed as runtime-permission request codes, and both
   * setRingtoneWithPermission and onRequestPermissionsResult switch on them to pick the
   * RingtoneManager type.
   */
  private static final int ALARM_SOUNDS_REQUEST = 3;
  private static final int NOTIFICATION_SOUNDS_REQUEST = 2;
  private static final int RINGTONES_REQUEST = 1;
  /**
   * Request code for the system write-settings screen; its result comes back in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * onContextItemSelected compares these cache-related codes against the menu item's group id,
   * while the item id carries the track index.
   */
  private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_ITEM_DOWNLOAD = 12;
  private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_ITEM_DELETE = 19;

  /**
   * Playback codes, matched against the group id in the same way.
   */
  private static final int CONTEXT_ITEM_PLAY_NOW = 14;
  private static final int CONTEXT_ITEM_PLAY_NEXT = 15;
  private static final int CONTEXT_ITEM_PAUSE = 16;
  private static final int CONTEXT_ITEM_STOP = 17;
  private static final int CONTEXT_ITEM_CHANGE_CURRENT_POSITION = 18;

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Keys in the shared playback preferences; each value is stored as an enum name.
   */
  private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Group id of the ringtone context item. Notification, alarm, share and track info use the
   * literal groups 2, 3, 4 and 6.
   */
  private static final int CONTEXT_MENU_GROUP_ID_RINGTONES = 1;

  /** Brings the cache state of the playlist items up to date. */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Activity whose playlist, services and list view the task reads and updates.
     */
    Radio84433 owner;

    /**
     * Walks every playlist item and brings its cache entry in line with the files on disk and,
     * when the audio service is connected, with what the service is playing. Returns whether any
     * entry changed, so onPostExecute knows whether the list needs redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist ownerPlaylist = owner.playlist;
      boolean changed = false;
      // With no playlist or no cache service there is nothing to reconcile, and the result stays
      // false.
      if (ownerPlaylist != null && owner.audioCacheService != null) {
        boolean cachingEnabled = CachePolicy.isEnabled();
        boolean downloadsAllowed = CachePolicy.isAutoDownloadEnabled();

        // The service-connected branch also syncs the playing, streaming and paused marks; the
        // other branch only reconciles cached files.
        if (owner.audioService != null) {
          // When the service holds another playlist, currentItem becomes AudioItem.empty(), and
          // the per-item playing checks below act only when playingThis is also true.
          boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int playlistCount = owner.playlist.size();
          // The loop also stops early once the task is cancelled, for example by onStop.
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            // Null entries in the playlist are skipped, not treated as an error.
            if (item == null) {
              continue;
            }
            String itemUri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            // Only URIs the cache service tracks have an entry to reconcile.
            if (owner.audioCacheService.isTracked(itemUri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
              // An entry marked cached loses that mark when caching is turned off or its file no
              // longer exists.
              if (cacheItem.cached) {
                boolean cacheAllowed = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                if (!cacheAllowed) {
                  owner.audioCacheService.setCached(itemUri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cacheAllowed = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                if (cacheAllowed) {
                  owner.audioCacheService.setCached(itemUri, true);
                } else {
                  owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are sent to the download queue again only when auto-download is
              // allowed and the item is downloadable and not a live stream.
              if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.audioCacheService.enqueueDownload(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!playingThis || !isCurrentItem) {
                  owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The service's current item of this playlist takes its mark from the service:
            // STREAMING or PLAYING while playing, PAUSED while paused. In any other state it is
            // left as it is.
            if (playingThis && isCurrentItem) {
              if (owner.audioService.isPlaying()) {
                CacheItem.CacheState newState =
                    owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                owner.audioCacheService.setStatus(itemUri, newState);
                changed = true;
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the cached-file reconciliation runs; the playing marks
          // are left untouched.
          int playlistCount = owner.playlist.size();
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String itemUri = item.uri;
            if (owner.audioCacheService.isTracked(itemUri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
              if (cacheItem.cached) {
                boolean cacheAllowed = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                if (!cacheAllowed) {
                  owner.audioCacheService.setCached(itemUri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cacheAllowed = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                if (cacheAllowed) {
                  owner.audioCacheService.setCached(itemUri, true);
                } else {
                  owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }

      // The boxed flag is what onPostExecute casts back to Boolean.
      return new Boolean(changed);
    }

    /**
     * Runs on the main thread and redraws the list only when something changed and the task was
     * not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Nothing to undo: AsyncTask calls this in place of onPostExecute, so a cancelled run never
     * touches the list.
     */
    @Override
    protected final void onCancelled() {

    }

  }

  /* PRIVATE FIELDS */

  /** Resource ID of the station title, used when sharing without a track. */
  int defaultTitleRes = -1;

  /** Request code and track index of a ringtone request waiting for a permission. */
  private int pendingPermissionRequest = -1;
  /**
   * Both are -1 when no ringtone request is pending, and every path that ends a request resets
   * them together.
   */
  private int pendingTrackIndex = -1;

  /**
   * Replaced in onStart with the player type from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast instance reused by showToast, which replaces its text each time.
   */
  private Toast toast = null;

  /**
   * Text and icon tint, ARGB with alpha 0xDF. applyToolbarColors replaces it with the theme or
   * swatch color.
   */
  private int primaryColor = 0xDfffffff;  // Some white
  private int secondaryColor = 0xDfffffff;
  /**
   * Swatch color painted behind the music controls once onToolbarSwatchReady supplies one.
   */
  private int toolbarColor;

  /**
   * shareEnabled gates the share context item, and shareMenuVisible gates the share action in the
   * options menu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * True when the track list comes from the playlist manager's expansion. This drives the refresh
   * action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first refreshAdapter or service connection that can play starts track 0 and then
   * clears the flag.
   */
  private boolean playFirstPending;

  /** Set while the activity is being recreated for a configuration change. */
  private boolean configurationChanging;

  /** Current visibility state of the blinking time text. */
  private boolean blinkOn = false;

  /** Has the user chosen to turn on ringtone support? */
  private boolean ringtoneEnabled = false;
  /** Has the user chosen to turn on notification sounds? */
  private boolean notificationEnabled = false;
  /** Has the user chosen to turn on alarm sounds? */
  private boolean alarmEnabled = false;

  /**
   * Used to register and unregister all three receivers in onStart and onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * once, either by refreshAdapter or by the service connection.
   */
  private int autoPlayTrack = -1;

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Can be replaced by a playlist manager broadcast, or on service connection by the service's own
   * instance of the same playlist.
   */
  private Playlist playlist;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * refreshItem is null until the options menu is built, or when the refresh action was removed.
   * refreshSpinning remembers a spin request made before the item existed.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  /**
   * Last text given to setTrackTitle. The receivers compare it with the no_track string to decide
   * whether to blank the title.
   */
  private String statusText;

  /** Track info dialog box is being shown. */
  boolean showingTrackInfo;

  /** Content view of the track info dialog. */
  private View trackInfoView;

  /** Scroll position of the track info dialog. */
  int trackInfoScrollY;

  /** Title to display for track info. */
  String trackInfoTitle;

  /** Album title to display for track info. */
  String trackInfoAlbum;

  /** Artist name to display for track info. */
  String trackInfoArtist;

  /** Album-release year to display for track info. */
  String trackInfoYear;

  /** Shoutcast metadata for track info. */
  String trackInfoShoutcast;

  /** Description paragraph to display for track info. */
  String trackInfoDescription;

  /** Item being displayed in the "getting track info..." progress dialog box. */
  AudioItem gettingTrackInfoItem;
  /** Task that fetches the track info. */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI in isNewTrackInfo; when they match, the track info dialog
   * skips the remote fetch. It is saved and restored with instance state, and volatile so reads
   * see writes made on other threads.
   */
  volatile String lastBadHtml;

  /**
   * Set from the binder in audioConnection. It is null until the connection is made and again
   * after onDestroy.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by cacheConnection; while audioCacheService is null, cache actions fall back
   * to startService intents.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask syncTask;
  private Listeners cacheOwner;

  /**
   * serviceStarting marks a bind that is already requested, so onStart does not bind twice; onStop
   * clears both flags when it unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Created on the main thread with the activity, so posted runnables such as dialog changes from
   * task callbacks run on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Its onReceive ignores every intent it gets.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces this
   * activity's playlist, "not loaded" starts an expansion, and an expansion error stops the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent aIntent) {
      String action = aIntent.getAction();

      // playThis is decided before the playlist field is replaced, so the service's playlist is
      // compared with the old playlist. A service with no playlist also counts as a match.
      if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playThis = false;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playThis = true;
        }
        // The incoming playlist always starts with repeat off and with the shuffle mode read by
        // getShuffleMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands the result over through its static current playlist, not through the
        // intent.
        Playlist inPlaylist = Radio84433_PlaylistManager.getCurrentPlaylist();
        if (inPlaylist != null) {
          playlist = inPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The index is synced with the service before the adapter gets the new playlist, so the
          // adapter receives a playlist whose current index already matches the service.
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          // Writes the adopted playlist back through the manager.
          savePlaylist();
          if (playThis) {
            audioService.setPlaylist(playlist);
            // Player type 3 is set with every playlist handed to the service in this class,
            // matching the PLAYER_TYPE extra the class sends.
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          // If the service was already paused on this playlist, the time text starts blinking
          // again.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No playlist is loaded: expand the playlist of this activity.
        expandPlaylist();

      } else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, but with no save and no playback-UI update; the spinner stops
        // whether or not a playlist arrived.
        boolean playThis = false;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playThis = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist inPlaylist = Radio84433_PlaylistManager.getCurrentPlaylist();
        if (inPlaylist != null) {
          playlist = inPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          if (playThis) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();

      } else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // We don't do anything here.

      } else if ("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name, because valueOf throws
        // IllegalArgumentException for any other string.
        String statusAsString = aIntent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
        if (statusAsString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
          // Only an expansion error needs handling, since it ends the spinner that expandPlaylist
          // started.
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING: {
              // We don't do anything here.
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /** Listens for changes to the service state via a local broadcast.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored completely while the service is playing some other playlist.
      if (isPlayingThisPlaylist()) {
        if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
          String stateAsString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
          // The STATE extra must hold a PlaybackState name; valueOf throws on a missing or unknown
          // value.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
          switch (state) {
            // Preparing shows the new title, switches to the pause button and zeroes the seek bar
            // and time text.
            case Preparing: {
              if (audioService != null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
              }

              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            }
            case Stopped: {
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              // On stop, the title is blanked unless it is showing the no_track message. For
              // example, a now-playing title becomes "", while the no_track text stays.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            // Playing refreshes the title and time from the service and restarts the
            // once-per-second progress updates.
            case Playing: {
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            }
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            default:
              break;
          }

          // Any state change can change the per-row marks, so the whole list is redrawn;
          // recyclerView is set in onCreate.
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }

        } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {

          // Position is in milliseconds and defaults to 0. The seek bar can be null because onStop
          // clears it and only resetProgress looks it up again.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }

        } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

          // An empty or missing text becomes the no_track message. Non-empty text is blanked when
          // the service is stopped and the title is not already the no_track message.
          String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0) {
            if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }

          setTrackTitle(text);

        } else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to update here.

        } else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
          // Show errors in the track title section.
          String error = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
          // Errors replace the title text, and a null message is ignored.
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * Recognises the ringtone service's success and error actions but takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    /** Listens for changes in the ringtone service state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }


  /**
   * Builds the share text for one item and wraps it in the listening_to string. For example, title
   * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A remote item then gets a
   * space and its URI appended. An item with no title uses its URI, and a null item gives "".
   */
  private String buildShareText(AudioItem item) {
    String songText;
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artistText = item.artist;
        String albumText = item.album;
        String yearText = item.year;

        boolean hasArtistInfo = artistText != null && artistText.length() > 0;
        boolean hasAlbumInfo = albumText != null && albumText.length() > 0;
        boolean hasYearInfo = yearText != null && yearText.length() > 0;

        // The parentheses are added only when at least one of artist, album and year is present;
        // the parts are joined with ", " in that order.
        if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
          songText = title + " (";
          if (hasArtistInfo) {
            songText += artistText;
            if (hasAlbumInfo) {
              songText += ", " + albumText;
              if (hasYearInfo) {
                songText += ", " + yearText;
              }
            } else if (hasYearInfo) {
              songText += ", " + yearText;
            }
          } else if (hasAlbumInfo) {
            songText += albumText;
            if (hasYearInfo) {
              songText += ", " + yearText;
            }
          } else {
            if (hasYearInfo) {
              songText += yearText;
            }
          }
          songText += ")";
        } else {
          songText = title;
        }

        // Remote items carry their URI so the recipient can open the stream.
        if (item.isRemote()) {
          if (songText.length() > 0) {
            songText += " ";
          }
          songText += item.uri;
        }
      } else {
        // With no title, the URI stands alone, or the text is "" when the URI is also empty.
        String url = item.uri;
        songText = url != null && url.length() > 0 ? item.uri : "";
      }
    } else {
      songText = "";
    }

    return getString(R.string.listening_to, songText);
  }

  /**
   * Sets a ringtone once WRITE_EXTERNAL_STORAGE is granted. It stores the request first so the
   * rationale dialog and onRequestPermissionsResult can finish it later.
   */
  private void setRingtoneWithPermission(int requestCode, int selectedItemIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = selectedItemIndex;
    int permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // If a rationale is needed, a confirm dialog comes first, and OK then requests the
      // permission using the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog wires this listener to both buttons, so `which` tells them apart;
            // only OK keeps the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio84433.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // The request code doubles as the ringtone kind, and onRequestPermissionsResult maps it
        // back.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission is already held, so the code maps straight to a RingtoneManager type. Unknown
      // codes do nothing, and the pending request is cleared either way.
      int type;
      switch (requestCode) {
        case RINGTONES_REQUEST: {
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtone(selectedItemIndex, type);
          break;
        }
        case NOTIFICATION_SOUNDS_REQUEST: {
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(selectedItemIndex, type);
          break;
        }
        case ALARM_SOUNDS_REQUEST: {
          type = RingtoneManager.TYPE_ALARM;
          setRingtone(selectedItemIndex, type);
          break;
        }
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public final void onItemClick(int adapterPosition) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (adapterPosition < 0) {
      return;
    }

    playTrack(adapterPosition);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item carries the track index as its item id and the action as its group id;
   * onContextItemSelected reads them back the same way.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int selectedItemIndex) {
    if (playlist != null && playlist.isValidIndex(selectedItemIndex)) {
      AudioItem item = playlist.getItem(selectedItemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info (group 6) is offered only when the row has an item.
        menu.add(6, selectedItemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone item appears only on devices with a phone radio, as decided by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_ID_RINGTONES, selectedItemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, selectedItemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, selectedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, selectedItemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index. An id of -1 means the item did not come from the track menu,
    // so the base class handles it.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      // Ringtone, notification and alarm items each check their feature flag again, then need
      // system write-settings access before the storage-permission step.
      case CONTEXT_MENU_GROUP_ID_RINGTONES: {
        // Ringtones item.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONES_REQUEST, position);
          } else {
            requestWriteSettingsPermission(RINGTONES_REQUEST, position);
          }
        }
        return true;
      }

      case 2: {
        // Notification sounds item.
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(NOTIFICATION_SOUNDS_REQUEST, position);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_SOUNDS_REQUEST, position);
          }
        }
        return true;
      }

      case 3: {
        // Alarm sounds item.
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(ALARM_SOUNDS_REQUEST, position);
          } else {
            requestWriteSettingsPermission(ALARM_SOUNDS_REQUEST, position);
          }
        }
        return true;
      }

      // Shares the selected track. When buildShareText returns an empty string, the text names the
      // station instead.
      case 4: {
        if (shareEnabled) {
          Intent share = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String songText = buildShareText(audioItem);
              if (songText.length() == 0) {
                songText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(android.content.Intent.EXTRA_TEXT, songText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (share != null) {
            startActivity(share);
          }
        }
        return true;
      }

      // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
      // fetch.
      case 6: {
        // Track info item.
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(position);
          if (infoItem != null) {
            gettingTrackInfoItem = infoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      }

      // Download, then play: a PLAY intent for this track is wrapped in a PendingIntent that the
      // cache service gets to fire after the download.
      case CONTEXT_ITEM_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem addToCacheItem = playlist.getItem(position);
          if (addToCacheItem != null && addToCacheItem.isDownloadable() && !addToCacheItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code, so the system does not treat it as a
            // match for an earlier one and reuse that.
            int nextId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String itemTitle = addToCacheItem.title;
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio84433_PlaylistManager.getActionPrefix());

            if (itemTitle != null && !itemTitle.isEmpty()) {
              intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", itemTitle);
            }

            // The service also gets a PendingIntent that reloads this playlist from its JSON file
            // through the manager.
            Intent loadIntent = Radio84433_PlaylistManager.createLoadIntent(this, "Radio84433_playlist.json");
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent intentToCall = PendingIntent.getService(this, nextId, intent, 0);
            if (intentToCall == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            if (audioCacheService != null) {
              audioCacheService.download(addToCacheItem.uri, false, true, intentToCall);
            } else {
              Intent serviceIntent = new Intent(
                  "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", addToCacheItem.uri);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", intentToCall);
              startService(serviceIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }

      case CONTEXT_ITEM_DOWNLOAD: {
        if (playlist != null) {
          AudioItem addToCacheItem = playlist.getItem(position);
          if (addToCacheItem != null && addToCacheItem.isDownloadable() && !addToCacheItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(addToCacheItem.uri);
            } else {
              Intent serviceIntent = new Intent(
                  "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", addToCacheItem.uri);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        return true;
      }

      case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
        // Cancelling needs the bound cache service; without it the action does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem cancelAddToCacheItem = playlist.getItem(position);
          if (cancelAddToCacheItem != null) {
            audioCacheService.cancelDownload(cancelAddToCacheItem.uri);
          }
        }
        return true;
      }

      case CONTEXT_ITEM_PLAY_NOW:
      // Play now and play next both start the track at once.
      case CONTEXT_ITEM_PLAY_NEXT: {
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
      }

      case CONTEXT_ITEM_PAUSE: {
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service is on this playlist and the selected row is
          // its current track.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }

      case CONTEXT_ITEM_STOP: {
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }

      // Rewinds a track. If it is the service's current track, the service position and the cached
      // progress are both reset; otherwise only the cached progress is reset, and that needs the
      // cache service. The list is redrawn when anything was reset.
      case CONTEXT_ITEM_CHANGE_CURRENT_POSITION: {
        boolean handleRefresh = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            }
            handleRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            handleRefresh = true;
          }
          if (handleRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }

      // Deletes the cached file, directly when the cache service is bound, otherwise through a
      // DELETE intent.
      case CONTEXT_ITEM_DELETE: {
        if (playlist != null) {
          AudioItem deleteItem = playlist.getItem(position);
          if (deleteItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(deleteItem.uri);
            } else {
              Intent serviceIntent = new Intent(
                  "com.norsatra.gambia.radio.AudioCache.action.DELETE", null, getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", deleteItem.uri);
              startService(serviceIntent);
            }
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play gives the service this playlist, then starts it at the playlist's current index, or
      // at 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

          startService(serviceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        // If the service is on this playlist, the service moves to the previous track; otherwise
        // only the local index moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Same split as previous: the service advances, or only the local playlist moves, with a
        // MANUAL advance reason.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist counts as
        // OFF.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file. The max age goes along as an extra, and the
   * result comes back as a playlist broadcast.
   */
  private void refreshPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.LOAD", null, this,
        Radio84433_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84433_playlist.json");
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the playlist has to be placed in the manager's
   * static slot before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.SAVE", null, this,
        Radio84433_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84433_playlist.json");
    Radio84433_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Called from the track info task's listener. It clears the task references, then builds and
   * opens the info dialog from a runnable posted to the main thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String metadata;
          // A null info, or the shared empty instance (compared by reference), shows the item
          // title and no metadata.
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            metadata = "";
          } else {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // The song title goes under the item title after a blank line: item "Station" with
              // song "Tune" gives "Station", an empty line, then "Tune".
              trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Five lines in order: online or offline (status 0 means offline), current and unique
            // listeners, peak, maximum and bitrate.
            metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
              getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
              getString(R.string.metadata_bitrate, info.bitrate);
          }

          // Artist, album and year are blanked so values from an earlier dialog do not show; the
          // description comes from the item.
          trackInfoShoutcast = metadata;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog goes through onPrepareDialog, which copies these fields into the dialog's
          // views.
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to this playlist and to the service's playlist, and stores it for
   * getShuffleMode. The toast appears only when text is given; the options-menu paths pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHUFFLE_MODE_KEY, mode.name());
        // commit writes synchronously, so the next getShuffleMode read already sees the new mode.
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Same as setShuffleMode for repeat, but the service is told through setRepeatMode and not
   * through its playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /** Brings the current position of a newly received playlist in line with the service's playlist. */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.ensureLoaded is called before the service's playlist is compared.
        Playlist.ensureLoaded();
        // The comparison is with the current field, not the incoming playlist. When the service
        // already holds an identical playlist, the index work is skipped and only the state is
        // copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing another playlist keeps it, and the method returns without handing
          // anything over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept if it still points at the service's current item.
          // Otherwise the item is looked up in the new playlist, first as an item and then by URI.
          // For example, a stale index with the current item's URI at position 5 of the new list
          // gives 5.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index that is not found (-1) or is out of range leaves the new playlist's own
          // index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist, so the new one is handed over in that case
      // too.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Both buttons share okayListener, so it must switch on `which`. Back or an outside tap goes to
   * cancelListener.
   */
  private void showConfirmDialog(String aMessage,
                                 DialogInterface.OnClickListener okayListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(aMessage)
        .setPositiveButton(android.R.string.ok, okayListener)
        .setNegativeButton(android.R.string.cancel, okayListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button replaces play only when the service is playing this playlist.
    boolean shouldShowPause = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (shouldShowPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (shouldShowPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Maps a cache file name to its full path through the cache service. It returns false for an
   * empty name or when the service is not bound.
   */
  private boolean isCachedFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  private boolean isNewTrackInfo(String url) {
    // Returns false for a null URL or one equal to lastBadHtml.
    return url != null && !url.equals(lastBadHtml);
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Asks the user to allow changing system settings; OK opens that settings screen.
   * onActivityResult then resumes the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int selectedItemIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = selectedItemIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // The package URI opens the settings page for this app directly.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(
        getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int type;
    switch (requestCode) {
      case RINGTONES_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtone(pendingTrackIndex, type);
        }
        break;
      }
      case NOTIFICATION_SOUNDS_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(pendingTrackIndex, type);
        }
        break;
      }
      case ALARM_SOUNDS_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_ALARM;
          setRingtone(pendingTrackIndex, type);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The settings screen returns no useful result code, so access is checked again here. The
    // stored request goes on only if both pending values are still set.
    switch(requestCode) {
      case WRITE_SETTINGS_REQUEST: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /** Shows the given text in the track title view and remembers it as the status text. */
  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so onSaveInstanceState can save it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String title) {
    // The view is looked up lazily because onCreate does not cache it.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(title);
    }
  }

  /**
   * A color of -1 means use the toolbar theme's text color; otherwise the given swatch text color
   * is used.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = color;
    }

    // The secondary color starts as the primary color and becomes the theme's accent when a
    // toolbar theme exists.
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }

    ImageView img;

    // The same color tints the play, pause and stop icons and both texts.
    if ((img = (ImageView) this.findViewById(R.id.play)) != null) {
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    if ((img = (ImageView) this.findViewById(R.id.pause)) != null) {
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView =(TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    if ((img = (ImageView) this.findViewById(R.id.stop)) != null) {
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the local index, then asks the service to play that index. Nothing is sent while the
   * service is not connected or the adapter has no item at that index.
   */
  private void playTrack(int selectedItemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(selectedItemIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(selectedItemIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", selectedItemIndex);

      startService(intent);

      // Clearing the cached view makes updatePlaybackUi fetch the title again, because it calls
      // setTrackTitle only when this reference is null.
      trackTitleView = null;

      // When the activity is not yet bound, it binds with the same intent, and the connection
      // callback then refreshes the UI.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Gives the display name for a RingtoneManager type; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;

    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return typeName;
  }

  private void setRingtone(int selectedItemIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    // External storage must be mounted; otherwise the user gets a toast naming the sound kind.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(selectedItemIndex)) {
          audioItem = playlist.getItem(selectedItemIndex);
        }
        if (audioItem != null) {
          // Live streams cannot become sounds, and a ringtone also needs telephony. Only then is
          // the item handed to SetRingtoneService with its folder and type.
          if (audioItem.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                           Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            } else {
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
              serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(serviceIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                     Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio84433_activity_title);

    // Inflates the radio controls into the stub. With an inflated id of -1 (View.NO_ID), the
    // inflated view keeps the id from its layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
          stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) this.findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // RecyclerView needs a layout manager before it can show the adapter that refreshAdapter sets.
    recyclerView.setHasFixedSize(true);

    // LayoutManager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTitleRes == -1) {
      defaultTitleRes = StationNames.getDefaultIndex(this);
    }

    // True when a track info dialog or fetch was in progress; the playlist load then gets a max
    // age of 0.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
      gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_EXTRA);
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spin requested before the last recreation is restored, and onCreateOptionsMenu starts it
      // once the refresh item exists.
      refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
    } else {
      trackInfoPending = false;
    }

    Intent launchingIntent = getIntent();
    if (launchingIntent != null) {
      // -1 means the activity was not asked to start any track.
      autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
    }

    playFirstPending = false;
    // If the manager is not busy, an expandable list is requested from it, with a max age of one
    // day or 0 as described above. Otherwise the playlist is built right here from the resource
    // arrays.
    if (!Radio84433_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio84433_track_types, R.array.Radio84433_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        refreshPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_MILLISECS : 0);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84433/radio_playlist_432172_432666_84433";
        Playlist.PlaylistExpander filled = expander
            .addTracks(this, R.array.Radio84433_track_files, R.array.Radio84433_track_titles,
                  R.array.Radio84433_track_descriptions, R.array.Radio84433_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        filled.ownerClassName = getClass().getName();
        playlist = filled.build();
        refreshAdapter();
      }
    } else {
      // While the manager is still loading, a fresh start works out the flags again, but a
      // restored start keeps its saved ones.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio84433_track_types, R.array.Radio84433_track_files);
      }
      if (Radio84433_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the theme colors until the toolbar swatch arrives.
    applyToolbarColors(-1);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service instance comes from the binder's reference; onServiceDisconnected clears only
      // the bound flag.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Send the playlist to the service, unless it already holds this playlist.
      if (playlist != null && audioService != null) {
        // If the service already holds this playlist, its instance is adopted so both work on the
        // same object. If it holds nothing or an empty list, this playlist is handed over. A
        // different non-empty playlist is left alone.
        Playlist asPlaylist = audioService.getPlaylist();
        if (asPlaylist != null && asPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(asPlaylist)) {
            playlist = asPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(asPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // A requested track starts only if the service is stopped, or paused on another playlist.
        // The request is used up either way, and a pending play-first is dropped.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstPending = false;
          return;
        }
        if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {

      case DIALOG_TRACK_INFO: {
        // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).
          setTitle(R.string.track_info_dialog_title).
          setView(trackInfoView).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel clear the flag, so the dialog is not shown again after
              // recreation.
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).
          create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch, with interruption, and removes the
            // dialog so the next request builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      }

      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon, or removed entirely.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a spin request made before the
    // menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()  {
    // Cancels any track info fetch and drops the service reference, so later callbacks find null.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;

    switch (id) {
      // This always shows the "no current track" toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      // Saves the scroll and playback state, then asks the manager to rebuild the playlist.
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      // The repeat items count as handled only when there is a playlist; otherwise they go to the
      // base class.
      case R.id.repeat_mode_all: {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        repeatMode = Playlist.RepeatMode.OFF;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      // Uses the service's now-playing text and the current item's URI when the service has a
      // track. Otherwise it uses the playlist's current item, and falls back to the station name.
      case R.id.share: {
        String songText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            songText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (songText.length() > 0) {
              songText += " ";
            }
            songText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          songText = buildShareText(playlist.getCurrentItem());
        }
        if (songText.length() == 0) {
          songText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, songText);
        startActivity(share);
        handled = true;
        break;
      }

      // handled stays false, so the base class also gets the shuffle item after the mode is set.
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      }
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving in onPause keeps the scroll position and state in preferences even if the process is
    // killed later.
    savePlaybackState();
    // Reset here; onRetainCustomNonConfigurationInstance sets it.
    configurationChanging = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch(dialogId) {
      case DIALOG_TRACK_INFO: {
        // Copies the stored track-info fields into the dialog. Each optional section (artist,
        // album, year, metadata, description) has a heading, a line and a text, and all three are
        // hidden when the field is empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(
              trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          // Album section, same pattern as artist.
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          // Year section, same pattern.
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          // Stream metadata section, filled by showTrackInfo.
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          // Description section; this is the only one that restores a scroll position.
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog's views have been laid out, when
                // scrollTo can take effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }

            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      // Starts the fetch for the item chosen from the context menu. A live stream whose URI
      // matches lastBadHtml is shown at once with empty info, and other live streams fetch remote
      // info.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem trackInfoItem = gettingTrackInfoItem;
        if (trackInfoItem != null) {
          if (trackInfoItem.type.isLiveStream()) {
            if (isNewTrackInfo(trackInfoItem.uri)) {
              gettingTrackInfoItem = trackInfoItem;

              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(String badUri, TrackInfo2 info) {
                  showTrackInfo(trackInfoItem, info);
                }
              };

              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
              this.trackInfoTask = remoteTask;
              remoteTask.execute(trackInfoItem.uri);
            } else {
              showTrackInfo(trackInfoItem, TrackInfo2.empty());
            }
          } else {
            gettingTrackInfoItem = trackInfoItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String badUri, TrackInfo2 info) {
                showTrackInfo(trackInfoItem, info);
              }
            };

            // Asset tracks are read from the APK, under the playlist folder when it is set: folder
            // "music" and uri "a.mp3" give "music/a.mp3".
            if (trackInfoItem.isAsset()) {
              MetadataTask metadataTask = new MetadataTask(listener);
              this.trackInfoTask = metadataTask;
              try {
                String url = trackInfoItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                String name = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                AssetFileDescriptor afd = getAssets().openFd(name);
                metadataTask.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                this.trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                  });
                }
              }
            } else {
              // Any other track is read as a stream.
              StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
              this.trackInfoTask = streamTask;
              streamTask.execute(trackInfoItem.uri);
            }
          }
        } else {
          // No item is recorded, for example after recreation without one, so the progress dialog
          // is dismissed on the next main-thread turn.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // When returning to an expandable list, the ad is refreshed. The list is expanded again if the
    // manager's last status was EXPANDED, or loaded again with a one-day max age if it was SAVED.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Radio84433_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        refreshPlaylist(DAY_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being rebuilt for a configuration change; onPause clears the
    // mark.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is saved only when a fetch is in progress; onCreate treats its presence as
    // a pending track info request.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO_EXTRA, gettingTrackInfoItem);
    }
    savedInstanceState.putString(LAST_BAD_HTML_EXTRA, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
    // The live scroll position of an open info dialog is captured so onPrepareDialog can restore
    // it.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA, refreshSpinning);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);
    savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START action unless a bind is already active or requested; the result arrives
    // in audioConnection.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent startService = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
      startService.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
      bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start, and onStop unregisters and clears it
    // so the next start registers again.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter =
          new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }


    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter =
          new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.norsatra.gambia.radio.Radio84433.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // Refreshes from whatever service reference is still held; the binding above completes later.
    updatePlaybackUi();
  }

  private SharedPreferences getPlaybackPrefs() {
    // A named preferences file, so other code opening the same name shares the shuffle and repeat
    // modes. getPreferences, by contrast, is private to this activity.
    return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving.
    if (playlistExpandable && !Radio84433_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // progressUpdater may have been posted on either view, so both queues are cleared.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // These views are looked up again lazily; setting the seek bar to null also makes the
    // receivers skip it.
    trackTitleView = null;

    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBodyTextColor) {
    // -1 means no swatch, which leaves the controls' background as it is; the text color is
    // applied in either case.
    if (toolbarSwatchColor != -1) {
      toolbarColor = toolbarSwatchColor;
      LinearLayout llayout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (llayout != null) {
        llayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(toolbarBodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Updates the title, time and play/pause views from the state of the {@link AudioService},
   * if it is playing this activity's playlist.
   */
  private void updatePlaybackUi() {
    // Does nothing unless the service is playing this playlist.
    if (audioService != null && isPlayingThisPlaylist()) {

      if (audioService.hasCurrentTrack()) {
        // The title is taken from the service only when the cached view reference is null, as
        // after playTrack or onStop.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int timeMillisecs = audioService.getPosition();
        // A position of -1 from the service shows as "0:00".
        String timeText = (timeMillisecs != -1) ? TimeFormatter.format(timeMillisecs) : "0:00";
        setTimeText(timeText);

        if (audioService.isPlaying() && timeCurrentView != null) {
          // Any posted update is removed before posting again, so only one once-per-second chain
          // runs.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /** Blinks the time text while playback is paused. */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the time text between visible and invisible; the controller decides the
      // timing.
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Reads the position every 1000 ms while the service is playing. It updates the seek bar and
   * time text and posts itself again on the seek bar, or on the time text when there is no seek
   * bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int timeMillisecs = audioService.getPosition();
          if (timeMillisecs != -1) {
            seekBar.setProgress(timeMillisecs);
            setTimeText(TimeFormatter.format(timeMillisecs));
          } else {
            seekBar.setProgress(timeMillisecs);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int timeMillisecs = audioService.getPosition();
          if (timeMillisecs != -1) {
            setTimeText(TimeFormatter.format(timeMillisecs));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Stopping also forces the text visible, so it is never left hidden after a pause ends;
    // nothing happens before the time view exists.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // This is the only place that looks the seek bar up again after onStop clears it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void startRefreshAnimation() {
    // Without the menu item, the request is remembered and onCreateOptionsMenu starts the spinner
    // later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  private boolean canWriteSettings() {
    // Write-settings access is checked only on API 23 (M) and later; older versions always allow
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having telephony.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache file is selected before the station's cache data is requested, in that order.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio84433_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheOwner = null;
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio84433_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  private static String getAnalyticsEventName() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Puts a fresh playlist, built with the station's path, shuffle mode and repeat off, in the
   * manager's static slot. It then sends the resource ids to expand, with SAVE_AFTER_EXPANDING
   * set, and starts the spinner; the result comes back as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84433.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio84433_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = "Radio84433/radio_playlist_432172_432666_84433";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.ownerClassName = getClass().getName();
    Radio84433_PlaylistManager.setCurrentPlaylist(pe.build());
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio84433_track_files);
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio84433_track_titles);
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio84433_track_descriptions);
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio84433_track_types);
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84433_playlist.json");
    serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(serviceIntent);
    startRefreshAnimation();
  }

  private boolean isPlayingThisPlaylist() {
    // Requires a connected service and a playlist that isSamePlaylist reports equal to the
    // service's.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created on the first call, with this activity as its click and context-menu
    // listener; later calls only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84433));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // The list scrolls back to the first fully visible row saved by savePlaybackState, or to 0.
      int scrollIndex = prefs.getInt(SAVED_SCROLL_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isStartingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads: stopped, or paused on another playlist. For
        // example, paused on this playlist does not restart the track.
        if (audioService.isStopped() || audioService.isPaused() && !isStartingPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending play-first the flag is left alone and nothing starts.
        if (!playFirstPending) {
          return;
        }
        boolean isStartingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isStartingPlaylist) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }

  /**
   * Resolves the shuffle mode from the saved preference, then the playlist, then the service, and
   * finally SEQUENTIAL. A saved name that is not an enum constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    String savedShuffleMode = getPlaybackPrefs().getString(SHUFFLE_MODE_KEY, null);
    if (savedShuffleMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /** Saves the list scroll position, the player state and the current track. */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and 0 is stored in that case.
      int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visibleItem == -1) {
        visibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(SAVED_SCROLL_INDEX, visibleItem);
          if (playlist != null) {
            editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
}
