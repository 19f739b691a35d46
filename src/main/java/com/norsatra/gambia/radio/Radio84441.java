/*
 * Runs a radio playlist screen. It builds the playlist straight from resource arrays, or, when the
 * tracks need expanding, through Radio84441_PlaylistManager load and expand broadcasts. It shows
 * the playlist in a RecyclerView and forwards play, pause, stop, skip and per-track actions to a
 * bound AudioService as intents. onStart binds the service and registers three local broadcast
 * receivers; onStop unbinds and unregisters them. Those receivers keep the now-playing title, the
 * time text, the play/pause buttons and the list in step with the service. Track info is fetched
 * by background tasks into the trackInfo fields, which dialog 2 renders, and setting a track as a
 * system sound passes through the write-settings and storage permission steps.
 */
package com.norsatra.gambia.radio;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the transport buttons and as AudioListAdapter's item-click
 * and context-menu listener, so row taps land in onItemClick and row menus in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio84441 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;

  /**
   * Shared by every instance of the class and consulted only by isParentReachable.
   */
  private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved under
   * "StatusText", and the receivers compare it with the no_track string to decide whether to blank
   * the title.
   */
  String statusText;
  /**
   * Background task fetching track info for pendingItem. It is cancelled when the progress dialog
   * is cancelled or the activity is destroyed, and the task callbacks and showTrackInfo set it
   * back to null.
   */
  TrackInfoTask pendingInfoTask;
  /**
   * Item whose info dialog 3 is fetching, read by onPrepareDialog(3). It is saved as the
   * "GettingTrackInfo" parcelable, and onCreate counts a restored one as a request to show track
   * info, so the fetch is not lost across recreation.
   */
  AudioItem pendingItem;
  /**
   * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
   * in onPrepareDialog(2). showTrackInfo resets it to 0 for each new item.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings feed dialog 2. A null or empty value hides that section's heading,
   * divider line and text in onPrepareDialog, and all of them survive recreation through the
   * saved-state bundle.
   */
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoTitle;
  /**
   * -1 until onCreate replaces it with StationNames.getDefaultIndex. The share paths use its
   * station name when no track text can be built.
   */
  int stationIndex;
  /**
   * Listener statistics block built in showTrackInfo. It is empty when no stream metadata came
   * back, which hides the section.
   */
  String trackInfoShoutcast;
  String trackInfoArtist;
  /**
   * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it.
   * When true at start-up, onCreate asks for a fresh playlist load with a zero age limit.
   */
  boolean showingTrackInfo;
  /**
   * URI of the last item whose info fetch failed. It is written from the task callbacks, hence
   * volatile, and isNewHtml checks it so a live stream that just failed is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * Set when refresh progress is asked for before the options menu exists. onCreateOptionsMenu
   * then replays updateRefreshProgress once refreshItem is known.
   */
  boolean startProgressWhenReady;
  /**
   * Created in onCreate. saveListPosition reads the first fully visible row from it, and
   * refreshPlaylistView scrolls it back to that row.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * The transport buttons are looked up lazily with findViewById and cached. Each use checks for
   * null because the inflated control layout may lack any of them.
   */
  private ImageButton pauseButton;
  private boolean alarmEnabled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cache reconciliation task. onStop cancels it and sets it to null.
   */
  private CacheSyncTask cacheTask;
  /**
   * True when the track resource arrays need expansion through the playlist manager. It selects
   * the load path in onCreate, the reload in onRestart and the save in onStop, and it survives
   * recreation.
   */
  private boolean playlistExpandable;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  private ImageButton playButton;
  /**
   * Set by cacheConnection. The context menu calls it directly when present, and otherwise falls
   * back to starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  /**
   * When true, the next service connection or playlist refresh starts track 0, unless an
   * autoPlayTrack request takes precedence. Both consumers set it back to false.
   */
  private boolean refreshPending;
  private boolean shareEnabled;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  private ImageButton stopButton;
  private boolean notificationEnabled;
  /**
   * Created on the thread that constructs the activity. Track-info callbacks post through it, so
   * dialog changes and toasts run on that thread.
   */
  private final Handler handler;
  private boolean cacheBound;
  private TextView currentTimeView;
  private Listeners cacheListener;
  /**
   * The activity's playlist. After onServiceConnected or syncServicePlaylist it may be the very
   * object the service holds, so changes to its index or modes affect playback too.
   */
  private Playlist playlist;
  private View trackInfoView;
  private SeekBar seekBar;
  private boolean ringtoneEnabled;
  /**
   * Phase of the blinking time text. progressTicker's runnable flips it on each tick.
   */
  private boolean timeBlinkVisible;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType;
  private boolean shareMenuVisible;
  /**
   * Tracks the audio binding. Together with serviceStartRequested it stops onStart and playTrack
   * from issuing a second bindService while one is pending or active.
   */
  private boolean serviceBound;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop, and the null check in onStart prevents a double registration.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Refresh menu item whose action view is expanded to show progress. It is null before the menu
   * is created or when the menu drops the item.
   */
  private MenuItem refreshItem;
  private TextView trackTitleView;

  /**
   * Connection to AudioService. On connect it reconciles the playlist with the service and may
   * start an auto-play track.
   */
  private ServiceConnection audioConnection;
  /**
   * accentColor starts equal to tintColor and may be replaced by the toolbar theme's accent in
   * applyTintColor.
   */
  private int accentColor;
  private int tintColor;
  private int toolbarColor;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once by
   * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
   * service.
   */
  private int autoPlayTrack;
  /**
   * Set when a bind is issued, and cleared in onStop after unbinding, so the next onStart binds
   * again.
   */
  private boolean serviceStartRequested;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the current one.
   */
  private Toast toast;
  private AudioService audioService;
  /**
   * pendingTrackIndex and pendingPermissionCode hold a set-as-sound request across the permission
   * dialogs and system screens. -1 in either means nothing is pending, and every exit path resets
   * both.
   */
  private int pendingTrackIndex;
  /**
   * Display rotation captured in onCreate, or -1 when no default display was returned.
   */
  private int displayRotation;
  private int pendingPermissionCode;
  private ServiceConnection cacheConnection;

  /**
   * Started while playback is paused so the time text blinks. The Playing, Stopped and Preparing
   * states stop it and make the text visible again.
   */
  private BlinkController progressTicker;

  /**
   * Updates the time text and seek bar from the service position. It reposts itself every 1000 ms
   * only while the service is playing, so the chain ends by itself when playback stops.
   */
  private Runnable progressRunnable;

  /**
   * Sets the -1 "nothing pending" sentinels and builds the two service connections and two
   * runnables, all of which capture the activity instance.
   */
  public Radio84441() {
    stationIndex = -1;
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    tintColor = -536870913;
    accentColor = -536870913;
    serviceBound = false;
    serviceStartRequested = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    shareMenuVisible = true;
    timeBlinkVisible = false;
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;
    audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder carries a reference to the service instance, which this activity calls
        // directly from then on.
        Radio84441.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
        Radio84441.this.serviceBound = true;
        // Runs before the playlist reconciliation, so a service that was already playing this
        // playlist shows its title and time at once.
        Radio84441.this.updateNowPlaying();
        // A service that is paused on this playlist restarts the blinking time text, as it would
        // after a Paused broadcast.
        if (Radio84441.this.audioService != null && Radio84441.this.isPlaylistPlaying() && Radio84441.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Radio84441.this.progressTicker != null) {
            Radio84441.this.progressTicker.start();
          }
        }
        // Without both a local playlist and the service there is nothing to reconcile or
        // auto-play.
        if (Radio84441.this.playlist == null || Radio84441.this.audioService == null) {
          return;
        }
        Playlist servicePlaylist = Radio84441.this.audioService.getPlaylist();
        // A service with a non-empty playlist is only adopted when it holds the same playlist; an
        // unrelated playlist is left playing untouched. An empty or missing one is replaced by the
        // local playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Radio84441.this.playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's instance makes the activity and the service share one current
            // index and playback state, and the adapter is repointed at it.
            Radio84441.this.playlist = servicePlaylist;
            Radio84441.this.audioService.playerType = 3;
            Radio84441.this.audioService.setAutoPlay(false);
            AudioListAdapter audioListAdapter = (AudioListAdapter) Radio84441.this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio84441.this.audioService.setPlaylist(Radio84441.this.playlist);
          Radio84441.this.audioService.playerType = 3;
          Radio84441.this.audioService.setAutoPlay(false);
        }
        // The requested track plays only when the service is stopped, or paused on another
        // playlist, so a track of this playlist that is already playing is not restarted. Either
        // way the request is consumed, and any pending refresh play is dropped with it.
        if (Radio84441.this.autoPlayTrack >= 0) {
          if (Radio84441.this.audioService.isStopped() || (Radio84441.this.audioService.isPaused()
              && !Radio84441.this.playlist.isSamePlaylist(Radio84441.this.audioService.getPlaylist()))) {
            Radio84441.this.playTrack(Radio84441.this.autoPlayTrack);
          }
          Radio84441.this.autoPlayTrack = -1;
          Radio84441.this.refreshPending = false;
          return;
        }
        // With no auto-play request, a pending refresh starts from the first track.
        if (Radio84441.this.refreshPending) {
          Radio84441.this.playTrack(0);
          Radio84441.this.refreshPending = false;
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        Radio84441.this.serviceBound = false;
      }
    };
    cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cache service is reached through the same binder pattern as the audio service.
        Radio84441.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
        Radio84441.this.cacheBound = true;
        // Once bound, the service is given its data file and then asked to load this activity's
        // own cache file.
        Radio84441.this.audioCacheService.selectFile("audio_cache.dat");
        Radio84441.this.audioCacheService.requestLoad("Radio84441_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        Radio84441.this.cacheBound = false;
        // The cache listener is dropped together with the binding.
        Radio84441.this.cacheListener = null;
      }
    };
    // Each tick applies the current phase and then inverts it. Starting from timeBlinkVisible
    // false, the first tick hides the text, the next shows it, and so on.
    progressTicker = new BlinkController(new Runnable() {
      @Override
      public void run() {
        if (Radio84441.this.currentTimeView == null) {
          return;
        }
        if (Radio84441.this.timeBlinkVisible) {
          Radio84441.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio84441.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Radio84441.this.timeBlinkVisible = !Radio84441.this.timeBlinkVisible;
      }
    });
    progressRunnable = new Runnable() {
      @Override
      public void run() {
        // No service means no position to show, and the chain ends here.
        if (Radio84441.this.audioService == null) {
          return;
        }
        // Without a seek bar only the text is updated and the repost goes through the time view.
        // With one, the bar's progress is also set and the repost goes through the bar.
        if (Radio84441.this.seekBar == null) {
          int currentPosition = Radio84441.this.audioService.getPosition();
          // A position of -1 shows "0:00" instead of formatting -1.
          if (currentPosition != -1) {
            Radio84441.this.setTimeText(TimeFormatter.format(currentPosition));
          } else {
            Radio84441.this.setTimeText("0:00");
          }
          if (Radio84441.this.audioService.isPlaying()) {
            Radio84441.this.currentTimeView.postDelayed(Radio84441.this.progressRunnable, 1000L);
          }
        } else {
          int currentPosition = Radio84441.this.audioService.getPosition();
          Radio84441.this.seekBar.setProgress(currentPosition);
          if (currentPosition != -1) {
            Radio84441.this.setTimeText(TimeFormatter.format(currentPosition));
          } else {
            Radio84441.this.setTimeText("0:00");
          }
          if (Radio84441.this.audioService.isPlaying()) {
            Radio84441.this.seekBar.postDelayed(Radio84441.this.progressRunnable, 1000L);
          }
        }
      }
    };
  }

  /**
   * Builds the "listening to" share text for one item. With title "Song", artist "A", no album and
   * year "2000", the text is "Song (A, 2000)". A remote item then gets a space and its URI
   * appended. An item without a title falls back to its bare URI.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    // Stays empty when the item is null, or when both its title and its URI are empty, and is
    // still passed through the listening_to format.
    String text = "";
    if (audioItem != null) {
      String tempText = audioItem.title;
      if (tempText != null && tempText.length() > 0) {
        String displayArtist = audioItem.artist;
        boolean hasArtist = displayArtist != null && displayArtist.length() > 0;
        String displayAlbum = audioItem.album;
        boolean hasAlbum = displayAlbum != null && displayAlbum.length() > 0;
        String displayYear = audioItem.year;
        boolean hasYear = displayYear != null && displayYear.length() > 0;
        // The parenthesised part appears only when at least one of artist, album or year is
        // present, and the present ones are joined by ", " in that order.
        if (hasArtist || hasAlbum || hasYear) {
          tempText += " (";
          if (hasArtist) {
            tempText += displayArtist;
            if (hasAlbum) {
              tempText += ", " + displayAlbum;
            }
            if (hasYear) {
              tempText += ", " + displayYear;
            }
          } else if (hasAlbum) {
            tempText += displayAlbum;
            if (hasYear) {
              tempText += ", " + displayYear;
            }
          } else if (hasYear) {
            tempText += displayYear;
          }
          tempText += ")";
        }
        // Only remote items carry their URI, because that URI is something a recipient can open.
        if (audioItem.isRemote()) {
          if (tempText.length() > 0) {
            tempText += " ";
          }
          text = tempText + audioItem.uri;
        } else {
          text = tempText;
        }
      } else {
        String fileName = audioItem.uri;
        if (fileName != null && fileName.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The action code is 1 (ringtone), 2 (notification) or 3 (alarm). It and the track index
   * are kept in the pending fields so the permission callbacks can finish the job.
   */
  private void setAsSoundWithPermission(int actionCode, int trackIndex) {
    // The request is recorded first so that both the rationale dialog and
    // onRequestPermissionsResult can find the action code and track index.
    this.pendingPermissionCode = actionCode;
    this.pendingTrackIndex = trackIndex;
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    // A non-zero result is anything other than PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, permission) != 0) {
      // When the system asks for an explanation, the request is only made after the user presses
      // OK (-1, BUTTON_POSITIVE). Cancel (-2) or dismissing the dialog clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case -1:
                // The action code doubles as the permission request code, so
                // onRequestPermissionsResult can map codes 1 to 3 back to a sound type.
                ActivityCompat.requestPermissions(Radio84441.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio84441.this.pendingPermissionCode);
                return;
              case -2:
                Radio84441.this.pendingPermissionCode = -1;
                Radio84441.this.pendingTrackIndex = -1;
                return;
              default:
                Radio84441.this.pendingPermissionCode = -1;
                Radio84441.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Radio84441.this.pendingPermissionCode = -1;
            Radio84441.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Direct request with no explanation; the result also arrives in onRequestPermissionsResult
      // under the action code.
      ActivityCompat.requestPermissions(this, new String[]{permission}, actionCode);
      return;
    }
    // Permission is already held, so the sound is set at once. Action codes 1 and 2 keep their
    // values, while action 3 (alarm) becomes sound type 4, matching getSoundTypeName.
    switch (actionCode) {
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        setAsSound(trackIndex, 2);
        break;
      case 3:
        setAsSound(trackIndex, 4);
        break;
    }
    // The request was finished synchronously, so nothing stays pending.
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   * The age limit maxAgeMillis is in milliseconds.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // onCreate passes 0 when track info is shown or wanted, and 86400000 ms (24 hours) otherwise;
    // onRestart also passes 86400000.
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84441.PlaylistManager.action.LOAD", null, this, Radio84441_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84441_playlist.json");
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from the task callbacks, possibly off the handler's thread. It clears the pending fetch
   * state at once and posts the dialog work to the handler.
   */
  private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo2) {
    this.pendingInfoTask = null;
    this.pendingItem = null;
    if (this.handler == null) {
      return;
    }
    Runnable showRunnable = new Runnable() {
      @Override
      public void run() {
        // Closes the "getting track info" progress dialog before the info dialog opens.
        Radio84441.this.removeDialog(3);
        // A null result or the shared TrackInfo2.empty() instance (compared by identity) leaves
        // only the item title and an empty statistics block, which hides that section.
        if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
          Radio84441.this.trackInfoTitle = audioItem.title;
          Radio84441.this.trackInfoShoutcast = "";
        } else {
          String property = System.getProperty("line.separator");
          if (trackInfo2.getSongTitle().length() > 0) {
            // A stream that reports a song title shows it beneath the item title, separated by a
            // blank line.
            Radio84441.this.trackInfoTitle = audioItem.title + property + property + trackInfo2.getSongTitle();
          } else {
            Radio84441.this.trackInfoTitle = audioItem.title;
          }
          StringBuilder sb = new StringBuilder();
          // A non-zero status shows the "online" text; 0 shows "offline".
          sb.append(Radio84441.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
          sb.append(property);
          // Each statistic takes its own line, joined with the platform line separator, and
          // current listeners are shown together with unique listeners.
          sb.append(Radio84441.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners)));
          sb.append(property);
          sb.append(Radio84441.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo2.peakListeners)));
          sb.append(property);
          sb.append(Radio84441.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo2.maxListeners)));
          sb.append(property);
          sb.append(Radio84441.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo2.bitrate)));
          Radio84441.this.trackInfoShoutcast = sb.toString();
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those three sections for
        // every item shown this way.
        Radio84441.this.trackInfoArtist = "";
        Radio84441.this.trackInfoAlbum = "";
        Radio84441.this.trackInfoYear = "";
        Radio84441.this.trackInfoDescription = audioItem.description;
        Radio84441.this.trackInfoScrollY = 0;
        Radio84441.this.showingTrackInfo = true;
        // showDialog(2) triggers onPrepareDialog(2), which copies the trackInfo fields into the
        // inflated view.
        Radio84441.this.showDialog(2);
        Radio84441.this.isNewHtml(audioItem.uri);
      }
    };
    this.handler.post(showRunnable);
  }

  /**
   * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
   * same object. The mode is persisted as PLAYLIST_MODE, which getPlaybackOrder reads before
   * anything else.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getSettings();
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getPlaybackOrder call right after this sees the new
        // value.
        edit.commit();
      }
    }
    // The options-menu paths pass null and get no toast; the shuffle indicator passes a message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist and persists it as REPEAT_MODE.
   * The repeat indicator in onClick cycles from the local playlist's repeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSettings();
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves both buttons; it receives -1 (BUTTON_POSITIVE) for OK and -2
   * (BUTTON_NEGATIVE) for cancel. The cancel listener handles back-press and outside-touch
   * dismissal.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
   * holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // For example, playing true while the service holds a different playlist still shows play, so
    // this screen never offers pause for audio it does not own.
    boolean showPause = playing && isPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True when the cache service has a file for the given path on disk.
  private boolean isCachedFile(String path) {
    // False when the cache service is not bound or the path is null or empty; otherwise the file
    // is located through the service's getFilePath.
    return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
  }

  /**
   * True for a non-null URI other than the last one that failed. onPrepareDialog(3) uses this to
   * show empty info for a live stream whose last fetch failed, instead of querying it again.
   */
  private boolean isNewHtml(String uri) {
    if (uri == null || uri.equals(this.lastBadHtml)) {
      return false;
    }
    return true;
  }

  /**
   * Stores the request, then explains and opens the system MANAGE_WRITE_SETTINGS screen for this
   * package with request code 50. onActivityResult resumes the request from there, while cancel or
   * dismissal clears it.
   */
  private void requestWriteSettingsPermission(int actionCode, int trackIndex) {
    this.pendingPermissionCode = actionCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
            Radio84441.this.startActivityForResult(intent, 50);
            return;
          case -2:
            Radio84441.this.pendingPermissionCode = -1;
            Radio84441.this.pendingTrackIndex = -1;
            return;
          default:
            Radio84441.this.pendingPermissionCode = -1;
            Radio84441.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Radio84441.this.pendingPermissionCode = -1;
        Radio84441.this.pendingTrackIndex = -1;
      }
    });
  }

  // Brings the service's playlist in line with a newly loaded one, keeping the current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist. When the service has no playlist, the
    // new one is handed over directly.
    if (this.audioService != null && newPlaylist != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        // Called before the playlist comparisons that follow.
        Playlist.ensureLoaded();
        // When the service still holds exactly the old local playlist, no index mapping is needed
        // and only the playback state is copied.
        if (!current.isEqualTo((Object) this.playlist)) {
          // The service is playing some unrelated playlist, which is left alone.
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept only while it still points at the item the service reports
          // as current. Otherwise the item is searched in the new playlist, first by item and then
          // by URI, and ends as -1 when neither finds it.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one past the end of the new list, leaves the new playlist's current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state, so list rows and buttons built
        // from it match the real player.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored. Later messages reuse the one Toast, replacing its text.
   */
  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null) {
      this.toast.setText(message);
      this.toast.show();
    }
  }

  /**
   * The time view is looked up lazily; when the layout has none, the text is dropped silently.
   */
  private void setTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * -1 means the tint is taken from the toolbar theme. If the theme attribute is missing, the
   * previous tintColor is kept. The accent falls back to the tint.
   */
  private void applyTintColor(int color) {
    // When the theme attribute is missing, -1 is not applied, and tintColor keeps its earlier
    // value.
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.tintColor = color;
      }
    } else {
      this.tintColor = color;
    }
    // The accent starts as the tint and is replaced by the toolbar theme's accent when that theme
    // exists, with the tint as the fallback argument.
    this.accentColor = this.tintColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.tintColor);
    }
    // Play, pause and stop are tinted with a SRC_IN filter, which keeps each icon's shape and
    // paints it in the tint, and the title and time text take the same color.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.tintColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.tintColor);
    }
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The sound type is 1, 2 or 4. Each failure gives a long toast and
   * nothing else.
   */
  private void setAsSound(int trackIndex, int soundType) {
    AudioItem audioItem;
    // Environment.getExternalStorageState must report "mounted" (MEDIA_MOUNTED); any other state
    // gives the no-storage toast, which names the sound type.
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    } else if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      // An out-of-range index yields a null item and the "could not get selected item" toast.
      if (this.playlist.isValidIndex(trackIndex)) {
        audioItem = this.playlist.getItem(trackIndex);
      } else {
        audioItem = null;
      }
      if (audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else if (audioItem.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
      } else if (hasCellularRadio() || soundType != 1) {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Records the text in statusText before touching the view, so the saved state and the receivers'
   * checks see it even when the title view is missing.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Moves the local playlist to index i, then, when the adapter has an item there and the service
   * exists, makes the service play it. Without a service nothing is started, although the local
   * index has already moved.
   */
  private void playTrack(int i) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(i);
    }
    AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(i) : null;
    if (audioItem != null && this.audioService != null) {
      // The service is given the local playlist before the play intent, so TRACK_INDEX refers to
      // this list.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", i);
      startService(intent);
      // Dropping the cached title view makes updateNowPlaying look it up again and reset the
      // title, because updateNowPlaying sets the title only when that field is null.
      this.trackTitleView = null;
      // An unbound activity binds with BIND_AUTO_CREATE (1), and onServiceConnected then runs
      // updateNowPlaying. A bound one refreshes right away.
      if (!this.serviceBound) {
        this.serviceStartRequested = true;
        bindService(intent, this.audioConnection, 1);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * Maps the sound types used by setAsSound: 1 is ringtone, 2 is notification and 4 is alarm. Any
   * other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int i) {
    switch (i) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + i);
    }
  }

  /**
   * "Radio" lowercased plus "_event" gives "radio_event".
   */
  private static String getEventName() {
    StringBuilder sb = new StringBuilder();
    sb.append("Radio".toLowerCase());
    sb.append("_event");
    return sb.toString();
  }

  /**
   * The playlist descriptor is registered with Radio84441_PlaylistManager before the EXPAND intent
   * is sent. The intent carries the four resource-array ids and the JSON file name and asks for a
   * save after expanding. The result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or
   * ERROR, and that handler stops the refresh progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84441_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio84441/radio_playlist_432172_432666_84441";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    // The new playlist starts in the persisted shuffle mode, while repeat always starts OFF.
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio84441_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84441_track_files);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84441_track_titles);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84441_track_descriptions);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84441_track_types);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84441_playlist.json");
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshProgress();
  }

  /**
   * Creates the adapter on first use and repoints it afterwards, restores the saved scroll row,
   * and then runs the same auto-play rules as onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio84441));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // "listIndex" is written by saveListPosition into the activity's own preferences, and 0 (the
    // top) is used when nothing is stored.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int i = settings.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if (this.playlist == null || this.audioService == null) {
      return;
    }
    // The auto-play track plays only when the service is stopped or paused on another playlist.
    // The request is consumed either way, and it overrides a pending refresh.
    if (this.autoPlayTrack >= 0) {
      boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
        playTrack(this.autoPlayTrack);
      }
      this.autoPlayTrack = -1;
      this.refreshPending = false;
    } else if (this.refreshPending) {
      boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
      this.refreshPending = false;
    }
  }

  /**
   * The shuffle and repeat modes live in this named preferences file, which is separate from the
   * activity preferences that hold the list position.
   */
  private SharedPreferences getSettings() {
    return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolution order: the stored PLAYLIST_MODE, then the local playlist's mode, then the service's
   * mode, and SEQUENTIAL when none applies. A stored name that is not a ShuffleMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    String storedMode = getSettings().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (this.playlist != null) {
      return this.playlist.shuffleMode;
    }
    if (this.audioService != null) {
      return this.audioService.getShuffleMode();
    }
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  private void saveListPosition() {
    int i;
    if (this.layoutManager == null) {
      return;
    }
    // -1 (no row fully visible, such as an empty list) is saved as row 0.
    int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (findFirstCompletelyVisibleItemPosition == -1) {
      i = 0;
    } else {
      i = findFirstCompletelyVisibleItemPosition;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putInt("listIndex", i);
        // Playback state and current track are stored only when a playlist exists, next to the
        // scroll row.
        if (this.playlist != null) {
          edit.putString("playerState", this.playlist.playbackState.name());
          edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
      }
    }
  }

  /**
   * True when the bound service holds the same playlist as this screen, whatever its actual
   * playback state. Many UI updates are gated on this.
   */
  private boolean isPlaylistPlaying() {
    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
      return false;
    }
    return true;
  }

  /**
   * Before API 23 apps do not need the runtime write-settings grant, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE (0) means there is
   * none, which blocks ringtones.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
      return true;
    }
    return false;
  }

  /**
   * Shows progress by expanding the refresh item's action view. Before the menu exists it only
   * records the wish for onCreateOptionsMenu.
   */
  private void updateRefreshProgress() {
    boolean startWhenReady;
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    this.startProgressWhenReady = startWhenReady;
  }

  /**
   * Collapses the progress view and drops any deferred request, so a later menu creation does not
   * show progress again.
   */
  private void stopRefreshProgress() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the bound service holds this playlist. It then resets time and buttons
   * from the service, and resets the title only when the cached title view was cleared.
   */
  private void updateNowPlaying() {
    if (this.audioService == null || !isPlaylistPlaying()) {
      return;
    }
    if (this.audioService.hasCurrentTrack()) {
      if (this.trackTitleView == null) {
        setTrackTitle(this.audioService.getNowPlayingText());
      }
      // A position of -1 shows "0:00".
      int currentPosition = this.audioService.getPosition();
      if (currentPosition != -1) {
        setTimeText(TimeFormatter.format(currentPosition));
      } else {
        setTimeText("0:00");
      }
      if (this.audioService.isPlaying() && this.currentTimeView != null) {
        // Any queued tick is removed before a new one is posted, so repeated calls keep a single
        // 1-second update chain.
        this.currentTimeView.removeCallbacks(this.progressRunnable);
        this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
      }
    } else {
      // A service with no current track shows zero time.
      setTimeText("0:00");
    }
    updatePlayPauseButtons(this.audioService.isPlaying());
  }

  /**
   * The playlist is registered with the manager before the SAVE intent; PLAYLIST_SAVED arrives at
   * PlaylistManagerReceiver afterwards.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84441.PlaylistManager.action.SAVE", null, this, Radio84441_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84441_playlist.json");
    Radio84441_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int i) {
    // Negative positions are ignored.
    if (i < 0) {
      return;
    }
    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
    // Each entry uses the track index as its item id and a group id for its action: 6 info, 1
    // ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes them. A null
    // item gets the generic header and no info entry, but the sound and share entries are still
    // added.
    if (this.playlist != null && this.playlist.isValidIndex(i)) {
      AudioItem audioItem = this.playlist.getItem(i);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a cellular radio, the same rule setAsSound applies.
      if (this.ringtoneEnabled && hasCellularRadio()) {
        contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio84441_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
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
    // The shared helper decides reachability, given this activity and the "material" string.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 50 is the system write-settings screen opened by
    // requestWriteSettingsPermission. If writing is now allowed, the stored request continues into
    // the storage-permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (!(this.pendingPermissionCode == -1 || this.pendingTrackIndex == -1)) {
          setAsSoundWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport controls and the shuffle and repeat indicators. Views without an id
   * matched here are ignored.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (this.audioService != null) {
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // with no playlist, with PLAYER_TYPE 3.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service holds this playlist, previous and next are sent to the service.
      // Otherwise only the local cursor moves and the list redraws, without playing anything.
      if (isPlaylistPlaying()) {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
      // SEQUENTIAL switches to SEQUENTIAL.
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
      // the current mode counts as OFF, so a tap asks for ONE_TRACK, which then reaches only the
      // service.
      switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default:
          return;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    Intent intent;
    int itemId = menuItem.getItemId();
    // -1 (Menu.NONE) identifies items that did not come from onCreateItemContextMenu, and those go
    // to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getGroupId()) {
      // Groups 1 to 3 set a sound. Write-settings access is checked first, and
      // setAsSoundWithPermission then checks storage access; each is requested only when missing.
      // A group whose feature flag is off is consumed without any action.
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        return true;
      case 2:
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        return true;
      case 3:
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        return true;
      case 4:
        if (this.shareEnabled) {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              // The share text comes from buildNowPlayingText. An empty result falls back to the
              // station name inside the same listening_to format.
              String shareText = buildNowPlayingText(item);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Info stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
      // The result of isLiveStream here has no effect.
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            item.type.isLiveStream();
            this.pendingItem = item;
            showDialog(3);
          }
        }
        return true;
      // Download-then-play applies to downloadable, non-live items only. Each PendingIntent gets a
      // fresh request code from RequestCodes, so one started for another track is not reused.
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            // The play intent names the track, the player type, the playlist id, the manager
            // prefix and the title. It also carries a PendingIntent for the manager's load intent
            // for this playlist file.
            Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84441_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
            }
            Intent loadIntent = Radio84441_PlaylistManager.createLoadIntent(this, "Radio84441_playlist.json");
            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // If PendingIntent.getService returns null, the service cannot be started, so the user
            // gets a toast and nothing is downloaded.
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise the same request is sent as a
            // DOWNLOAD intent with AUTOPLAY true.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Enqueue downloads without auto-play. It has the same eligibility rules and the same direct
      // call or intent fallback as group 11.
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.enqueueDownload(item.uri);
            } else {
              Intent enqueueIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              enqueueIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
              enqueueIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
              startService(enqueueIntent);
            }
          }
        }
        return true;
      case 13:
        // Cancelling needs the bound cache service and has no intent fallback.
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.uri);
          }
        }
        return true;
      // Groups 14 and 15 both simply play the track.
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause applies only when the service holds this playlist and the chosen index is its
        // current track; otherwise the item is consumed with no effect.
        if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 17:
        // Stop uses the same current-track rule as pause.
        if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 18:
        if (!(this.audioService == null || this.playlist == null)) {
          boolean changed = false;
          // Reset-progress on the playing track also rewinds the service. On any other track, only
          // the cache service's stored progress is set to 0. The list redraws only when one of
          // these happened.
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.resetPosition();
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        // Deleting a cached copy goes to the bound cache service directly, or otherwise as a
        // DELETE intent carrying the URI.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent deleteIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Builds the controls and the list, restores dialog and refresh state, reads the auto-play
   * request, and either loads the expandable playlist through the manager or builds it from
   * resources. Tinting comes last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio84441_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      // The ViewStub is replaced by the radio_controls layout; if inflate returns null, the stub
      // is hidden.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // recyclerView is cast and used without a null check. Later code such as playTrack and the
    // receivers expect it to be set from here on.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.stationIndex == -1) {
      this.stationIndex = StationNames.getDefaultIndex(this);
    }
    boolean trackInfoWanted = false;
    if (savedInstanceState != null) {
      // A restored pendingItem counts as wanting track info even if the dialog was not showing,
      // and that choice feeds the playlist age limit below.
      boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showing;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        showing = true;
      }
      trackInfoWanted = showing;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The restored title is put back on screen at once instead of waiting for the service.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent does not ask for a track. onServiceConnected or
      // refreshPlaylistView consumes it.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.refreshPending = false;
    // When the manager is idle, an expandable playlist is loaded from the saved JSON and a fixed
    // one is built from the four resource arrays right away. When it is already loading or
    // expanding, its broadcast will deliver the playlist, so only the UI state is set up here.
    if (!Radio84441_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84441_track_types, R.array.Radio84441_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The age limit is 0 when track info is showing or wanted, and 86400000 ms (24 hours)
        // otherwise.
        loadPlaylist((this.showingTrackInfo || trackInfoWanted) ? 0L : 86400000L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio84441/radio_playlist_432172_432666_84441";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio84441_track_files, R.array.Radio84441_track_titles, R.array.Radio84441_track_descriptions, R.array.Radio84441_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation the expandable flag was restored from the bundle, so it is recomputed
      // only on a fresh start.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84441_track_types, R.array.Radio84441_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio84441_PlaylistManager.isExpanding(this)) {
        updateRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 takes the tint from the toolbar theme, until onToolbarSwatchReady supplies a color.
    applyTintColor(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress spinner during a fetch. Both are
   * refreshed through onPrepareDialog on each showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            Radio84441.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Radio84441.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running fetch and removes the dialog, so the next
        // request builds a new one. A callback that fires afterwards finds pendingInfoTask already
        // null.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (Radio84441.this.pendingInfoTask != null) {
              Radio84441.this.pendingInfoTask.cancel(true);
              Radio84441.this.pendingInfoTask = null;
              Radio84441.this.pendingItem = null;
              Radio84441.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When share is enabled it always shows as an action (2 is SHOW_AS_ACTION_ALWAYS) with the
    // share icon; otherwise it is removed.
    if (this.shareMenuVisible) {
      MenuItem findItem = menu.findItem(R.id.share);
      if (findItem != null) {
        findItem.setShowAsAction(2);
        if (findItem != null) {
          findItem.setShowAsAction(2);
          findItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a progress request made before
    // the menu existed is replayed here.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        updateRefreshProgress();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // An unfinished info task is cancelled so its callbacks do not touch a destroyed activity, and
    // the service reference is dropped.
    if (this.pendingInfoTask != null) {
      this.pendingInfoTask.cancel(true);
      this.pendingInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items that leave handled false, including the shuffle items, still reach
   * super.onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        // There is no jump to the current track here; a toast says there is none.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before re-expanding, so refreshPlaylistView can restore it when
        // PLAYLIST_EXPANDED arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat choices from the menu need a local playlist; without one they fall through to the
        // superclass.
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String shareText = "";
        // The service's now-playing text is used only when it has a current track and the text is
        // neither empty nor the no_track placeholder. A remote current item adds its URI after a
        // space.
        if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
          // Without a service track, the local playlist's current item is formatted instead, as
          // long as it has a current index.
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(this.playlist.getCurrentItem());
          }
        } else {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        // With no usable text, the share message names the station, for example listening_to
        // applied to the default station name.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaybackOrder(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaybackOrder(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      return true;
    }
    if (super.onOptionsItemSelected(menuItem)) {
      return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause, so it survives whatever follows.
    saveListPosition();
    this.configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section is shown only when its field is non-empty. Otherwise its heading, divider
      // line and text are hidden together, and every view is null-checked because the layout may
      // omit it.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows the track_has_no_title text instead.
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(this.trackInfoTitle);
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
          // An empty description returns early, which also skips the scroll restore below.
          return;
        }
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The restore is posted to the scroll view rather than applied right away, so it runs
            // after the new description text is set.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Radio84441.this.trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 chooses a fetcher by item kind. Live streams use RemoteTrackInfoTask unless their
      // last fetch failed, local assets use MetadataTask on the asset file, and anything else uses
      // StreamTrackInfoTask. A missing item only closes the dialog with an error toast.
      final AudioItem audioItem = this.pendingItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream whose URI is lastBadHtml skips the network and shows empty info straight
          // away.
          if (isNewHtml(audioItem.uri)) {
            this.pendingItem = audioItem;
            TrackInfoTask.Listener remoteCallbacks = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String badUri, TrackInfo2 trackInfo2) {
                Radio84441.this.showTrackInfo(audioItem, trackInfo2);
              }

              // A failure records the URI so the next request for this stream is answered without
              // a fetch. The dialog close and error toast are posted through the handler.
              @Override
              public void onTrackInfoFailed(String uri, int code) {
                Radio84441.this.lastBadHtml = audioItem.uri;
                Radio84441.this.pendingInfoTask = null;
                Radio84441.this.pendingItem = null;
                if (Radio84441.this.handler != null) {
                  Radio84441.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Radio84441.this.removeDialog(3);
                      Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
                    }
                  });
                }
              }

              @Override
              public void onTrackInfoCancelled() {
                Radio84441.this.pendingInfoTask = null;
                Radio84441.this.pendingItem = null;
                if (Radio84441.this.handler != null) {
                  Radio84441.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Radio84441.this.removeDialog(3);
                      Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
                    }
                  });
                }
              }
            };
            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(remoteCallbacks);
            this.pendingInfoTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, TrackInfo2.empty());
          return;
        }
        this.pendingItem = audioItem;
        // The callbacks for non-live items match the live ones. Recording lastBadHtml here has no
        // effect on them, because isNewHtml is consulted only for live streams.
        TrackInfoTask.Listener localCallbacks = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(String badUri, TrackInfo2 trackInfo2) {
            Radio84441.this.showTrackInfo(audioItem, trackInfo2);
          }

          @Override
          public void onTrackInfoFailed(String uri, int code) {
            Radio84441.this.lastBadHtml = audioItem.uri;
            Radio84441.this.pendingInfoTask = null;
            Radio84441.this.pendingItem = null;
            if (Radio84441.this.handler != null) {
              Radio84441.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Radio84441.this.removeDialog(3);
                  Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
                }
              });
            }
          }

          @Override
          public void onTrackInfoCancelled() {
            Radio84441.this.pendingInfoTask = null;
            Radio84441.this.pendingItem = null;
            if (Radio84441.this.handler != null) {
              Radio84441.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Radio84441.this.removeDialog(3);
                  Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
                }
              });
            }
          }
        };
        if (audioItem.isAsset()) {
          MetadataTask metadataTask = new MetadataTask(localCallbacks);
          this.pendingInfoTask = metadataTask;
          try {
            String path = audioItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // A non-empty playlist folder is prefixed to the asset path, so folder "f" and URI
            // "a.mp3" open "f/a.mp3".
            if (folder != null && !"".equals(folder)) {
              StringBuilder sb = new StringBuilder();
              sb.append(folder);
              sb.append("/");
              sb.append(path);
              path = sb.toString();
            }
            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Radio84441.this.removeDialog(3);
                  Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
                }
              });
            }
          }
          return;
        }
        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(localCallbacks);
        this.pendingInfoTask = streamTrackInfoTask;
        streamTrackInfoTask.execute(new String[]{audioItem.uri});
        return;
      }
      // With no pending item, for example after a cancel, the spinner is removed and an error
      // toast is shown.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Radio84441.this.removeDialog(3);
            Radio84441.this.showToast(Radio84441.this.getString(R.string.error_unable_to_get_track_info));
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 come from setAsSoundWithPermission. A grant sets the sound using the
    // stored track index, with code 3 mapped to alarm type 4. A denial does nothing, and the
    // pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An already expanded playlist is expanded
    // again, while a saved one is reloaded if it is no more than 24 hours old.
    if (this.playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Radio84441_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained across a configuration change; onPause sets the
    // flag back to false.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys written here are the ones onCreate reads back, so renaming one on only one side
    // loses that state.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The live scroll offset is read only while the dialog is showing; otherwise the last stored
    // value is written.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START intent binds with BIND_AUTO_CREATE (1), at most once until onStop unbinds.
    if (!this.serviceBound && !this.serviceStartRequested) {
      this.serviceStartRequested = true;
      Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, 1);
    }
    // Each receiver is registered with the local broadcast manager only if it is not already
    // present, matching the unregistration in onStop.
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
      }
    }
    // Shows the current state right away when the service is already bound from before.
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved when leaving, unless the manager is already saving or
    // expanding.
    if (this.playlistExpandable && !Radio84441_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding also clears serviceStartRequested, so the next onStart binds again.
    if (this.serviceBound) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStartRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The progress chain is removed from both views it may be posted on, so it does not tick while
    // stopped.
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressRunnable);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressRunnable);
    }
    // The cached title view and seek bar are dropped, so they are looked up again after restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the controls background alone. The text color goes to applyTintColor,
    // where -1 means the theme's color.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyTintColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService sends
   * after a set-as-sound request.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results. A loaded or expanded playlist replaces the local one
   * and is synced into the service, a missing saved playlist triggers an expansion, and an
   * expansion error stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // holds this one, and only then does the service receive the new playlist directly.
        boolean isPlaylistPlaying = Radio84441.this.audioService != null && (Radio84441.this.audioService.getPlaylist() == null || Radio84441.this.audioService.getPlaylist().isSamePlaylist(Radio84441.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio84441.this.getPlaybackOrder();
        Playlist currentPlaylist = Radio84441_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Radio84441.this.playlist = currentPlaylist;
          // A loaded playlist always starts with repeat OFF and the persisted shuffle mode.
          Radio84441.this.playlist.repeatMode = repeatMode;
          Radio84441.this.playlist.shuffleMode = shuffleMode;
          Radio84441.this.syncServicePlaylist(Radio84441.this.playlist);
          Radio84441.this.refreshPlaylistView();
          // The loaded playlist is saved right away through the manager.
          Radio84441.this.savePlaylist();
          if (isPlaylistPlaying) {
            Radio84441.this.audioService.setPlaylist(Radio84441.this.playlist);
            Radio84441.this.audioService.playerType = 3;
          }
          Radio84441.this.updateNowPlaying();
          // A service paused on this playlist restarts the blinking time text.
          if (Radio84441.this.audioService != null && Radio84441.this.isPlaylistPlaying() && Radio84441.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Radio84441.this.progressTicker != null) {
              Radio84441.this.progressTicker.start();
            }
          }
        }
      } else if ("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, the playlist is expanded from resources instead.
        Radio84441.this.expandPlaylist();
      } else if ("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaylistPlaying = Radio84441.this.audioService != null && (Radio84441.this.audioService.getPlaylist() == null || Radio84441.this.audioService.getPlaylist().isSamePlaylist(Radio84441.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio84441.this.getPlaybackOrder();
        Playlist currentPlaylist = Radio84441_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Radio84441.this.playlist = currentPlaylist;
          Radio84441.this.playlist.repeatMode = repeatMode;
          Radio84441.this.playlist.shuffleMode = shuffleMode;
          Radio84441.this.syncServicePlaylist(Radio84441.this.playlist);
          Radio84441.this.refreshPlaylistView();
          if (isPlaylistPlaying) {
            Radio84441.this.audioService.setPlaylist(Radio84441.this.playlist);
            Radio84441.this.audioService.playerType = 3;
          }
        }
        // Progress stops even when the manager delivered no playlist.
        Radio84441.this.stopRefreshProgress();
      } else if ("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else {
        if ("com.norsatra.gambia.radio.Radio84441.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
          if (status != null) {
            // Among the recognised statuses only ERROR_EXPANDING has an effect, which is stopping
            // the refresh progress.
            switch (PlaylistStatus.valueOf(status)) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                Radio84441.this.stopRefreshProgress();
                return;
              default:
                return;
            }
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the bound service holds this playlist. It maps state changes to
   * the title, time, buttons and blinking, and redraws the list after each one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Radio84441.this.isPlaylistPlaying()) {
        if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
          intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant, or valueOf throws.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the pause button in advance and resets the seek bar and time to
            // zero.
            case Preparing:
              if (Radio84441.this.audioService != null) {
                Radio84441.this.setTrackTitle(Radio84441.this.audioService.getNowPlayingText());
              }
              Radio84441.this.updatePlayPauseButtons(true);
              if (Radio84441.this.progressTicker != null && Radio84441.this.currentTimeView != null) {
                Radio84441.this.progressTicker.stop();
                Radio84441.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (Radio84441.this.seekBar != null) {
                Radio84441.this.seekBar.setProgress(0);
              }
              Radio84441.this.setTimeText("0:00");
              break;
            // Stopped looks up the seek bar if needed and resets it, shows play, and blanks the
            // title unless it already reads no_track.
            case Stopped:
              if (Radio84441.this.seekBar == null) {
                Radio84441.this.seekBar = (SeekBar) Radio84441.this.findViewById(R.id.seekbar);
              }
              if (Radio84441.this.seekBar != null) {
                Radio84441.this.seekBar.setProgress(0);
              }
              Radio84441.this.setTimeText("0:00");
              Radio84441.this.updatePlayPauseButtons(false);
              if (Radio84441.this.progressTicker != null && Radio84441.this.currentTimeView != null) {
                Radio84441.this.progressTicker.stop();
                Radio84441.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (Radio84441.this.statusText != null && !Radio84441.this.statusText.equals(Radio84441.this.getString(R.string.no_track))) {
                Radio84441.this.setTrackTitle("");
              }
              break;
            case Playing:
              // Playing goes through updateNowPlaying, which restarts the one-second progress
              // chain.
              Radio84441.this.updateNowPlaying();
              Radio84441.this.updatePlayPauseButtons(true);
              if (Radio84441.this.progressTicker != null && Radio84441.this.currentTimeView != null) {
                Radio84441.this.progressTicker.stop();
                Radio84441.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              Radio84441.this.updatePlayPauseButtons(false);
              if (Radio84441.this.progressTicker != null) {
                Radio84441.this.progressTicker.start();
              }
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = Radio84441.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
          if (Radio84441.this.seekBar != null) {
            // The seek bar, when present, and the time text both follow the broadcast position,
            // with 0 when the extra is missing.
            int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
            Radio84441.this.seekBar.setProgress(position);
            Radio84441.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio84441.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0)));
          }
        } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track. While the service is stopped, any other text blanks the
          // title unless it already reads no_track, for example "Song" becomes "".
          if (text == null || text.length() == 0) {
            text = Radio84441.this.getString(R.string.no_track);
          } else if (Radio84441.this.audioService != null && Radio84441.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio84441.this.statusText != null && !Radio84441.this.statusText.equals(Radio84441.this.getString(R.string.no_track))) {
            text = "";
          }
          Radio84441.this.setTrackTitle(text);
        } else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
        } else {
          if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
            // A service error message replaces the title.
            if (errorMessage != null) {
              Radio84441.this.setTrackTitle(errorMessage);
            }
          }
        }
      }
    }
  }

  // Reconciles the cache service's per-track state with the playlist and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground dereferences it without a check.
     */
    Radio84441 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
      // Runs off the main thread and compares each tracked playlist item's cache record with the
      // cache files on disk. When the service is bound it also compares them with the player's
      // current item, and it returns whether anything changed.
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if (playlist != null && this.activity.audioCacheService != null) {
        boolean cacheEnabled = CachePolicy.isEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // For another playlist the empty item stands in as current, so no row matches as
          // playing.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          // The loop checks isCancelled before each item, so cancelling from onStop stops it
          // between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A record marked cached loses that mark when caching is disabled or its file is
                  // gone.
                  if (!(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))) {
                    this.activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                    this.activity.audioCacheService.setCached(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // When auto-download is on, QUEUED downloadable non-live items are queued with the
                // cache service again. PLAYING or STREAMING records that are not the service's
                // current item are set to STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while it plays, or PAUSED
              // while paused. This runs even for URIs the cache service was not tracking.
              if (isCurrentPlaylist && isCurrentItem) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the disk reconciliation runs; playing states are left
          // untouched.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                    this.activity.audioCacheService.setCached(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      // The boolean result tells onPostExecute whether the list needs redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when the task was not cancelled and something changed, and only while the
      // list view exists.
      if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
