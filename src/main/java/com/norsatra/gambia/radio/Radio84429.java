/*
 * Shows one radio playlist in a list and drives its playback through a bound AudioService, with
 * play, pause, stop, previous and next controls, a seek bar and a blinking time display while
 * paused. The playlist is built directly from resource arrays, or loaded and expanded by the
 * Radio84429_PlaylistManager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the controls in step with the player, and
 * per-track context menus fetch track info, share text, manage the download cache or set a track
 * as a ringtone, notification or alarm sound. currentPlaylist and audioService are the shared
 * state that nearly every method reads. onStart binds the player and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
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

public class Radio84429 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * The playlist manager uses FILENAME for every load, save and expand request, so all three act
     * on the same stored playlist. The cache service connection loads CACHE_FILENAME as soon as it
     * binds.
     */
    private static final String FILENAME = "Radio84429_playlist.json";
    private static final String CACHE_FILENAME = "Radio84429_cache.dat";

    /**
     * Intent extra that onCreate reads as the index of a track to start automatically. It defaults
     * to -1, which means no automatic start.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. The string value of each
     * key is what links the save side to the restore side.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_SWP_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /* Broadcasts */
    private static final String AUDIO_SERVICE_PREFIX =
            "com.norsatra.gambia.radio.broadcast.";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in an int. onCreate and
     * onRestart pass it as the MAX_AGE_MILLISECS extra of a load request.
     */
    private static final int NEW_PLAYLIST_EXPIRATION_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Request code for the system write-settings screen. onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra every time this activity
     * hands the service a playlist or a play request.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /* Context menu group ids */
    private static final int GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id selects the action in onContextItemSelected, and its item id
     * carries the track position. Each value must therefore stay unique among these groups.
     */
    private static final int GROUP_NOTIFY = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_ADD_TO_CACHE = 11;
    private static final int GROUP_DOWNLOAD_QUEUE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PLAYBACK = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one reachability helper. isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first connection, which is why almost every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. When it is null, the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a pending sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in the bundle, reapplied in
     * onPrepareDialog and reset to 0 whenever fresh info is shown.
     */
    int scrollY;
    /**
     * The track-info strings below are filled by updateTrackInfo and rendered by onPrepareDialog.
     * A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while the progress dialog is up. It is saved
     * in the bundle so a recreated activity can show the progress dialog again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null by showTrackInfo.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * URI whose live-stream lookup last failed, checked by isNewHtml so the same stream is not
     * queried again. Volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types need the playlist manager to build the list. This decides whether
     * onCreate loads, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks updateList or onServiceConnected to start track 0 once. onCreate always resets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Menu items */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. onPrepareDialog fills the dialog only when this is
     * set, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private Listeners listeners;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames. It is -1 until onCreate assigns the default, and it is used for
     * share text when no track text is available.
     */
    int stationId = -1;
    /**
     * A ringtone, notification or alarm request (types 1 to 3) and its track, kept across the
     * permission and write-settings round trips. -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between connection and unbind. serviceBinding marks a bindService
     * call already made, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the matching context-menu entries and actions. Only share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity. It
     * carries dialog work from task callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent. It is consumed once, and cleared to -1, by
     * onServiceConnected or updateList.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the one the player already holds. If the player has
     * a non-empty playlist that isSamePlaylist matches, the activity adopts the player's instance
     * so the current index and state come from the player. Otherwise the activity gives the player
     * its own playlist. Auto-play is then applied after this hand-off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() may return null. Every use
            // below therefore checks audioService, even though serviceBound is already true.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Playback is paused on this playlist, so the time display starts blinking
            // immediately.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // A non-empty player playlist that is not the same one is left alone. The
                    // player keeps playing it, and this activity only displays its own list.
                    if (currentPlaylist.isSamePlaylist(p)) {
                        currentPlaylist = p;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The player has no playlist or an empty one, so it takes ours without
                    // starting playback.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // The requested track starts only when the player is stopped, or paused on another
                // playlist. A track already playing or paused here is never interrupted. In every
                // case the request is consumed, and the return skips autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Runs only when no explicit track was requested: autoPlayFirst starts track 0
                // once.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Besides the flag, the cache service is told which file to use and asked to load this
            // activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears listeners together with the connection flag.
            listeners = null;
        }
    };

    /* Toggles the current time view while playback is paused */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips timeVisible after applying it, so successive runs alternate the view
        // between visible and invisible. The flag only changes while currentTimeView exists.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the player position and reposts itself every
     * 1000 ms while the player reports playing. Once playback stops it simply is not reposted,
     * which ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop is queued on whichever view is updated. onStop removes it from
                        // both the time view and the seek bar.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView.
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, and appends the URI
     * for remote items. For example, title "Song", no album, artist "Band" and year "1999" gives
     * "Song (Band, 1999)". With no title the URI alone is used. The result is always wrapped in
     * the listening_to string, even for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of album, artist or year is present. A
                // title alone is used bare.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // Remote items carry their URI in the text so a shared message includes the
                // address.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure storage permission is granted before setting the sound.
     * When permission is missing, either the rationale dialog or a direct request is shown. The
     * request type (1 to 3) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound was wanted.
     */
    private void requestSetAsSound(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestType is used as the request code, matching
                                        // cases 1 to 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio84429.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        // Returning here keeps the pending values so the
                                        // permission result can use pendingTrackIndex.
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // Cancel, or any other button, abandons the request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the permission is requested at once, with the type as the
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The pending values stay set for onRequestPermissionsResult, which clears them.
            return;
        }
        /* Request type 3 (alarm) maps to sound type 4 */
        switch (type) {
            case 1: {
                setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                setAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Permission was already granted and the sound was set immediately, so nothing is left
        // pending.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist from FILENAME, passing the
     * given maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84429.PlaylistManager.action.LOAD", null, this,
                Radio84429_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * Called from the info task callbacks, and from the asset-open failure path. The task
     * references are cleared at once and the dialog work is posted to the handler's thread.
     * showingTrackInfo must be set before showDialog, because onPrepareDialog fills the dialog
     * only when the flag is true.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        getTrackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    updateTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the player's, which may be separate
     * objects. It then stores the mode name under PLAYLIST_MODE, where currentShuffleMode reads it
     * first. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before any later read.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the player is updated through setRepeatMode and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for one item. With real info, the title gains two line separators
     * and the song title, and the statistics text joins the status, listener, peak, max and
     * bitrate strings with separators, none after the last. For example, status 0 picks the
     * offline string. With empty info only the item title is kept and the statistics are cleared,
     * which hides that section.
     */
    private void updateTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Compared by reference against TrackInfo2.empty(), the value the failure paths pass in.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoTitle + separator + separator + trackInfo.getSongTitle();
            }
            String fmt = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast = fmt + separator;
            fmt = getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast = trackInfoShoutcast + fmt + separator;
            fmt = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast = trackInfoShoutcast + fmt + separator;
            fmt = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast = trackInfoShoutcast + fmt + separator;
            fmt = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = trackInfoShoutcast + fmt;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for any info shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button argument.
     * Back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause while playing and play otherwise. A player busy with a different playlist counts
     * as not playing here. The buttons are looked up lazily because they live in the inflated
     * controls.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service resolves. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && (new File(cacheService.getFilePath(filename)).exists());
    }

    /**
     * Called with a stream URI. It returns false for null, or for the URI whose lookup last
     * failed, so that stream is not queried again.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings, which the user must grant on a system
     * screen. Positive opens that screen for this package, and onActivityResult resumes the
     * pending request when the user returns.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // Returning keeps the pending request alive for onActivityResult.
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        break;
                    }
                    default: {
                        break;
                    }
                }
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /* Hands the new playlist to the service, keeping the service's current track */
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a player or a new playlist there is nothing to sync.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.ensureLoaded();
            // When the player's playlist is not equal to ours, the player's current track has to
            // be carried over into the new list. A different playlist altogether stops the sync,
            // and the player keeps its own list.
            if (!oldPlaylist.isEqualTo((Object) currentPlaylist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int fromIndex = oldPlaylist.getCurrentIndex();
                // The old index is trusted only if it still points at the item the player is on.
                // Otherwise the item is looked up in the new list, first as an item and then by
                // URI. For example, with an old index of 3 and the playing item now at position 5,
                // indexOf returns 5.
                if ((fromIndex == -1)
                        || !AudioItem.areSame(oldPlaylist.getItem(fromIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        fromIndex = newPlaylist.indexOf(currentTrack);
                        if (fromIndex == -1) {
                            fromIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        fromIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new playlist's own current index
                // untouched.
                if (newPlaylist.isValidIndex(fromIndex)) {
                    newPlaylist.setCurrentIndex(fromIndex);
                }
            }
            // The playback state is copied whenever the player already had a playlist, so the list
            // shows playing or paused correctly.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE;
    }

    /**
     * One Toast is created lazily and reused, so repeated messages update that toast rather than
     * creating a new one each time.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With color -1 the text color comes from the toolbar theme. If the theme attribute is
     * missing, the previous textColor stays. The accent defaults to the text color and is replaced
     * by the theme accent when the theme exists. Only the text color is applied, as a tint on
     * play, pause and stop and as the color of the title and time text.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a track as a system sound by starting SetRingtoneService with the item, the playlist
     * folder and the sound type. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
     * requested on a device without telephony. soundType must be 1, 2 or 4, the values
     * getSoundName accepts.
     */
    private void setAsSound(int pos, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(pos)) {
                    item = currentPlaylist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone, which is refused on devices without a phone.
                    if (!hasPhone() && (soundType == 1)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use, because it lives in the inflated controls.
     */
    private void setCurrentTime(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Marks the track current, hands the playlist to the player and sends a play intent with
     * TRACK_INDEX. It needs an adapter item at that index, and it does nothing without one or
     * without a player. startService keeps the player running independently of the binding.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapterL = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapterL != null ? adapterL.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes refreshPlaybackUi look it up again and reset the
            // status text, which it does only when the view is null.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it and the Stopped handling can
     * compare against it.
     */
    void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Accepts only 1, 2 and 4. Request type 3 must be mapped to 4 before calling, and any other
     * value throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        int resId;
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates an empty playlist shell with the asset path, automatic source, the current shuffle
     * mode and repeat off, and stores it as the manager's current playlist. It then starts an
     * EXPAND request naming the resource arrays of files, titles, descriptions and types, and asks
     * for a save afterwards. The receivers read the filled playlist back from the same manager
     * slot on PLAYLIST_EXPANDED. The refresh animation starts here and stops on EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84429.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84429_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84429/radio_playlist_432172_432666_84429";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio84429_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84429_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84429_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84429_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84429_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call, with this activity as its listeners, and later only
     * swaps the playlist in. It then scrolls to the position savePosition stored, defaulting to 0,
     * and applies any pending auto-play under the same rule as onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio84429);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapterL = (AudioListAdapter) recyclerView.getAdapter();
            if (adapterL != null) {
                adapterL.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // With nothing to auto-play, autoPlayFirst is left as it is.
                    return;
                }
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Reached only with a player present, so without one a pending autoPlayFirst survives
            // until onServiceConnected.
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings. The list position uses
     * the activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one, the mode comes from the activity's playlist, then
     * from the player, then defaults to SEQUENTIAL. valueOf throws if the stored name does not
     * match a constant.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1). When a playlist exists, it also stores
     * its playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (currentPlaylist != null) {
                    editor.putString("playerState",
                            currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the player is holding this activity's playlist. The UI updates and the
     * receiver for player broadcasts all depend on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (currentPlaylist != null)
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping, because the blink may have stopped while the
     * view was hidden.
     */
    private void stopBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 no runtime grant is needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets the flag that
     * onCreateOptionsMenu checks to expand it later.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, finding the seek bar lazily.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred expand request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless the player holds this playlist. With a current track it shows the
     * position and restarts the one-second progress loop while playing. Without one it shows 0:00.
     * The play and pause buttons are always updated.
     */
    private void refreshPlaybackUi() {
        if ((audioService == null) || !isPlayingPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setStatusText(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying() && (currentTimeView != null)) {
                // Removing before posting keeps a single copy of the loop, so repeated calls do
                // not stack extra updates each second.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the activity's playlist in the manager's static slot and starts a SAVE request for
     * FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84429.PlaylistManager.action.SAVE", null, this,
                Radio84429_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", FILENAME);
        Radio84429_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id, which is
     * how onContextItemSelected decodes them. Nothing is added for an invalid position. The
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(pos)) {
            AudioItem menuItemData = currentPlaylist.getItem(pos);
            if (menuItemData != null) {
                menu.setHeaderTitle(menuItemData.title);
                menu.add(GROUP_GET_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFY, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84429_activity_title);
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
        // Delegates to the static helper shared by all instances, using the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if permission is now granted and a request is pending,
     * requestSetAsSound continues, which may still ask for storage permission. If it is not
     * granted, the request is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1)
                        && (pendingTrackIndex != -1)) {
                    requestSetAsSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators by view id. Previous and next go to the player
     * only when it holds this playlist. Otherwise they only move this list's current index and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play does nothing until the player is bound. It gives the player this playlist and
            // starts the current track, or track 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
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
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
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
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // currentShuffleMode reads the saved preference first, so the toggle flips the mode
            // the user last chose.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The cycle starts from this playlist's repeat mode, or OFF without a playlist.
            Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the context item's group id, with the item id as the track position. Id -1 and
     * unknown groups go to super. Every handled group returns true, even when a guard stops it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The item is recorded and the progress dialog is shown. The actual fetch starts in
            // onPrepareDialog for DIALOG_PROGRESS.
            case GROUP_GET_TRACK_INFO: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackInfo = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Writing system settings is checked first. Without it, the user is sent to
                    // grant it, and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            }
            case GROUP_NOTIFY: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            }
            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            }
            // Shares the item's now-playing text as plain text. Without a playlist or item it
            // shows an error toast and starts nothing.
            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            case GROUP_ADD_TO_CACHE: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct. PendingIntents are matched by request code and
                        // intent, not by extras, so a shared code could reuse an older token.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (playlist != null) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio84429_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        // A pending intent for a playlist manager load of FILENAME rides along in
                        // the play intent.
                        Intent loadIntent = Radio84429_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (intent != null) {
                            // A bound cache service downloads directly. Otherwise the cache
                            // service is started with a DOWNLOAD intent that carries the play
                            // pending intent, with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, intent);
                            } else {
                                Intent autoPlayIntent = new Intent(
                                        "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                                autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", intent);
                                startService(autoPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Queues a download without auto-play, through the bound service if present, or
            // through a DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
            // downloaded are skipped.
            case GROUP_DOWNLOAD_QUEUE: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent enqueueIntent = new Intent(
                                    "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                            enqueueIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case GROUP_CANCEL_DOWNLOAD: {
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            case GROUP_PLAY:
            case GROUP_PLAY_NOW: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_PAUSE: {
                // Pause and stop act only when the player holds this playlist and the chosen row
                // is its current track.
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case GROUP_STOP: {
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // If the row is the player's current track, the player's position is reset and the
            // cached progress is zeroed. For any other row only the cached progress is zeroed,
            // which needs the cache service. The rows are redrawn only when something was reset.
            case GROUP_RESET_PLAYBACK: {
                boolean handled = false;
                if ((audioService != null) && (currentPlaylist != null)) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getItemUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getItemUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case GROUP_DELETE_FROM_CACHE: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up the controls and the list, restores the track-info and menu state from the bundle,
     * and reads the auto-play index. It then prepares the playlist. When the manager is idle, an
     * expandable playlist is loaded and a fixed one is built from resource arrays and shown at
     * once. When the manager is busy, its broadcast will deliver the playlist, and the refresh
     * animation is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84429_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep their own root id instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is only assigned here when still at its initial -1.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        // True when the dialog was open or a fetch was in progress. Either case makes the load
        // below use a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_SWP_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text is written to the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_IS_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Only an idle manager gets a new request, so recreating during a load or expand does not
        // start a second one.
        if (!Radio84429_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio84429_track_types,
                    R.array.Radio84429_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // On a fresh start the one-day age, 86,400,000 ms, is used. When restoring track
                // info, 0 is used instead.
                long expiration = (!showingTrackInfo && !restoringTrackInfo) ? NEW_PLAYLIST_EXPIRATION_MILLISECS : 0;
                loadPlaylist(expiration);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and displayed without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84429/radio_playlist_432172_432666_84429";
                expander = expander.addTracks(this, R.array.Radio84429_track_files,
                        R.array.Radio84429_track_titles,
                        R.array.Radio84429_track_descriptions,
                        R.array.Radio84429_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                updateList();
            }
        } else {
            // On a fresh launch during a busy manager the flags are computed here. After
            // recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio84429_track_types,
                        R.array.Radio84429_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio84429_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling the
     * progress dialog cancels the running task and removes the dialog, so the next showDialog
     * builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog discards the cached dialog, so the next
                            // showDialog(DIALOG_PROGRESS) creates it again and onPrepareDialog
                            // starts a new fetch.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return d;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share as an always-shown action when sharing is on, and removes it otherwise. Refresh
     * stays only when needRefreshAction is set. A refresh animation requested before the menu
     * existed is started once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshMenu();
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

    /**
     * Cancels any info fetch and drops the task, item and player references before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist.
     * Repeat items apply only with a playlist. Items left unhandled fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text is built from the player's now-playing text, ignoring the no_track
            // placeholder, plus the URI of a remote item. Without a player track it uses the
            // list's current item, and with no text at all it falls back to the station name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0)
                            && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false here, so super.onOptionsItemSelected also receives the
                // shuffle items.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause, so updateList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedForConfig = false;
    }

    /**
     * Called before each showing of a managed dialog. For track info it fills the title and shows
     * or hides each section, with its heading, divider and text, by whether the field is empty.
     * For progress it starts the right info task for the recorded item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog was opened through showTrackInfo or
                // restored, and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out, when the
                        // content height is known. Only a visible description restores the saved
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                return;
            }
            case DIALOG_PROGRESS: {
                // Live streams query the remote task unless this URI failed last time, in which
                // case empty info is shown at once. Assets are read through MetadataTask. Anything
                // else goes to StreamTrackInfoTask.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoFailed(String html,
                                                                 int errorMsg) {
                                    // The failing URI is remembered so isNewHtml skips it next
                                    // time.
                                    lastBadHtml = html;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }

                                @Override
                                public void onTrackInfo(String html,
                                                                TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            getTrackInfoTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoFailed(String html,
                                                         int errorMsg) {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        @Override
                        public void onTrackInfo(String html,
                                                        TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        getTrackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and empty info
                            // is shown, posted to the handler like the other results.
                            e.printStackTrace();
                            getTrackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                    getTrackInfoTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }
                // Without an item there is nothing to fetch, so the dialog is removed in a posted
                // run once preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                return;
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
     * Request codes 1 to 3 are the sound request types, so 3 (alarm) sets sound type 4. A denial,
     * or an empty result array from an interrupted request, sets nothing. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status decides what
     * happens. EXPANDED starts a new expand, SAVED reloads with the one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84429_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(NEW_PLAYLIST_EXPIRATION_MILLISECS);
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
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the last failed URI and the dialog and menu flags. The scroll offset
     * is read from the dialog's scroll view only while the dialog is showing. Otherwise no offset
     * is stored, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        bundle.putString(KEY_LAST_BAD_SWP_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_IS_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds the player unless bound or already binding, and
     * registers the three local receivers. It then refreshes the controls for whatever the player
     * is doing now.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent is used to bind with BIND_AUTO_CREATE, which creates the
            // player if it is not running.
            Intent intent = new Intent(
                    "com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, and onStop unregisters it and sets it back
        // to null, so registrations never stack.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_PREFIX + "STATE_CHANGED");
            filter.addAction(AUDIO_SERVICE_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_SERVICE_PREFIX + "POSITION_CHANGED");
            filter.addAction(AUDIO_SERVICE_PREFIX + "TRACK_CHANGED");
            filter.addAction(AUDIO_SERVICE_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player and unregisters every receiver. It then stops the progress
     * loop on both views and drops the cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable
                && !Radio84429_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset only together with serviceBound.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // A null title view makes the next refreshPlaybackUi reset the status text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background alone. The text color is always passed on, and
     * -1 there means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles the playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, sync it into the player and redraw the list. LOADED
     * also saves it and refreshes the controls. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced, because the check compares the
                // player's playlist with the old one. It is true when the player has no playlist
                // or holds this one, and in that case the player takes the new instance.
                boolean playerWasIdle = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Radio84429_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    savePlaylist();
                    // After syncPlaylist, the player is given the new instance again, which covers
                    // a player that had no playlist.
                    if (playerWasIdle) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playerWasIdle = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Radio84429_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    if (playerWasIdle) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The expand has finished, so the refresh animation stops even when no playlist
                // came back.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast gets here. Of its statuses, only ERROR_EXPANDING changes
            // the UI, by stopping the refresh animation.
            if (!"com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norsatra.gambia.radio.Radio84429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the player holds this
     * activity's playlist. State changes update buttons, blinking, progress and status text and
     * then redraw the rows. Position and now-playing text broadcasts update their views, and
     * errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ((AUDIO_SERVICE_PREFIX + "STATE_CHANGED").equals(action)) {
                String stateStr = intent
                        .getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new track text and the pause button, and zeroes the
                    // progress.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On Stopped the status text is blanked, unless it is the no_track
                        // placeholder, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused swaps to the play button and starts the time display blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ((AUDIO_SERVICE_PREFIX + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int progress = intent
                            .getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                    return;
                }
                // Without a seek bar only the elapsed time text is updated. A missing extra shows
                // 0:00.
                int progress = intent
                        .getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(progress));
                return;
            }
            if ((AUDIO_SERVICE_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent
                        .getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, real text is
                // replaced by blank unless the current status is already the placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setStatusText(text);
                return;
            }
            // Only ERROR sets text here, and a missing message leaves the status as it was.
            if (!(AUDIO_SERVICE_PREFIX + "TRACK_CHANGED").equals(action)
                    && (AUDIO_SERVICE_PREFIX + "ERROR").equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /* Brings the cache states of the playlist's tracks in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads.
         */
        Radio84429 activity;

        /**
         * Walks the playlist and reconciles each tracked cache entry with the disk and the player.
         * A cached flag without a readable file is cleared. A finished download is flagged cached
         * if its file exists and reset to NONE otherwise. Queued items are enqueued again when
         * auto-download is on. PLAYING or STREAMING on a track that is not current becomes
         * STOPPED. The loop stops early when cancelled, and it returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = CachePolicy.isEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent only counts together with playingThis, so tracks of a playlist the
                    // player is not holding are never marked as playing.
                    boolean playingThis = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file is present on disk.
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other player state it is skipped
                            // without changes.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. Play states are left as they
                    // are.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // As in the branch with a player, a cached entry keeps its flag
                                // only if its file still exists. Only entries in the DOWNLOADED
                                // state get promoted or reset to NONE.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed, because this raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
