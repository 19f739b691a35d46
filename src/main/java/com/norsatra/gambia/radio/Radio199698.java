/*
 * Runs a radio station screen that lists streams and controls playback through a bound
 * AudioService. The playlist is either built in place from bundled resource arrays or loaded,
 * expanded and saved by Radio199698_PlaylistManager through intents, with results coming back as
 * local broadcasts to PlaylistManagerReceiver; player changes arrive through AudioServiceReceiver.
 * The activity's playlist and the service's playlist are kept in step, and most UI updates happen
 * only while both refer to the same playlist. Per-track actions come from a context menu whose
 * group id picks the action and whose item id carries the row position, and track details are
 * fetched by background tasks behind a progress dialog whose state survives recreation. Receivers
 * and the service binding are set up in onStart and torn down in onStop.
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

/**
 * The activity implements the adapter's click and context-menu callbacks itself, which is why
 * refreshAdapter passes this activity as the first three AudioListAdapter arguments.
 */
public class Radio199698 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission prompt; each one also selects the ringtone type in
     * saveTrackWithPermission and onRequestPermissionsResult, so the three must stay distinct.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request, so it must differ from the three codes above that currRequestCode
     * holds during that detour.
     */
    private static final int PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids: the group selects the action in onContextItemSelected, while the
     * item id of every entry holds the list position the menu was built for.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_REGULAR_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_TRACK = 19;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    /**
     * Primary color from the toolbar swatch, applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Text last put into the title view; saved as StatusText so the title survives recreation, and
     * compared with the no-track string to decide whether a stop or a new now-playing text blanks
     * the title.
     */
    private String statusText;
    /**
     * Bound player; null until audioConnection connects and again after onDestroy, so every use
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service reached only through cacheConnection; when it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private SyncCacheTask cacheTask;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset shown in the track-info dialog; written by applyTrackInfo or the tag
     * listener and saved in onSaveInstanceState so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track whose info is being fetched, so it can be restored after rotation:
    AudioItem pendingTrackItem;
    /**
     * Fetch running behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    // Address of the last stream whose track info could not be read:
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the playlist comes from the playlist manager rather than
     * being built in place, and decides whether onStop saves and onRestart reloads.
     * autoPlayPending asks refreshAdapter or the service connection to start track 0 once both the
     * playlist and the service exist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean activityPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item's expanded action view serves as the busy indicator; progressPending
     * records a start request made before the menu existed, and needRefresh decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; gates onPrepareDialog filling it and is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows; when the service holds the same playlist, the service's own
     * instance may replace it so index and state are shared.
     */
    private Playlist playlist;
    private Listeners cacheStatusHolder;

    /**
     * Views looked up lazily with findViewById; onStop clears seekBar and trackTitleView and
     * playTrack clears trackTitleView, which forces a fresh lookup next time.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate picks the default station index; it only feeds the fallback share text.
     */
    int stationId = -1;
    /**
     * Ringtone request waiting on a permission answer, as its request code and list position; both
     * are -1 when nothing is pending. They carry the request across the asynchronous settings
     * screen and permission prompt.
     */
    private int currRequestCode = -1;
    private int currPositionForRequest = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyToolbarColor replaces them.
     */
    private int accentColor = -536870913;
    private int darkColor = -536870913;

    /**
     * serviceBound tracks the audio binding; serviceStarting marks a bind already requested so
     * onStart does not bind twice before the connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the per-track context-menu entries; a disabled entry is neither added to the
     * menu nor acted on when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareOptionVisible = true;

    /**
     * Blink phase, flipped on every tick of blinkScheduler.
     */
    private boolean textBlinkOn = false;

    /**
     * Created with the activity on the main thread, so posted work runs there; the fetch listeners
     * use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * displayRotation holds the rotation read in onCreate. autoPlayTrack holds the row from the
     * AutoPlayTrack extra, -1 for none, and is consumed once by whichever of refreshAdapter and
     * the service connection first has both playlist and service.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connect they reconcile the two playlists and perform
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if it yields null, the checks below
            // skip the service work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Brings title, time and buttons in line with the service as soon as it is available,
            // before the playlists are reconciled.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time display that the
            // paused state uses.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with a non-empty playlist matching ours lends us its instance, so current
            // index and state are shared; a service with none or an empty one takes ours; a
            // service busy with a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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

                // An explicit track from the launching intent wins over autoPlayPending. It plays
                // only when the service is stopped, or paused on a different playlist, so a track
                // already playing here is not restarted; either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without an explicit track, a pending request starts the first row.
                if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect they select audio_cache.dat and ask for
     * this screen's own cache file to be loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio199698_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusHolder = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused:
    private BlinkController blinkScheduler = new BlinkController(new Runnable() {
        // Each tick flips visibility. INVISIBLE keeps the view's layout space so the controls do
        // not shift; starting from textBlinkOn false, the first tick hides the time.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (textBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Copies the player position into the seek bar and time text and reschedules itself
            // after 1000 ms only while playing, so pausing or stopping ends the loop. It posts on
            // the seek bar when present and otherwise on the time view; onStop removes it from
            // both.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position; the bar still receives -1 but the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item: the title with any non-empty album, artist and year in
     * parentheses, plus the address of remote items, all wrapped in the listening_to string. Album
     * empty, artist Band, year 1999, title Song and a remote address u give Song (Band, 1999) u.
     * An item without a title falls back to its address, and a null item to an empty string inside
     * the template.
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemGenre = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasGenre = itemGenre != null && itemGenre.length() > 0;

                // Present parts are comma-joined in album, artist, year order; the nested branches
                // only decide which part opens the parentheses without a leading comma.
                if (hasAlbum || hasArtist || hasGenre) {
                    // "Title (Album, Artist, Genre)"
                    String extras = itemTitle + " (";

                    if (hasAlbum) {
                        extras += itemAlbum;

                        if (hasArtist) {
                            extras += ", " + itemArtist;
                        }
                        if (hasGenre) {
                            extras += ", " + itemGenre;
                        }
                    } else {
                        if (hasArtist) {
                            extras += itemArtist;

                            if (hasGenre) {
                                extras += ", " + itemGenre;
                            }
                        } else {
                            if (hasGenre) {
                                extras += itemGenre;
                            }
                        }
                    }

                    itemTitle = extras + ")";
                }

                // Remote items add their address after a space so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                result = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Storage step of setting a ringtone. The request is recorded in currRequestCode and
     * currPositionForRequest so onRequestPermissionsResult can finish it; the permission is then
     * asked for, with an explanation dialog first when the platform says one is due. Only when it
     * is already granted does saveRingtone run directly, after which the pending request is
     * cleared.
     */
    private void saveTrackWithPermission(int requestCode, int position) {
        currRequestCode = requestCode;
        currPositionForRequest = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: the request itself is made from the dialog's OK button; Cancel, any
            // other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        currRequestCode = -1;
                                        currPositionForRequest = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio199698.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, currRequestCode);
                                        return;
                                    default:
                                        currRequestCode = -1;
                                        currPositionForRequest = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                currRequestCode = -1;
                                currPositionForRequest = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the answer arrives in onRequestPermissionsResult under this
            // code and still needs the stored position, so the fields are left set here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already granted:
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                saveRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                saveRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                saveRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished here; codes outside the three ringtone types are simply dropped.
        currRequestCode = -1;
        currPositionForRequest = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the age
     * limit, e.g. 86400000 ms, which is 24 hours. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.LOAD", null, this,
                Radio199698_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199698_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a live-stream lookup: clears the running task and pending item at once, then on
     * the main thread swaps the progress dialog for the track-info dialog. removeDialog discards
     * the managed progress dialog so it is not brought back on recreation.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(item, trackInfo);
                    // A new result opens at the top; only a restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle order on both our playlist and the service's, which can be distinct
     * objects, then persists it under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message skips the toast, as the options-menu callers pass null.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for repeat: the service is told through setRepeatMode, our
     * playlist through its field, and the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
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
     * Fills the dialog fields for a live stream. With station statistics, the title becomes the
     * item title, a blank line and the current song, and the statistics block lists status,
     * listeners, peak, maximum and bitrate one per line; with null or the empty value only the
     * item title and description remain. Artist, album and year are always blanked here, so the
     * dialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String extrasStr;
        // Compared by reference with the value TrackInfo2.empty() returns, the same value the
        // lookup listener treats as no result.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

            // Shoutcast statistics:
            extrasStr = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            extrasStr = "";
        }
        trackInfoShoutcast = extrasStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; back or
     * outside-touch dismissal reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and this screen's playlist is the one the service
     * holds; in every other case play shows, so a service busy with another list leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is empty; otherwise the service maps the
     * name to a path and the file system decides.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True unless the address is null or equal to the last stream that returned no info;
     * onPrepareDialog uses it to skip a repeat lookup for a stream already known to fail.
     */
    private boolean hasNewTrackInfo(String pageUrl) {
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    /**
     * Write-settings step of setting a ringtone: records the request, explains the need, and on OK
     * opens the system screen for this package. The answer arrives in onActivityResult under
     * PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS, which then moves on to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        currRequestCode = requestCode;
        currPositionForRequest = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                currRequestCode = -1;
                                currPositionForRequest = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                currRequestCode = -1;
                                currPositionForRequest = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        currRequestCode = -1;
                        currPositionForRequest = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected:
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service holds a different object, its current track is carried over; if
                // its list is not even the same playlist as the new one, the service is left
                // untouched and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the playing item;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by address. Example: stored index -1 with the playing item at position
                    // 2 of the new list gives 2. No match leaves -1, which isValidIndex rejects,
                    // so the new list keeps its own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows and controls agree with
                // the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused for every later message.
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
     * Tints play, pause, stop, title and time with accentColor. -1 means no color was supplied:
     * the toolbar theme's text color is used when the theme attribute resolves, and accentColor
     * otherwise keeps its previous value; since -1 is also opaque white 0xFFFFFFFF, a white
     * argument takes this path. darkColor starts as accentColor and, with a toolbar theme, is
     * replaced by the theme's accent lookup.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        darkColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            darkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playMusic = (ImageView) findViewById(R.id.play);
        if (playMusic != null) {
            playMusic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseMusic = (ImageView) findViewById(R.id.pause);
        if (pauseMusic != null) {
            pauseMusic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView stopMusic = (ImageView) findViewById(R.id.stop);
        if (stopMusic != null) {
            stopMusic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step: validates the row and hands it to SetRingtoneService. Each refusal shows a
     * toast: external storage not mounted, no playlist, an invalid position or missing item, or a
     * live stream; a ringtone, unlike a notification or alarm sound, is also refused when
     * isMobileNetwork is false.
     */
    private void saveRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder goes along with the item, the same folder
                    // onPrepareDialog prefixes to asset item addresses.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and starts its play action with
     * that index; nothing plays unless the adapter has an item there and the service is bound.
     * Nulling trackTitleView makes refreshPlaybackUi read the now-playing text again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // If the binding dropped, the same play intent is used to bind again and the
            // connection callback refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * reapplied in onCreate.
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
     * Repeat mode given to every freshly loaded or expanded playlist; it is always OFF here, so a
     * reloaded list starts without repeat.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Always yields radio_event, lowercased at run time.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the bundled resource arrays. A shell
     * playlist with path, automatic source, the current shuffle order, repeat off and this class
     * as owner is stored as the manager's loaded playlist before the EXPAND intent is sent, and
     * the manager is told to save after expanding. The refresh indicator starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio199698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio199698/radio_playlist_432172_432666_199698";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio199698_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio199698_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio199698_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio199698_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio199698_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199698_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Shows the current playlist: builds the adapter on first use and otherwise swaps in the
     * playlist, then scrolls to the row savePlaybackState stored, 0 when none. It then performs a
     * pending auto-play the same way the connection callback does, so whichever of the two first
     * sees both playlist and service starts the track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio199698));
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
                // && binds tighter than ||: play when stopped, or when paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No explicit track and nothing pending: return with autoPlayPending left as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its
     * name does not depend on the activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Our playlist's shuffle mode comes first, then the service's, then SEQUENTIAL when neither
     * exists. The receiver reads it before replacing the playlist, so the previous order carries
     * over to the new one.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;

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
     * Stores in this activity's preferences the first fully visible row, turning -1 into 0, plus
     * the playlist's playback state name and current index. Nothing happens before the layout
     * manager exists; onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen; service
     * broadcasts and most control updates are ignored while it is false.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time visible, since stopping mid-cycle could leave it hidden.
     */
    private void stopBlinking() {
        if (blinkScheduler != null && timeCurrentView != null) {
            blinkScheduler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 (Android 6.0) there is no runtime check for this, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports any phone type, or when no TelephonyManager is available; false
     * only for PHONE_TYPE_NONE. It gates both the ringtone menu entry and saveRingtone.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh indicator by expanding the refresh item's action view. Before the menu
     * exists it sets progressPending instead, which onCreateOptionsMenu and the saved state carry
     * until the item appears.
     */
    private void updateRefreshMenuItem() {
        boolean isPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isPending = false;
        } else {
            // The menu item is not ready yet; start the progress once it is:
            isPending = true;
        }
        progressPending = isPending;
    }

    /**
     * Zeroes progress and time; used when the player reports Stopped.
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
     * Collapses the action view and clears any pending start, so a menu created later does not
     * start the indicator again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the controls with the service, but only when it holds this screen's playlist. The
     * title is refreshed only while trackTitleView is unset, which is the case after onStop or
     * playTrack. A missing position (-1) shows 0:00. While playing, the ticker is removed and
     * posted again so a second copy does not queue on the time view.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores our playlist as the manager's loaded playlist and asks the manager to write it to the
     * playlist file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio199698.PlaylistManager.action.SAVE", null, this,
                Radio199698_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199698_playlist.json");

        Radio199698_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds per-track entries whose item id is the row position, so onContextItemSelected knows
     * the row. Track info is offered only when the item exists, and the ringtone entry also needs
     * isMobileNetwork, the same check saveRingtone makes. Invalid positions get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isMobileNetwork()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio199698_activity_title);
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

    /**
     * Return from the write-settings screen: if writing is now allowed and a request is pending,
     * continue to the storage permission step; otherwise drop the request. The result code is not
     * consulted because canWriteSettings asks the system directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (currRequestCode != -1 && currPositionForRequest != -1) {
                    saveTrackWithPermission(currRequestCode, currPositionForRequest);
                }
            } else {
                currRequestCode = -1;
                currPositionForRequest = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service our playlist and plays its current index, 0
     * without a playlist; pause and stop only forward to the service. Prev and next go to the
     * service when it holds our playlist, and otherwise move our playlist's cursor and redraw the
     * list.
     */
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

                    buildEventName();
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
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // The player is not active, so move through the playlist directly:
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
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
                // Toggle: sequential becomes shuffle, and any other order becomes sequential.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step; no
                // playlist counts as OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context entry, with the item id as row position and the group id as action.
     * Labelled breaks leave both switches and reach return true at the end; plain breaks in the
     * inner switch reach the return true just after it; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId != MENU_GROUP_TRACK_INFO) {
                Intent sendIntent = null;
                boolean reset = false;

                menuGroups:
                switch (groupId) {
                    case MENU_GROUP_SET_RINGTONE:
                        // Setting a ringtone needs two grants in order, write-settings first and
                        // storage second; a missing first grant detours through
                        // requestWriteSettingsPermission.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                            return true;
                        }
                        break;
                    case MENU_GROUP_SET_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                            return true;
                        }
                        break;
                    case MENU_GROUP_SET_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE_TRACK:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Share text for a row: describeNowPlaying's line, or the
                                    // station name when that line comes out empty.
                                    String message = describeNowPlaying(audioItem);
                                    String text = message.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : message;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play: the play request is wrapped in a PendingIntent
                            // and handed to the download as its auto-play intent.
                            case MENU_GROUP_PLAY_CACHED_TRACK:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Fresh request codes from RequestCodes.next keep the play
                                        // and reload PendingIntents from matching ones the system
                                        // already holds, since extras alone do not tell
                                        // PendingIntents apart.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;

                                        Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio199698_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                                        }
                                        // A PendingIntent that reloads this screen's playlist file
                                        // travels inside the play request.
                                        Intent loadIntent = Radio199698_PlaylistManager.createLoadIntent(this,
                                                "Radio199698_playlist.json");
                                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent to
                                            // AudioCacheService.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_DOWNLOAD_TRACK:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_CANCEL_DOWNLOAD:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_PLAY_REGULAR_TRACK:
                            case MENU_GROUP_PLAY_TRACK:
                                playTrack(position);
                                break;
                            case MENU_GROUP_PAUSE_TRACK:
                                // Pause and stop act only on the row that is current in the
                                // playlist the service holds.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case MENU_GROUP_STOP_TRACK:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Reset rewinds the player when the row is the current one of the
                            // active playlist and, with the cache service bound, zeroes the
                            // cache's stored progress for the row either way; the list is redrawn
                            // only when something was reset.
                            case MENU_GROUP_RESET_TRACK:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();

                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                                        }
                                        reset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                                        reset = true;
                                    }

                                    if (reset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_DELETE_CACHED_TRACK:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // The item is kept in pendingTrackItem so onPrepareDialog, run by showDialog,
                // knows what to fetch, and so a fetch in progress can resume after recreation.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * list, restores track-info and menu state, reads the auto-play extra, then either starts a
     * manager job or builds the playlist in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio199698_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when track info was being shown or fetched before a restart:
        boolean trackInfoActive;
        // A restored bundle brings back the dialog text, the last failing stream and any fetch in
        // progress; a restored pending item counts as active track info even though the dialog
        // itself had not opened yet.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu flags come back so the refresh item and its indicator reappear as they were.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to play once playlist and service are both ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is requested from it and any other
        // is built right here.
        if (!Radio199698_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio199698_track_types, R.array.Radio199698_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old; when
                // track info was showing or being fetched before the restart, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Build the whole playlist from the built-in arrays:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio199698/radio_playlist_432172_432666_199698";

                // addTracks reads the file, title, description and type arrays for the tracks.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio199698_track_files,
                        R.array.Radio199698_track_titles, R.array.Radio199698_track_descriptions,
                        R.array.Radio199698_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                // Built in place, so refreshAdapter can show it immediately without waiting for a
                // broadcast.
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // Manager already busy: on a fresh start expandability is worked out here, and the
            // running job's result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio199698_track_types,
                        R.array.Radio199698_track_files);
            }

            // A playlist load or expansion is already in progress:
            if (Radio199698_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so the saved state no longer
                                // reports it as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // discards the dialog; with no task running, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is forced into the toolbar with an icon when enabled and
     * removed otherwise; the refresh item stays only when needRefresh is set, and an indicator
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the references to the pending item and the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled entries, including the two shuffle entries after they
     * change the order, go on to the superclass. Refresh saves the list position and playback
     * state before asking the manager to rebuild the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The service's now-playing text is preferred unless it equals the no-track
                // string, followed by the address of a remote current item; without a current
                // service track our playlist's current item is described, and when nothing applies
                // the station name is used.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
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
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        activityPaused = false;
    }

    /**
     * Runs on every showDialog and after recreation. For track info it fills the view from the
     * trackInfo fields; for the progress dialog it starts the fetch for pendingTrackItem, choosing
     * the method by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section follows one rule: heading, divider and text show only when the
                // field is non-empty, and all three become GONE otherwise so no empty heading
                // remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out with
                            // its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // A null pending item means there is nothing to fetch, for example after a cancel, and
            // the dialog is removed further down.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried for station data once; a stream that failed before goes
                // straight to an empty result with no new lookup.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String badUri, TrackInfo2 trackInfo) {
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                // Shared by the asset and address tag readers: copies the tags into the dialog
                // fields on the main thread, uses the item title when the tag title is empty, and
                // clears the station statistics.
                TrackInfoTask.Listener id3Listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are read through an asset file descriptor, with the playlist
                // folder prefixed when it is non-empty: folder radio and file a.mp3 give
                // radio/a.mp3.
                if (item.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(id3Listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other item has its tags read from its address.
                StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(id3Listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Nothing to fetch: the progress dialog is removed on a later main-thread turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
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
     * Ends the storage step: each ringtone code proceeds with the stored position only when the
     * first result is granted, and an empty result array, which a cancelled prompt gives, counts
     * as not granted. The pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(currPositionForRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(currPositionForRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(currPositionForRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        currRequestCode = -1;
        currPositionForRequest = -1;
    }

    /**
     * Back from stop with a manager-backed playlist: ads refresh and the manager's recorded status
     * picks the next job, EXPANDED starting a new expansion and SAVED a reload that accepts files
     * up to 24 hours old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio199698_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the last failing stream, dialog state
     * and text, the dialog's live scroll offset when it is showing, the menu flags and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers, each guarded so a repeated
     * onStart without onStop adds nothing, then redraws from the service if it is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action and player type 3 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receives UI state updates from the AudioService:
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves a manager-backed playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the receivers and nulls them so onStart registers fresh
     * ones, and removes the ticker from both views it may be posted on. The cached title and seek
     * views are cleared so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio199698_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The primary color paints the control bar unless it is -1; the dark color goes to
     * applyToolbarColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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
     * Applies playlist manager results. Loaded and expanded playlists replace ours with repeat
     * reset to OFF and the previous shuffle order kept, are synced to the service and shown; a
     * failed load falls back to expansion; an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes: the service follows the new list only if it
                // had none or held the same playlist as the one being replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                Playlist loadedPlaylist = Radio199698_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No usable saved playlist: rebuild it from the resource arrays.
            if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                Playlist loadedPlaylist = Radio199698_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager delivered no playlist.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches the status switch; PLAYLIST_SAVED needs no action here.
            if (!"com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norsatra.gambia.radio.Radio199698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this screen's
     * playlist, so broadcasts about another list leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and a zeroed time before sound starts; Stopped resets and
                // blanks the title unless it already reads no-track; Playing restarts the ticker
                // through refreshPlaybackUi; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to the seek bar when present and always to the time text;
                    // a missing extra counts as 0.
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; real text is blanked while the player is
                // stopped and the title is not already no-track, so a stopped player shows no old
                // title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED needs nothing here; ERROR puts the service's message in the title.
            if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player:
    final class SyncCacheTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; every access goes through it.
         */
        Radio199698 owner;

        /**
         * Walks the playlist off the main thread and reports whether any row's cache state
         * changed. With the audio service bound it also aligns play states with the player;
         * without it, only the cached flags are checked against the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean playlistChanged = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);

                            // Untracked addresses are skipped. A cached flag is cleared when
                            // caching is off or the file is gone; a DOWNLOADED row not yet marked
                            // cached becomes cached when its file exists and NONE otherwise.
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED rows that are downloadable and not
                                // live streams are queued again; rows still marked PLAYING or
                                // STREAMING that are not the player's current item become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The player's current row gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves it as it is.
                            if (samePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(fromUri, owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    // A cached row whose file is still present is skipped without
                                    // marking a change, as are uncached rows that are not
                                    // DOWNLOADED.
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed to fit the raw AsyncTask signature and unboxed again in onPostExecute.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when a change was reported and the task was not
         * cancelled.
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
    }
}
