/*
 * Shows a list of radio stations and drives their playback by sending intents to a bound
 * AudioService. onCreate either builds the Playlist at once from resource arrays or asks
 * Radio84442_PlaylistManager to load it. In the second case PlaylistManagerReceiver later adopts
 * the result, syncs it to the service and rebinds the RecyclerView adapter. onStart binds the
 * player service and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so receivers are live only between those calls. Sound-setting context actions
 * pass through write-settings and storage permission steps before SetRingtoneService starts, and
 * track info is fetched by background tasks started from onPrepareDialog.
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
import android.text.format.DateUtils;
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
 * Radio activity: lists the stations of the playlist and controls playback
 * through the AudioService.
 */
public class Radio84442 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // name of the cache files used by the AudioCacheService
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Handed to AudioCacheService.requestLoad when the cache connection comes up, after selectFile
     * has pointed the service at AUDIO_CACHE_FILENAME.
     */
    private static final String SECONDARY_CACHE_FILENAME = "Radio84442_cache.dat";
    /**
     * Sent with the load, expand and save intents to Radio84442_PlaylistManager and used for the
     * load intent attached to download-then-play requests, so all of them work on one stored
     * playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio84442_playlist.json";
    /**
     * Assigned to PlaylistExpander.path both when the playlist is built straight from resources in
     * onCreate and when an expansion is requested in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio84442/radio_playlist_432172_432666_84442";

    // theme name used to check whether the parent activity can be reached
    private final static String TOOLBAR_NAME = "material";

    // player type passed to the AudioService
    private static final int PLAYER_TYPE = 3;

    // delay between two updates of the time display
    private static final long PROGRESS_UPDATE_DELAY = 1000;

    // request code used when asking for the permission to write system settings
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // codes for context menu actions
    private static final int CONTEXT_SET_RINGTONE = 1;
    /**
     * These codes serve as menu group IDs, so onContextItemSelected switches on getGroupId() while
     * getItemId() carries the row position of the track.
     */
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Track info is checked ahead of the switch in onContextItemSelected and opens the fetching
     * dialog instead of acting at once.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_THEN_PLAY = 11;
    /**
     * Download requests go to the bound AudioCacheService when it is available, otherwise a
     * DOWNLOAD intent is started on that service.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_STREAM = 15;
    private static final int CONTEXT_FRAGMENT_PAUSE = 16;
    private static final int CONTEXT_FRAGMENT_STOP = 17;
    private static final int CONTEXT_FRAGMENT_START_OVER = 18;
    private static final int CONTEXT_DELETE = 19;

    // RequestCode values for requesting additional permissions
    private static final int REQUEST_SET_PHONE_RINGTONE_ID = 1;
    /**
     * Each request code is stored in pendingRequestType and also passed as the requestCode to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on the same
     * values.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int REQUEST_SET_ALARM_SOUND_ID = 3;

    // Bundle keys for saving and restoring state
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Holds the AudioItem whose info was being fetched; onCreate treats its presence as pending
     * track info and then asks for the playlist with a zero age.
     */
    private static final String PENDING_TRACKINFO_KEY = "GettingTrackInfo";
    /**
     * Stores lastBadHtml, the URI that hasNewTrackInfo compares live-stream items against.
     */
    private static final String BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing and its scroll view exists; onCreate falls
     * back to 0 when the key is absent.
     */
    private static final String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Restores startProgressWhenReady so the refresh spinner can still be shown once
     * onCreateOptionsMenu finds the refresh item.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    /**
     * Restores playlistExpandable, which onStop and onRestart check before saving or reloading the
     * playlist.
     */
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Dialogs
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog IDs: onPrepareDialog starts the background fetch for the fetching dialog and
     * fills the views of the info dialog.
     */
    protected static final int DIALOG_FETCHING_TRACK_INFO = 3;

    private static boolean enabled = true;

    // checks whether the parent activity can be reached
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

    // background color of the music controls
    private int toolbarColor;

    // track title display
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it keeps its last
     * reference after onStop; playback actions check it for null because commands can arrive
     * before the binding completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null when unregistered in onStop, so null means no
     * receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cache binding; set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cache actions in onContextItemSelected fall back to starting AudioCacheService with an
     * intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // broadcast manager for local broadcasts from the Services
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time the info dialog is created; read by onPrepareDialog to fill the
     * sections and by onSaveInstanceState for the scroll offset.
     */
    protected View trackInfoView;

    // data returned by track info queries
    int trackInfoScrollY;
    /**
     * The track info fields are filled by setTrackInfo, saved across restarts by
     * onSaveInstanceState and rendered by onPrepareDialog, where a null or empty field hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_FETCHING_TRACK_INFO) because
     * onPrepareDialog reads it to choose the task, and cleared when a result arrives or the fetch
     * is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that cancelling the progress dialog or destroying the activity can cancel the
     * running fetch.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with the item URI in hasNewTrackInfo; volatile, so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Radio84442_PlaylistManager must load
     * or expand; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    // true if the first track should play as soon as the playlist is ready
    private boolean autoPlayPending;
    // true if we're retaining instance just before the activity stops
    private boolean retainingInstance;

    /**
     * Looked up in onCreate and used without null checks by playTrack and the click handlers, so
     * the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item is removed; showRefreshAction
     * then defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: set when progress is wanted before the menu exists and replayed by
     * onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    // true if we are showing the track info dialog
    boolean showingTrackInfo;
    /**
     * Local copy of the playlist; replaced by the service's instance when both describe the same
     * playlist, and by the manager's result on load or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Listeners pendingCacheRequest;
    /**
     * The control views below are looked up lazily; seekBar and trackTitleView are reset to null
     * in onStop so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Null doubles as a signal: playTrack sets it to null so refreshPlaybackUi fetches the
     * now-playing text from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // index used to look up the name shared when no track is selected
    int defaultColorIndex = -1;

    // pending request code and track position used when a permission is requested
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, -1 means no request is pending; onActivityResult retries
     * only when both hold real values.
     */
    private int pendingRequestId = -1;

    // current player type, set by the preference
    private PlayerType playerType = PlayerType.STREAM;

    // Toast used for messages
    private Toast toast = null;

    // colors used to tint the controls
    private int currentColor = -536870913;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the contrast color.
     */
    private int accentColor = -536870913;

    // flags indicating the state of the AudioService binding
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding so onStart does not bind twice; onStop clears
     * both flags after unbinding.
     */
    private boolean serviceBinding = false;

    // flags to control context menu offerings
    private boolean ringtoneAllowed = false;
    /**
     * Each flag decides both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs telephony.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false the item is
     * removed.
     */
    private boolean shareActionVisible = true;

    // used to blink the time display
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity object is built on the main thread, so posted runnables run there;
     * used to move track-info results from background tasks back to the UI.
     */
    final private Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int rotation = -1;

    // zero-based index of the track which should auto play when the playlist gets loaded
    private int autoPlayTrack = -1;

    /**
     * Runs when the bindService call from onStart or playTrack completes: adopts the service,
     * refreshes the controls, reconciles the two playlists and honours any pending auto-play
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference held by the binder may yield null, which the checks further down
            // tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            showsTimeDisplay();
            // audioService is now set, so title, time and play/pause buttons can be brought up to
            // date.
            refreshPlaybackUi();
            // resume blinking if the current track is paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track on our playlist resumes the blinking time display that shows the
                // paused state.
                startBlinking();
            }

            // Nothing to reconcile until both the local playlist and the service exist; a playlist
            // still loading is handed over later by the PLAYLIST_LOADED handling.
            if (playlist != null && audioService != null) {
                // ensure service has same playlist and is ready to play
                Playlist pl = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; the local copy is swapped for
                // the service's instance only when isSamePlaylist says they match.
                if (pl != null && pl.size() != 0) {
                    // no need to keep our own copy if the Service has the same playlist
                    if (playlist.isSamePlaylist(pl)) {
                        // Sharing the service's object means index and state changes made through
                        // either reference are seen by both.
                        playlist = pl;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(isCastEnabled());
                        isCastEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(isCastEnabled());
                }
                isCastEnabled();
                // Auto-play requested by the launching intent's AutoPlayTrack extra plays only
                // when the service is stopped, or paused on another playlist. Example: service
                // paused on this same playlist and autoPlayTrack 2, so nothing plays and the
                // request is dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not it played, so a later reconnect does
                    // not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Request to start from the first track, handled only when no explicit track was
                // asked for.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding; on connect the cache file is selected and the
     * secondary file is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // point Service to correct file
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            // Called after selectFile, keeping the order main file first, secondary file second.
            audioCacheService.requestLoad(SECONDARY_CACHE_FILENAME);
            isCastEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCacheRequest is cleared together with the bound flag.
            cacheBound = false;
            pendingCacheRequest = null;
            isCastEnabled();
        }
    };

    // used to blink the time display while paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Applies the current phase and then flips timeBlinkVisible, so successive runs
            // alternate between visible and invisible; stopBlinking restores VISIBLE.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // updates the seek bar and the time display while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Self-rescheduling loop: each run reads the service position, shows it, and posts
            // itself again after PROGRESS_UPDATE_DELAY only while the service reports playing, so
            // the loop ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar here and on the time view below, which is why
                        // onStop removes callbacks from both views.
                        seekBar.postDelayed(Radio84442.this.progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                    return;
                }
                // Branch without a seek bar: only the time text is updated.
                showsTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio84442.this.progressUpdater, PROGRESS_UPDATE_DELAY);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * (only the non-empty ones, comma separated), then the URI for remote items; with no title
     * only the URI is used. Example: title Jazz, empty artist, album Live, year 1999 gives Jazz
     * (Live, 1999), wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            String channel = item.title;
            if (channel != null && channel.length() > 0) {
                String dj = item.artist;
                String band = item.album;
                String numeral = item.year;
                // The local names stand for artist (dj), album (band) and year (numeral).
                boolean hasDJ = (dj != null && dj.length() > 0);
                boolean hasBand = (band != null && band.length() > 0);
                boolean hasNumeral = (numeral != null && numeral.length() > 0);
                // Parentheses appear only when at least one detail exists, so a bare title stays
                // unchanged.
                if (hasDJ || hasBand || hasNumeral) {
                    // append the available details in parentheses
                    String text = channel + " (";
                    if (hasDJ) {
                        text += dj;
                        if (hasBand) {
                            text += ", " + band;
                        }
                        if (hasNumeral) {
                            text += ", " + numeral;
                        }
                    } else if (hasBand) {
                        text += band;
                        if (hasNumeral) {
                            text += ", " + numeral;
                        }
                    } else if (hasNumeral) {
                        text += numeral;
                    }
                    channel = text + ")";
                }
                // Remote items get their URI appended after a space; local items show the title
                // text only.
                if (item.isRemote()) {
                    name = (channel.length() > 0 ? channel + " " : channel) + item.uri;
                } else {
                    name = channel;
                }
            } else {
                // Without a title the URI is used; if it is null or empty too, name stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }

        // R.string.listening_to is a format string that receives the built name.
        return (getString(R.string.listening_to, name));
    }

    /**
     * set ringtone, notification, or alarm if permission is granted, otherwise request it
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        // remember pending command in case permission is obtained
        pendingRequestType = requestType;
        // The pending fields let the rationale dialog and onRequestPermissionsResult act on this
        // request after the asynchronous prompt returns.
        pendingRequestId = trackIndex;
        // see if permission is required for file access
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, explain first; the request goes out only if
            // the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the permission is needed before requesting it
                String reason = getString(R.string.file_save_permission_request);
                // OK sends the storage permission request with the stored request type as its
                // code; Cancel and any other button drop the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel pending request
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // yes - request permission
                                ActivityCompat.requestPermissions(Radio84442.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                return;

                            default:
                                // cancel pending request
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                return;
                        }
                    }
                };
                // Dismissing the dialog without a button, for example with back, also drops the
                // pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancel pending request
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                    }
                };
                showPermissionDialog(reason, listener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            // Returns now; onRequestPermissionsResult completes the job using pendingRequestId.
            return;
        }

        // WRITE_EXTERNAL_STORAGE permission is available, so start Service
        switch (requestType) {
            // Permission already held, so act at once, mapping each request type to its
            // RingtoneManager type; unknown types do nothing.
            case REQUEST_SET_PHONE_RINGTONE_ID:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND_ID:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND_ID:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // remove pending request
        pendingRequestType = -1;
        // Cleared after acting directly, since no permission callback will follow.
        pendingRequestId = -1;
    }

    /**
     * Starts the LOAD action of Radio84442_PlaylistManager for PLAYLIST_FILENAME, passing
     * expirationPeriod as the MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long expirationPeriod) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84442.PlaylistManager.action.LOAD",
                null, this, Radio84442_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriod);
        startService(intent);
    }

    /**
     * Called by every track-info listener and fallback path in onPrepareDialog: clears the pending
     * fetch on the calling thread, then on the main thread swaps the progress dialog for the info
     * dialog. trackInfoScrollY resets to 0 so a new result opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // operation completed well or failed, so clean up
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss the progress dialog box
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    // Fields must be filled before showDialog, since onPrepareDialog reads them to
                    // populate the views.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a fetch result. With real info the title gains the song title
     * after a blank line, and the status text lists online state, listeners, peak, maximum and
     * bitrate, one per line; with null or TrackInfo2.empty() only the item title remains. Artist,
     * album and year are always blanked, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String status;
        // Reference comparison against TrackInfo2.empty(), the value the fallback paths pass in.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 selects the offline text, any other value the online text.
            status = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // The current-listeners format string takes two values, the current and the unique
            // listener counts.
            status += lineSep + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            status += lineSep + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            status += lineSep + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            status += lineSep + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the fetch result.
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores its name
     * under PLAYLIST_MODE so getPlaylistMode restores it next time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist by field, and the name
     * is stored under REPEAT_MODE; load and expand broadcasts later reset the local playlist to
     * getDefaultRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // update saved repeat mode
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean hasNewTrackInfo(String html) {
        // True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, every
        // non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * present standard dialog to inform user regarding permission needed
     * @param reason string specifying reason for permission
     * @param okListener handler for the dialog buttons
     * @param cancelListener handler for Cancel
     */
    private void showPermissionDialog(String reason,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible when both exist; pause shows only when the caller
     * says playing and the service plays our playlist, so playback of another playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show the pause button only when playing the current playlist
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean usesSeekBar() {
        return false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, a file name is given and the path the service
        // reports exists on disk; CacheSyncTask calls it from a background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter with positions as reported by AudioService and by position
        // broadcasts.
        return TimeFormatter.format(position);
    }

    /**
     * Asks for the write-settings grant through the system settings screen, since that grant is
     * not given by requestPermissions; onActivityResult with REQUEST_WRITE_SETTINGS then rechecks
     * it and continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestId = trackIndex;
        // display dialog to ask for permission
        String reason = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel pending request
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {
                        // yes - request permission and wait for result
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's package.
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        // The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }

                    default:
                        // cancel pending request
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // cancel pending request
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        };
        showPermissionDialog(reason, listener, cancelListener);
    }

    /**
     * Hands the given playlist to the AudioService, keeping the current track
     * of the Service's playlist when both describe the same playlist.
     *
     * @param playlist the updated Playlist
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // A service without a playlist skips the index transfer and simply receives the new
            // playlist below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // isEqualTo compares with the field this.playlist, not with the parameter; the
                // broadcast handlers pass the field itself after assigning it. An equal service
                // playlist needs no index transfer.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A different playlist in the service is left alone: returning before
                    // setPlaylist lets the service keep its own list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carries over the service's current track: its index is trusted only when the
                    // item there matches getCurrentItem(); otherwise the current item is searched
                    // in the new playlist with indexOf, then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                // try by URI
                                trackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only an index that isValidIndex accepts is applied; otherwise the new
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the list rows and the saved state reflect the
                // service.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, an equal one, or the same one.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Reuses one Toast so rapid messages replace the text instead of queueing new toasts; null and
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean showsTimeDisplay() {
        return true;
    }

    /**
     * A swatch of -1 means none yet: the color falls back to the text color of the toolbar theme,
     * or keeps the previous currentColor when the theme attribute is absent. The accent is derived
     * from the same theme with currentColor as default, and play, pause, stop, title and time
     * views are tinted with currentColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // no selected swatch yet, so default color based on theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                currentColor = swatchColor;
            }
        } else {
            currentColor = swatchColor;
        }

        // get accent color from the theme if available
        accentColor = currentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        // play button
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces the icon's pixels with the color while keeping its alpha shape.
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        // pause button
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        // track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        // time current
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        // stop button
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the SetRingtoneService for the selected item.
     * Should not be called without permission to access external storage.
     */
    private void setRingtoneFromItem(int trackIndex, int setType) {
        // confirm storage is mounted and available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: storage mounted, playlist present, index valid, item not a live
            // stream, telephony present for ringtones; each failure shows a long toast and stops.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot be stored as a sound; the message names the sound type
                    // through getSetTypeName.
                    if (item.type.isLiveStream()) {
                        String alertMessage = getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(setType));
                        Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts go to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", setType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // external storage is not ready
        String toastText = getString(R.string.unable_to_set_no_external_storage,
                getSetTypeName(setType));
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes text that is already formatted despite the parameter name, and looks up the time view
     * lazily.
     */
    private void setTimeText(String msecs) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msecs);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Marks the index current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX through startService, so playback survives unbinding. Does nothing when the
     * adapter has no item at that index or audioService is null.
     */
    private void playTrack(int index) {
        // set the playlist index of the requested track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is fetched only as an existence check; it is not passed on.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // tell the Service to play this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            // Auto-play is switched off so the explicit index decides what plays.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view makes refreshPlaybackUi fetch the now-playing text from the
            // service again.
            trackTitleView = null;
            // bind to the Service if not bound yet
            if (!serviceBound) {
                // Binds with the same play intent when not bound yet; playerConnection then
                // refreshes the UI, so refreshPlaybackUi runs here only when already bound.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can store it
        // and the Stopped handling can compare it with R.string.no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCastEnabled() {
        // Constant false, so setAutoPlay receives false wherever this result is passed.
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Applied to every playlist adopted from a load or expand broadcast.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSetTypeName(int setType) {
        int stringId;
        switch (setType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return (getString(stringId));
    }

    // utility function to get the Analytics "event" value
    private static String getAnalyticsEvent() {
        // Lower-cases the activity type and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the manager's current playlist to one built without any addTracks call, then starts the
     * EXPAND action with the resource arrays for files, titles, descriptions and track types; the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norsatra.gambia.radio.Radio84442.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84442_PlaylistManager.class);

        // pass partial playlist to expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same settings as the direct build in onCreate, except that no tracks are added here.
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio84442_PlaylistManager.setCurrentPlaylist(expander.build());
        // set resource IDs
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84442_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84442_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84442_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84442_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The EXPANDED handler, unlike the LOADED one, does not call savePlaylist; saving after
        // expansion is requested through this extra.
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // kick off an expander to build the real playlist
        startService(intent);
        // display "progress" icon while waiting
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the row stored
     * by savePlaybackState, then consumes a pending auto-play request using the same
     * stopped-or-paused-elsewhere rule as playerConnection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84442));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll so that the saved item is visible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, the top of the list.
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

        // auto-play track in playlist if necessary
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it played, and autoPlayPending is cleared at
            // the end.
            if (autoPlayTrack >= 0) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No request of either kind: return without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * File for shuffle and repeat modes; separate from getPreferences, which holds the list
     * position and playback state of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored PLAYLIST_MODE; without one it uses the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException when the stored text is
     * not a constant name, and never returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
        return (shuffleMode);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index in the activity's private preferences;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds a playlist that isSamePlaylist accepts as ours;
     * AudioServiceReceiver ignores all broadcasts otherwise.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            // The time view is left visible whatever phase the blink had reached.
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the grant comes with installation, so true; from 6.0 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Set Ringtone is not supported on devices without telephone support
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false, which hides the ringtone entry and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress; without the menu item the request
     * is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar when present and always resets the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears a deferred request, so a later menu build does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays our playlist. The title is fetched only if the title view
     * is not cached yet; when playing, a queued progressUpdater is removed before a new one is
     * posted, so repeated calls do not start parallel loops.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the local playlist as the manager's current playlist and starts the SAVE action
     * for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84442.PlaylistManager.action.SAVE",
                null, this, Radio84442_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio84442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action code as group ID and the row position as item ID, which
     * onContextItemSelected decodes; a null item still gets the sound and share entries but no
     * track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio84442_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Delegates to the shared static ParentReachability with TOOLBAR_NAME.
     */
    @Override
    protected boolean isParentReachable() {
        return (reachability.isReachable(this, TOOLBAR_NAME));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Handles the return from the write-settings screen; the result code is not used because
     * canWriteSettings is rechecked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // check again if we have permission after the request
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means nothing is pending.
                if (pendingRequestType != -1 && pendingRequestId != -1) {
                    // Continues with the storage permission step, which may prompt again or act at
                    // once.
                    requestRingtonePermission(pendingRequestType, pendingRequestId);
                }
            } else {
                // permission not granted, so discard pending request
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons: play, pause and stop go to the service as startService
     * intents; prev and next move the service when it plays our playlist, otherwise only the local
     * current index moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a service reference play does nothing; no binding is started here.
                if (audioService != null) {
                    // tell the Service to play this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    // start playing the current track
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Uses the playlist's current index, which prev and next may have moved while
                    // idle, or 0 without a playlist.
                    intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // send command to go to previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // move the playlist position without affecting playback
                if (playlist != null) {
                    // Moves only the local index; the list is redrawn to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // send command to go to next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                // move the playlist position without affecting playback
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL switches to SHUFFLE, and any other mode, including
                // one restored from preferences, switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // rotate repeat state in cycle: Off, On (one track), On (all tracks)
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: from OFF one tap gives ONE_TRACK and two more return to OFF; without a
                // playlist the mode is read as OFF each time, so every tap sets ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the action from the group ID and the track position from the item ID; disallowed
     * actions or missing items reach the final return true, while unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // group ID is action; item ID is track number
        int itemId = item.getItemId();
        // An item ID of -1 is not a track entry.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // The info is not fetched here: onPrepareDialog reads pendingTrackItem when the fetching
        // dialog is shown and starts the task.
        if (groupId == CONTEXT_TRACK_INFO) {
            // display track information for the audio item
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_FETCHING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // With write settings already granted, go straight to the storage permission
                    // step; otherwise request write settings first and let onActivityResult
                    // resume.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_PHONE_RINGTONE_ID, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_SET_PHONE_RINGTONE_ID, itemId);
                    return true;
                }
                break;

            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND_ID, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_ID, itemId);
                    return true;
                }
                break;

            case CONTEXT_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND_ID, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_ID, itemId);
                    return true;
                }
                break;

            case CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            // Fallback share text naming the default station when the built text
                            // is empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultColorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds a play intent carrying track index, player type, playlist ID, the manager's
            // action prefix and an optional title, wraps it in a PendingIntent and gives it to the
            // cache service to fire after the download.
            case CONTEXT_DOWNLOAD_THEN_PLAY:
                // download the audio file, then start playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since PendingIntents with matching intents and request codes are reused
                        // by Android.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio84442_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        // lets the Service reload the playlist if it was killed
                        Intent loadIntent = Radio84442_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load PendingIntent draws its own request code so it does not collide
                        // with the play PendingIntent.
                        intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            // Without a bound cache service the same request is sent as an intent,
                            // with AUTOPLAY true and the PendingIntent attached.
                            Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play and stream both go through playTrack with the row position.
            case CONTEXT_PLAY:
            case CONTEXT_STREAM:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays our playlist and the row is its
            // current track.
            case CONTEXT_FRAGMENT_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case CONTEXT_FRAGMENT_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Start over resets the service position when the row is the current track and clears
            // the cached progress for the item's URI; the list is redrawn only when something
            // changed.
            case CONTEXT_FRAGMENT_START_OVER:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletion uses the bound cache service when present, otherwise a DELETE intent for
            // the item's URI.
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached after any break, so the event counts as handled even when nothing was done.
        return true;
    }

    /**
     * Inflates the control bar into its ViewStub, wires the buttons and the list, restores saved
     * fields, reads the AutoPlayTrack extra, then either requests a load from the manager or
     * builds the playlist from resources at once, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84442_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) leaves the inflated root with the ID from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // Row updates do not change the list's own size, so RecyclerView can skip relaying out its
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; used for the fallback share text.
        if (defaultColorIndex == -1) {
            defaultColorIndex = StationNames.getDefaultIndex(this);
        }

        // true if track info was shown or being fetched before the restart
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a restored pending item counts as pending track
        // info even when the dialog flag was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(BAD7_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACKINFO_KEY);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // setTrackTitle also writes the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not loading: expandable playlists are loaded through it, others are
        // built here and shown at once. When it is loading, its broadcast delivers the playlist
        // later.
        if (!Radio84442_PlaylistManager.isLoading(this)) {
            // check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio84442_track_types, R.array.Radio84442_track_files);
            if (playlistExpandable) {
                // The refresh menu entry is offered only for expandable playlists.
                needRefreshAction = true;
                // reload at once when restoring track info, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio84442_track_files,
                        R.array.Radio84442_track_titles,
                        R.array.Radio84442_track_descriptions,
                        R.array.Radio84442_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the list can be filled right away without waiting for a
                // broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while loading, no saved state exists to restore the flags from, so
            // they are computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio84442_track_types, R.array.Radio84442_track_files);
            }
            if (Radio84442_PlaylistManager.isExpanding(this)) {
                // show progress on the refresh action while expanding
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors fall back to the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused; onPrepareDialog runs each time they are
        // shown, and removeDialog forces a new creation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // inflate the custom layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_FETCHING_TRACK_INFO: {
                // create a progress dialog box with a message
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog, so the next fetch
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // stop the running track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return (super.onCreateDialog(id));
        }
    }

    /**
     * Keeps share as an always-visible action or removes it, keeps refresh only when
     * needRefreshAction, and replays a deferred spinner request now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // refresh is only available if the playlist can be expanded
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
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding track-info fetch and drops the service reference; unbinding
        // already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it.
                savePlaybackState();
                // refresh the playlist
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                    break;
                }
                eventHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                    break;
                }
                eventHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                    break;
                }
                eventHandled = false;
                break;

            // Share text: the service's now-playing text (unless it is the no_track placeholder)
            // plus the URI of a remote current item; otherwise the playlist's current item;
            // otherwise the default station name. Example: now-playing Jazz with a remote item
            // gives listening_to(Jazz), a space, then the URI.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    // add the URI if it may be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            StationNames.getName(this, defaultColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                eventHandled = true;
                break;
            }

            // The shuffle items return false, so the superclass also receives the event.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                eventHandled = true;
                break;

            default:
                eventHandled = false;
                break;
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves list position and playback state whenever the activity leaves the foreground, and
        // clears retainingInstance, which onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows with its heading and divider only when its text is
     * non-empty. For the fetching dialog the task depends on the item: RemoteTrackInfoTask for
     * live streams with a new URI, MetadataTask for assets, StreamTrackInfoTask otherwise; every
     * fetch path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped unless showingTrackInfo, which showTrackInfo sets and the dialog's buttons
            // clear.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the no-title text instead of a blank line.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcasts = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcasts != null) {
                        shoutcasts.setText(trackInfoShoutcast);
                        shoutcasts.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcasts != null) {
                        shoutcasts.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // restore the scroll position once the layout is done
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the new text is laid out, since ScrollView.scrollTo
                        // clamps to the current content height.
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Reads the item set by onContextItemSelected or restored in onCreate.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the network fetch and shows empty info
                    // right away.
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        // get the stream metadata on a background thread
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String badUri, TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = remoteTask;
                        // AsyncTask runs the fetch off the main thread; its listener calls
                        // showTrackInfo, which posts back through handler.
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String badUri, TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                // Items stored as app assets are read through an AssetFileDescriptor.
                if (item.isAsset()) {
                    // local file, so retrieve metadata from the asset
                    MetadataTask metadataTask = new MetadataTask(callback);
                    pendingTask = metadataTask;
                    try {
                        String trackFilepath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder.
                        // Example: folder radio and uri a.mp3 give radio/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackFilepath : trackFilepath;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which leads to the catch.
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the info dialog opens with empty info instead of leaving the
                        // progress dialog up.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched as streams from their URI.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // no track item, so no info to display
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs after the system storage prompt: acts on pendingRequestId only when the first result is
     * granted, and afterwards always clears the pending request, whether granted, denied or passed
     * to the superclass. An empty result array, as Android gives for an interrupted request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_PHONE_RINGTONE_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // remove pending request
        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state: an EXPANDED manager status triggers a new expansion,
        // SAVED a reload accepting a day-old copy; other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84442_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Set when the activity is kept for a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves track-info state so a recreated activity can reopen the info dialog or resume a
        // fetch, plus the menu flags and title text; the scroll offset is read from the live
        // dialog only while it is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(PENDING_TRACKINFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with a START intent unless a binding exists or is in flight,
        // registers the three local receivers when not yet registered, then refreshes the
        // controls. BIND_AUTO_CREATE creates the service if it is not running.
        super.onStart();
        // get the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent newIntent = new Intent("com.norsatra.gambia.radio.audio.action.START",
                    null, this, AudioService.class);
            newIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService keeps its reference across onStop, so the controls can refresh before the
        // new binding connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync task, unbinds, unregisters the receivers, stops
        // progress updates and forgets cached views.
        super.onStop();
        if (playlistExpandable && !Radio84442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both flags are cleared together so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // reset cached views so they are looked up again on restart
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Paints the control bar with the toolbar swatch when one exists and tints the controls with
     * the contrast color; a contrast of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            // color the control bar like the toolbar
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * LOADED and EXPANDED replace the local playlist with the manager's current one, apply the
     * default repeat mode and the saved shuffle mode, sync it to the service and refresh the list;
     * NOT_LOADED starts an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The flag below is computed before playlist is replaced, so it compares the service
            // with the previous local playlist.
            if ("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the Service if it has none or the same one
                boolean setAutoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio84442_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist transfers the service's current track into the new playlist
                    // when both describe the same playlist.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Only the LOADED path saves again; the EXPANDED path relies on the
                    // save-after-expanding extra.
                    savePlaylist();
                    if (setAutoplay) {
                        // Hands the new playlist object to the service when it had none or had the
                        // previous local one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    usesSeekBar();
                    showsTimeDisplay();
                    refreshPlaybackUi();
                    // resume blinking if the current track is paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCastEnabled();
                }
                return;
            }
            // No stored playlist could be loaded, so one is built by expansion.
            if ("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAutoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio84442_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (setAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    isCastEnabled();
                }
                // hide the progress spinner
                hideRefreshAction();
                return;
            }
            // SAVED needs no action; for ERROR the STATUS extra names a PlaylistStatus, and only
            // ERROR_EXPANDING changes the UI. valueOf throws if the extra is not a constant name.
            if (!"com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norsatra.gambia.radio.Radio84442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCastEnabled();
        }
    }

    /**
     * Receives broadcast events from the AudioService about changes in the
     * playback state of the current audio item.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays our playlist, so playback of another
         * playlist leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing already shows the pause button and a zeroed time, before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi restarts the progress loop for the now playing track.
                    case Playing:
                        usesSeekBar();
                        showsTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the time display; no loop is posted, since progressUpdater
                    // stops posting itself when the service is not playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // update the list to show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so each row can show the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts update the bar and the time text directly, in addition to the
            // polling loop.
            if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(formatTime(time));
                    return;
                }
                showsTimeDisplay();
                int time = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(time));
                return;
            }
            // Empty text becomes the no_track placeholder; non-empty text is blanked while the
            // service is stopped unless the title already shows the placeholder.
            if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String title = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // clear the title while stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message as the title.
            if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date with the
     * files on storage and the state of the AudioService.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it and reads the
         * activity's playlist and services from the worker thread.
         */
        Radio84442 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each tracked cache entry with storage and the service, and returns
            // whether anything changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                // With a service: besides the file checks, stale play marks are cleared and the
                // current item's state is set from the service.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service plays another
                    // playlist.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled at each step lets the cancel from onStop end the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is dropped when storage is off or the file has
                                // disappeared.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued downloadable non-live items
                                // are enqueued again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; any other service state leaves the
                            // entry unchanged through continue.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play marks are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a cached flag was dropped or a DOWNLOADED
                                // entry was updated.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the raw AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the walk changed something
            // and was not cancelled.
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
