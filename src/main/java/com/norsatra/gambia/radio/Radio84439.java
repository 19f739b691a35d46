/*
 * Presents the station playlist in a RecyclerView and drives playback through a bound
 * AudioService, with optional download and caching through AudioCacheService. The playlist is
 * built from resource arrays directly, or loaded, expanded and saved by
 * Radio84439_PlaylistManager, which is started with intents and answers with local broadcasts that
 * PlaylistManagerReceiver turns back into the shared playlist field. onCreate builds the views and
 * requests the playlist, onStart binds the audio service and registers the three receivers, and
 * onStop saves, unbinds and unregisters them, so bindings and receivers exist only between onStart
 * and onStop. List rows raise context menus whose group id selects the action and whose item id
 * carries the row position. Track details are fetched by a task behind a progress dialog (id 3)
 * and then shown in a details dialog (id 2), with their text kept in fields so it survives
 * recreation.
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
import android.content.pm.PackageManager;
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

/**
 * Shows a list of radio stations.
 */
public class Radio84439 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean PLAYLISTS_ENABLED = true;
  /**
   * One helper shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached, passing "material".
   */
  private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

  /**
   * Set from onToolbarSwatchReady when a title color other than -1 arrives, and painted behind the
   * music controls.
   */
  private int toolbarColor;
  /**
   * Mirror of the last text given to setTrackTitle; it is saved in the instance state and compared
   * with the no_track string when playback stops.
   */
  private String statusText;
  // Reference to the audio service
  private AudioService audioService;
  /**
   * Non-null only between registration in onStart and unregistration in onStop; the null check in
   * onStart keeps the receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  // True after we've bound to the cache service
  private boolean cacheServiceBound;
  /**
   * Set only by cacheServiceConnection and null until that bind completes; several context menu
   * actions fall back to sending intents to AudioCacheService while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so a running cache pass does not outlive the visible screen.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated by onCreateDialog for dialog 2 and read again by onPrepareDialog and
   * onSaveInstanceState to fill the sections and read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the details dialog; saved across recreation and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast and trackDescription fields
   * are written by showTrackInfo, read by onPrepareDialog for dialog 2, and round-trip through the
   * instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being fetched; it is non-null while the progress dialog waits, and
   * saved as a parcelable so a fetch in progress forces a fresh playlist load after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy,
   * and cleared whenever a result or cancellation arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with item URIs by isNewHtml; a live stream whose URI equals it is shown with empty
   * details instead of being fetched again.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through the playlist manager; only then is it saved in onStop and
   * reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate; when true, track 0 starts once both the service and the playlist
   * are ready, after which it is cleared.
   */
  private boolean shouldAutoPlay;
  /**
   * True after onRetainCustomNonConfigurationInstance and false again after onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is built, and stays null when the menu drops the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-progress request made before the menu existed so onCreateOptionsMenu can
   * replay it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps the refresh item; true for expandable playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The activity's playlist; it is replaced by the service's own copy when both describe the same
   * playlist, or by the one the playlist manager loaded or expanded.
   */
  private Playlist playlist;
  @SuppressWarnings("FieldCanBeLocal")
  private Listeners cacheBinding;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  @SuppressWarnings("FieldCanBeLocal")
  private ImageButton stopButton;

  /**
   * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultIndex and the share
   * actions use it for the fallback station name.
   */
  int fallbackTitleRes = -1;

  // Information on what to do after permission request
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created once by showToast and reused, so each new message changes the text of the same Toast.
   */
  private Toast toast = null;

  // Color to use for icons
  private int iconColor = -536870913;
  // Icon color after applying the toolbar theme
  private int tintColor = -536870913;

  // True after we've bound to the media playback service
  private boolean serviceBound = false;
  // True while binding to the media playback service
  private boolean serviceBinding = false;

  // Allow ringtones to be set; device hardware must have telephony (e.g., not a tablet).
  private boolean ringtoneEnabled = false;
  // Allow notification sounds to be set
  private boolean notificationEnabled = false;
  // Allow alarm sounds to be set
  private boolean alarmEnabled = false;
  // Allow audio files to be shared
  private boolean shareEnabled = true;
  // Whether to show the Share action
  private boolean shareActionEnabled = true;

  // Toggled by the blink timer while playback is paused
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity on its thread; fetch callbacks post through it so dialogs and fields
   * are touched on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation recorded in onCreate when a default display is available.
   */
  private int displayRotation = -1;
  // Track to play (starting at 0) after the service is bound
  private int autoPlayTrack = -1;

  /**
   * On connect, keeps the service, refreshes the controls, restarts the blink when paused, then
   * reconciles playlists: a non-empty service playlist that is the same playlist is adopted, an
   * empty or missing one is replaced by ours, and a different one is left playing. Auto-play runs
   * last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a ServiceBinder whose serviceReference is dereferenced, so audioService can
      // still be null, which the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      // Start blinking if we're paused
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's instance means index and state changes made by either side are
          // seen by both.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // The service is already playing this playlist; use its copy
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no tracks yet, so it takes this activity's playlist without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A requested track plays only if the service is stopped, or paused on another playlist; a
        // pause on this playlist is left to resume. Example: autoPlayTrack 2 while paused on the
        // same playlist starts nothing, yet both flags are still cleared and the return skips the
        // track-0 auto-play.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          shouldAutoPlay = false;
          return;
        }
        if (shouldAutoPlay) {
          playTrackAt(0);
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Binding to the cache service selects the shared cache data file and asks for this screen's
   * cache records to be loaded, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio84439_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Blinks the time display when playback is paused
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  // Runnable to update the progress display while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position, so the time shows "0:00" while the
          // bar still receives the -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Schedule another progress update if we're still playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          // Schedule another update if we're still playing
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for the given track, from its title and metadata or its URI.
   */
  private String buildNowPlayingText(AudioItem track) {
    String nowPlaying = "";
    if (track != null) {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = track.album;
        String trackArtist = track.artist;
        String trackYear = track.year;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;
        String metadataString = trackTitle;
        if (hasAlbum || hasArtist || hasYear) {
          metadataString += " (";
          if (hasAlbum) {
            metadataString += trackAlbum;
            if (hasArtist) {
              metadataString += ", " + trackArtist;
            }
            if (hasYear) {
              metadataString += ", " + trackYear;
            }
          } else if (hasArtist) {
            metadataString += trackArtist;
            if (hasYear) {
              metadataString += ", " + trackYear;
            }
          } else if (hasYear) {
            metadataString += trackYear;
          }
          metadataString += ")";
        }
        // Remote items get their address appended so shared text points to the stream itself.
        if (track.isRemote()) {
          // Add a space, unless the string is empty
          if (metadataString.length() > 0) {
            metadataString += " ";
          }
          metadataString += track.uri;
        }
        nowPlaying = metadataString;
      } else {
        String trackUri = track.uri;
        if (trackUri != null && trackUri.length() > 0) {
          nowPlaying = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Start the process of setting a ringtone. This may request the storage permission first.
   */
  private void startSetRingtone(int extraId, int position) {
    final int requestCode = extraId;
    final int updatePosition = position;

    // Remember the permission request so it can be completed later
    pendingPermissionRequest = requestCode;
    pendingPermissionType = updatePosition;
    if (ContextCompat.checkSelfPermission(Radio84439.this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio84439.this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Positive requests the permission with the stored code; negative, any other button or
        // cancelling clears the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio84439.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionType = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Radio84439.this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case 1: {
          setRingtone(updatePosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(updatePosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(updatePosition, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist, if it isn't older than the given age.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84439.PlaylistManager.action.LOAD", null, this,
      Radio84439_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84439_playlist.json");
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills in the track info and shows the track info dialog on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss the progress box.
          removeDialog(3);
          String shoutcastString;
          // TrackInfo2.empty() is compared by identity as the "no metadata" marker.
          if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // Show the track title, then a blank line, then the metadata title
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcastString =
              getString(info.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackTitle = item.title;
            shoutcastString = "";
          }
          trackShoutcast = shoutcastString;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // Show dialog
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Show a confirmation dialog with the given listeners.
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Update the play and pause buttons.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingPlaylist();
    // Get buttons if they are not available
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does the given cached file name exist on disk?
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Is the HTML different from the last one that failed?
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Prompts the user to grant the write settings permission.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionType = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
        }
      });
  }

  /**
   * Makes the service use the given playlist, keeping the current track position if the service
   * is already playing an equivalent playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist inUsePlaylist = audioService.getPlaylist();
      if (inUsePlaylist != null) {
        Playlist.ensureLoaded();
        if (!inUsePlaylist.isEqualTo(playlist)) {
          if (!inUsePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int newPosition = inUsePlaylist.getCurrentIndex();
          // Example: the service index is 4 but row 4 no longer holds its current item; that item
          // is found at row 2 of the new list, so the new list's index becomes 2.
          if (newPosition == -1 || !AudioItem.areSame(inUsePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
            // First try the item itself, then its URI
            AudioItem activeItem = audioService.getCurrentItem();
            if (activeItem != null) {
              newPosition = newPlaylist.indexOf(activeItem);
              if (newPosition == -1) {
                newPosition = newPlaylist.indexOfUri(activeItem.uri);
              }
            } else {
              newPosition = -1;
            }
          }
          if (newPlaylist.isValidIndex(newPosition)) {
            newPlaylist.setCurrentIndex(newPosition);
          }
        }
        // The new list also takes over the service's playback state so rows draw the right state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Toast a message. Don't show it if undefined or of zero length.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Apply colors to all our views.
   */
  private void applyColors(int color) {
    if (color == -1) {
      // No valid color; take it from the toolbar theme
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        iconColor = color;
      }
    } else {
      iconColor = color;
    }
    tintColor = iconColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
    }
    // Set controls to the right color
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the playlist item given by position as the ringtone. The type is one of
   * RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, or RingtoneManager.TYPE_ALARM.
   */
  private void setRingtone(int position, int type) {
    boolean externalStorageAvailable;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      externalStorageAvailable = true;
    } else {
      externalStorageAvailable = false;
    }
    if (externalStorageAvailable) {
      // Ensure we have a playlist
      if (playlist != null) {
        // Get the track info from the playlist
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Check for live streams, which we can't set as ringtones
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the time view up lazily because it belongs to the inflated controls.
   */
  private void setTimeText(String timeString) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  /**
   * Starts playing the track at the given position in the playlist.
   */
  private void playTrackAt(int position) {
    // Set the track position in the playlist
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
      startService(intent);
      // Set state in UI
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Set the track title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Sets the player order to Sequential or Shuffle and stores it in the preferences.
   */
  private void setShuffleMode(Playlist.ShuffleMode playerOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playerOrder;
    }
    Playlist nppl = audioService != null ? audioService.getPlaylist() : null;
    if (nppl != null) {
      nppl.shuffleMode = playerOrder;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playerOrder.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the repeat mode to Off, Single, or All and stores it in the preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Is the current playlist the playlist that's currently playing?
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Can we write settings? This needs a permission on API 23+
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Does this device have telephony? Assumes it does if the telephony service is unavailable.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Returns a string representing the given ringtone type name. Valid types are
   * RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, and
   * RingtoneManager.TYPE_ALARM.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }

  /**
   * Returns the event name for analytics.
   */
  private static String getAnalyticsEventName() {
    String s = "Radio".toLowerCase() + "_event";
    return s;
  }

  /**
   * Asks the playlist manager to expand the playlist from the resources and save it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84439.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio84439_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio84439/radio_playlist_432172_432666_84439";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio84439_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio84439_track_files);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio84439_track_titles);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio84439_track_descriptions);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio84439_track_types);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84439_playlist.json");
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Sets the playlist on the list adapter, restores the list position and auto-plays if requested.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84439));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!shouldAutoPlay) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      shouldAutoPlay = false;
    }
  }

  /**
   * Player settings live in a preferences file shared under the AudioActivity name, not in this
   * activity's own preferences.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored PLAYLIST_MODE wins, then the playlist's mode, then the service's, then SEQUENTIAL.
   * A stored name that is not a ShuffleMode constant makes Enum.valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode order = null;
    String storedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    if (storedOrder != null) {
      order = Playlist.ShuffleMode.valueOf(storedOrder);
    }
    if (order == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Saves the list position and the playlist state in the activity preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view now if the menu exists; otherwise onCreateOptionsMenu
   * does it later.
   */
  private void showRefreshAction() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    } else {
      // The menu isn't ready yet; do it when it is
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Also drops any pending request so a later menu build does not show the progress again.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Updates the title, time and buttons from the audio service.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent is
   * sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.norsatra.gambia.radio.Radio84439.PlaylistManager.action.SAVE", null, this,
      Radio84439_PlaylistManager.class);
    intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84439_playlist.json");
    Radio84439_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * OnRowClick listener for the list.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    String playAudioItem = getAnalyticsEventName();
    String listen = getActivityTitleForAnalytics();
  }

  /**
   * Provides the context menu for a list row.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Offer to set ringtones only on devices with telephony
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio84439_activity_title);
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
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        // Result of the write settings permission screen
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
            startSetRingtone(pendingPermissionRequest, pendingPermissionType);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
        }
        break;
      }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
          startService(intent);
          String playAudioItem = getAnalyticsEventName();
          String listen = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
        // Toggles between the two shuffle modes based on the effective mode that getPlaylistMode
        // reports.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it counts as OFF
        // and moves to ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    Intent intent;
    AudioItem item;
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      // Sound actions go straight to startSetRingtone when writing settings is allowed; otherwise
      // the write-settings prompt runs first and onActivityResult resumes it.
      case 1: {
        // Ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            startSetRingtone(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      }
      case 2: {
        // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            startSetRingtone(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      }
      case 3: {
        // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            startSetRingtone(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      }
      case 4: {
        // Share
        if (shareEnabled) {
          intent = null;
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null) {
              String metadataString = buildNowPlayingText(item);
              // If it's zero-length, use the app name.
              if (metadataString.length() == 0) {
                // Falls back to the station name picked by fallbackTitleRes.
                metadataString = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, metadataString);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      }
      case 6: {
        // Track info
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null) {
            item.type.isLiveStream();
            trackInfoItem = item;
            // Showing dialog 3 leads onPrepareDialog to start the fetch for trackInfoItem.
            showDialog(3);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        // Play downloaded or streaming audio
        playTrackAt(position);
        String playAudioItem = getAnalyticsEventName();
        String listen = getActivityTitleForAnalytics();
        return true;
      }
      case 11: {
        // Download, then play
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Separate request codes for the two PendingIntents keep the system from treating them
            // as one intent.
            int id = RequestCodes.next();
            Playlist finalPlaylist = playlist;
            String title = item.title;
            intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            if (finalPlaylist != null) {
              intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", finalPlaylist.id);
            }
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
              Radio84439_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
            }
            // Lets the audio service load the playlist itself
            Intent loadIntent = Radio84439_PlaylistManager.createLoadIntent(this, "Radio84439_playlist.json");
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
            if (pendingIntent != null) {
              // With the cache service bound the download is queued directly, with the play intent
              // fired afterwards; otherwise a DOWNLOAD intent carries the same pending intent and
              // the autoplay flag.
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true, pendingIntent);
              } else {
                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              String playAudioItem = getAnalyticsEventName();
              String listen = getActivityTitleForAnalytics();
              return true;
            }
            // Reached only when no PendingIntent could be created.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      }
      case 12: {
        // Download
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(item.uri);
              return true;
            }
            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
            intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;
      }
      case 13: {
        // Cancel download
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        return true;
      }
      case 16: {
        // Pause
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      }
      case 17: {
        // Stop
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      }
      case 18: {
        // Remove from the cache
        if (audioService != null && playlist != null) {
          boolean updateUI = false;
          // For the current track the service's position is reset before the cache progress is set
          // to 0; for other rows only the cache progress changes, and only with the cache service
          // bound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // This is the current track; release the player first
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            }
            updateUI = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            updateUI = true;
          }
          if (updateUI) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        // Delete the downloaded file
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService != null) {
              // With the cache service bound the file is deleted directly; otherwise a DELETE
              // intent asks the service to do it.
              audioCacheService.deleteCachedFile(item.uri);
              return true;
            }
            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
            startService(intent);
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio84439_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated controls keep the ids from their own layout.
      viewStub.setInflatedId(View.NO_ID);
      View stubResult = viewStub.inflate();
      if (stubResult == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Get buttons if they are not available
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager for the recycler
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackTitleRes == -1) {
      // Get a valid string constant to use in sharing
      fallbackTitleRes = StationNames.getDefaultIndex(this);
    }

    // Restore any state changes that remain relevant
    boolean trackInfoCreated = false;
    if (savedInstanceState != null) {
      // Keys match those written in onSaveInstanceState; a mismatch would silently restore null or
      // false.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoCreated = trackInfoItem != null;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Look for a track number to auto-play
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    shouldAutoPlay = false;
    if (!Radio84439_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio84439_track_types,
        R.array.Radio84439_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload right away if we're restoring track info; otherwise accept a day-old playlist
        boolean useShortFile = showingTrackInfo || trackInfoCreated;
        loadPlaylist(useShortFile ? 0L : 86400000L);
      } else {
        // Non-expandable playlist; build it from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84439/radio_playlist_432172_432666_84439";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio84439_track_files,
          R.array.Radio84439_track_titles, R.array.Radio84439_track_descriptions,
          R.array.Radio84439_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio84439_track_types,
          R.array.Radio84439_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While expanding, the refresh progress is shown again, or replayed once the menu exists.
      if (Radio84439_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Force hardware volume controls to control music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Show a standard banner ad
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Get the current rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Ensure we apply the current color
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: {
        // Track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case 3: {
        // Getting track info
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress stops the task and removes the dialog, but only while a task is
        // recorded.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the task and undisplay the progress dialog
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progress;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Send up the banner ad
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        // Re-expand the playlist.
        savePlaybackState();
        expandPlaylist();
        String refreshPlaylist = getAnalyticsEventName();
        String List = getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        // Stop playing
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share: {
        // Share the current track, or the app name if nothing better is available.
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String serviceTitle = audioService.getNowPlayingText();
          // Skip the "no track" text
          if (serviceTitle != null && serviceTitle.length() > 0 &&
            !serviceTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, serviceTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            // Add streaming URL.
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        // If we don't have anything, use the app name.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
    }
    if (!handled) {
      // Pass up the chain
      handled = super.onOptionsItemSelected(item);
      return handled;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Update the views inside the dialog before it is displayed
    switch (dialogId) {
      case 2: {
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View view = trackInfoView.findViewById(R.id.artist_heading);
        View headerLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (headerLine != null) headerLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.album_heading);
        headerLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (headerLine != null) headerLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.year_heading);
        headerLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (headerLine != null) headerLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (headerLine != null) headerLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.description_heading);
        headerLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the scroll position once the layout is complete.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (headerLine != null) headerLine.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3: {
        // Listeners capture this local copy because the field is cleared when results arrive.
        final AudioItem finalInfoItem = trackInfoItem;
        if (finalInfoItem != null) {
          if (finalInfoItem.type.isLiveStream()) {
            // It's a live stream; fetch its metadata
            if (isNewHtml(finalInfoItem.uri)) {
              trackInfoItem = finalInfoItem;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(String badUri, final TrackInfo2 info) {
                  // Results are posted to the handler, and showTrackInfo posts once more before
                  // touching dialogs.
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        showTrackInfo(finalInfoItem, info);
                      }
                    });
                  }
                }

                @Override
                public void onTrackInfoCancelled() {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                      }
                    });
                  }
                }
              };
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(finalInfoItem.uri);
            } else {
              showTrackInfo(finalInfoItem, TrackInfo2.empty());
            }
          } else {
            trackInfoItem = finalInfoItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String badUri, final TrackInfo2 info) {
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      trackInfoTask = null;
                      trackInfoItem = null;
                      showTrackInfo(finalInfoItem, info);
                    }
                  });
                }
              }

              @Override
              public void onTrackInfoCancelled() {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            };
            // Use a different task if this is an asset
            if (finalInfoItem.isAsset()) {
              MetadataTask task = new MetadataTask(listener);
              trackInfoTask = task;
              try {
                // If we have a playlist folder, add it to the path
                String filePath = finalInfoItem.uri;
                String playlistFolder = playlist != null ? playlist.folder : null;
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                  // Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3".
                  filePath = playlistFolder + "/" + filePath;
                }
                task.execute(getAssets().openFd(filePath));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(finalInfoItem.uri);
            }
          }
        } else {
          // Nothing to get; dismiss the progress box.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      default:
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Radio84439_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the saved playlist if it's less than a day old.
        loadPlaylist(86400000L);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);
    // Save the current track info
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    // The key must stay "LastBad7Html" to match the read in onCreate.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Register to receive player status messages.
    if (audioServiceReceiver == null) {
      IntentFilter playerStateFilter = new IntentFilter(
        "com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
      playerStateFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerStateFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
      playerStateFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
      playerStateFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
      playerStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, playerStateFilter);
      }
    }

    // Register for broadcasts from the SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    // Register for playlist notification broadcasts.
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManageFilter =
        new IntentFilter("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManageFilter.addAction("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManageFilter.addAction("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManageFilter.addAction("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManageFilter.addAction("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.ERROR");
      playlistManageFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManageFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio84439_PlaylistManager.isSavingOrExpanding(this)) {
      // Save the playlist so we can resume it if we restart at a later time.
      savePlaylist();
    }
    // Stop the cache update task
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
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
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Dropping the cached title view and seek bar makes them be looked up and refreshed on the
    // next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
    if (titleColor != -1) {
      toolbarColor = titleColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives the results of setting ringtones.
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
   * Receives the messages of the playlist manager about loading, expanding and saving the playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Computed before the playlist field is replaced, so the check compares the service's
      // playlist with the previous one.
      boolean shouldStartPlaying = false;
      if ("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          shouldStartPlaying = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio84439_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // Start blinking if we're paused
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          shouldStartPlaying = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio84439_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Stop displaying the refresh action bar item
        hideRefreshAction();
      } else if ("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Saving finished.
      } else if ("com.norsatra.gambia.radio.Radio84439.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus constant name; a missing extra is ignored.
        String statusId = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
        if (statusId != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusId);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Stop displaying the refresh action bar item
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receiver for audio cache service messages; it does nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the state, position, now playing text and error messages of the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        // If we're not playing the playlist, ignore the update.
        return;
      }
      if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
        intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // Stop blinking the time
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            // Clear time and progress
            if (seekBar == null) {
              // The seek bar is looked up here because onStop cleared it.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            // Stop blinking the time
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // Blank the status unless it shows "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            // Stop blinking the time
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // Start blinking the time.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; while stopped, other text is blanked unless the
        // status already shows no_track. Example: "Song" while stopped with status "Old" becomes
        // "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the player.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio84439 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] box) {
      boolean found = false;
      Playlist playlist = owner.playlist;
      if (playlist != null && owner.audioCacheService != null) {
        boolean cacheUpdateEnabled = CachePolicy.isEnabled();
        boolean readAheadEnabled = CachePolicy.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // With another playlist playing, isPlaylist is false, and the playing-item checks below
          // apply only when it is true.
          AudioItem playingItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isPlayingItem = item.isSameAs(playingItem);
            if (owner.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              // Drop cached entries whose file has gone
              if (cacheItem.cached) {
                // A cached record loses its flag if caching is off or its file is gone.
                if (!(cacheUpdateEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                  owner.audioCacheService.setCached(uri, false);
                  found = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A downloaded record becomes cached when its file exists and falls back to NONE
                // when it does not; either way it counts as a change.
                if (cacheUpdateEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                  owner.audioCacheService.setCached(uri, true);
                } else {
                  // The file has been deleted
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                found = true;
              }
              CacheItem.CacheState itemState = cacheItem.state;
              // With read-ahead on, queued downloadable items that are not live streams are sent
              // to the download queue.
              if (readAheadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                // Start download if the item is downloadable.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.audioCacheService.enqueueDownload(item.uri);
                }
              } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                && (!isPlaylist || !isPlayingItem)) {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                found = true;
              }
            }
            // Take the state of the playing item from the audio service
            if (isPlaylist && isPlayingItem) {
              // Playing and streaming gives STREAMING, playing alone PLAYING, paused PAUSED, and
              // any other state leaves the record as it is.
              CacheItem.CacheState state = owner.audioService.isPlaying() ?
                owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING :
                owner.audioService.isPaused() ? CacheItem.CacheState.PAUSED :
                  null;
              if (null != state) {
                owner.audioCacheService.setStatus(uri, state);
                found = true;
              }
            }
          }
        } else {
          // Without the audio service only the file checks run; records whose file state already
          // matches are skipped by the continue statements.
          for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (owner.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                if (cacheUpdateEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                  continue;
                }
                owner.audioCacheService.setCached(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheUpdateEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                  owner.audioCacheService.setCached(uri, true);
                } else {
                  // The file has been deleted
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              found = true;
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }
      return found;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a boolean, autoboxed to the Boolean read here.
      Boolean updated = (Boolean) result;
      if (!isCancelled() && updated && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
