/*
 * Runs a radio playlist screen. It obtains a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and passes play, pause, stop, skip and per-track context-menu actions to
 * AudioService by starting that service with action intents. It binds to AudioService in onStart
 * and unbinds in onStop. Once bound, playerConnection reconciles the activity's playlist with the
 * service's and starts any pending autoplay. Local broadcasts from the audio service and from
 * Radio95844_PlaylistManager drive the title, time label, play/pause buttons and list repaints.
 * Track-info lookups and ringtone permission requests keep their in-progress state in fields that
 * onSaveInstanceState and onCreate carry across recreation.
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

public class Radio95844 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * File the playlist manager loads from and saves to. The load, expand and save intents and the
   * download callback's reload intent all pass this same name, so they must agree for a saved list
   * to be found again.
   */
  private static final String PLAYLIST_FILENAME = "Radio95844_playlist.json";
  /**
   * Launch-intent extra that onCreate reads into autoPlayTrack. It defaults to -1 when absent,
   * which means no track is auto-played.
   */
  private static final String TRACK_INDEX_EXTRA = "AutoPlayTrack";
  /**
   * Bundle keys that onSaveInstanceState and onCreate use in pairs. A key changed on only one side
   * silently loses that value on recreation.
   */
  private static final String PARCELABLE_KEY = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String PER7HAPS_BAD_HTML_KEY = "LastBad7Html";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Ids for the managed-dialog API. The wait dialog (3) starts a metadata lookup in
   * onPrepareDialog, and the lookup's result replaces it with the info dialog (2).
   */
  private static final int DIALOG_TRACK_INFO      = 2;
  private static final int DIALOG_TRACK_INFO_WAIT = 3;

  private static boolean               defaultEnabled          = true;

  /**
   * Static, so every instance shares one reachability checker; isParentReachable passes it the
   * "material" key.
   */
  private static AndromoActivity.ParentReachability parentChecker  = new AndromoActivity.ParentReachability();

  /**
   * Last toolbar colour other than -1 received in onToolbarSwatchReady, used as the background of
   * the control bar.
   */
  private int                          toolbarColor;
  private String                       statusText;
  private AudioService                 audioService;
  /**
   * Each receiver field is non-null only from its registration in onStart to its unregistration in
   * onStop; the null checks in onStart stop a second registration.
   */
  private AudioServiceReceiver         audioServiceReceiver;
  /**
   * Set and cleared by cacheConnection.
   */
  private boolean                      audioCacheBound;
  private AudioCacheService            audioCacheService;
  private SetRingtoneReceiver          setRingtoneReceiver;
  private PlaylistManagerReceiver      playlistManagerReceiver;
  private LocalBroadcastManager        broadcastManager;
  /**
   * Cancelled and cleared in onStop, so a background cache scan does not repaint the list after
   * the screen has stopped.
   */
  private CacheSyncTask                cacheTask;
  /**
   * Inflated body of the info dialog. onCreateDialog creates it, onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View                         trackInfoView;
  /**
   * Vertical offset of the info dialog's ScrollView. It is saved in onSaveInstanceState and
   * restored by a post in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
   */
  int                                  trackInfoScrollY;
  /**
   * Text for the info dialog's title row. When the server reports a song title, showTrackInfo sets
   * it to the item title followed by that song title.
   */
  String                               trackInfoTitle;

  // Metadata tags

  String                               trackInfoAlbum;
  String                               trackInfoArtist;
  String                               trackInfoYear;
  String                               trackInfoShoutcast;
  String                               trackInfoDescription;
  /**
   * Item whose info is being looked up. It must be set before showDialog(DIALOG_TRACK_INFO_WAIT),
   * because onPrepareDialog reads it to choose the lookup. It is cleared when a result is shown or
   * when the wait dialog is cancelled with a task running.
   */
  AudioItem                            pendingItem;
  /**
   * Running lookup task, kept so that cancelling the wait dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask                        pendingTask;
  /**
   * Restored from the instance state in onCreate. isNewHtml compares a stream URI against it to
   * decide whether a live stream is queried again. It is volatile, so a read on any thread sees
   * the latest write.
   */
  volatile String                      lastBadHtml;
  /**
   * True when the resource track list is handed to the playlist manager to expand rather than
   * built in place. It gates the save in onStop and the reload in onRestart.
   */
  private boolean                      playlistExpandable;
  /**
   * Request to play track 0 once both the service and the playlist are ready. onCreate starts it
   * false, and refreshAdapter or the connection callback clears it after checking it.
   */
  private boolean                      autoPlayFirst;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean                      configChanging;
  protected RecyclerView               recyclerView;
  protected LinearLayoutManager        layoutManager;
  /**
   * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when refresh is
   * not offered. updateRefreshAction and hideRefreshAction expand or collapse its action view.
   */
  private MenuItem                     refreshItem;
  /**
   * Remembers a refresh that began before the menu existed, so that onCreateOptionsMenu can show
   * its progress later.
   */
  private boolean                      startProgressPending;
  /**
   * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable.
   */
  private boolean                      needRefreshAction;
  /**
   * True while the info dialog is open. It makes onPrepareDialog fill the dialog, and it makes
   * onCreate pass a zero maximum age when loading the saved playlist.
   */
  boolean                              showingTrackInfo;
  private Playlist                     playlist;
  private Listeners           cacheStatus;
  private SeekBar                      seekBar;
  private TextView                     timeCurrentView;
  private TextView                     trackTitleView;
  private ImageButton                  playButton;
  private ImageButton                  pauseButton;
  private ImageButton                  stopButton;
  /**
   * onCreate replaces -1 with StationNames.getDefaultIndex(this). The share actions pass it to
   * StationNames.getName to build the fallback text.
   */
  int                                  themeColor              = -1;
  /**
   * Ringtone request waiting on a permission, with its list position. The codes are 1 for
   * ringtone, 2 for notification and 3 for alarm; -1 means no request is pending. The cancel,
   * negative-button and permission-result paths reset both values to -1.
   */
  private int                          pendingRequestCode      = -1;
  private int                          pendingTrackIndex       = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType                   streamingMode           = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new message replaces the text of the toast on screen instead of
   * queuing another toast.
   */
  private Toast                        toast                   = null;
  /**
   * Starting colour values that applyColorTheme overwrites from the toolbar theme or from the
   * swatch callback.
   */
  private int                          toolbarTextColor        = -536870913;
  private int                          toolbarTextColorAlt     = -536870913;
  /**
   * serviceBinding marks a bindService call in flight so that onStart does not bind twice.
   * serviceBound becomes true in onServiceConnected. onStop clears both flags, but only when the
   * service is bound.
   */
  private boolean                      serviceBound            = false;
  private boolean                      serviceBinding          = false;
  /**
   * Feature switches checked twice: when the context menu is built and again when one of its
   * entries is selected.
   */
  private boolean                      ringtoneEnabled         = false;
  private boolean                      notificationEnabled     = false;
  private boolean                      alarmEnabled            = false;
  private boolean                      shareEnabled            = true;
  private boolean                      showShare               = true;
  /**
   * Flipped on each blink tick to alternate the time label between visible and invisible.
   */
  private boolean                      blinkVisible            = false;
  /**
   * Created with the activity on its thread, so work that task callbacks post here runs on that
   * thread.
   */
  private final Handler                handler                 = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int                          displayRotation         = -1;
  /**
   * Index requested by the launch intent. It is played once the service is bound and the playlist
   * exists, then reset to -1.
   */
  private int                          autoPlayTrack           = -1;

  /**
   * Binding callback for AudioService. It unwraps the service through
   * ServiceBinder.serviceReference, then reconciles the playlists and runs any pending autoplay.
   * This callback and refreshAdapter are the two places autoplay can start, because either the
   * service or the playlist may become ready last.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The null checks that follow allow audioService to be null after this assignment.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateNowPlayingUi();
      // Restarts the blinking time label when the screen reconnects while this playlist is paused,
      // as the Paused broadcast would.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same list replaces the activity's copy, so both
        // sides share one instance and its current index. A different non-empty list stays in the
        // service untouched. An empty or missing one is replaced by this activity's list.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the service already has a matching playlist, use that one
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Replace the playlist in the adapter
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // The service doesn't have a playlist yet. Store the
          // one the activity just created.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // The launch-requested track plays only if the service is stopped, or paused on a
        // different playlist; otherwise the request is dropped and current playback continues.
        // Either way both autoplay requests are cleared, and the return skips the play-first step.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if (autoPlayFirst) {
          // Start playing the first track
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService. On connect it selects audio_cache.dat and requests a
   * load of Radio95844_cache.dat, so the service has its data files before the rest of the screen
   * uses it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      audioCacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio95844_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      cacheStatus = null;
    }
  };

  /**
   * Each tick toggles the time label's visibility. stopBlinking sets the label back to VISIBLE, so
   * a stop does not leave it hidden mid-blink.
   */
  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the playback position once a second and reschedules itself. It posts itself on the seek
   * bar when one exists and otherwise on the time label. It stops rescheduling as soon as the
   * service reports that it is not playing. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeText(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          return;
        }

        int progress = audioService.getPosition();
        if (progress != -1) {
          setTimeText(TimeFormatter.format(progress));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Handles AudioService broadcasts only while the service's playlist is this screen's own, so
   * playback from another playlist leaves this UI alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // See if the playlist is something we're interested in
      if (!isPlayingThisPlaylist()) {
        return;
      }

      // The state arrives as an enum constant name, so valueOf throws on a missing or unknown
      // value.
      if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
        intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
        // While a new track loads, the pause button shows early and the time restarts at 0:00
        // without blinking.
        case Preparing: {
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Update the play/pause button
          updatePlayPauseButtons(true);

          // Restart the seek position/time display
          stopBlinking();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        }

        // onStop sets seekBar to null, so the seek bar is looked up again here before it is reset.
        case Stopped: {
          // Reset the seek bar and time
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");

          // Update the play/pause button
          updatePlayPauseButtons(false);

          // Stop the seek position/time display
          stopBlinking();

          // Clear away the title label
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        }

        case Playing: {
          updateNowPlayingUi();

          // Update the play/pause button
          updatePlayPauseButtons(true);

          // Restart the seek position/time display
          stopBlinking();
          break;
        }

        // Paused is the only handled state that starts the blinking time label; Preparing, Stopped
        // and Playing all stop it.
        case Paused: {
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        }

        default:
          break;
        }

        // Always update the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
        // With a seek bar both the bar and the label follow the position; without one only the
        // label changes. A missing extra reads as position 0.
        if (seekBar != null) {
          // Always keep the seek bar up to date
          int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          // Update only the text label showing the seek position
          int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows the no-track placeholder. A real text is blanked while
        // the service is stopped and the label holds something other than the placeholder. This
        // matches the Stopped case, so a late broadcast does not bring back a title that a stop
        // cleared.
        String nowPlayingText =
            intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          // Leave the title cleared while stopped
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title in place.
        String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
   * playlist, set repeat to OFF and apply the saved shuffle order, push the list to the service
   * and rebind the adapter. NOT_LOADED falls back to expanding from resources. An ERROR with
   * status ERROR_EXPANDING ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Load what we saved
        boolean isCurrentPlaylist = (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist)));
        // Repeat is always reset to OFF on load, while the shuffle order comes from
        // getPlaylistMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistOrder = getPlaylistMode();
        Playlist savedPlaylist = Radio95844_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistOrder;

          // See if we can connect this playlist to the audio service
          syncServicePlaylist(playlist);

          refreshAdapter();
          savePlaylist();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Repaints the title and time, now that the playlist identity may match the service's.
          updateNowPlayingUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved yet, so rebuild it
        expandPlaylist();
      }
      else if ("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same ordering rule as in the LOADED branch: this test uses the list from before the
        // swap.
        boolean isCurrentPlaylist = (audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistOrder = getPlaylistMode();
        Playlist rebuiltPlaylist = Radio95844_PlaylistManager.getCurrentPlaylist();
        if (rebuiltPlaylist != null) {
          playlist = rebuiltPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistOrder;

          // See if we can connect this playlist to the audio service
          syncServicePlaylist(playlist);

          refreshAdapter();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Ends the refresh progress even when the manager returned no playlist.
        hideRefreshAction();
      }
      else if (!"com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                 "com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the status extra is not the name of a PlaylistStatus constant.
          PlaylistStatus plStatus = PlaylistStatus.valueOf(statusString);
          switch (plStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING: {
            break;
          }
          // Only an expansion failure collapses the refresh progress; save and load errors leave
          // the screen as it is.
          case ERROR_EXPANDING: {
            hideRefreshAction();
            break;
          }
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles AudioCacheService records with the files on disk and with the
   * service's current track. It returns whether any record changed, so that onPostExecute repaints
   * the list only when needed. It reads everything through its activity field, which must be set
   * before execute. Each loop checks isCancelled, so the cancel in onStop ends the pass early.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio95844 activity;

    @Override
    protected final Object doInBackground(Object[] urls) {
      // Iterate through the entire playlist and check whether each of
      // these files is in the cache or not.
      Playlist playlist = activity.playlist;
      boolean changed = false;

      if (playlist != null && activity.audioCacheService != null) {
        boolean cacheAvailable = CachePolicy.isEnabled();
        boolean autoLoadEnabled = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // If audio is playing this playlist, only the currently playing track can
          // be playing or streaming.
          boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem = (isPlayingList)?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;
              boolean playingThisTrack = item.isSameAs(playingItem);
              if (activity.audioCacheService.isTracked(uriString)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                // A record marked cached keeps that mark only if caching is enabled and its file
                // still exists. A DOWNLOADED record becomes cached when its file is present and is
                // reset to NONE otherwise.
                if (cacheItem.cached) {
                  // Drop the entry if the cached file is gone
                  if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(uriString, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uriString, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Resume queued downloads, and stop any items marked as playing
                // that are not the current track
                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoLoadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING) &&
                           (!isPlayingList || !playingThisTrack)) {
                  activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Reflect the playback state of the current track
              if (isPlayingList && playingThisTrack) {
                CacheItem.CacheState status;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    status = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    // Stopped, no update required
                    continue;
                  }
                  status = CacheItem.CacheState.PAUSED;
                }

                activity.audioCacheService.setStatus(uriString, status);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the service only the file-presence reconciliation runs. The continue
          // statements skip records that are already consistent, so those records do not set
          // changed.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;
              if (activity.audioCacheService.isTracked(uriString)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                if (cacheItem.cached) {
                  if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(uriString, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uriString, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed because this AsyncTask is raw-typed and onPostExecute casts the Object back to
      // Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Skips the repaint when the task was cancelled or nothing changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // Refresh the list to update the displayed entries
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds share text for an item. The title gets a parenthesised, comma-separated list of artist,
   * album and year that skips empty parts. For example, title "Song", artist "A" and year "1999"
   * give "Song (A, 1999)". Remote items get their URI appended after a space. An item without a
   * title falls back to its URI. The result is wrapped in R.string.listening_to.
   */
  private String getNowPlayingText(AudioItem item) {
    String song = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Traced combinations: album and year only give "Song (Alb, 1999)", year only gives "Song
        // (1999)", and artist and album give "Song (A, Alb)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }

        if (item.isRemote()) {
          // For example, title "Song" with URI U gives "Song U". An empty title cannot reach this
          // line, so only the first form of the conditional runs.
          song = ((title.length() > 0)? title + " " : title) + item.uri;
        }
        else {
          song = title;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          song = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, song);
  }

  /**
   * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is granted. If the permission is missing,
   * it stores the code and position, shows a rationale dialog when Android asks for one, and
   * requests the permission; onRequestPermissionsResult then finishes the work with
   * pendingTrackIndex. If the permission is already granted it acts at once and clears the pending
   * pair. Codes 1, 2 and 3 are the same numbers the context menu uses for ringtone, notification
   * and alarm.
   */
  private void ensureStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show a dialog?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The positive button requests the permission with the stored code. Any other button
        // abandons the request by resetting the pending pair, as cancelling does below.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              ActivityCompat.requestPermissions(Radio95844.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRequestCode);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener,
            cancelListener);
        return;
      }
      // No rationale is needed, so the permission is requested directly. The answer comes back to
      // onRequestPermissionsResult with this same requestCode.
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      return;
    }

    // Try the call now
    switch (requestCode) {
      case 1: {
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file. The manager answers with a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
   * maxAgeMs is sent with the request: onCreate passes 0 while restoring track info and 86,400,000
   * ms (24 hours) otherwise, and onRestart also passes 86,400,000 ms.
   */
  private void loadPlaylist(long maxAgeMs) {
    // Ask the playlist manager to load the saved playlist
    Intent loadIntent = new Intent("com.norsatra.gambia.radio.Radio95844.PlaylistManager.action.LOAD",
        null, this, Radio95844_PlaylistManager.class);
    loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(loadIntent);
  }

  /**
   * Lookup listeners call this, so all dialog work is posted to handler. It clears the pending
   * lookup, removes the wait dialog, fills the trackInfo fields and opens the info dialog;
   * onPrepareDialog then reads those fields. A null info, or the TrackInfo2.empty() instance,
   * produces just the item title with no server section.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_WAIT);
          if (info != null && info != TrackInfo2.empty()) {
            // Uses the platform line separator. A reported song title sits two separators below
            // the item title, for example "Station", a blank line, then "Song".
            String crlf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title +
                  crlf + crlf + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Server section, one line each: online or offline (online for any non-zero status),
            // current and unique listeners, peak listeners, maximum listeners, then bitrate.
            trackInfoShoutcast = getString(
                (info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                crlf +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                crlf +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                crlf +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                crlf +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are set empty, so onPrepareDialog hides those rows for every
          // result shown through here.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle order to both the activity's playlist and the service's playlist, which
   * may be the same object. It then stores the order in the player prefs, so getPlaylistMode
   * returns it for later rebuilds. commit writes synchronously on the calling thread.
   */
  private void setPlaylistMode(Playlist.ShuffleMode order, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = order;
    }
    Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = order;
    }
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    // Show a confirmation
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Sets repeat on the service through its setter and writes the activity playlist's field
   * directly, then stores the mode under REPEAT_MODE in the player prefs.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // Show a confirmation
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * OK and Cancel report to the same click listener, which tells them apart by its which argument.
   * Back-button or outside-touch dismissal goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /**
   * The pause button shows only while playing on this playlist; in every other case the play
   * button shows. Both are looked up lazily, because the controls come from the ViewStub inflated
   * in onCreate.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Treats a missing cache service, or a null or empty name, as absent before asking the service
   * for a path, so a record without a file name never counts as available.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null string counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * From Android M on, changing system sounds also needs the write-settings grant, which is given
   * in the system settings screen. Confirming opens that screen for this package with request code
   * 50. onActivityResult then checks canWriteSettings again and continues to the storage
   * permission with the saved code and position.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
          startActivityForResult(intent, 50);
          break;
        }
        default: {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
        cancelListener);
  }

  /**
   * Hands newPlaylist to the service while keeping the service's track position. If the service
   * holds a different object that is the same logical playlist, the current index is carried over.
   * If the service is on another playlist, it returns without changing the service. Callers pass
   * the playlist field itself, which is what isEqualTo compares against.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Try to sync track positions
          int position = servicePlaylist.getCurrentIndex();
          // Example: the service list's index 4 no longer matches the current item. The item is
          // then looked up in newPlaylist by equality, then by URI. A result of -1 fails
          // isValidIndex and leaves newPlaylist's index unchanged.
          if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
              audioService.getCurrentItem())) {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              position = newPlaylist.indexOf(trackItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(trackItem.uri);
              }
            }
            else {
              position = -1;
            }
          }
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // Copies the service's playback state, so that savePlaybackPosition later stores the real
        // state for this list.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Empty or null text is ignored. The single toast is created lazily and its text replaced on
   * each call.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * A themeColor of -1 means the text colour is taken from the toolbar theme attribute; if that
   * attribute resolves to 0, the previous colours are kept. Any other value is used as given. The
   * alternate colour starts equal to it and becomes the theme's accent when the toolbar theme
   * resolves. The text colour is then tinted onto play, pause, stop and the two labels, which are
   * looked up again on each call.
   */
  private void applyColorTheme(int themeColor) {
    if (themeColor == -1) {
      int themeReference = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeReference != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeReference));
        toolbarTextColor = themeColor;
      }
    }
    else {
      toolbarTextColor = themeColor;
    }

    toolbarTextColorAlt = toolbarTextColor;
    int themeReference = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeReference != 0) {
      toolbarTextColorAlt = ThemeUtils.getAccentColor(
          ThemeUtils.getThemedContext(this, themeReference), toolbarTextColor);
    }

    {
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null) {
        playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null) {
        pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
        trackTitle.setTextColor(toolbarTextColor);
      }

      TextView timeText = (TextView)findViewById(R.id.time_current);
      if (timeText != null) {
        timeText.setTextColor(toolbarTextColor);
      }

      ImageView stopButton = (ImageView)findViewById(R.id.stop);
      if (stopButton != null) {
        stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Checks the request before starting SetRingtoneService. External storage must be mounted, a
   * playlist and a valid item must exist, and the item must not be a live stream. A ringtone, but
   * not a notification or alarm sound, also needs telephony. Each failure shows a long toast with
   * its reason.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An out-of-range position yields a null item, which reports that the selection could not
        // be read.
        AudioItem audioItem = playlist.isValidIndex(position)? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist folder its file is relative to, and the
          // RingtoneManager type.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * The label is looked up lazily because onStop and the ViewStub inflation can leave the field
   * unset.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Sets the playlist index, then starts AudioService with its play action and that index. The
   * adapter lookup only confirms the index has an item. Without an adapter, an item or a service,
   * only the index changes. If the service is not bound yet, the same intent is used to bind it,
   * and the connection callback then refreshes the UI.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // Get the AudioItem for this track
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem responseItem = (adapter != null)? adapter.getItem(trackIndex) : null;

    if (responseItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the cached title view makes updateNowPlayingUi read the now-playing text again,
      // because it sets the title only when this field is null.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  private void setTrackTitle(String text) {
    // statusText mirrors the label, so it can be saved in the instance state and compared with the
    // no-track placeholder.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
   * handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int id;

    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE: {
      id = R.string.ringtone;
      break;
    }
    case RingtoneManager.TYPE_NOTIFICATION: {
      id = R.string.notification_sound;
      break;
    }
    case RingtoneManager.TYPE_ALARM: {
      id = R.string.alarm_sound;
      break;
    }
    default: {
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    }

    return getString(id);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return ("Radio".toLowerCase() + "_event");
  }

  /**
   * Starts a rebuild from resources. It publishes a playlist built from an expander that carries
   * only the path, order and owner (no tracks are added here) as the manager's current playlist,
   * then sends the resource array ids for files, titles, descriptions and types with a request to
   * save afterwards. The PLAYLIST_EXPANDED broadcast delivers the result, and the refresh progress
   * shows until then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.norsatra.gambia.radio.Radio95844.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio95844_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.path = "Radio95844/radio_playlist_432172_432666_95844";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio95844_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio95844_track_files);
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio95844_track_titles);
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio95844_track_descriptions);
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio95844_track_types);
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, so the
   * RecyclerView keeps one adapter. It then scrolls to the saved list index. If the service is
   * bound, it starts a pending autoplay under the same rule as the connection callback: only when
   * the service is stopped, or paused on another playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new AudioListAdapter(this,
              this,   // AudioRowClickListener rowClickListener
              this,   // AudioContextListener contextMenuListener
              playlist,
              R.layout.audio_list_row_radio95844));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the saved position if necessary
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Start any pending autoplay
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isLoadedPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayFirst) {
        // Start playing the first track
        boolean isLoadedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isLoadedPlaylist)) {
          playTrack(0);
        }
      }
      // Cleared even when nothing played, so a later refresh does not start playback on its own.
      autoPlayFirst = false;
    }
  }

  /**
   * A fixed shared file name, so shuffle and repeat choices are shared by every screen that opens
   * this file.
   */
  private SharedPreferences getPlayerPrefs() {
    return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Order of precedence: the saved PLAYLIST_MODE preference, then this playlist's order, then the
   * service's, then SEQUENTIAL. valueOf throws if the stored name no longer matches a ShuffleMode
   * constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", null);
      if (modeName != null) {
        mode = Playlist.ShuffleMode.valueOf(modeName);
      }
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row for refreshAdapter to scroll back to; when no row is fully
   * visible it stores 0. It also stores the playlist's state name and current index. Nothing is
   * saved before the layout manager exists.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * False whenever either side is missing, so callers may use audioService after a true result.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Does nothing until the time label has been looked up, so an early stop cannot make a label
   * visible that does not exist yet.
   */
  private void stopBlinking() {
    if (progressBlinker != null && timeCurrentView != null) {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before Android M there is no runtime grant for system settings, so the method reports true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a phone type of NONE reports
   * false, and that removes and blocks the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The refresh item's expanded action view serves as the busy indicator. If the menu is not built
   * yet, the request is remembered and replayed by onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressPending = false;
    }
    else {
      // Start the progress once the options menu has been created
      startProgressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Clears the pending flag even without a menu, so a finished refresh is not shown as busy when
    // the menu is built later.
    startProgressPending = false;
  }

  /**
   * Acts only while the service is on this playlist. It sets the title once per view lifetime and
   * shows the current position. While playing, it restarts the one-second poller, removing any
   * queued copy first so repeated calls do not stack pollers on the time label. It then syncs the
   * play/pause buttons.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seek = audioService.getPosition();
        setTimeText((seek != -1)? TimeFormatter.format(seek) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Publishes this playlist as the manager's current one before starting the save, so the save
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.norsatra.gambia.radio.Radio95844.PlaylistManager.action.SAVE",
        null, this, Radio95844_PlaylistManager.class);
    saveIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio95844_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startBlinking() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (position < 0) {
      // Not a valid list index
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action and its item id carries the list position;
   * onContextItemSelected decodes both. Track info (group 6) is added only for a real item.
   * Ringtone (1) also needs telephony. Notification (2), alarm (3) and share (4) follow their
   * switches.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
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
    return getString(R.string.Radio95844_activity_title);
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
    // Delegates to the shared static checker, so every instance answers the same way for the same
    // context.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen. If the grant now holds and a ringtone request
    // is still pending, the flow moves on to the storage check; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons start AudioService with action intents instead of calling it directly. Play
   * first pushes this playlist to the service, so it plays this list's current index.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent playIntent = new Intent(
              audioService.getPlayAction(),
              null, this, audioService.getClass());
          playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX",
              (playlist != null)? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      case R.id.prev: {
        // Skip to the previous song.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else {
          // When the service is on another playlist, prev and next only move this playlist's own
          // cursor and repaint the rows; they do not start playback.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.next: {
        // Skip to the next song.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.indicator_shuffle: {
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from OFF when there is
        // no playlist.
        Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (nextMode) {
        case OFF: {
          String message = getString(R.string.repeating_current_song);
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
          break;
        }
        case ONE_TRACK: {
          String message = getString(R.string.repeating_all_songs);
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
          break;
        }
        case ALL_TRACKS: {
          String message = getString(R.string.repeat_is_off);
          setRepeatMode(Playlist.RepeatMode.OFF, message);
          break;
        }
        default:
          break;
        }
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Decodes the group id from onCreateItemContextMenu into an action and the item id into the list
   * position. Groups 1 to 3 pass through the write-settings grant and then the storage permission
   * before a sound is set. Group 4 shares, 6 looks up track info, and 11 to 19 cover cache
   * downloads and per-track playback. Unknown groups go to the superclass; handled ones return
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      boolean triggered = false;
      int groupId = item.getGroupId();
      switch (groupId) {
      case 1: {
        // Set the selected AudioItem as the ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      }
      case 2: {
        // Set the selected AudioItem as the notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      }
      case 3: {
        // Set the selected AudioItem as the alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      }
      case 4: {
        // Share the selected track
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlaying = getNowPlayingText(audioItem);
              // Falls back to naming the station when the item yields empty text.
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              Toast.makeText(
                  this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 6: {
        // Show the track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Must be set before showDialog, because onPrepareDialog for the wait dialog reads it
            // to start the lookup.
            pendingItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_WAIT);
          }
        }
        break;
      }
      case 11: {
        // Download the track and play it once it is cached
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            // Download then play. A PendingIntent for AudioService's play action travels with the
            // download so that completion can play this position. It also carries the playlist id,
            // the manager prefix and a second PendingIntent that reloads the saved playlist. Each
            // PendingIntent gets its own code from RequestCodes.next, so they do not replace one
            // another.
            int notificationId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            // Pass the play intent through to the download completion receiver,
            // so it can play the newly cached file.
            Intent callbackIntent = new Intent(
                "com.norsatra.gambia.radio.audio.action.PLAY",
                null, this, AudioService.class);
            callbackIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            callbackIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              callbackIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            callbackIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio95844_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              callbackIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
            }

            Intent playlistLoadIntent = Radio95844_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILENAME);
            callbackIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
            PendingIntent callbackService = PendingIntent.getService(
                this, notificationId, callbackIntent, 0);
            if (callbackService != null) {
              triggered = true;
              // When the cache service is not bound, the same request goes out as an intent with
              // AUTOPLAY set and the callback attached.
              if (audioCacheService != null) {
                audioCacheService.download(
                    audioItem.uri, false, true,
                    callbackService);
              }
              else {
                Intent audioCacheIntent = new Intent(
                    "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                audioCacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                audioCacheIntent.putExtra(
                    "com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                audioCacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT",
                    callbackService);
                startService(audioCacheIntent);
              }
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Queue the track for download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Queues the download without autoplay. Live streams and items that cannot be downloaded
          // are skipped.
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            }
            else {
              Intent audioCacheIntent = new Intent(
                  "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              audioCacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
              audioCacheIntent.putExtra(
                  "com.norsatra.gambia.radio.extra.AUTOPLAY", false);
              startService(audioCacheIntent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel the current download, if running
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        // Both groups play the position and count as triggered.
        triggered = true;
        playTrack(position);
        break;
      }
      case 16: {
        // Pause this track
        if (audioService != null && playlist != null) {
          // Pause and stop act only when this row is the service's current track on the same
          // playlist.
          boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (isPlayingThisTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: {
        // Stop this track
        if (audioService != null && playlist != null) {
          boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (isPlayingThisTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 18: {
        // Rewinds a track. For the current track the player position is reset and the cached
        // progress zeroed. For other rows only the cached progress is zeroed. The rows repaint
        // only if something was reset.
        boolean refresh = false;

        // Reset this track to the beginning
        if (audioService != null && playlist != null) {
          boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (isPlayingThisTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            }
            refresh = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            refresh = true;
          }

          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Delete the file from the cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Without a bound cache service, the deletion is sent as a DELETE intent instead.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              Intent audioCacheIntent = new Intent(
                  "com.norsatra.gambia.radio.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              audioCacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
              startService(audioCacheIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
      }
      // The event name and title lookups run only for groups 14 and 15, and for group 11 once its
      // callback exists.
      if (triggered) {
        getEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls, the list and the restored state, then chooses how to get a playlist.
   * When the manager is idle, an expandable list is loaded from its saved file, while a fixed list
   * is built from resources immediately. When the manager is already busy, the method restores
   * only the refresh state and waits for the manager's broadcasts. Service binding is left to
   * onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the toolbar text
    setToolbarTitle(R.string.Radio95844_activity_title);

    // Inflate the media buttons
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 lets the inflated layout keep its own id.
      viewStub.setInflatedId(-1);
      View inflatedView = viewStub.inflate();

      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Set up buttons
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

    // Set up the RecyclerView and LayoutManager
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip measuring itself again when the adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // themeColor is -1 only on a fresh object, so the default station index is fetched once per
    // instance.
    if (themeColor == -1) {
      themeColor = StationNames.getDefaultIndex(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

      // Retrieve the html string that didn't give us any info
      lastBadHtml = savedInstanceState.getString(PER7HAPS_BAD_HTML_KEY);

      // Check for a pending track info request
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable(PARCELABLE_KEY);

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

      // Where should we scroll the info text to?
      trackInfoScrollY =
          savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

      // Restore the track name
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressPending =
          savedInstanceState.getBoolean(START_PROGRESS_PENDING_KEY);
      needRefreshAction =
          savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable =
          savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    // If a track index was passed in, start playing it as soon as we can
    // make a connection to the player
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // While the manager is still loading or expanding, no new request starts.
    // PlaylistManagerReceiver, registered in onStart, handles the manager's broadcasts.
    if (!Radio95844_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio95844_track_types, R.array.Radio95844_track_files);
      if (playlistExpandable) {
        // The playlist manager loads (or rebuilds) this playlist
        needRefreshAction = true;

        // Accept a saved playlist up to a day old, unless track info is being restored
        long maxAgeMs = (showingTrackInfo || pendingItem != null) ?
            0 : (24 * 60 * 60 * 1000);
        loadPlaylist(maxAgeMs);
      }
      else {
        // Build the fixed list from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio95844/radio_playlist_432172_432666_95844";
        expander = expander.addTracks(this, R.array.Radio95844_track_files,
            R.array.Radio95844_track_titles,
            R.array.Radio95844_track_descriptions,
            R.array.Radio95844_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    }
    else {
      // On recreation the saved flags already hold these values, so they are recomputed only on a
      // first start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio95844_track_types, R.array.Radio95844_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio95844_PlaylistManager.isExpanding(this)) {
        // A refresh is running
        updateRefreshAction();
      }
    }

    // Hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyColorTheme to derive the text colour from the toolbar theme.
    applyColorTheme(-1);
  }

  /**
   * Managed dialogs: the info dialog is created once and refilled by onPrepareDialog each time it
   * shows. The wait dialog cancels a running lookup when it is dismissed with back.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO: {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface widget, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface widget) {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
    }
    case DIALOG_TRACK_INFO_WAIT: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Only a cancel with a running task clears pendingItem and removes the dialog, so the
          // next request creates the dialog again.
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_TRACK_INFO_WAIT);
          }
        }
      });
      dialog = progressDialog;
      break;
    }
    default: {
      dialog = super.onCreateDialog(id);
      break;
    }
    }
    return dialog;
  }

  /**
   * Refresh stays only when needRefreshAction is set, and a refresh that started before the menu
   * existed is shown now. Share is forced into the toolbar when enabled.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShare) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        updateRefreshAction();
      }
    }
    else {
      refreshItem = null;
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
    // Cancels a running lookup so its listener does not post dialogs to a destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * When processed is false, the item is passed to the superclass. The shuffle items are applied
   * here and then still passed on.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = true;
    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track: {
        // There is no track currently playing.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position before rebuilding, so refreshAdapter can restore it when the
        // expanded list arrives.
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          processed = false;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          processed = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          processed = false;
        }
        break;
      }
      case R.id.share: {
        // Prefers the service's now-playing text, plus the URI of a remote current item. When the
        // service has no current track, it describes this playlist's current item. If both give
        // nothing, it names the station.
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String staticInfo = audioService.getNowPlayingText();
          if (staticInfo != null && staticInfo.length() > 0 && !staticInfo.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, staticInfo);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Not playing now; use the playlist's current item
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }
      default:
        processed = false;
    }

    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  @Override
  protected void onPause() {
    // Saves the scroll row on every pause, so a later rebuild or restart can return to it.
    super.onPause();

    // Remember where we scrolled to
    savePlaybackPosition();
    configChanging = false;
  }

  /**
   * For the info dialog, the artist, album, year, server and description rows each show with their
   * heading and divider only when their text is non-empty. For the wait dialog, it starts the
   * lookup that fits pendingItem: a remote query for live streams, tag reading from an opened
   * asset, or a stream reader for other items. Each lookup calls showTrackInfo when it finishes.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO: {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Restore the scroll position once the layout is done
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
      break;
    }
    case DIALOG_TRACK_INFO_WAIT: {
      final AudioItem requestedItem = pendingItem;

      if (requestedItem != null) {
        if (requestedItem.type.isLiveStream()) {
          // A live-stream URI equal to lastBadHtml is not queried again; the dialog shows the
          // title alone.
          if (isNewHtml(requestedItem.uri)) {
            pendingItem = requestedItem;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String badUri, TrackInfo2 info) {
                showTrackInfo(requestedItem, info);
              }
            };

            // Ask the stream server for its metadata
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamListener);
            pendingTask = task;
            task.execute(new String[] { requestedItem.uri });
            return;
          }
          showTrackInfo(requestedItem, TrackInfo2.empty());
          return;
        }

        pendingItem = requestedItem;
        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(String badUri, TrackInfo2 info) {
            showTrackInfo(requestedItem, info);
          }
        };

        // Asset paths are relative to the playlist folder when it has one. For example, folder "a"
        // and URI "b.mp3" open "a/b.mp3".
        if (requestedItem.isAsset()) {
          // Read the tags from the bundled asset
          MetadataTask task = new MetadataTask(fileListener);
          pendingTask = task;
          try {
            String filePath = requestedItem.uri;
            String folder = (playlist != null)? playlist.folder : null;
            String assetPath = (folder != null && !"".equals(folder))?
                (folder + "/" + filePath) : filePath;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException x) {
            x.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(requestedItem, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }

        StreamTrackInfoTask task = new StreamTrackInfoTask(fileListener);
        pendingTask = task;
        task.execute(new String[] { requestedItem.uri });
        return;
      }

      // Nothing to look up
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_TRACK_INFO_WAIT);
          }
        });
      }
      break;
    }
    default:
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Takes the position from the stored pendingTrackIndex, not from the permission arrays. An empty
   * grantResults, as from an interrupted request, counts as denied. The pending pair is cleared
   * for every request code, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists, checks the manager's status after the restart. EXPANDED leads to
    // another expansion; SAVED leads to a reload with an 86,400,000 ms (24-hour) limit.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Radio95844_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause resets the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the pending AudioItem, if any
    if (pendingItem != null) {
      outState.putParcelable(PARCELABLE_KEY, pendingItem);
    }

    // Save any HTML string that didn't help
    outState.putString(PER7HAPS_BAD_HTML_KEY, lastBadHtml);

    // Save information about the track info dialog
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

    // Record the scroll position of the dialog and preserve it
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }

    // Save whatever the info dialog contains
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    // Save the progress spinner visibility and refresh action availability
    outState.putBoolean(START_PROGRESS_PENDING_KEY, startProgressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Binds to AudioService with the START action and registers the three local receivers. Each step
   * is guarded by its field, so repeated starts do not register twice; onStop undoes all of it.
   * The final updateNowPlayingUi takes effect only if the service is already bound; otherwise the
   * connection callback does the repaint.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read the preferred streaming mode
    streamingMode = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent(
          "com.norsatra.gambia.radio.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for service broadcasts
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.norsatra.gambia.radio.Radio95844.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist, if required
    if (playlistExpandable && !Radio95844_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Stop the cache task
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the service
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister the receivers
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Release references
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;

    // Stop in-progress action
    hideRefreshAction();
  }

  /**
   * A toolbar colour of -1 leaves the control bar's background alone, but the text colour is still
   * applied.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      // Apply color to music controls, if present
      LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColorTheme(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Gives the base activity the audio_main layout. The ViewStub and RecyclerView that onCreate
    // looks up come from this layout.
    setContentView(R.layout.audio_main);
  }
}
