/*
 * Shows one radio station's playlist as a list with play, pause and stop controls, and keeps those
 * controls in step with a bound audio service. The playlist comes from one of two places. Either
 * it is built at once from resource arrays, or it is loaded or expanded by a playlist manager
 * service that answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * every broadcast and the progress ticker arrive only between those two calls. The playlist field
 * is state shared with the service, which may hold the very same instance. Item context menus lead
 * to a track info dialog, to setting a track as a sound after permission checks, to sharing, and
 * to download and cache actions.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the list adapter, so every user action lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio95846 extends AndromoActivity
        implements View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener {

    // Dialog type for track info dialog
    private static final int DLG_TRACK_INFO = 2;

    // Dialog type for progress dialog
    private static final int DLG_PROGRESS = 3;

    // The request code for permission requests for writing to external storage.
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;

    // The request code for permission requests for writing to external storage.
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;

    // The request code for permission requests for writing to external storage.
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened from showWriteSettingsRationale;
     * onActivityResult matches on it to resume the sound request stored in pendingRequestCode and
     * pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;

    /**
     * One helper for every instance of this activity; isParentReachable asks it with this activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    /**
     * Last swatch color other than -1 received in onToolbarSwatchReady, applied as the background
     * of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Copy of the text last passed to setTitleText, kept even when the title view is missing;
     * receivers compare it with the no-track string to decide whether to blank the title, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's reference and dropped in onDestroy; nearly every
     * playback path tests it for null before sending an intent or reading state.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart registers only when it is
     * null and onStop unregisters and clears it, so one instance never receives twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cache service connection; set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * When non-null, cache actions in onContextItemSelected call the service directly; when null
     * they start the cache service with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Registered in onStart for the ringtone service's result and error broadcasts, unregistered
     * and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Same lifecycle as audioReceiver; it is the only path by which asynchronously loaded or
     * expanded playlists reach this screen.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop rely on it being set before they register or
     * unregister receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop so a background reconcile never outlives
     * the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reset to 0 whenever
     * info for a new track is shown.
     */
    int trackInfoScrollY;
    /**
     * The track fields are the info dialog's content; onPrepareDialog hides the heading, divider
     * and text of any section whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line stream status text built by applyStreamInfo; it is empty for file tracks, which
     * hides that section.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; set before showDialog(DLG_PROGRESS), saved as a
     * parcelable so a recreated activity can resume, and cleared once info arrives or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is compared from info callbacks; isNewTrackInfoHtml checks a track's URI
     * against it to decide whether remote info must be fetched again.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * gates asynchronous loading in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of refreshPlaylistView and onServiceConnected first sees both a playlist
     * and a service plays track 0; onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Created in onCreate; the adapter on it is replaced or updated by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved as "listIndex" by savePlaybackState and scrolled back
     * to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, found only after onCreateOptionsMenu runs and only when refreshNeeded;
     * while it is null, showRefreshAction records refreshPending instead.
     */
    private MenuItem refreshItem;

    /**
     * Set to true when the refresh progress should be shown once the refresh action is ready.
     */
    private boolean refreshPending;

    /**
     * Set to true when the options menu should offer the refresh action.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog should be up; set when it is shown, cleared by OK or cancel, and
     * restored in onCreate so a recreated dialog gets its content back.
     */
    boolean showingTrackInfo;
    /**
     * Playlist on screen; onServiceConnected may swap in the service's own instance, after which
     * mode changes made through this field reach the service's playlist as well.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Listeners cacheMonitor;
    /**
     * The seek bar, time label and title view are looked up lazily with findViewById on first use;
     * onStop nulls seekBar and titleText so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    /**
     * The play, pause and stop buttons are found in onCreate, after the controls stub is inflated,
     * and given this activity as click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills in the default from StationNames; the share actions fall back
     * to that station's name.
     */
    int stationId = -1;
    /**
     * The request code that was given when we did a permission request for reading/writing external storage.
     */

    private int pendingRequestCode = -1;

    /**
     * The track to set as a sound, pending getting the necessary permission to do so.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Initial value, overwritten by applyToolbarColors; accentColor tints the play, pause and stop
     * icons and colors the title and time labels.
     */
    private int accentColor = -536870913;
    /**
     * Derived in applyToolbarColors from the toolbar theme's accent, using accentColor when the
     * theme attribute is missing.
     */
    private int accentColorDark = -536870913;

    /**
     * Set to true while bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Set to true between calls to bindService and unbindService.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches read when the item context menu is built and again when a choice is
     * handled; ringtone, notification and alarm start false, so those entries stay hidden unless
     * changed, while share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareEnabled = true;
    /**
     * Blink phase for the time label, flipped on every blink tick; starting false makes the first
     * tick hide the label.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so UI work leaves the background threads.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView, each of which resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * General-purpose receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action; the loaded and expanded cases both adopt the manager's current
         * playlist while keeping the repeat and shuffle modes in force before the swap.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Becomes true when the service held no playlist or held the one being replaced; only
            // then is the new list pushed to the service again after the view refresh.
            boolean synched = false;
            // A cached playlist was read back from the json file.
            if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the audio service was already synched up with the playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    synched = true;
                }

                // The modes are read before the field is replaced, because getPlaylistShuffleMode
                // reads from the current playlist field; reading afterwards would return the new
                // list's own mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // Null means the manager has nothing to offer, and the broadcast then changes
                // nothing.
                final Playlist newPlaylist = Radio95846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point the field already points to the new list, so the sync maps the
                    // service's current track and playback state onto it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the adopted list back to the json file through the playlist manager.
                    savePlaylist();

                    if (synched) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is written wherever the activity hands a playlist to the
                        // service and matches the PLAYER_TYPE extra that onStart sends.
                        audioService.playerType = 3;
                    }

                    // Reset the UI
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    // Does nothing unless the service is playing this very playlist, which after
                    // the swap depends on isSamePlaylist rather than identity.
                    refreshPlaybackState();

                    // If playback of this playlist is paused, the time label is set blinking again
                    // to show the pause.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCachingSupported();
                }
                return;
            }
            // No usable cache, so the playlist is rebuilt from the resource arrays through the
            // manager.
            if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as the loaded case, but without savePlaylist, because expandPlaylist
            // already asked the manager to save after expanding.
            if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember whether the audio service was already synched up with the playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    synched = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                final Playlist newPlaylist = Radio95846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the view with the new playlist
                    refreshPlaylistView();

                    if (synched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingSupported();
                }

                // Remove the refresh action
                hideRefreshAction();
                return;
            }
            // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name that
            // is not in the enum; only ERROR_EXPANDING changes the UI, by stopping the refresh
            // action.
            if ("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String s = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (s != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    /**
     * Receiver for cache service broadcasts; its handler only calls isCachingSupported, which
     * returns the constant false.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
        }
    }

    /**
     * Receiver for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors audio service broadcasts into the title, time label, seek bar, buttons and list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so playback started from a different
            // screen cannot rewrite these controls.
            if (isPlayingThisPlaylist() == false) {
                return;// Not handling any of these if it's not the playlist we're showing now
            }
            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlaybackState name; Enum.valueOf throws on null or
                // unknown names, so every STATE_CHANGED broadcast must include a valid one.
                final String s = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(s)) {
                    // While the service prepares, the pause button replaces play and progress
                    // resets to 0:00 before the first position arrives.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause because isPlayingThisPlaylist already held at
                        // the top of onReceive.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked unless it shows the no-track text; for example
                    // a title of "Station X" becomes empty while the no-track message stays on
                    // screen.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null
                                && statusText.equals(Radio95846.this.getString(R.string.no_track)) == false) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Playing restarts the progress ticker through refreshPlaybackState and stops
                    // any pause blink.
                    case Playing:
                    {
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play again and blinks the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Notify the adapter
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, default 0, feeds the seek bar when there is one and the
                // time label in both branches.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    isTimeTextEnabled();
                    final int pos = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            }
            else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String s = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Radio95846.this.getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && statusText.equals(Radio95846.this.getString(R.string.no_track)) == false) {
                    // If stopped and a status text is currently shown, clear it.
                    s = "";
                }
                setTitleText(s);
            }
            else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text for an item: the title, then artist, album and year in
     * parentheses joined by ", ", then the URI for remote items. For example title "Song", artist
     * "A", year "1999" and no album gives "Song (A, 1999)". With no title only the URI is used,
     * and the result is always passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            // The bracket is opened only when at least one of the three fields is present, so a
            // bare title never gets empty parentheses.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }

                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title += album;

                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            // Remote items also carry their link, separated from the title by one space.
            if (item.isRemote()) {
                final String linkText = item.uri;
                if (title.length() > 0) { title += " "; }

                title += linkText;
            }

            text = title;
        }
        else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                final String linkText = item.uri;
                text = linkText;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and track first, because both the rationale dialog and the system
     * permission result come back later and read them from these fields.
     */
    private void setAsSoundWithPermission(int permissionRequest, int trackIndex) {
        // Save what's being requested, since the permission
        // result will bring us back here once finished.
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        // If we do not have permission to write to external storage, request it.
        // The result arrives in onRequestPermissionsResult().
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a dialog with rationale; if the user agrees,
                // request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Any button other than the positive one drops the pending
                                // request, so a later permission result for it finds nothing to
                                // do.
                                switch (i) {
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Requests with the stored code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio95846.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No need to explain, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        permissionRequest);
            }
        }
        else {
            // We already have permission.
            switch (permissionRequest) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read "Radio95846_playlist.json", passing maxAgeMillis as its
     * age limit; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromCache(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.LOAD",
                null,
                Radio95846.this,
                Radio95846_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
                "Radio95846_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from info task callbacks, which may run off the main thread; the pending state is
     * cleared at once and all dialog work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed before the info dialog opens, so the
                            // two never stack.
                            removeDialog(DLG_PROGRESS);
                            applyStreamInfo(track, info);
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);

                            isNewTrackInfoHtml(track.uri);
                        }
                    });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Info other than the shared empty instance
     * (compared by identity) appends the song title after a blank line, for example "Radio X" plus
     * "Tune" gives "Radio X", an empty line, then "Tune". It also builds a status text with online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are blanked so those sections hide.
     */
    private void applyStreamInfo(AudioItem track, TrackInfo2 info) {
        final String html;
        if (info != null && info != TrackInfo2.empty()) {
            final String sep = System.getProperty("line.separator");

            trackTitle = info.getSongTitle().length() > 0
                    ? track.title + sep + sep + info.getSongTitle()
                    : track.title;

            html = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackTitle = track.title;
            html = "";
        }

        trackShoutcast = html;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; onCancel covers back-press and touches outside the dialog.
     */
    private void showPermissionRationale(String prompt,
                                         DialogInterface.OnClickListener onAction,
                                         DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows pause only when spinnerNeeded is true and the service is on this playlist, otherwise
     * play; for example refreshPlaybackState passes isPlaying, so a playing service on another
     * playlist still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean spinnerNeeded) {
        final boolean showSpinner;
        {
            final boolean isPlayingList = isPlayingThisPlaylist();
            if (spinnerNeeded && isPlayingList) {
                showSpinner = true;
            }
            else {
                showSpinner = false;
            }
        }

        // Lazy lookup, since this can run from broadcasts before the view reference has been
        // cached.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showSpinner) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showSpinner) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's resolved path exists on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI that differs from lastTrackInfoHtml, including when that field is
     * still null; onPrepareDialog uses it to skip a repeated remote fetch.
     */
    private boolean isNewTrackInfoHtml(String currentUri) {
        return currentUri != null && !currentUri.equals(lastTrackInfoHtml);
    }

    /**
     * Delegates to TimeFormatter; the broadcasts and ticker pass the service's position values
     * straight through.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system page for this package, and the answer returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Any other button or a cancel drops the request.
     */
    private void showWriteSettingsRationale(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Brings the audio service's playlist in line with a freshly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; a service with no playlist
        // simply receives the new one at the end.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Playlist.ensureLoaded runs before the comparisons that follow.
                Playlist.ensureLoaded();
                // Called from the receiver after the field was swapped, so this compares the
                // service's list with the new one; when they are equal, no index mapping is
                // needed.
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        // A logically different playlist in the service is left alone; returning
                        // here also skips setPlaylist, so the service keeps playing its own list.
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first by equality and then by URI.
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            index = newPlaylist.indexOf(savedItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // For example, a service playing URI U at index 5 against a new list holding U
                    // at index 3 makes 3 current; an item not found gives -1, which is rejected
                    // here and leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Retain playbackState
                newPlaylist.playbackState = audioService.getState();
            }

            // Give the service the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass null to mean no feedback.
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

    private static boolean isTimeTextEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means no color is ready, so the toolbar theme's text color becomes the
     * accent; if the theme attribute is missing, accentColor keeps its earlier value. The accent
     * then tints the play, pause and stop icons and colors the title and time labels.
     */
    private void applyToolbarColors(int swatchColor) {
        int toolbarTheme;

        if (swatchColor == -1) {
            // No color swatch ready, so use the toolbar theme's primary color.
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }
        // Without a toolbar theme the dark variant equals the accent.
        accentColorDark = accentColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView v;

        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the given track as ringtone, notification sound or alarm sound.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Make sure media is mounted, else show Toast
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Checks run in this order: storage mounted, playlist present, valid index, not a live
            // stream, phone check for ringtones. Only after all of them pass is SetRingtoneService
            // started; each failure shows a long toast.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    // Refuse to set a remote stream as a sound.
                    if (item.type.isLiveStream() == true) {
                        final String typeLabel = getSoundTypeLabel(soundType);
                        final String errorMessage = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Ringtones need a phone.
                    else if (isNonGsmPhone() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    // Let the service set it.
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its result comes back as a broadcast to
                        // ringtoneReceiver.
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
        }
        else {
            // The label lookup throws IllegalArgumentException for types other than ringtone,
            // notification or alarm.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and silently does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Marks the position as current, reads the track through the adapter at that same position,
     * and starts the service's play action with that index. Nothing happens unless both the
     * adapter item and the service exist. When not yet bound it binds and returns, leaving the UI
     * refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Play it
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // Update audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off before an explicit play request.
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio95846.this,
                    audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleText makes refreshPlaybackState write the service's now-playing text,
            // since it only sets the title while titleText is null.
            titleText = null;

            // Setting serviceBindRequested keeps onStart from binding a second time while this
            // bind is in flight.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // We were already bound; it's safe to synch the view to the service
            refreshPlaybackState();
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text survives into
     * the saved instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private static boolean isCachingSupported() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * which setTrackAsSound relies on never happening.
     */
    private String getSoundTypeLabel(int soundType) {
        final int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Always OFF, so every playlist adopted from the manager ends up with repeat off regardless of
     * the earlier mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) plus, when a playlist
     * exists, its playback state name and current index into this activity's private preferences.
     * commit writes synchronously before onPause returns. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * The label is forced visible because the blink may have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeText != null) {
            timeBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the system write-settings grant is required; on older versions this always
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no telephony manager is available or the phone type is anything other than NONE;
     * the ringtone menu entry and setTrackAsSound both rely on it.
     */
    private boolean isNonGsmPhone() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * refreshPending so onCreateOptionsMenu applies it once refreshItem is found.
     */
    private void showRefreshAction() {
        final boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Zeroes the seek bar if one can be found and always resets the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * refreshPending is cleared even without a menu item, so a later menu build does not expand
     * the action again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Starts the blink; stopTimeBlink undoes it and shows the label.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Connection to audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the UI, then reconciles playlists. The
        // service's instance is adopted when it holds the same playlist; otherwise, if it holds
        // nothing or an empty list, it receives ours. Finally a one-shot auto-play runs: the
        // intent's track if given, else track 0 when pendingAutoPlay is set.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            // Note service is bound
            serviceBound = true;

            // Refresh the UI
            isTimeTextEnabled();
            refreshPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist with size 0 is treated like no playlist at all.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // If the service already holds the same playlist, use its instance.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopting the service's instance means later shuffle and repeat changes
                        // made through the field reach the service directly.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingSupported());
                        isCachingSupported();
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The service isn't playing anything, so give it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingSupported());
                }
                isCachingSupported();

                if (autoPlayTrack >= 0) {
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist, so ongoing playback is not interrupted; either way the request is
                    // consumed.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    // Returning here keeps pendingAutoPlay from also playing track 0.
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes the next playTrack or onStart bind again.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects "audio_cache.dat" and asks the service to load
     * "Radio95846_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio95846_cache.dat");
            isCachingSupported();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
            isCachingSupported();
        }
    };

    /**
     * Each tick flips the time label's visibility: with timeVisible starting false, ticks hide,
     * show, hide and so on; it does nothing before the label is looked up.
     */
    private BlinkController timeBlinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (timeText != null) {
                        timeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Copies the service position to the seek bar and time label once a second, rescheduling
     * itself only while the service reports playing. A position of -1 shows 0:00. The callback is
     * posted on whichever view exists, and onStop removes it from both.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated and used for rescheduling.
                isTimeTextEnabled();
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(formatTime(pos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Title reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio95846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to expand the playlist; the result arrives
     * as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Registers a fresh, automatically sourced playlist as the manager's current one, then
        // sends the resource array ids to expand and asks for a save afterwards. The result
        // arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
        // refresh action shown at the end.
        Intent intent = new Intent(
            "com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio95846_PlaylistManager.class);
        final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Radio95846/radio_playlist_432172_432666_95846";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode is carried into the rebuilt list while repeat is reset to OFF.
        expanderBuilder.shuffleMode = getPlaylistShuffleMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = getClass().getName();
        Radio95846_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio95846_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio95846_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio95846_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio95846_track_types);
        intent.putExtra(
                "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
                "Radio95846_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. It then restores the saved scroll row and runs the one-shot
     * auto-play. Auto-play needs both a playlist and a service, so before the service connects it
     * waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio95846));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: auto-play only when stopped, or paused on
                // another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A preferences file shared by name, distinct from the activity-private file used by
     * savePlaybackState; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the playlist's own mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio95846.activityHelper.isReachable(
                this,
                "material"
        );
    }

    /**
     * Compares playlists logically with isSamePlaylist rather than by identity, so an adopted or
     * reloaded instance still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The field is registered as the manager's current playlist before the SAVE intent starts, and
     * the manager writes it to the json file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.norsatra.gambia.radio.Radio95846.PlaylistManager.action.SAVE",
            null,
            Radio95846.this,
            Radio95846_PlaylistManager.class);
        intent.putExtra(
                "com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
                "Radio95846_playlist.json");
        Radio95846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * After the write-settings screen returns, a grant resumes the stored request through the
     * storage permission step; a refusal drops it. super is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saving on every pause means scroll row and current track survive even if the process is
     * later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists reload here: an EXPANDED status expands again, and a SAVED status
     * reloads from cache with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio95846_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Key names must match those read in onCreate; the dialog scroll is taken from the live view
     * only while the dialog is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by both flags, with a START intent carrying player
     * type 3. Registers the three receivers, each only if not already registered, then refreshes
     * playback state in case the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service.
        if (serviceBound ==  false && serviceBindRequested ==  false) {
            serviceBindRequested = true;
            final Intent intent = new Intent(
                    "com.norsatra.gambia.radio.audio.action.START",
                    null,
                    Radio95846.this,
                    AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            Radio95846.this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Set up the audio service
        if (audioReceiver == null) {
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

        // Set up the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist manager
        if (playlistReceiver ==  null) {
            IntentFilter filter = new IntentFilter(
                    "com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio95846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters every receiver and removes ticker callbacks from both views. Dropping
     * the cached views forces fresh lookups on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Radio95846_PlaylistManager.isBusySaving(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound ==  true) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (timeText != null) {
            timeText.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The controls bar is colored only for a real swatch; the accent always goes to
     * applyToolbarColors, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the broadcast manager, the controls, the list and the default station, then
        // restores dialog and status state. It reads the auto-play request and gets the playlist
        // either asynchronously through the manager or synchronously from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio95846_activity_title);

        final ViewStub layoutStub;
        layoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of receiving
            // one from the stub.
            layoutStub.setInflatedId(View.NO_ID);
            final View layout = layoutStub.inflate();
            if (layout == null) {
                layoutStub.setVisibility(View.GONE);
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

        // Create Adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list is declared fixed size, so data changes do not trigger a resize of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean activityPaused;
        // activityPaused ends up true when the info dialog was showing or an info fetch was
        // pending, which changes the cache age used below.
        if (savedInstanceState != null) {
            activityPaused = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = activityPaused;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                activityPaused = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title text is put back before any broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            activityPaused = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, expandable playlists are loaded from cache asynchronously and
        // get a refresh action; others are built here directly from the four resource arrays and
        // shown at once.
        if (Radio95846_PlaylistManager.isLoading(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio95846_track_types,
                            R.array.Radio95846_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Skip the cache age check when restoring the track info dialog.
                loadPlaylistFromCache(
                        (showingTrackInfo || activityPaused)
                                ? 0L
                                : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Load it directly (synchronously).
                final Playlist.PlaylistExpander expanderBuilder
                        = new Playlist.PlaylistExpander(this);
                expanderBuilder.path = "Radio95846/radio_playlist_432172_432666_95846";
                final Playlist.PlaylistExpander resourceBuilder = expanderBuilder.addTracks(this,
                        R.array.Radio95846_track_files,
                        R.array.Radio95846_track_titles,
                        R.array.Radio95846_track_descriptions,
                        R.array.Radio95846_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so only a fresh start recomputes the flags; a restored
            // state keeps the saved ones, and an ongoing expansion shows the refresh action.
            if (savedInstanceState ==  null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(
                            this,
                            R.array.Radio95846_track_types,
                            R.array.Radio95846_track_files);
            }
            if (Radio95846_PlaylistManager.isExpanding(this) == true) {
                showRefreshAction();
            }
        }

        // Set volume control of audio player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dis != null) {
            displayRotation = dis.getRotation();
        }

        // Theme colors are applied before any swatch is ready.
        applyToolbarColors(-1);
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop forward to the service. Previous and next go through the service when it
     * plays this playlist, otherwise they only move the list's current index and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v !=  null) {
            final int id;

            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    {
                        int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", currentIndex);
                    }
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Radio95846.this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio95846.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Radio95846.this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio95846.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Group ids encode the action and item ids encode the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also requires isNonGsmPhone, mirroring the check in setTrackAsSound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNonGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Handle "Share" button
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialogs are created once per id and kept by the activity; onPrepareDialog fills them before
     * each showing. Cancelling the progress dialog cancels the pending info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO: {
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
            case DLG_PROGRESS: {
                // Make a dialog to show while it's progressing
                final ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached progress dialog so the next request
                        // creates a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio95846.this.removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                dialog = pDialog;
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
     * Pins share as an always-visible action when enabled, otherwise removes it. Keeps a reference
     * to refresh when needed and applies any refresh request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload is given the inflater, with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout);
    }

    /**
     * Cancels any pending info task and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        if (audioService != null) {
            audioService = null;
        }

        super.onDestroy();
    }

    /**
     * Items left unconsumed are passed to the base class. Share text is chosen in this order: the
     * service's now-playing text plus a remote link, the playlist's current item, then the station
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean consumed = true;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack() == true) {
                    // See if the audio service knows the Now Playing text
                    final String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the track's link, if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }

                // Nothing is being played, so use the playlist's current item
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                // Fall back to sharing the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices change the mode yet still pass the item on to the base
                // class.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio95846.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }

        if (consumed == false) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    /**
     * For track info, each of artist, album, year, status and description shows its heading,
     * divider and text only when the value is non-empty, and the title falls back to
     * track_has_no_title. For progress, this starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll is restored only inside the description section.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_PROGRESS: {
                // Live streams fetch remote info unless the URI matches lastTrackInfoHtml, in
                // which case empty info is shown at once. Assets are read through an asset file
                // descriptor, and anything else is fetched by URI. With no pending item the dialog
                // is simply removed.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;

                            final TrackInfoTask.Listener streamCallback =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(String badUri, TrackInfo2 info) {
                                            showTrackInfo(item, info);
                                        }
                                    };
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    final TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            // Tags are copied to finals before posting, and the title falls back
                            // to the item's own title when the tag is empty.
                            final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);
                                        trackTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(fileCallback);
                        pendingTask = metadataTask;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // For example folder "music" and URI "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the URI alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    final StreamTrackInfoTask task = new StreamTrackInfoTask(fileCallback);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio95846.this.removeDialog(DLG_PROGRESS);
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

    /**
     * An empty result array means the request was cancelled and, like a denial, sets nothing;
     * unknown codes go to the base class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only when the service plays this playlist. The title is written only if the view was
     * not yet looked up, so existing text is not overwritten. Callbacks are removed before
     * reposting the ticker, so only one chain ever runs.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist() == true) {
            if (audioService.hasCurrentTrack() == true) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Allow it to move with the service
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressTicker);
                    timeText.postDelayed(progressTicker, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, which may be one instance.
     * It persists the mode name as PLAYLIST_MODE and shows the toast only when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the playlist, persists its name as REPEAT_MODE and toasts
     * only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        Radio95846.getAnalyticsEventName();
        Radio95846.this.getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and -1 goes to the base class. Groups 1 to 3 first
     * require write-settings access and then storage permission. Group 4 shares, groups 11 to 19
     * are cache and playback actions, and unknown groups fall to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int audioItemIndex = item.getItemId();
        if (audioItemIndex != -1) {
            final int groupId = item.getGroupId();

            // Track info
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The progress dialog's prepare step reads this field to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DLG_PROGRESS);
                    }
                }
                return true;
            }

            Intent intent = null;
            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, audioItemIndex);
                        }
                        else {
                            showWriteSettingsRationale(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, audioItemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, audioItemIndex);
                        }
                        else {
                            showWriteSettingsRationale(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, audioItemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, audioItemIndex);
                        }
                        else {
                            showWriteSettingsRationale(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, audioItemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed == false) {
                        break;
                    }

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Downloads the item, then plays it. A play intent for this track and playlist,
                // carrying a PendingIntent able to reload the playlist file, is wrapped in a
                // PendingIntent. The cache service fires it once the download completes.
                case 11: {
                    // Download the item and play it once downloaded
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

                            // A fresh request code per PendingIntent keeps the system from
                            // treating it as equal to an earlier one.
                            final int playAudioRequestCode = RequestCodes.next();
                            final Playlist audioPlaylist = playlist;
                            final String titleString = audioItem.title;

                            final Intent playIntent = new Intent(
                                    "com.norsatra.gambia.radio.audio.action.PLAY",
                                    null,
                                    Radio95846.this,
                                    AudioService.class);
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", audioItemIndex);
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio95846_PlaylistManager.getPrefix());
                            if (titleString != null && !titleString.isEmpty()) {
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", titleString);
                            }
                            final Intent loadIntent = Radio95846_PlaylistManager.createLoadIntent(
                                    Radio95846.this,
                                    "Radio95846_playlist.json");
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio95846.this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(
                                    Radio95846.this,
                                    playAudioRequestCode,
                                    playIntent,
                                    0);
                            // A null PendingIntent ends the action with an error toast instead of
                            // a download that could never play.
                            if (pendingIntent == null) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // The cache service isn't running, so start it to do the download.
                                intent = new Intent(
                                        "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Only queues the download, without autoplay.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                        "com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a connected cache service; otherwise nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(audioItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Radio95846.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Radio95846.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // The service's position is reset only for the currently playing row; the cache
                // progress for the row's URI is zeroed in either branch when the cache service is
                // connected, and the list redraws only if something changed.
                case 18: {
                    // Reset the playback progress of the item
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(audioItemIndex), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(audioItemIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly, or by starting the cache service when it is
                // not connected.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                        "com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Brings the cache states of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Walks the playlist and reconciles each tracked item's cache record with the files on
         * disk and with the service's playback; it returns a Boolean saying whether anything
         * changed. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                final boolean cacheEnabled = CachePolicy.isEnabled();
                final boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // While another playlist is playing, an empty item serves as the current one,
                    // so no row here matches as current.
                    final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // An item marked cached loses the mark when caching is off or
                                    // its file is gone.
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item not yet marked gets marked cached when its
                                    // file exists, and is reset to NONE otherwise.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are queued again with the service.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // Playing or streaming marks left on rows that are not the
                                    // current track are turned into STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        // The current item is left as it is when the service is
                                        // neither playing nor paused.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached marks are reconciled; playback
                    // states are not touched.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only if the task was not cancelled, reported a change and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
