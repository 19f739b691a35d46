/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved through the
 * Radio84444_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver and
 * flow through arrangePlaylist and refreshList. onStart binds the audio service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so UI updates from
 * AudioServiceReceiver arrive only between those two calls. Row context menus share a track, fetch
 * its metadata into a dialog through background tasks, or hand it to SetRingtoneService once
 * write-settings and storage access are granted.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the AudioListAdapter rows, so taps on the list arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Radio84444 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for the showDialog path: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked set-as request.
     */
    private static final int REQUEST_EDIT_SETTINGS = 50;
    /**
     * Written into audioService.playerType and into intent extras every time this activity hands
     * its playlist to the service, so the service's player type matches this screen after each
     * handoff.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName and setTrackAs work with these three values only; getSoundTypeName throws
     * IllegalArgumentException for any other.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one reachability checker;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
    /**
     * -1 marks a station not yet chosen; onCreate replaces it with StationNames.getDefaultIndex,
     * and both share actions use it for the fallback station name when no track text can be built.
     */
    int stationId = -1;

    /**
     * Set true when the activity retains a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown in the recycler; it may be swapped for a freshly loaded or expanded playlist,
     * or for the service's own instance when both describe the same playlist, so the current index
     * and playback state are shared.
     */
    private Playlist playlist;

    /**
     * The refresh action found in onCreateOptionsMenu; null until the menu exists and whenever the
     * refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is available; it survives recreation through the saved instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh action stays in the options menu; onCreate derives it from
     * whether the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * All receivers go through this manager, so they only see broadcasts sent inside the app
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index requested by the launching intent, -1 for none; reset to -1 once acted on, so
     * autoplay is attempted at most once per request.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service state filled in by cacheServiceConnection; cacheBound and cacheCallback are
     * cleared again when that service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Listeners cacheCallback;

    /**
     * A set-as request parked while a permission dialog or the settings screen is up; -1 in either
     * field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Swatch colour from the toolbar, painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Starting control colour, kept until applyColors assigns one from the theme or the toolbar
     * swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop; serviceBinding
     * marks a bind that has been requested, so onStart does not issue a second bindService while
     * one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Reference to the bound service; it is cleared in onDestroy but not on unbind or disconnect,
     * so after onStop it may still point at the earlier binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flipped by each blink tick; its current value decides the visibility applied before it is
     * flipped.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, and used to move track-info results and
     * dialog removal back onto that thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private String statusText;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily, so a tick before the first lookup does nothing; each
            // tick applies the flag and then inverts it, so successive ticks alternate visible and
            // invisible.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time, the title and the play/pause buttons from the service, but only
     * when a service reference exists and it holds this screen's playlist; otherwise the UI is
     * left as it is.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isCurrentPlaylistPlaying())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is pulled from the service only when no title view is cached; playTrack
            // and onStop drop the cached view, so the next call fetches the title again.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // getPosition gives the playback position, or -1 when there is none, which is shown as
            // 0:00.
            int duration = audioService.getPosition();

            String nowPlaying;
            if (duration != -1)
                nowPlaying = TimeFormatter.format(duration);
            else
                nowPlaying = "0:00";

            setTimeText(nowPlaying);

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single pending tick on the label, so repeated
                // calls do not stack several one-second loops there.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        // Runs even without a current track, so the buttons still reflect the service's playing
        // flag.
        updateControls(audioService.isPlaying());
    }

    /**
     * Most UI updates are gated on this, so a service playing some other playlist does not change
     * this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;

        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistsEqual;
    }

    /**
     * Swaps play and pause: when both buttons are found exactly one of them is visible, and pause
     * shows only while the service plays this playlist.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        // Buttons may be missing when the controls stub failed to inflate, so every use is
        // null-checked.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
     * the Stopped and now-playing handlers compare it against the no_track string.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    private void setTimeText(String nowPlaying) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(nowPlaying);
        }
    }

    /**
     * One-second progress tick: updates the seek bar and time label from the service position,
     * then reposts itself only while the service is playing, so the chain ends by itself after a
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the runnable posts on it; without one the time label serves as
                // the posting view.
                if (seekBar != null) {
                    int duration = audioService.getPosition();

                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int duration = audioService.getPosition();

                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses joined
     * by commas, then the uri for remote items, all passed into the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        if (item == null) {
            String stationName = "";
            return getString(R.string.listening_to, stationName);
        }

        String stationName = "";

        if (item != null) {

            stationName = item.title;
            // An item without a title falls back to its uri alone, and then skips both the
            // metadata and the remote uri suffix.
            if ((stationName == null || stationName.length() == 0)) {
                if (item.uri != null && item.uri.length() > 0) {
                    stationName = item.uri;
                } else {
                    stationName = "";
                }
            } else {
                String artist = item.artist;
                String release = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasRelease = (release != null && release.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked example: title "Talk", artist "Band", no album, year "1999" gives "Talk
                // (Band, 1999)"; with only an album "Live" it gives "Talk (Live)"; with no
                // metadata at all the parentheses are left out.
                if (hasArtist || hasRelease || hasYear) {
                    stationName += " (";
                    if (hasArtist) {
                        stationName += artist;
                        if (hasRelease) {
                            stationName += ", " + release;
                        }
                        if (hasYear) {
                            stationName += ", " + year;
                        }
                    } else if (hasRelease) {
                        stationName += release;
                        if (hasYear) {
                            stationName += ", " + year;
                        }
                    } else if (hasYear) {
                        stationName += year;
                    }

                    stationName += ")";
                }

                // Remote items get a space and their uri appended, so the shared text carries the
                // stream address.
                if (item.isRemote()) {
                    if (stationName.length() > 0)
                        stationName += " ";
                    stationName += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, stationName);
    }

    /**
     * Below API 23 the write-settings permission has no runtime check, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection for AudioService: on connect it syncs the UI, restarts the pause blink,
     * reconciles the playlist with the service's and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            /*
             * When the service is bound, a reference is sent via this mechanism and
             * retrieved from the ServiceBinder.
             */
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // A paused session resumes blinking when the activity reattaches, because the
            // STATE_CHANGED broadcast that would start it can arrive while the receivers are
            // unregistered.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks takes this playlist, tagged with the radio player
                // type and with autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and state, and points the
                    // adapter at it; a different non-empty playlist in the service is left
                    // untouched.
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay fires only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused here is not restarted; the request is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending) {
                    playTrack(0);

                    playlistRefreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it selects the shared cache file and asks the
     * service to load this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            /*
             * When the service is bound, a reference is sent via this mechanism and
             * retrieved from the ServiceBinder.
             */
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio84444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnect drops the callback along with the bound flag.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Receives AudioService broadcasts; every broadcast is ignored while the service plays some
     * other playlist, so this screen only mirrors its own playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for a missing or unknown name.
                String stateName = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing: the time label is forced visible after stopping the blink, because
                    // the blink may have left it hidden.
                    case Playing: {
                        updateNowPlaying();

                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused: shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updateControls(false);
                        if (blinkController != null)
                            blinkController.start();

                        break;
                    }
                    // Stopped: resets progress and time, stops blinking and blanks the title
                    // unless it already shows the no_track message, which stays visible.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updateControls(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing: the title comes from the service, the pause button is shown while
                    // the track prepares, and progress restarts from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                }

                // Every state change redraws the rows, since a row's appearance can depend on
                // playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED: the seek position extra defaults to 0 and is formatted the
                // same way with or without a seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                }
                else {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));

                }
            } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped blanks the title unless the no_track message is showing,
                // matching what the Stopped handler does.
                String nowPlaying = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                // ERROR: the message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records for every playlist track with the
     * files on disk and with the service's playback state; the Boolean result tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio84444 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * @return Boolean
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (playlist != null && audioCacheService != null) {
                boolean policyEnabled = CachePolicy.isEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                // With the audio service present the pass also corrects playing and paused
                // markers; without it only file state is reconciled.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another playlist, an empty placeholder item stands in
                    // for the current track.
                    if (samePlaylist)
                        currentTrack = audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();
                    int playlistSize = playlist.size();

                    // isCancelled is checked on every item, so cancel(true) from onStop ends the
                    // pass between tracks.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String path = item.uri;
                        boolean currentTrackEqual = item.isSameAs(currentTrack);

                        // Only URIs the cache service already tracks are reconciled by this block.
                        if (audioCacheService.isTracked(path)) {
                            CacheItem cachedItem = audioCacheService.getCacheItem(path);
                            if (cachedItem.cached) {
                                // A file counts as present only when the cache policy is enabled,
                                // the record has a non-empty file name and that file exists, so
                                // with the policy disabled every cached entry counts as missing.
                                boolean exists = policyEnabled && audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                        && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                // A record marked cached whose file is gone is unmarked.
                                if (!exists) {
                                    audioCacheService.setCached(path, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet flagged as cached is flagged when
                                // its file exists and reset to NONE otherwise; both outcomes count
                                // as a change.
                                boolean exists = policyEnabled && audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                        && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                if (exists)
                                    audioCacheService.setCached(path, true);
                                else
                                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cachedItem.state;
                            // Queued records start downloading only with auto-download on, and
                            // only for downloadable items that are not live streams.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.enqueueDownload(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming that is not the
                                // service's current item is set to STOPPED.
                                if (!samePlaylist || !currentTrackEqual) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Restore this active state.
                        if (samePlaylist && currentTrackEqual) {
                            // The service's current item gets STREAMING or PLAYING according to
                            // isStreaming, or PAUSED when paused, whether or not its uri was
                            // tracked; a stopped current item is left alone by this block.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }

                    }
                } else {
                    int playlistSize = playlist.size();

                    // Without the audio service, continue skips records that need no update, so
                    // changed is set only when a record is really rewritten.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String path = item.uri;

                        if (audioCacheService.isTracked(path)) {
                            CacheItem cachedItem = audioCacheService.getCacheItem(path);

                            if (cachedItem.cached) {
                                boolean exists = policyEnabled && audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                        && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                if (exists)
                                    continue;

                                audioCacheService.setCached(path, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED are left alone.
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                boolean exists = policyEnabled && audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                        && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                if (exists) {
                                    audioCacheService.setCached(path, true);
                                }
                                else
                                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed because the task is declared without type parameters.
            return new Boolean(changed);
        }

        /**
         * @param result Boolean
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged pass leaves the list as it is.
            if (!isCancelled() && changed) {
                if (changed && recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

        }
    }
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; handles the responses of the playlist
     * manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or already plays this one; only then is
                // the new playlist pushed to it again below.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode is read before the field is replaced, so the loaded playlist
                // inherits the shuffle mode of the playlist it replaces, while repeat is reset to
                // OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands results over through a static slot rather than through the
                // intent.
                Playlist loadedPlaylist = Radio84444_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // arrangePlaylist runs after the field is assigned, so its comparison against
                    // the field sees the new playlist; refreshList then redraws and savePlaylist
                    // writes it back through the manager.
                    arrangePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlaying();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: rebuild it from the resource arrays through the manager.
                expandPlaylist();
            }
            else if ("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED but without an explicit save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio84444_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    arrangePlaylist(playlist);

                    refreshList();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                }
                // The refresh progress stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            }
            else if ("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure stops the refresh progress; load and save failures,
                // and an error without a status, change nothing.
                String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the status string names no constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wires the controls, restores saved state and picks how the playlist is obtained; binding and
     * receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio84444_activity_title);

        // The stub in the shared layout is replaced by the radio controls; setInflatedId(-1)
        // passes View.NO_ID, so the inflated layout keeps its own id, and a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is dereferenced here without a null
        // check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Initialization to run only the first time
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Set when the saved state carried an item whose metadata fetch was still in progress.
        boolean waitingForInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog fields saved in onSaveInstanceState, under the same
            // keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                waitingForInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is reapplied at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-menu flags, so progress requested before recreation comes back
            // once the menu is built.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // -1 when the launching intent did not ask for a track.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives later through PlaylistManagerReceiver.
        boolean expanding = Radio84444_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio84444_track_types, R.array.Radio84444_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Expandable playlists load the saved JSON file with a maximum age of one day
                // (24*60*60000 = 86,400,000 ms), or 0 while the track-info dialog is showing or
                // its data is being fetched.
                startLoadPlaylist(showingTrackInfo || waitingForInfo ? 0 : 24*60*60000);
            }
            else {
                // Fixed playlists are built synchronously from the four resource arrays and shown
                // immediately, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84444/radio_playlist_432172_432666_84444";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio84444_track_files,
                        R.array.Radio84444_track_titles, R.array.Radio84444_track_descriptions, R.array.Radio84444_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                Playlist newPlaylist = resourceExpander.build();

                playlist = newPlaylist;
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio84444_track_types, R.array.Radio84444_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            boolean isExpanding = Radio84444_PlaylistManager.isExpanding(this);
            // Only an expansion shows progress; a load in flight does not.
            if (isExpanding)
                startRefreshProgress();
        }

        /*
         * Volume buttons will affect the appropriate audio stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout area reserved for it.
        AdLoader.load(this, adViewLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation captured at creation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the control colour from the toolbar theme.
        applyColors(-1);
	}

    /**
     * Binds the audio service and registers the receivers; each step is guarded, so a repeated
     * onStart without an onStop in between does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop finds the service bound and clears it, so a bind
        // already in flight is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and the player type
            // extra travel in the bind intent.
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each
        // start/stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio84444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

	    // audioService survives onStop, so this can refresh from the previous reference before the
	    // new connection arrives.
	    updateNowPlaying();
    }

    /**
     * Saves, cancels, unbinds and unregisters, the reverse of onStart, and drops cached views so
     * they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Radio84444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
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

        // Removes pending progress ticks from both possible posting views so no tick runs while
        // stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping the title view makes updateNowPlaying fetch the title from the service after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred request.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled, and its item dropped, before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text colour is passed to
     * applyColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyColors(swatchTextRgb);
    }

    /**
     * A control colour of -1 means derive it: the toolbar theme's text colour is used, or the
     * previous colour kept when the theme attribute is absent; the result tints the play, pause
     * and stop icons with SRC_IN, which keeps each icon's shape and replaces its colour, and
     * colours the title and time text.
     */
    private void applyColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = controlColor;
            }
        }
        else
            this.controlColor = controlColor;

        // controlTint starts as the control colour and becomes the theme accent colour when a
        // toolbar theme exists.
        this.controlTint = this.controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.controlColor);
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a row's long-press menu: the row index travels as the item id and the action as the
	 * group id (FIRST ringtone, +1 notification, +2 alarm, +3 share, +5 track info), which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null)
            return;

        // An invalid index adds nothing at all.
        if (!playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);
        // A missing item gets a generic header and no track-info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(Menu.FIRST, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(Menu.FIRST + 1, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(Menu.FIRST + 2, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(Menu.FIRST + 3, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
     }

    /**
     * Decodes menu choices from the group id (the action) and the item id (the row index).
     */
    @Override
     public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // INVALID_POSITION (-1) means the item did not come from a playlist row, so the base class
        // handles it.
        if (itemIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.FIRST:
            case Menu.FIRST + 1:
            case Menu.FIRST + 2:
            {
                // The allowed flag is checked again, since it gates the action as well as the
                // entry.
                boolean allowed;
                if (item.getGroupId() == Menu.FIRST)
                    allowed = ringtoneAllowed;
                else if (item.getGroupId() == Menu.FIRST + 1)
                    allowed = notificationAllowed;
                else
                    allowed = alarmAllowed;
                if (!allowed)
                    break;

                // With write-settings access the request goes on to the storage permission step;
                // otherwise the user is first sent to the system settings screen and
                // onActivityResult resumes the request.
                if (canWriteSettings()) {
                    requestSetAs(item.getGroupId(), itemIndex);
                    return true;
                }

                requestWriteSettings(item.getGroupId(), itemIndex);

                return true;
            }

            case Menu.FIRST + 3: {
                if (!shareAllowed)
                    break;

                // Share text comes from formatNowPlaying; an empty result falls back to the
                // station name.
                String nowPlaying = "";
                Intent i = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        nowPlaying = formatNowPlaying(audioItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

                        // ACTION_SEND with plain text, started directly without a chooser.
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (i != null) {
                    startActivity(i);
                    return true;
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog starts the metadata
            // fetch for trackInfoItem, and the result is true even when nothing was shown.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download followed by playback: a PLAY PendingIntent for AudioService is built and
            // passed along with the uri to the cache service's download; only downloadable items
            // that are not live streams qualify.
            case 11: {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                PendingIntent pendingIntent = null;

                {
                    // Two separate codes from RequestCodes.next keep the play and load
                    // PendingIntents from matching each other, since PendingIntents with equal
                    // intents and the same request code are shared.
                    int nextRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (currentPlaylist != null)
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84444_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", trackTitle);

                    // A nested PendingIntent for a load of the saved playlist JSON file travels
                    // inside the play intent.
                    Intent loadIntent = Radio84444_PlaylistManager.createLoadIntent(this, "Radio84444_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    pendingIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                }

                if (pendingIntent != null) {
                    // Without a bound cache service the same download is requested by starting the
                    // service with the DOWNLOAD action and the autoplay extras.
                    if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    else {
                        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            // Plain download: queued on the bound cache service, or requested through a DOWNLOAD
            // intent with autoplay off.
            case 12:    // download
                if (playlist == null)
                    break;
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        break;

                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else {
                        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            // Cancelling needs the bound cache service; without it the choice falls through to the
            // final return.
            case 13:    // cancel download
                if (playlist == null || audioCacheService == null)
                    break;
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }

            // Play and replay both start the row through playTrack.
            case 14:    // play
            case 15:    // replay
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing; group 16 sends the pause action, 17 the stop action.
            case 16:    // pause
            case 17:    // stop
            {
                if (audioService == null || playlist == null)
                    break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemIndex))
                    break;
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
                Intent intent = item.getGroupId() == 16 ? new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) :
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            // Clear progress: for the service's current row the live position is reset too; in
            // either case the stored progress for the uri is set to 0 when the cache service is
            // bound, and the rows are redrawn.
            case 18:    // clear progress
            {
                if (audioService == null || playlist == null)
                    break;

                boolean refresh = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);

                    refresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                return true;
            }

            // Delete from cache, directly on the bound service or through a DELETE intent.
            case 19:    // delete from cache
            {
                if (playlist == null)
                    break;
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem == null) {
                        break;
                    }

                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    else {
                        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every break lands here and returns true, so a disallowed or impossible request is still
        // consumed rather than passed to the base class.
        return true;
    }

    /**
     * Title reported for analytics: the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84444_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
	    return "Radio";
	}

	/**
	 * Lower-cases the class label and appends a suffix: "Radio" becomes "radio_event".
	 */
	private static String getEventName() {
        String className = "Radio";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/*
	 * Performs a start load request to the PlaylistManager service.  The service returns a
     * broadcast response.
	 */
	private void startLoadPlaylist(long maxAgeMs) {
        // PlaylistManagerReceiver treats PLAYLIST_LOADED as success and PLAYLIST_NOT_LOADED as the
        // cue to rebuild through expandPlaylist.
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84444.PlaylistManager.action.LOAD", null, this, Radio84444_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84444_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

	/*
	 * Performs an expand request to the PlaylistManager service.  The service returns a
     * broadcast response.
	 */
    private void expandPlaylist() {
        // A playlist built from the expander's settings alone is placed in the manager's static
        // slot before the resource ids are sent, and the request asks the manager to save once
        // expansion is done; refresh progress starts at once and PLAYLIST_EXPANDED or an expansion
        // ERROR stops it.
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84444.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio84444_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84444/radio_playlist_432172_432666_84444";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio84444_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84444_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84444_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84444_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84444_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84444_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /*
     * Performs a save request to the PlaylistManager service.
     */
    private void savePlaylist() {
        // The playlist is not put in the intent; it is placed in the manager's static slot first,
        // so setLoadedPlaylist must run before startService.
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84444.PlaylistManager.action.SAVE", null, this, Radio84444_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84444_playlist.json");
        Radio84444_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track and playback
     * state when it matches the playlist the service is already playing.
     */
    private void arrangePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service reference or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; when they are equal the index work is skipped.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing an unrelated playlist keeps it, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise searches the new list by item and then by uri. Example:
                    // index 3 no longer holds the current item, which sits at 5 in the new list,
                    // so the index becomes 5; if it is not found, -1 fails isValidIndex and the
                    // new playlist's own index stays.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new playlist so the rows draw it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * This method causes the playlist section at the top of the activity layout to be updated to represent the
     * current playlist.
     */
	private void refreshList() {
	    // Creates the adapter on the first call and afterwards only swaps its playlist, then
	    // restores the saved scroll and handles any pending autoplay.
	    if (recycler == null)
	    	return;

        if (recycler.getAdapter() == null) {
		    recycler.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio84444));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Now scroll to where we last were
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll index saved by saveListPosition; 0 when none was saved.
            int scroll = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scroll);
        }

	    if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this plays when the service is stopped, or
                    // paused while holding another playlist, the same rule as in
                    // onServiceConnected.
                    if (audioService.isStopped() || (audioService.isPaused()) && !playing)
                        playTrack(autoPlayTrack);

                // autoPlayTrack is consumed even when no playback started.
                autoPlayTrack = -1;
            }
            else if (playlistRefreshPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !playing)
                    playTrack(0);
            }
            else
                return;
            // Reached only after the autoplay or refresh branch; with nothing pending the method
            // has already returned.
            playlistRefreshPending = false;
        }

    }

    /**
     * Builds the options menu: share is pinned to the toolbar or removed, and the refresh action
     * is kept only when needRefreshAction is set, starting any progress requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        // onCreate decides needRefreshAction before the menu is built, so an expansion in flight
        // shows its progress as soon as the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adViewLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and the playlist state to the activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        // Position of the first fully visible row; -1 when none is fully visible, which is saved
        // as 0.
        int scroll = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scroll == -1)
            scroll = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scroll);

                // The playback state name and current index are saved only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before onPause returns.
                editor.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause stores the scroll before the activity can be stopped or killed.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Keys mirror the reads in onCreate; changing one side without the other loses that piece of
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch in progress is saved; onCreate treats its presence as a pending metadata
        // request.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it is showing; otherwise TrackInfoScrollY is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	protected boolean isDetailActivity() {
        return false;
    }

    /**
     *
     * @param itemIndex The index of the item in the playlist
     */
    private void requestSetAs(int setas, int itemIndex) {
        // Save while the permission request is pending
        pendingType = setas;
        // The request is parked before any dialog, so the permission result or the return from
        // settings can resume it.
        pendingTrackIndex = itemIndex;

        // Without storage permission the group id doubles as the permission request code, so
        // onRequestPermissionsResult can tell ringtone, notification and alarm apart; the method
        // returns and the work resumes there.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first when the platform says one is due; only its OK
            // button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio84444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setas);
            }
            return;
        }

        // Maps the menu group to the sound type: FIRST to 1, FIRST+1 to 2, FIRST+2 to 4.
        switch(setas) {
            case Menu.FIRST: {
                setTrackAs(itemIndex, TYPE_RINGTONE);
                break;
            }
            case Menu.FIRST + 1: {
                setTrackAs(itemIndex, TYPE_NOTIFICATION);
                break;
            }
            case Menu.FIRST + 2: {
                setTrackAs(itemIndex, TYPE_ALARM);
                break;
            }
        }
        // The parked request is cleared once it has been carried out.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group id chosen in requestSetAs; a grant carries out the
        // parked request, a denial does nothing.
        switch (requestCode) {
            case Menu.FIRST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }
            case Menu.FIRST + 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case Menu.FIRST + 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request and explains why write-settings access is needed; OK opens the system
     * screen for this package with REQUEST_EDIT_SETTINGS, and the other button or cancelling drops
     * the request.
     */
    private void requestWriteSettings(int setas, int itemIndex) {
        // Save while the settings screen is shown
        pendingType = setas;
        pendingTrackIndex = itemIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, REQUEST_EDIT_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it tells them apart by its which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(Radio84444.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     *
     * @param itemIndex The index of the item in the playlist
     */
    private void setTrackAs(int itemIndex, int setas) {
        // Requires mounted external storage; the checks run in order (storage, playlist, valid
        // index, not a live stream, telephony for ringtones) and each failure shows a toast and
        // stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setas)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex))
                item = playlist.getItem(itemIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setas)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && setas == TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type go to SetRingtoneService;
                // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", setas);

                Radio84444.this.startService(serviceIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the toast messages; throws for any value other than the three type constants.
     */
    private String getSoundTypeName(int setas) {
        switch(setas) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + setas);
        }
    }

    /**
     * True for any non-null uri other than the one stored in lastBad7Html; onPrepareDialog uses it
     * to decide whether to fetch live-stream metadata.
     */
    private boolean isNewTrackInfo(String src) {
        if (src == null)
            return false;

        if (src.equals(lastBad7Html))
            return false;

        return true;
    }

    private boolean isPhoneCapable() {
        // A missing telephony service is treated as phone-capable; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        if (telephonyService == null)
            return true;
        return telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked against the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Set in onCreate and saved in the bundle; only expandable playlists are loaded, saved and
     * refreshed through the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next playlist handoff starts playback from the first track; cleared in
     * onCreate and after it is acted on.
     */
    private boolean playlistRefreshPending;

    /**
     * For expandable playlists coming back from the background, ads refresh and the manager's last
     * status decides the next step: EXPANDED re-expands, SAVED reloads with the one-day maximum
     * age, anything else does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio84444_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24*60*60000);
            }
       }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    /**
     * Clears the deferred request even when no menu item exists yet.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenActionReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service whenever a reference
     * exists; previous and next go to it only when it plays this playlist, and otherwise move the
     * local current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service first and asks for its current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
            // no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
   }

    /**
     * Source order: the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist and persists its name under
     * PLAYLIST_MODE; a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Repeat goes to the service through setRepeatMode and is persisted under REPEAT_MODE in the
     * same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preferences file name rather than getPreferences, so the modes are stored apart
        // from this activity's scroll state.
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * One Toast is reused and its text replaced, so rapid toggles update the visible toast instead
     * of queuing new ones.
     */
    private Toast toast = null;

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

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
     * Handles menu actions; anything left unhandled, including the shuffle items, which do not set
     * handled, also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Reports that there is no current track whenever chosen.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll before expanding, so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder and
                // appending the uri of a remote item; otherwise the local current item is
                // formatted, and the station name is the last fallback. Example: title X on a
                // remote stream gives the listening_to text for X, a space and the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the write-settings screen the check is repeated; with access the parked
     * request continues to the storage step, without it the request is dropped, and every request
     * code reaches the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                    requestSetAs(pendingType, pendingTrackIndex);
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Track-info dialog state, saved in onSaveInstanceState so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local index, then plays the row through the service; the row item comes from the
     * recycler's adapter, so nothing plays before refreshList has created it or while there is no
     * service reference.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        audioItem = adapter != null ? adapter.getItem(itemIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlaying read the new title from the
            // service.
            trackTitleView = null;

            // If not yet bound, the play intent is also used to bind and onServiceConnected
            // performs the UI refresh; otherwise the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * Builds each dialog once: the progress dialog cancels the metadata task when the user
     * dismisses it, and the track-info view is kept in trackInfoView so onPrepareDialog can refill
     * it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no task is running leaves the dialog as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reshown after recreation.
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

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for the progress dialog it starts the metadata fetch that matches
     * the item type, and for the info dialog it fills in the fields gathered by showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use RemoteTrackInfoTask unless isNewTrackInfo rejects the uri,
                    // in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfo(audioItem.uri)) {
                            TrackInfoTask.Listener liveListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(String badUri, TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(liveListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            break;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        break;
                    }

                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // Assets are read through a file descriptor from the app's assets, under the
                    // playlist folder when one is set; other items use StreamTrackInfoTask on
                    // their uri.
                    if (audioItem.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog removal is posted so it runs after this callback returns.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamTrackInfoTask fileTask = new StreamTrackInfoTask(fileListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                } else {
                    // Without an item there is nothing to fetch, so the dialog removal is posted
                    // the same way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Nothing is filled in unless showTrackInfo has gathered data and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // A missing title shows the track_has_no_title string.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows its heading, line view and text together only when its value
                // is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The running metadata task; cleared by showTrackInfo, by cancelling the progress dialog and
     * in onDestroy.
     */
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched; saved as a Parcelable so the fetch can start again
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewTrackInfo and saved in the bundle.
     */
    volatile String lastBad7Html;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained before returning the base
        // class value.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called from the task listeners; it clears the task state at once and posts the dialog work
     * to the handler, so the views are touched on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // With real info the title gets the song title after a blank line, and a
                    // status block lists online or offline (non-zero status means online), current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0)
                            title += newline + newline + info.getSongTitle();
                        trackInfoTitle = title;
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared, and the description comes from the
                    // playlist item rather than from the fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top, so a new dialog does not open at the previous
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

}
