/*
 * Shows a station playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a playlist manager service
 * loads, expands and saves the list. onCreate builds or requests the playlist, onStart binds the
 * audio service and registers local broadcast receivers, and onStop saves the list, unbinds and
 * unregisters them. State comes back as broadcasts: AudioServiceReceiver updates title, time, seek
 * bar and buttons only while the service holds this activity's playlist, and
 * PlaylistManagerReceiver swaps in each loaded or expanded playlist and hands it to the service.
 * Context-menu actions set ringtones after permission checks, share, fetch track information into
 * a dialog, and manage cached downloads through AudioCacheService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Radio station list activity with playback controls.
 */
public class Radio84431 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // State
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * against the no-track string when deciding whether to blank the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; because binding
     * completes later, nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created first in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the info dialog's sections, set by showTrackInfo and read by
     * onPrepareDialog; a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(3), cleared when the
     * result arrives or the fetch is cancelled, and parcelled across recreation.
     */
    AudioItem trackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml; a live stream whose uri equals it skips the remote fetch and
     * shows empty information instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it gates
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false
     * and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected  RecyclerView recyclerView;
    protected  LinearLayoutManager layoutManager;
    private  MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It may be replaced by the service's instance in onServiceConnected
     * or by the manager's in PlaylistManagerReceiver, so other code must not hold on to an old
     * reference.
     */
    private Playlist playlist;
    private Listeners listeners;
    /**
     * Views are looked up lazily with findViewById and cached; onStop clears seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it with the default index from StationNames; it feeds the
     * station-name fallback of the share text.
     */
    int stationId = -1;
    /**
     * Ringtone request waiting on a permission or settings result, -1 meaning none. pendingType
     * holds the menu group 1 to 3, not the platform ringtone type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyTheme when a colour is passed in or found in the toolbar
     * theme.
     */
    private int themeColor = -1 ^ (1 << 29);
    private int accentColor = -1 ^ (1 << 29);

    /**
     * audioBinding marks a bind in progress so onStart does not bind twice; onStop resets both
     * flags after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers; ringtone, notification
     * and alarm start disabled, sharing enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinking time view; each blink run shows the view when this is true and hides
     * it when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * dialog work from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or updateList, whichever runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bound AudioService into this activity and reconciles the two playlists as soon
     * as it connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's serviceReference and refreshes the controls
            // straight away.
            Radio84431.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio84431.this.audioBound = true;
            Radio84431.this.updatePlaybackUi();
            // A paused service on this playlist should show a steady time, so any blink started by
            // earlier broadcasts is stopped.
            if (Radio84431.this.audioService != null && Radio84431.this.isPlayingThisPlaylist() && Radio84431.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio84431.this.blinkController != null) {
                Radio84431.this.blinkController.stop();
            }
            if (Radio84431.this.playlist != null && Radio84431.this.audioService != null) {
                Playlist audio_list = Radio84431.this.audioService.getPlaylist();
                if (audio_list != null && audio_list.size() != 0) {
                    // When the service already holds the same playlist, its instance replaces ours
                    // so current index and playback state come from the running player, and the
                    // adapter is pointed at it.
                    if (Radio84431.this.playlist.isSamePlaylist(audio_list)) {
                        Radio84431.this.playlist = audio_list;
                        Radio84431.this.audioService.playerType = 3;
                        Radio84431.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio84431.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audio_list);
                        }
                    }
                } else {
                    // An absent or empty service playlist is filled with ours so later play
                    // commands have items to act on.
                    Radio84431.this.audioService.setPlaylist(Radio84431.this.playlist);
                    Radio84431.this.audioService.playerType = 3;
                    Radio84431.this.audioService.setAutoPlay(false);
                }
                if (Radio84431.this.autoPlayTrack >= 0) {
                    // Auto-play never interrupts: it starts only when the service is stopped, or
                    // paused on a different playlist. Example: paused on this same list with
                    // autoPlayTrack 2, nothing plays. Either way the request is consumed, and
                    // returning skips autoPlayFirst.
                    if (Radio84431.this.audioService.isStopped() || (Radio84431.this.audioService.isPaused()
                            && !Radio84431.this.playlist.isSamePlaylist(Radio84431.this.audioService.getPlaylist()))) {
                        Radio84431.this.playTrack(Radio84431.this.autoPlayTrack);
                    }
                    Radio84431.this.autoPlayTrack = -1;
                    Radio84431.this.autoPlayFirst = false;
                    return;
                }
                // Unlike autoPlayTrack, this path plays track 0 without checking the service's
                // state.
                if (Radio84431.this.autoPlayFirst) {
                    Radio84431.this.playTrack(0);
                    Radio84431.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy or the
            // next connect.
            Radio84431.this.audioBound = false;
        }
    };

    /**
     * On connect, takes the cache service and asks it to select and load its data files under
     * fixed names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio84431.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio84431.this.cacheBound = true;
            Radio84431.this.cacheService.selectFile("audio_cache.dat");
            Radio84431.this.cacheService.requestLoad("Radio84431_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The listeners reference is dropped together with the connection.
            Radio84431.this.cacheBound = false;
            Radio84431.this.listeners = null;
        }
    };

    // Toggles the current time view on and off while playback is paused or preparing
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up; successive runs alternate
            // visible and invisible, which makes the view blink.
            if (Radio84431.this.currentTimeView != null) {
                if (Radio84431.this.blinkOn) {
                    Radio84431.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio84431.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio84431.this.blinkOn = !Radio84431.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and copies it to the seek bar and
     * time text. A position of -1 shows 0:00. It reposts itself only while isPlaying() is true, so
     * it ends on its own after pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Radio84431.this.audioService != null) {
                if (Radio84431.this.seekBar != null) {
                    position = Radio84431.this.audioService.getPosition();
                    if (position != -1) {
                        Radio84431.this.seekBar.setProgress(position);
                        Radio84431.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The seek bar still receives -1 here while the text shows 0:00.
                        Radio84431.this.seekBar.setProgress(position);
                        Radio84431.this.setCurrentTime("0:00");
                    }
                    if (Radio84431.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view, so onStop's
                        // removeCallbacks on the same view cancels it.
                        Radio84431.this.seekBar.postDelayed(Radio84431.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text is updated and the repost goes through the
                // time view instead.
                position = Radio84431.this.audioService.getPosition();
                if (position != -1) {
                    Radio84431.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio84431.this.setCurrentTime("0:00");
                }
                if (Radio84431.this.audioService.isPlaying()) {
                    Radio84431.this.currentTimeView.postDelayed(Radio84431.this.progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts. Each one is ignored unless the service holds
     * this activity's playlist, so another list playing elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio84431.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                    intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name outside PlaybackState, so the STATE extra must
                    // carry exact enum names.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, resets the bar and starts a blinking
                        // 0:00 until playback begins.
                        case Preparing:
                            if (Radio84431.this.audioService != null) {
                                Radio84431.this.setTrackTitle(Radio84431.this.audioService.getNowPlayingText());
                            }
                            Radio84431.this.updatePlayButtons(true);
                            if (Radio84431.this.blinkController != null && Radio84431.this.currentTimeView != null) {
                                Radio84431.this.blinkController.start();
                                Radio84431.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio84431.this.seekBar != null) {
                                Radio84431.this.seekBar.setProgress(0);
                            }
                            Radio84431.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets time and seek bar and shows the play button. The title is
                        // blanked unless it already shows the no-track text, so that message stays
                        // visible.
                        case Stopped:
                            if (Radio84431.this.seekBar == null) {
                                Radio84431.this.seekBar = (SeekBar) Radio84431.this.findViewById(R.id.seekbar);
                            }
                            if (Radio84431.this.seekBar != null) {
                                Radio84431.this.seekBar.setProgress(0);
                            }
                            Radio84431.this.setCurrentTime("0:00");
                            Radio84431.this.updatePlayButtons(false);
                            if (Radio84431.this.blinkController != null && Radio84431.this.currentTimeView != null) {
                                Radio84431.this.blinkController.start();
                                Radio84431.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio84431.this.statusText != null && !Radio84431.this.statusText.equals(Radio84431.this.getString(R.string.no_track))) {
                                Radio84431.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi also restarts the once-a-second progress updates for
                        // this state.
                        case Playing:
                            Radio84431.this.updatePlaybackUi();
                            Radio84431.this.updatePlayButtons(true);
                            if (Radio84431.this.blinkController != null && Radio84431.this.currentTimeView != null) {
                                Radio84431.this.blinkController.start();
                                Radio84431.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused brings back the play button and stops the blink.
                        case Paused:
                            Radio84431.this.updatePlayButtons(false);
                            if (Radio84431.this.blinkController != null) {
                                Radio84431.this.blinkController.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row indicators match the new
                    // state.
                    adapter = Radio84431.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar and text to the given position; the
                    // default 0 covers a missing extra.
                    if (Radio84431.this.seekBar != null) {
                        int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                        Radio84431.this.seekBar.setProgress(position);
                        Radio84431.this.setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    Radio84431.this.setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0)));
                } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Null or empty text becomes the no-track string. Non-empty text is blanked
                    // while the service is stopped, unless the title currently shows the no-track
                    // string.
                    String title = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = Radio84431.this.getString(R.string.no_track);
                    } else if (Radio84431.this.audioService != null && Radio84431.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio84431.this.statusText != null && !Radio84431.this.statusText.equals(Radio84431.this.getString(R.string.no_track))) {
                        title = "";
                    }
                    Radio84431.this.setTrackTitle(title);
                } else if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action) && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED reaches no branch; only ERROR does, and its message replaces
                    // the title when present.
                    String message = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio84431.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service. Loaded and expanded lists both replace
     * this.playlist with the manager's current playlist, force repeat OFF, reapply the stored
     * shuffle mode and pass the list on to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist old;
            if ("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the list the
                // service was last given: the new list is pushed only when the service has none or
                // holds our previous one.
                boolean setAudio = Radio84431.this.audioService != null && (Radio84431.this.audioService.getPlaylist() == null || Radio84431.this.audioService.getPlaylist().isSamePlaylist(Radio84431.this.playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = Radio84431.this.getShuffleMode();
                // A null current playlist leaves everything as it was.
                old = Radio84431_PlaylistManager.getCurrentPlaylist();
                if (old != null) {
                    Radio84431.this.playlist = old;
                    Radio84431.this.playlist.repeatMode = repeat;
                    Radio84431.this.playlist.shuffleMode = shuffle;
                    Radio84431.this.adoptServicePlaylistState(Radio84431.this.playlist);
                    Radio84431.this.updateList();
                    // Loaded lists are saved back at once; expanded ones are not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    Radio84431.this.saveCurrentPlaylist();
                    if (setAudio) {
                        Radio84431.this.audioService.setPlaylist(Radio84431.this.playlist);
                        Radio84431.this.audioService.playerType = 3;
                    }
                    Radio84431.this.updatePlaybackUi();
                    if (Radio84431.this.audioService != null && Radio84431.this.isPlayingThisPlaylist() && Radio84431.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio84431.this.blinkController != null) {
                        Radio84431.this.blinkController.stop();
                    }
                }
            } else if ("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion instead.
                Radio84431.this.expandPlaylist();
            } else if ("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as the loaded case: the test runs against the previous playlist
                // before it is replaced.
                boolean setAudio = Radio84431.this.audioService != null && (Radio84431.this.audioService.getPlaylist() == null || Radio84431.this.audioService.getPlaylist().isSamePlaylist(Radio84431.this.playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = Radio84431.this.getShuffleMode();
                old = Radio84431_PlaylistManager.getCurrentPlaylist();
                if (old != null) {
                    Radio84431.this.playlist = old;
                    Radio84431.this.playlist.repeatMode = repeat;
                    Radio84431.this.playlist.shuffleMode = shuffle;
                    Radio84431.this.adoptServicePlaylistState(Radio84431.this.playlist);
                    Radio84431.this.updateList();
                    if (setAudio) {
                        Radio84431.this.audioService.setPlaylist(Radio84431.this.playlist);
                        Radio84431.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when the manager returned no playlist.
                Radio84431.this.stopRefreshProgress();
            } else if (!"com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING has an effect, stopping the refresh
                // progress; save and load errors are ignored.
                String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio84431.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services through
         * it from the background thread.
         */
        Radio84431 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if (this.radio.playlist == null || this.radio.cacheService == null) {
                AudioCacheService audioCacheService;
                if (this.radio.playlist != null) {
                    audioCacheService = this.radio.cacheService;
                }
                return new Boolean(false);
            }
            // Both policies are read once per run and apply to every row.
            boolean cacheEnabled = CachePolicy.isEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
            int count;
            // With the audio service present the loop also marks which item is playing; without it
            // only cached flags and files are reconciled.
            if (this.radio.audioService != null) {
                // sameList is false when the service holds another list; current is then an empty
                // item, so no row matches it.
                boolean sameList = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem current = sameList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                count = this.radio.playlist.size();
                CacheItem cache;
                // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = this.radio.playlist.getItem(index);
                    if (item != null) {
                        String url = item.uri;
                        boolean sameCurrent = item.isSameAs(current);
                        if (this.radio.cacheService.isTracked(url)) {
                            cache = this.radio.cacheService.getCacheItem(url);
                            // A cached entry whose file is gone, or any cached entry while caching
                            // is off, loses its cached flag.
                            if (cache.cached) {
                                if (!(cacheEnabled && this.radio.cachedFileExists(cache.fileName))) {
                                    this.radio.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry not yet flagged becomes cached when its file
                                // exists and caching is on; otherwise it falls back to NONE.
                                // Either way the list needs redrawing.
                                if (cacheEnabled && this.radio.cachedFileExists(cache.fileName)) {
                                    this.radio.cacheService.setCached(url, true);
                                } else {
                                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cache.state;
                            // With auto-download on, QUEUED items that are downloadable and not
                            // live streams are handed to the download queue.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.radio.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameCurrent)) {
                                // A PLAYING or STREAMING mark on any row but the service's current
                                // item is stale and becomes STOPPED. Example: after the service
                                // moves from row 1 to row 2, row 1 turns STOPPED here and row 2 is
                                // marked below.
                                this.radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no change when stopped.
                        if (sameList && sameCurrent) {
                            CacheItem.CacheState playState;
                            if (this.radio.audioService.isPlaying()) {
                                playState = this.radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.radio.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            this.radio.cacheService.setStatus(url, playState);
                            changed = true;
                        }
                    }
                }
                return new Boolean(changed);
            }
            // Pass without the audio service: the same cached-flag rules as above, leaving play
            // states untouched.
            count = this.radio.playlist.size();
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem item = this.radio.playlist.getItem(index);
                if (item != null) {
                    String url = item.uri;
                    if (this.radio.cacheService.isTracked(url)) {
                        CacheItem cache = this.radio.cacheService.getCacheItem(url);
                        if (cache.cached) {
                            if (cacheEnabled && this.radio.cachedFileExists(cache.fileName)) {
                                continue;
                            }
                            this.radio.cacheService.setCached(url, false);
                        } else {
                            if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && this.radio.cachedFileExists(cache.fileName)) {
                                this.radio.cacheService.setCached(url, true);
                            } else {
                                this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only when one of the branches above changed the entry.
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the run changed something and
            // was not cancelled.
            Boolean resultObj = (Boolean) result;
            if (!isCancelled() && resultObj.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapterObj = this.radio.recyclerView.getAdapter();
                if (adapterObj != null) {
                    adapterObj.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise checks that a file
     * exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Carries the service's current index and playback state onto a newly loaded playlist, then
     * gives that playlist to the service. When the service holds a different playlist it returns
     * early and leaves the service as it was.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist other = this.audioService.getPlaylist();
            if (other != null) {
                Playlist.ensureLoaded();
                // If the service's list equals this.playlist the index search is skipped, but the
                // playback state is still copied below.
                if (!other.isEqualTo(this.playlist)) {
                    if (!other.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: a current uri found at row 4 gives
                    // index 4.
                    int index = other.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(other.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the rows show the live playback
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Builds share text for one item: the title with a bracketed detail list, then the uri for
     * remote items, formatted into the listening_to string. Example: title Song, no artist, album
     * Best, year 1999 gives Song (Best, 1999), followed by a space and the uri if remote. With no
     * title the uri alone is used; with neither, an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs setRingtone once external storage write permission is granted, otherwise starts the
     * request. The menu type doubles as the request code, which onRequestPermissionsResult maps
     * back. Menu types 1, 2 and 3 become platform ringtone types 1, 2 and 4: ringtone,
     * notification and alarm.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // Stored first so the dialog handlers and the permission callback can finish the request
        // later.
        this.pendingType = ringtoneType;
        this.pendingIndex = index;
        // 0 is the platform's granted result.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, a dialog explains first; OK (-1) sends the request, while
            // cancel (-2), any other button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio84431.this.pendingType = -1;
                                Radio84431.this.pendingIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio84431.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio84431.this.pendingType);
                                return;
                            default:
                                Radio84431.this.pendingType = -1;
                                Radio84431.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio84431.this.pendingType = -1;
                        Radio84431.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly; pending values stay set for the
            // result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct call, since no callback will need them.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * The playlist is handed to the manager as its current playlist before the service starts, so
     * the save writes this instance to the fixed JSON file.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.SAVE",
                null, this, Radio84431_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84431_playlist.json");
        Radio84431_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAgeMillis is passed through unchanged:
     * callers use one day (86400000 ms), or 0 while onCreate restores track information.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.LOAD",
                null, this, Radio84431_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84431_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: an empty playlist carrying path, modes and owner class becomes the
     * manager's current one, and the track resource arrays are sent for the service to fill it and
     * then save it. PLAYLIST_EXPANDED or ERROR returns to PlaylistManagerReceiver, which stops the
     * refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84431.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84431/radio_playlist_432172_432666_84431";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat is always OFF for a fresh list, as in the receiver.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio84431_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84431_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84431_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84431_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84431_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84431_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Result callback of every track-info fetch. It clears the task and pending item, then on the
     * handler's thread removes the progress dialog 3, fills the info fields and shows the info
     * dialog 2, whose onPrepareDialog displays each non-empty field.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String text;
                    Radio84431.this.removeDialog(3);
                    // No info, or the shared empty info, shows only the item title and leaves the
                    // statistics text empty, which hides that section.
                    if (info == null || info == TrackInfo2.empty()) {
                        Radio84431.this.trackInfoTitle = item.title;
                        text = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            Radio84431.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio84431.this.trackInfoTitle = item.title;
                        }
                        // Statistics lines: online or offline by status (non-zero is online),
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        text = (new StringBuilder()).append(Radio84431.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator).append(Radio84431.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(separator).append(Radio84431.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(separator).append(Radio84431.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(separator).append(Radio84431.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    Radio84431.this.trackInfoShoutcast = text;
                    // Artist, album and year are blanked, so those sections stay hidden for these
                    // results.
                    Radio84431.this.trackInfoArtist = "";
                    Radio84431.this.trackInfoAlbum = "";
                    Radio84431.this.trackInfoYear = "";
                    Radio84431.this.trackInfoDescription = item.description;
                    // A new result opens the dialog scrolled to the top.
                    Radio84431.this.trackInfoScrollY = 0;
                    Radio84431.this.showingTrackInfo = true;
                    Radio84431.this.showDialog(2);
                    Radio84431.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist when present, and stores it
     * under PLAYLIST_MODE, which getShuffleMode reads first. A non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through its setter rather than a playlist field, then this
     * playlist, and is stored under REPEAT_MODE. A non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows pause and hides play while playing, the reverse otherwise. The playing flag counts
     * only when the service holds this playlist, so another list playing leaves the play button
     * showing. Buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Asks before opening the system screen that grants permission to modify system settings,
     * which setting a ringtone needs. OK opens it for this package with request code 50, and
     * onActivityResult resumes the pending request; cancel or dismissal clears it.
     */
    private void showWriteSettingsDialog(int ringtoneType, int index) {
        this.pendingType = ringtoneType;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio84431.this.pendingType = -1;
                        Radio84431.this.pendingIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        Radio84431.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio84431.this.pendingType = -1;
                        Radio84431.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio84431.this.pendingType = -1;
                Radio84431.this.pendingIndex = -1;
            }
        });
    }

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts. -1 means no colour was
     * supplied: the toolbar theme's text colour is used, or themeColor stays as it was when no
     * theme is found. accentColor is derived from the same theme but not applied to these views.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }
        this.accentColor = this.themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(this.themeColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // -1 means no swatch colour and leaves the controls background alone; the text colour
        // still goes to applyTheme, which treats -1 as derive from the theme.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(vibrantTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Hands the item at index to SetRingtoneService with the playlist folder and ringtone type 1,
     * 2 or 4. It refuses with a toast when external storage is not mounted, the playlist or item
     * is missing, the item is a live stream, or a phone ringtone is asked for without telephony.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || ringtoneType != 1) {
                        // Notification and alarm sounds do not need telephony; only type 1 does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist cursor, gives the playlist to the service and sends a play command
     * carrying the index. The adapter lookup checks the index yields an item, so recyclerView must
     * already exist. Nothing happens without a bound service or a valid item.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // when this view is null, write the new now-playing text.
            this.trackTitleView = null;
            // If not bound yet, binds with the same intent and the auto-create flag (1);
            // onServiceConnected refreshes the controls when the bind completes.
            if (!this.audioBound) {
                this.audioBinding = true;
                bindService(intent, this.audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText records the text even when the view is missing, so it survives recreation.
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
     * Accepts only the platform ringtone types 1, 2 and 4; any other value throws.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = Radio84431.getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The action is the group id and the row position the item id, so onContextItemSelected
        // reads the position back from getItemId. Track info needs a real item, and the ringtone
        // entry also needs telephony. An invalid position leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, (int) R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, (int) R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, (int) R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, (int) R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, (int) R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set when the menu was built. Item id -1 and unknown groups go
        // to the superclass; each handled group returns true even when its checks fail.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Without write-settings access the settings dialog comes first; the permission
                // flow then resumes from onActivityResult.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        break;
                    }
                    showWriteSettingsDialog(1, position);
                    break;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        break;
                    }
                    showWriteSettingsDialog(2, position);
                    break;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        break;
                    }
                    showWriteSettingsDialog(3, position);
                    break;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    // The share text comes from getListeningText; the station name is used when
                    // that is empty.
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String shareText = getListeningText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audio_item = this.playlist.getItem(position);
                    if (audio_item != null) {
                        audio_item.type.isLiveStream();
                        // The item is kept for onPrepareDialog(3), which starts the fetch when the
                        // progress dialog is shown.
                        this.trackItem = audio_item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download then play: a pending play intent for this row, carrying playlist id,
            // manager action prefix, title and a pending load of the playlist file, is passed with
            // the download to the cache service, or in a DOWNLOAD command when it is not bound.
            // Each PendingIntent gets its own RequestCodes.next() value so they do not replace
            // each other.
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84431_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio84431_PlaylistManager.createLoadIntent(this, "Radio84431_playlist.json");
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            String eventName = Radio84431.getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Queues a download without playing; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no command fallback here.
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.uri);
                        break;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(position);
                String eventName = Radio84431.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current item on this same
            // playlist.
            case 16:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from the beginning: for the playing row both the service position and the
            // cached progress are reset, for another row only the cached progress. The list is
            // redrawn after either.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed = false;
                    boolean matched = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (matched) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE command when it
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns consumed or the superclass result. The shuffle entries set consumed false after
        // acting, so the superclass also sees them; repeat entries pass through only when there is
        // no playlist.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position, then re-expands the playlist from resources.
                savePosition();
                expandPlaylist();
                String eventName = Radio84431.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no-track string, plus
                // the current uri for remote items; otherwise the playlist's current item; finally
                // the station name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackName});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = getListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later, then scrolls to the
     * row saved by savePosition. With the service bound it also consumes pending auto-play using
     * the no-interrupt rule of onServiceConnected, here applied to autoPlayFirst too.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio84431));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the shared file returned
            // by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean setAudio;
                if (this.autoPlayTrack >= 0) {
                    setAudio = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !setAudio)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                } else if (this.autoPlayFirst) {
                    setAudio = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !setAudio)) {
                        playTrack(0);
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Shared file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves shuffle mode: the stored value first, then this playlist's, then the service's,
     * else SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's playback state and current index.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The common test behind most UI updates: true only when the bound service holds a playlist
     * that isSamePlaylist with ours.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for this, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is the platform's none; a missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startDelayed = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startDelayed = false;
        }
        this.startProgressWhenReady = startDelayed;
    }

    /**
     * Collapses the item and forgets any remembered request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs title, time, progress updates and buttons from the service, only while it holds this
     * playlist. The title is set only when trackTitleView is null.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps a single updater chain; repeated calls would
                    // otherwise stack several one-second loops.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause sets it false.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the info-dialog state, refresh flags and title under keys that onCreate reads
        // back, so key names must stay in step. The scroll position is taken from the live dialog
        // only while it shows.
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless bound or binding, registers three
        // local receivers, and refreshes the controls. Each step is skipped if already done, and
        // onStop undoes all of them.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // audioBinding blocks a second bind while the first is pending.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio84431.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // May change nothing yet: the bind completes later and onServiceConnected calls this
        // again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to an expandable list, the manager's last status decides: EXPANDED
        // re-expands, SAVED reloads the file with a one-day limit, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so updateList can restore it.
        savePosition();
        this.retaining = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while a save is already running.
        if (this.playlistExpandable && !Radio84431_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Dropping cached views forces fresh lookups after restart; a null trackTitleView also
        // lets updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, pins share as always shown (2) or removes it, and keeps refresh only
        // when needRefreshAction. A refresh requested before the menu existed starts here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon((int) R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84431_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle((int) R.string.Radio84431_activity_title);
        // Inflates the radio controls into the stub; when inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // playTrack and the receivers call getAdapter on this view directly, so the layout must
        // contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoFound = false;
        // Restores what onSaveInstanceState wrote; trackInfoFound records a fetch that was still
        // in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackItem != null) {
                trackInfoFound = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks to start that row once playlist and service are ready; -1 means
            // none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading, no new request is sent: flags are set only on a fresh
        // start, and progress shows if it is expanding. Otherwise an expandable list is loaded
        // (age 0 while track info is restored, else one day), and a fixed list is built from the
        // resource arrays and shown at once.
        if (Radio84431_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84431_track_types, R.array.Radio84431_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio84431_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84431_track_types, R.array.Radio84431_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoFound ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84431/radio_playlist_432172_432666_84431";
                expander = expander.addTracks(this, R.array.Radio84431_track_files, R.array.Radio84431_track_titles, R.array.Radio84431_track_descriptions, R.array.Radio84431_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                updateList();
            }
        }
        // 3 is the platform's music stream, so the volume keys adjust playback volume.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch before the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Play sends the playlist's current index, or 0 without a playlist. Previous and next go
        // through the service when it holds this playlist; otherwise only the local cursor moves
        // and the list is redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
        // OFF, each with a toast.
        if (v != null) {
            String eventName;
            String activityTitle;
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName = Radio84431.getEventName();
                    activityTitle = getActivityTitleForAnalytics();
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu types 1 to 3; a grant (0) sets ringtone type 1, 2 or 4 for
        // the stored index. Pending values are cleared in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen: with access granted the stored
        // request re-enters the storage permission flow, without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingIndex == -1)) {
                    setRingtoneWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track information, dialog 3 the progress shown while it is fetched.
        // Cancelling dialog 3 cancels the running fetch and removes the dialog.
        switch (id) {
            case 2:
                // Kept in infoView so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle((int) R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio84431.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio84431.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio84431.this.trackInfoTask != null) {
                            Radio84431.this.trackInfoTask.cancel(true);
                            Radio84431.this.trackInfoTask = null;
                            Radio84431.this.trackItem = null;
                            Radio84431.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog is shown only when its text is non-empty. Otherwise its
        // heading, divider and text are all hidden.
        if (id == 2) {
            // Filled only while showingTrackInfo is set; a missing title shows the no-title text.
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied after layout by posting to the scroll
                        // view, and only when a description is shown; the method returns right
                        // after.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio84431.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackItem. Live streams use a remote query unless
            // their uri equals lastBadHtml, which shows empty information at once. Assets are read
            // through file descriptors, and anything else uses a stream metadata task. Each path
            // ends in showTrackInfo.
            final AudioItem track = this.trackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        this.trackItem = track;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(String badUri, TrackInfo2 info) {
                                Radio84431.this.showTrackInfo(track, info);
                            }
                        });
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.trackItem = track;
                TrackInfoTask.Listener onDone = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(String badUri, TrackInfo2 info) {
                        Radio84431.this.showTrackInfo(track, info);
                    }
                };
                if (track.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(onDone);
                    this.trackInfoTask = metadataTask;
                    try {
                        String url = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder music with
                        // uri a.mp3 gives music/a.mp3, while a null or empty folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the pending fetch is cleared and the
                        // dialog is removed through the handler, after the current showDialog call
                        // has returned.
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio84431.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(onDone);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed through the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio84431.this.removeDialog(3);
                    }
                });
            }
        }
    }
}
