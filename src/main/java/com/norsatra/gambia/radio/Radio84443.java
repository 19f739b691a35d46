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
 * Radio activity. Displays a list of stations that the user can play, and buttons
 * to play/pause and stop.
 */
public class Radio84443 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult compares against it to resume a pending ringtone, notification or alarm
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for writing the audio to external storage
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in permissionRequestCode and passed to requestPermissions, and both
     * onRequestPermissionsResult and setAudioAsWithPermission switch on them to choose the
     * RingtoneManager sound type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live apart from the
     * permission request codes, so sharing the value 2 with REQUEST_NOTIFICATION has no effect.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is the max age sent with the playlist
     * manager's LOAD action on a normal create and on restart after a save.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------

    int themeColor = -1;

    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * this is set, and the value survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Held only while the refresh item is in the menu; while it is null the refresh animation
     * cannot be shown, so startRefreshAnimation records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * The sound-type request code and the track index of a ringtone, notification or alarm
     * request. They carry the request across the asynchronous rationale dialog, permission prompt
     * or settings screen, and -1 in either means nothing is pending. Each outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private Listeners cacheLoader;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null so the next lookup
     * finds the view again, and updateNowPlaying only writes the title while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily and set to null in onStop. The receivers and progressRunnable check it and
     * update only the time text when it is missing.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. It is the view that blinks while paused and one of the two
     * views progressRunnable is posted on.
     */
    private TextView timeCurrentView;

    /**
     * Assigned in onCreate. The receivers, click handlers and playTrack call getAdapter on it
     * directly, so it has to be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows and shares with the adapter and the service. It is replaced by a
     * list the manager loaded or expanded, or by the service's own object when onServiceConnected
     * finds the same playlist there.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected from the binder's service reference. It stays null until the first
     * binding and is set back to null in onDestroy, so most playback paths check it first.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection. While it is null, the cache actions in
     * onContextItemSelected send start intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created and registered in onStart and unregistered and set to null in onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The current color and tint of the activity's controls
    private int controlColor = -536870913;
    private int controlTint = -536870913;
    /**
     * The last swatch color other than -1 passed to onToolbarSwatchReady, used as the background
     * of the player button row.
     */
    private int swatchColor;

    // Whether the service was successfully bound
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    // Settings whether the user is allowed to:
    // Set ringtones, notification sounds or alarms on the device
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Settings whether the user is allowed to:
    // Display the share button
    private boolean shareMenuVisible = true;
    /**
     * When true, refreshTrackList and onServiceConnected start track 0 if the service is idle.
     * onCreate sets it to false, and each path that acts on it clears it afterwards.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh animation was requested before the refresh item existed.
     * onCreateOptionsMenu starts the animation when it sees the flag, and it is kept across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Flipped on each run of the blink runnable, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It decides
     * between loading and building the list directly in onCreate, saving in onStop, and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    // Handler for posting on the main thread
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int screenRotation = -1;

    // Metadata info.
    private String statusText;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state so a restored
     * activity knows a fetch was in progress, and is cleared when results arrive or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the LastBad7Html key; hasNewBadHtml compares a track uri with it.
     * Being volatile, a write to it is seen by reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved across
     * recreation, and in onCreate it makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured on save and reapplied
     * after the description is set; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the info dialog text filled in by showTrackInfo. onPrepareDialog hides a
     * row whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track to play when the activity is launched. -1 if none.
    // Use the "AutoPlayTrack" extra to set this.
    private int autoPlayTrack = -1;

    // The SharedPreferences name for the activity
    private static final String PREFS_NAME = "com.norsatra.gambia.radio.AudioActivity";

    private static boolean enabled = true;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    //----------------------------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------------------------

    /**
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Ignores every broadcast unless the service plays this screen's playlist, then reacts by
         * action: playback state changes drive the buttons, seek bar, time and blink; position
         * updates move the seek bar and time; title changes update the title; errors show their
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the service plays some other list, these controls do not describe it, so the
            // broadcast leaves this screen unchanged.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, resets the seek bar and time to 0:00 and
                    // takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink alone could leave the time view on an invisible tick,
                        // so the view is forced visible again.
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped brings back the play button and resets position and time. The seek
                    // bar is looked up again because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it already shows the no-track text: with
                        // "Station A" shown it becomes "", while the no-track text is kept.
                        if (statusText != null && !statusText.equals(Radio84443.this.getString(R.string.no_track))) {
                            // Empty the track title
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time through updateNowPlaying, which also
                    // restarts the one-second position polling.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the time view; Preparing,
                    // Playing and Stopped stop that blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change every row is rebound, so the per-track indicators drawn
                // by the adapter reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra reads as 0 when it is missing. Without a seek bar only the
                // time text is updated.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty title becomes the no-track text. While the service is
                // stopped, any other title is replaced by "" unless the no-track text is already
                // shown.
                String nowPlayingText = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Ignore the title when playback is stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                // Show the error message
                String messageText = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title in place.
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * A broadcast receiver for AudioCacheService broadcast actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Handles the playlist manager's outcomes. LOADED and EXPANDED adopt the manager's current
         * playlist, with LOADED also saving it and refreshing playback display. NOT_LOADED falls
         * back to an expansion. SAVED needs no work. ERROR stops the refresh animation for
         * expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards isSamePlaylist would
                // compare the service's list with the new one rather than the one this screen was
                // showing.
                boolean serviceHasOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Load playlist and set its repeat mode and playlist order
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode comes from the list being replaced (or the service, or
                // SEQUENTIAL) so the loaded list keeps the user's choice, while repeat is forced
                // to OFF.
                Playlist.ShuffleMode oldPlaylistOrder = getPlaylistMode();
                // Reads the manager's static current playlist; when it is null the screen keeps
                // its old list and nothing else changes.
                Playlist loadedPlaylist = Radio84443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;
                    // Runs before refreshTrackList so the current index found from the service's
                    // list is already set when the adapter receives the list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // Hands the adopted list, with its modes and index, back to the manager to be
                    // written to the JSON file.
                    savePlaylist();
                    // A service that had no list, or the same one, is given the new object
                    // directly along with player type 3, the same value sent as the PLAYER_TYPE
                    // extra elsewhere.
                    if (serviceHasOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A service paused on this list restarts the time blink, as onServiceConnected
                    // does on binding.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start blinking
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved list, a fresh expansion from the
                // resource arrays is requested instead.
                expandPlaylist();
            } else if ("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without saving here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean serviceHasOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Load playlist and set its repeat mode and playlist order
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldPlaylistOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio84443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (serviceHasOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Outside the null check, so the animation stops even when the manager has no list
                // to hand over.
                stopRefreshAnimation();
            } else if ("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name or valueOf throws. Only expansion
                // starts the refresh animation, so only ERROR_EXPANDING stops it.
                String statusString = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84443_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static reachability helper with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls and wires their clicks, sets up the list, restores any saved state and
     * the autoplay extra, then picks how the playlist arrives: a LOAD request when the arrays are
     * expandable, a list built right away when not, or waiting for broadcasts when the manager is
     * already busy. Afterwards the volume stream, ads, rotation and colors are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which follows onCreate, registers every receiver
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84443_activity_title);

        // set up PLAYER
        {
            // Inflate audio controls.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // The layout may not contain the stub, in which case no controls are inflated and the
            // button lookups below find nothing.
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                // With NO_ID the inflated controls keep the id they have in their own layout
                // instead of taking the stub's.
                stub.setInflatedId(ViewStub.NO_ID);
                View audioControlsView = stub.inflate();
                if (audioControlsView == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Set up PLAYER buttons
            if (playButton == null) {
                // Each button is looked up only if not yet found and gets this activity as
                // listener, so onClick dispatches on the view id.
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
        }

        // Set up file list
        {
            // The layout must contain this RecyclerView, since it is dereferenced right away.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            // A vertical linear layout manager; savePlaybackState and refreshTrackList use it to
            // save and restore the first visible row.
            recyclerView.setLayoutManager(layoutManager);

            if (themeColor == -1) {
                // Replaces -1 with StationNames' default index; the share texts later pass this
                // value to StationNames.getName for the fallback name.
                themeColor = StationNames.getDefaultIndex(this);
            }
        }

        {
            // Whether track info was shown or being fetched before the activity was recreated
            boolean trackInfoPending;
            if (savedInstanceState != null) {
                // A restored track info dialog or a fetch that was under way both count as pending
                // info; a parcelled item also sets the flag below.
                trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
                showingTrackInfo = trackInfoPending;
                // The key strings must match those written in onSaveInstanceState exactly, or the
                // values restore as null, false or 0.
                lastBadHtml = savedInstanceState.getString("LastBad7Html");

                pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

                if (pendingTrackInfoItem != null) {
                    trackInfoPending = true;
                }

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                // Get playing status
                statusText = savedInstanceState.getString("StatusText");
                // A restored title is written to the view at once, so the text shows before any
                // service broadcast arrives.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            } else {
                trackInfoPending = false;
            }

            Intent intent = getIntent();
            // AutoPlayTrack defaults to -1, meaning no track is played automatically.
            if (intent != null) {
                // Get track to play from extra
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            // Reset on every create, so only a later path can ask for track 0 to be started.
            refreshPending = false;

            // When the manager is not busy the list is requested or built here; when it is loading
            // or expanding, its next broadcast brings the list instead.
            if (!Radio84443_PlaylistManager.isLoadingOrExpanding(this)) {
                // Decides from the track types and files arrays whether the list needs expanding
                // by the manager.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84443_track_types,
                        R.array.Radio84443_track_files);
                if (playlistExpandable) {
                    // Expect refreshTrackList to be called when playlist manager broadcast received
                    refreshNeeded = true;
                    // Uses 0 when an info dialog was showing or being fetched, otherwise one day.
                    // For example, a restore with ShowingTrackInfo true sends a max age of 0 with
                    // LOAD.
                    long maxAge = !showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                    loadPlaylist(maxAge);
                } else {
                    // A list that needs no expanding is built here from the files, titles,
                    // descriptions and types arrays, with the same path, source, repeat mode and
                    // owner class that expandPlaylist uses.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Radio84443/radio_playlist_432172_432666_84443";
                    Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                            R.array.Radio84443_track_files, R.array.Radio84443_track_titles,
                            R.array.Radio84443_track_descriptions, R.array.Radio84443_track_types);
                    tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    tracksExpander.shuffleMode = getPlaylistMode();
                    tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                    tracksExpander.ownerClassName = getClass().getName();
                    playlist = tracksExpander.build();

                    // No manager broadcast will follow in this branch, so the list is bound to the
                    // adapter now.
                    refreshTrackList();
                }
            } else {
                // Only a fresh start recomputes these flags; after recreation the saved
                // refreshNeeded and playlistExpandable values are kept.
                if (savedInstanceState == null) {
                    // See if playlist is refreshable
                    playlistExpandable = Playlist.isExpandable(this, R.array.Radio84443_track_types, R.array.Radio84443_track_files);
                    // Expect refreshTrackList to be called when playlist manager broadcast received
                    refreshNeeded = playlistExpandable;
                }

                // An expansion still in progress gets its animation back. The options menu is not
                // built yet, so startRefreshAnimation only sets progressWhenReady, and
                // onCreateOptionsMenu starts the animation later.
                if (Radio84443_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }

            // While this activity is in front, the hardware volume keys adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdLoader.load(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));

            // Get screen rotation
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A missing display leaves screenRotation at -1.
            if (display != null) {
                screenRotation = display.getRotation();
            }

            // -1 tells applyThemeColors to take the control color from the toolbar theme.
            applyThemeColors(-1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is parcelled only while a fetch is running; without the key, onCreate restores
        // null and treats no fetch as pending.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Every key written here is read back in onCreate, so any rename must be made in both
        // places.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo &&  trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause persists the list position and playback state so refreshTrackList can
        // restore the position later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day max age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84443_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while bound or while a bind is pending, so repeated starts do not
        // stack connections.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            // The START intent carries player type 3; BIND_AUTO_CREATE creates the service when
            // needed, and playbackConnection receives the result.
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver checks, so each of them reaches
        // onReceive.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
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
        // The ringtone receiver is registered for the service's set and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }
        // The filter covers all five manager actions that PlaylistManagerReceiver handles.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.norsatra.gambia.radio.Radio84443.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // audioService is cleared only in onDestroy, so on a restart this refreshes the controls
        // from the old reference before the new binding completes; on the first start it does
        // nothing.
        updateNowPlaying();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again when the base activity signals a delayed load.
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop, except while the manager reports that it is saving
        // or expanding.
        if (playlistExpandable && !Radio84443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Any cache sync still running is cancelled, and the null check makes the cancel happen
        // only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a bound connection is unbound, because unbindService throws for a connection that
        // is not bound.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Either view may hold a pending progressRunnable, so both are cleared to end the
        // one-second polling.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping these views makes the next lookups find them again; while seekBar is null, the
        // receivers and progressRunnable update only the time text.
        trackTitleView = null;
        seekBar = null;
        // Stops the refresh animation and clears progressWhenReady while the activity is hidden.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and its item dropped, so a result arriving later has no item to
        // show.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropped before super so nothing after destruction reaches the old service through this
        // activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuVisible true, the share item is forced to an always-visible action with
        // its icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list can be refreshed; otherwise refreshMenuItem
        // stays null and the animation calls change nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // For example, a restore with StartProgressWhenActionReady true reaches here with
            // refreshMenuItem now set, so the animation starts and the flag is cleared.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's three-argument variant with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false fall through to the base activity's handler at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers the service's current track: its title inside the
            // listening_to string, plus the uri for a remote item. Otherwise the playlist's
            // current item is formatted, and an empty result falls back to the station name.
            case R.id.share: {
                String nowPlayingText = "";
                // The service's title is only used when it has a current track; otherwise the
                // playlist's current item is tried.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    // Check for the no track string
                    if (nowPlayingText == null || nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        // A real title is wrapped in the listening_to string, while a missing
                        // title or the no-track text leaves an empty string.
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item gets its uri appended after a space, or as the whole text when
                    // there is no title.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = formatNowPlaying(currentItem);
                }

                // An empty text is replaced by the listening_to string with the station name that
                // StationNames returns for themeColor.
                nowPlayingText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, themeColor))
                        : nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            // The shuffle items leave handled false, so the base handler also runs after the mode
            // changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // The repeat items count as handled only when a playlist exists; without one, nothing
            // changes and the base handler runs.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshTrackList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            // The stop item sends the service's own stop action and counts as handled even without
            // a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;
            // This item always just shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            default: {
            }
            break;
        }

        // Returns the base result for unhandled items and true otherwise.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant runs setAudioAs with the stored track and the sound type for the code. An empty
        // result array, as from an interrupted request, counts as a denial, and other codes go to
        // the base activity.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Any result clears the pending request, so a later grant cannot reuse an old track index.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onClick(View v) {
        // The view id decides the action. Play hands the playlist over and sends the current
        // index; prev and next go through the service only when it plays this list, otherwise they
        // move the local index and redraw the rows.
        if (v == null) {
            return;
        }

        Intent serviceIntent = null;
        switch (v.getId()) {
            case R.id.play:
                // Without a bound service, play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is 0 without a playlist, or whatever getCurrentIndex returns,
                    // which may be -1 if no track is current.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // isPlayingThisPlaylist also checks audioService, so the service calls below run
                // with a service present.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // When the service is elsewhere, only this list's current index moves and the
                    // rows are redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current mode and
                // shows the matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as -1 for a row with no position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as its item id and a group id for its action;
        // onContextItemSelected decodes both. Menu.FIRST is 1, so info is group 6 and ringtone
        // group 1.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);

            if (trackItem != null) {
                // The header shows the track's title, or a generic title when no item is found.
                menu.setHeaderTitle(trackItem.title);
                // The group is the same as the Track Info dialog ID - see onContextItemSelected.
                menu.add(Menu.FIRST + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony to report a phone.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(Menu.FIRST, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 belongs to some other menu and goes to the base
        // activity, as does any group not listed below.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then picks
            // and starts the fetch for this item.
            case Menu.FIRST + 5: { // Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            case Menu.FIRST: { // Ringtone
                if (ringtoneAllowed) {
                    // When system settings can be written, the flow moves on to the storage
                    // permission step; otherwise the user is sent to the settings screen, and
                    // onActivityResult resumes the request.
                    if (canWriteSystemSettings()) {
                        setAudioAsWithPermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
            }
            break;
            case Menu.FIRST + 1: { // Notification Sound
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioAsWithPermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
            }
            break;
            case Menu.FIRST + 2: { // Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioAsWithPermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
            }
            break;
            case Menu.FIRST + 3: { // Share
                Intent intent = null;
                // The share entry builds text for the chosen track, with the same station-name
                // fallback as the share menu item, and shows a toast when there is no playlist or
                // no item.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String nowPlayingText = formatNowPlaying(trackItem);
                            // An empty text is replaced by the listening_to string with the
                            // station name.
                            nowPlayingText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, themeColor))
                                    : nowPlayingText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            }
            break;
            case Menu.FIRST + 10: { // Buffer Track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams can be buffered.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Separate codes from RequestCodes.next are used for the play and load
                        // PendingIntents, since Android treats PendingIntents with the same
                        // component, action and request code as one and would reuse the first.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        Intent autoplayIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio84443_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        // A PendingIntent for the manager's LOAD of the playlist file travels
                        // inside the play intent.
                        Intent loadIntent = Radio84443_PlaylistManager.createLoadIntent(this, "Radio84443_playlist.json");
                        autoplayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        // With a PendingIntent, the download goes through the bound cache service
                        // or a DOWNLOAD intent with AUTOPLAY true. Without one, an error toast is
                        // shown; both cases return true at once.
                        if (autoplayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;
            case Menu.FIRST + 11: { // Cache Track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Caching takes the same downloadable, non-live check, then queues through the
                    // service or a DOWNLOAD intent with AUTOPLAY false.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case Menu.FIRST + 12: { // Cancel Caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;
            // Both play groups start the chosen track.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: { // Play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case Menu.FIRST + 15: { // Pause Playback
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service's list matches and the chosen track
                    // is current, so other rows cannot stop unrelated playback.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case Menu.FIRST + 16: { // Stop Playback
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case Menu.FIRST + 17: { // Stream Track
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // Stream resets the service position and cache progress for the current track,
                    // or only the cache progress for another track; the rows are redrawn only if
                    // something changed.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case Menu.FIRST + 18: { // Uncache track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Uncaching deletes through the bound cache service, or sends a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void expandPlaylist() {
        // Asks the manager to expand the resource arrays into a playlist; the result returns
        // through PLAYLIST_EXPANDED or ERROR broadcasts.
        Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84443.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84443_PlaylistManager.class);

        // Set extras
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84443/radio_playlist_432172_432666_84443";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The list placed in the manager holds no tracks, only the path, source, modes and owner
        // class; the array resource ids sent below are what the manager expands.
        Radio84443_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84443_track_files);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84443_track_titles);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84443_track_descriptions);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84443_track_types);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84443_playlist.json");
        // The manager is asked to save once it has expanded, so the EXPANDED handler does not save
        // again.
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The animation runs until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, stops it.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the playlist file, passing the max age in milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84443.PlaylistManager.action.LOAD", null, this,
                Radio84443_PlaylistManager.class);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84443_playlist.json");
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84443.PlaylistManager.action.SAVE", null, this,
                Radio84443_PlaylistManager.class);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84443_playlist.json");
        // The intent carries only the filename, so the list to save is placed in the manager's
        // static holder before the service starts.
        Radio84443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and given the new list on later ones.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84443));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Restores the row saved by savePlaybackState from the activity's private preferences,
        // defaulting to row 0.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another list.
                // For example, a service playing another station is not interrupted, and
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay track or pending refresh, the method returns here.
                if (!refreshPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress display.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Start the animation once the refresh action is available
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
        // animation.
        progressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        LayoutInflater inflater;
        // Dialogs are managed by the activity: each is created once per id and prepared on every
        // showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                // The info view is inflated here and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo so a save does not
                                // restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog metadataProgressDialog = new ProgressDialog(this);
                metadataProgressDialog.setMessage(getString(R.string.getting_track_info));
                metadataProgressDialog.setIndeterminate(true);
                metadataProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling acts only when a fetch is running: the task is cancelled, the
                        // item dropped, and the dialog removed so the next showDialog creates a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return metadataProgressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String message;

        // The info dialog's optional rows are filled here on each show. For the progress dialog,
        // the fetch that matches the pending item's kind is started here.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each optional field shows its heading, rule and text only when its string is
            // non-empty; otherwise all three are GONE. For example, an empty artist hides the
            // whole artist row.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the no-title text instead.
                    message = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(message);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The restore is posted so it runs after the new text is laid out, since a
                        // ScrollView limits scrolling to its current content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream whose uri differs from lastBadHtml is queried by RemoteTrackInfoTask,
            // and any other live stream gets empty info. A packaged asset is read by MetadataTask
            // and anything else by StreamTrackInfoTask. With no item, the dialog is removed.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String badUri, TrackInfo2 trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        };
                        // The listener calls showTrackInfo with the item captured here, so the
                        // result is tied to the track that was asked about.
                        RemoteTrackInfoTask shoutcastInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = trackItem;
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, TrackInfo2 trackInfo) {
                            showTrackInfo(trackItem, trackInfo);
                        }
                    };
                if (trackItem.isAsset()) {
                    MetadataTask assetInfoTask = new MetadataTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String filename = trackItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus a slash, then the uri: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and a null or empty folder
                        // gives "a.mp3".
                        String folderpath = (playlistFolder != null
                                && !"".equals(playlistFolder))
                                ? (playlistFolder + "/")
                                : "";
                        filename = folderpath + filename;
                        assetInfoTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(trackInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{trackItem.uri});
                return;
            }
            // The removal is posted so it runs after this prepare call returns, not while the
            // dialog is still being shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        // The fetch state is cleared at once, before the UI work posted below.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Post a runnable so the task does not need an activity reference.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, then the fields are filled and the
                    // info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Display metadata
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // Without metadata only the item's title is used, and the empty shoutcast
                        // string hides that row.
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A song title is added after a blank line: with line.separator "\n",
                        // "Station" and "Song" give "Station\n\nSong".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? trackItem.title + crlf + crlf + trackInfo.getSongTitle()
                                : trackItem.title;

                        // A non-zero status is shown as online and 0 as offline, followed by one
                        // line each for current and unique listeners, peak, maximum and bitrate.
                        String status = trackInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + crlf
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // rows; the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int textColor) {
        // A swatch of -1 leaves the row background as it is, but the text color is applied either
        // way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Set the play pause row background color
            LinearLayout playerButtonRow = (LinearLayout) findViewById(R.id.music_controls);
            if (playerButtonRow != null) {
                playerButtonRow.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 means use the color of the toolbar theme
        if (textColor == -1) {
            // With -1, the control color is the text color of the toolbar theme; when no such
            // theme is found (id 0), the previous color stays.
            int containerTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (containerTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, containerTheme));
            }
        } else {
            controlColor = textColor;
        }

        // Get the toolbar theme so can choose the right control tint color
        controlTint = controlColor;
        // The tint starts as the control color and, when a toolbar theme exists, becomes that
        // theme's accent color with the control color as fallback.
        int containerTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (containerTheme != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, containerTheme), controlColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
        // the same color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSystemSettings() {
        // From API 23 writing system settings needs a separate grant checked with
        // Settings.System.canWrite; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    private String formatNowPlaying(AudioItem trackItem) {
        // Builds "title (album, artist, year)" from the non-empty parts, adds the uri for a remote
        // item, or uses the uri alone when there is no title, then wraps the text in listening_to.
        // For example, "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)".
        String nowPlayingText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackShoutcast = trackItem.year;

                boolean showAlbum = (trackAlbum != null && !trackAlbum.isEmpty());
                boolean showArtist = (trackArtist != null && !trackArtist.isEmpty());
                boolean showShoutcast = (trackShoutcast != null && !trackShoutcast.isEmpty());
                nowPlayingText = trackTitle;
                if (showAlbum || showArtist || showShoutcast) {
                    nowPlayingText += " (";
                    if (showAlbum) {
                        nowPlayingText += trackAlbum;
                        if (showArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (showShoutcast) {
                            nowPlayingText += ", " + trackShoutcast;
                        }
                    } else if (showArtist) {
                        nowPlayingText += trackArtist;
                        if (showShoutcast) {
                            nowPlayingText += ", " + trackShoutcast;
                        }
                    } else if (showShoutcast) {
                        nowPlayingText += trackShoutcast;
                    }
                    nowPlayingText += ")";
                }

                if (trackItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else {
                String filename = trackItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setAudioAsWithPermission(int requestCode, int trackIndex) {
        // The request is stored first, so the prompt callbacks and onRequestPermissionsResult know
        // which track and sound type to finish.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                // When Android asks for a rationale, OK requests the permission with the stored
                // code, while Cancel or dismissal clears the pending request.
                showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio84443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage access already granted, the sound is set right away and the pending
            // request is cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case REQUEST_NOTIFICATION: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case REQUEST_ALARM: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored so onActivityResult can resume it after the settings screen;
        // Cancel or dismissal clears it.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where the user grants this package
                                // permission to modify system settings; the return arrives as
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by whichButton.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAudioAs(int trackIndex, int type) {
        // Checks are made in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and returns; if all
        // pass, SetRingtoneService receives the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device whose phone type is NONE cannot take a ringtone, though
                    // notification and alarm sounds are still set.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws, and
                // every caller here passes one of the three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Back from the settings screen, the grant is checked again. If granted and a request is
        // pending, the flow continues to the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSystemSettings();
            if (canWrite) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAudioAsWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Each run flips the time view between visible and invisible while BlinkController runs it;
     * the state receivers stop it and force the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Save the current playing track
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's playback state name and current index are saved next to
                        // the list position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing on this screen's list; in every other case the
        // play button shows. For example, a service playing another list leaves play visible.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                // Hide the play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                // Show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when there is no service or no playlist, or when isSamePlaylist says the service
        // holds another list.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; otherwise the phone type must not be
        // NONE.
        return tm == null
                    || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused and its text updated, so rapid mode changes update the same
            // toast rather than creating a new one each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference supplies the AudioService; the display is then
            // updated, and the time starts blinking if the service is paused on this list.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start blinking
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service has the same list as the activity, use the service's playlist;
            // if the service has no playlist, give it the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty and the same playlist replaces this screen's
                // object, so both share one list; an empty or missing list is replaced by this
                // screen's. A different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Applies the same rule as refreshTrackList: stopped, or paused on another list.
                // Whichever of the two runs second sees -1 and does nothing.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the same kind of binder reference; it selects the
            // cache file and asks to load this activity's cache data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio84443_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position, shows it (or 0:00 for -1), and reposts itself one
            // second later only while playing, so pausing or stopping ends the polling.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updateNowPlaying() {
        // Only a service playing this list changes the controls; otherwise they are left as they
        // are.
        boolean isPlaying = audioService != null && isPlayingThisPlaylist();
        if (isPlaying) {
            // The title is rewritten only when no title view is cached, such as after playTrack or
            // onStop cleared it.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing any pending run before posting keeps a single polling chain, so
                        // repeated calls do not add extra one-second loops.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow the service's isPlaying, so a paused service shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String name) {
        // The text is stored even when no view is found, so it is still saved and restored.
        statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The mode is set on both this list and the service's, which may be the same object,
            // then stored under PLAYLIST_MODE.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its own setter and the local list through its
            // field; the choice is stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and state
     * when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list equal to this screen's keeps its index untouched. A different list that
        // is not the same playlist stops the handover entirely. Otherwise the service's current
        // track is looked up in the new list, the playback state is copied, and the new list goes
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign newPlaylist to the playlist field before calling, so this
                // comparison is against the new list itself.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to find the current track in the new playlist
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when it still points at the service's current
                    // item; otherwise the new list is searched by item, then by uri. For example,
                    // a current item at index 3 that is found at index 5 in the new list moves the
                    // index to 5.
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        // If found, set index to the found index.
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's playback state is copied even when the lists are equal, so the new
                // list reports the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the service sees the list, so both agree on the current
            // track.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, or with no item, nothing is played.
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view lets updateNowPlaying write the new title.
            trackTitleView = null;
            // With no binding, the PLAY intent also binds the service, and onServiceConnected
            // refreshes the display once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The local mode starts as null, so the order is the playlist's mode, then the service's,
        // then SEQUENTIAL.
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

    private SharedPreferences getPlayerPreferences() {
        // The shuffle and repeat choices are kept in the PREFS_NAME file, apart from
        // getPreferences.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * onStop cancels and clears this task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache states of the playlist's tracks in line with the cache files and playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist, service and cache state is read through this activity reference.
         */
        Radio84443 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every track whose file the cache service tracks and reconciles its cache state
         * with the files on disk. With an audio service, it also sets playing, streaming, paused
         * or stopped states from playback. Returns whether anything changed; the loops end early
         * once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get cache settings
                boolean cachingEnabled = CachePolicy.isEnabled();
                boolean autoCaching = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is compared instead of the
                    // service's current item.
                    AudioItem serviceItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String trackFilename = trackItem.uri;
                            boolean currentTrackItem = trackItem.isSameAs(serviceItem);

                            // Get the cache item for the track
                            if (activity.audioCacheService.isTracked(trackFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFilename);

                                // A cached entry whose file is gone is marked uncached. When
                                // caching is disabled, exists is always false, so every cached
                                // entry is marked uncached.
                                if (cacheItem.cached) {
                                    // Make sure the local cache copy exists; if not, remove information
                                    boolean exists = (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // Remove cache file info
                                        activity.audioCacheService.setCached(trackFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the local cache copy exists; if not, set status
                                    // to NONE for retrying
                                    boolean exists = (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A downloaded entry becomes cached when its file exists, or
                                    // goes back to NONE so it can be cached again; either way the
                                    // rows need redrawing.
                                    if (exists) {
                                        activity.audioCacheService.setCached(trackFilename, true);
                                    } else {
                                        // Cache file is not in place; retry caching
                                        activity.audioCacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto caching on, queued downloadable tracks that are not
                                // live streams are queued for download. A PLAYING or STREAMING
                                // state on a track that is not current on this list becomes
                                // STOPPED.
                                if (autoCaching && itemStatus == CacheItem.CacheState.QUEUED) {
                                    // If autocache is enabled, queue the track for caching
                                    if (trackItem.isDownloadable()) {
                                        if (!trackItem.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(trackItem.uri);
                                        }
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!ourPlaylist || !currentTrackItem) {
                                        activity.audioCacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the status of the current track from the playback state
                            if (ourPlaylist && currentTrackItem) {
                                // The current track on this list gets STREAMING or PLAYING while
                                // playing, depending on isStreaming, or PAUSED while paused; a
                                // stopped service leaves its status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackFilename,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback-driven states
                    // are not touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String filename = trackItem.uri;

                            // Get the cache item for the track
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                                if (cacheItem.cached) {
                                    // Make sure the local cache copy exists; if not, remove information
                                    boolean exists = (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // Remove cache file info
                                        activity.audioCacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the local cache copy exists; if not, set status
                                    // to NONE for retrying
                                    boolean exists = (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.audioCacheService.setCached(filename, true);
                                    } else {
                                        // Cache file is not in place; retry caching
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // The result is boxed for onPostExecute, which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the rows are redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
