/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback by
 * sending intents to a bound AudioService instead of playing audio itself. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio84426_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver and progressRunnable keep the title, time text,
 * seek bar and play/pause buttons in step with the service, and they only react while the service
 * holds this activity's playlist. Track rows have a context menu for track info, sharing, sound
 * settings and cache actions. The broadcast receivers and the service binding are set up in
 * onStart and released in onStop.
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
 * Activity for a single station list. It implements the click, row-click and row-context-menu
 * callbacks itself, so the buttons and the AudioListAdapter call straight back into this instance.
 * Shared mutable state such as playlist, audioService and the pending-request fields is only
 * touched on the main thread, apart from CacheSyncTask and the track info tasks, which hand their
 * results back through handler or onPostExecute.
 */
public class Radio84426
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent for this activity.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    private static boolean enabled = true;

    /**
     * Set only when onToolbarSwatchReady receives a vibrant swatch other than -1, and then used as
     * the background of the music controls layout.
     */
    private int toolbarColor;

    // Services and Broadcast receivers

    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop, so its null
     * check in onStart stops the same receiver being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service binds. When it is null, the download, delete
     * and cancel actions fall back to startService intents, or do nothing in the cancel case.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not run against an activity that
     * is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private Listeners cacheListener;

    // Track info dialog fields

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog reapplies it after a recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled in by showTrackInfo, kept across recreation by
     * onSaveInstanceState and onCreate, and read by onPrepareDialog. An empty or null value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value means the progress dialog is active; it
     * is saved as a parcelable, so a recreated activity sets loadingPlaylist and shows the
     * progress state again.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Kept so the progress dialog's cancel listener and onDestroy can cancel
     * it, and set to null once showTrackInfo receives a result.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address compared by isNewBadHtml. When a live item's uri equals it, onPrepareDialog
     * shows empty info and starts no network fetch. It is volatile, so a write on any thread is
     * visible to readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet set. onCreate replaces it with StationNames.getDefaultIndex, and the share
     * paths pass it to StationNames.getName to build the fallback "listening to" text.
     */
    int accentColor = -1;

    // Standard activity fields

    /**
     * Indicates that a playlist may be expanded and/or loaded later.
     * <p>
     * If false, the playlist is initialised in onCreate() when the activity is created.
     */
    private boolean playlistExpandable;

    /**
     * Indicates that the activity is waiting for the playlist to be loaded.
     * <p>
     * When the playlist is loaded, it should be made to play automatically:
     * send a PLAY intent to the AudioService with a track index of 0.
     */
    private boolean autoPlayPending;

    /**
     * Set while a non-configuration instance is retained; cleared in onPause().
     */
    private boolean resumeFromRetain;

    /**
     * Must be assigned in onCreate before any receiver or click runs, because several methods call
     * recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction true; the refresh animation
     * methods only act on the item when it exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts the animation once the item is found, and it is saved so the request survives
     * rotation.
     */
    private boolean progressWhenReady;

    /**
     * Controls whether the refresh menu item is kept. It is set true for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. Both dialog buttons clear it, and
     * onPrepareDialog skips filling the views when it is false.
     */
    boolean showingTrackInfo;

    /**
     * The activity's current playlist. It may be replaced by the service's own copy when the
     * service connects, or by the manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;

    /**
     * Handles now-playing UI updates for the standalone radio activity
     * while media playback is controlled by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the service's local broadcasts. Every branch updates views only, and nothing
         * here sends commands back to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Only handle events for this activity's playlist
                return;
            }

            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // converts it directly.
            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The buttons already show pause, the blink is
                    // stopped with the time forced visible, and the seek bar and time reset to
                    // 0:00 before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // refreshPlaybackUi reads the position and starts the one-second progress
                    // ticks; the blink stops so the time text stays visible while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Only the blink starts here. Its runnable flips currentTimeView visibility on
                    // each tick, so a paused time flashes until another state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // seekBar is set to null in onStop, so it is looked up again before being
                    // reset. The title is cleared unless it already shows the no_track text, which
                    // is then left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the adapter rebinds every row, so rows are drawn against
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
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
     * Receiver for Android custom event that indicates the results of setting a ringtone or notification sound.
     */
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
     * Receiver class to handle playlist-related events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED replace the activity's
         * playlist with the manager's current one, NOT_LOADED starts an expansion, and an
         * expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should we auto-play or just load the playlist?
                boolean autoPlay;
                // Auto-play means handing the new playlist to the service. This happens when the
                // service has no playlist or holds the same one; when the service is not bound,
                // autoPlay is false and the later null access is never reached.
                autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Set default values for new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old playlist's shuffle mode carries
                // over. With no old playlist the service's mode is used, and with neither
                // SEQUENTIAL is used.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager holds the loaded playlist statically; when it has none, the activity
                // keeps its old playlist and the UI is left alone.
                Playlist randoPlaylist = Radio84426_PlaylistManager.getCurrentPlaylist();
                if (randoPlaylist != null) {
                    playlist = randoPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Synced before setupTrackList, so the current index already matches the
                    // service's track when the adapter binds the rows and auto-play is checked.
                    syncPlaylistWithService();

                    setupTrackList();
                    // Saving makes the manager's current playlist this same object again and
                    // writes it to the playlist file.
                    savePlaylist();

                    // The playlist is only handed over here; no PLAY intent is sent, so playback
                    // does not start by itself.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A service that was paused on this playlist before the load gets its blinking
                    // time restored.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist, since it wasn't loaded
                expandPlaylist();

            } else if ("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Should we auto-play or just load the playlist?
                boolean autoPlay;
                // Same decision as for a loaded playlist. There is no savePlaylist call here
                // because expandPlaylist asks the manager to save after expanding.
                autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist randoPlaylist = Radio84426_PlaylistManager.getCurrentPlaylist();
                if (randoPlaylist != null) {
                    playlist = randoPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService();

                    setupTrackList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager had a playlist, so the refresh animation always
                // ends when an expansion finishes.
                stopRefreshAnimation();

            } else if ("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has a
                // visible effect, ending the refresh animation started by expandPlaylist.
                String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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

    /**
     * -1 means no request is pending. The type is 1, 2 or 3 for ringtone, notification and alarm,
     * as handlePermissionResult maps it; it also serves as the storage permission request code.
     * Cancelling, denying or completing a request resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Track to play automatically, read from the "AutoPlayTrack" extra of the starting intent.
     */
    private int autoPlayTrack = -1;

    // Media player fields

    /**
     * Player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so quickly toggling shuffle or repeat replaces the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Colour used for the player control buttons and texts.
     */
    private int textColor = 0xdfffffff;
    /**
     * Starts equal to textColor and is recomputed from the toolbar theme in applyThemeColors.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set just before bindService and stops onStart binding a second time while
     * a connection is pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;                    // Only if this activity did the binding
    private boolean serviceBinding = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the info task
     * listeners run on the UI thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible and then inverts blinkState.
     * The receiver starts it for Paused and stops it for the other states, always forcing the view
     * visible after stopping.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one passed to startActivityForResult by showWriteSettingsDialog.
        // If the user granted write-settings access and a request is pending,
        // handlePermissionResult continues with the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    handlePermissionResult(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user clicks one of the player control buttons.
     */
    @Override
    public void onClick(View clickedView) {
        // Dispatches on the view id. Play, pause and stop need a bound service and do nothing
        // without one; prev and next fall back to moving the local playlist.
        if (clickedView == null) {
            return;
        }

        int viewId = clickedView.getId();

        if (viewId == R.id.play) {

            // The play button always hands this playlist to the service and plays its current
            // index, or index 0 when there is no playlist. For example, a playlist whose current
            // index is 2 sends TRACK_INDEX 2.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {

            // When the service holds this playlist, it moves to the previous track and its
            // broadcasts update the UI. Otherwise only the local index moves and the rows are
            // rebound, so the next play starts from the new index.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            // Same split as prev; the local move passes AdvanceReason.MANUAL to the playlist.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Two-state toggle. SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // and the toast tells the user the result.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the cycle
            // starts from OFF, so the press selects ONE_TRACK, which is sent only to the service
            // and the preferences.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when the user clicks a row in the RecyclerView.
     * <p>
     * This is a callback declared in AudioListAdapter.ItemClickListener.
     *
     * @param position      Position of row in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populate the context menu for a track row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int id) {
        // The track index is used as the menu item id, so onContextItemSelected gets it back with
        // getItemId; the group id (1 to 4 and 6 here) selects the action. The track info entry is
        // only added for an item that exists.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio; notification, alarm and
            // share depend on their flags alone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without a track id come from other menus and go to the superclass.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle selection of an item from a track row's context menu.

        AudioItem audioItem;

        Intent intent;
        // Most cases return true directly. Only the cases that break (11 once its pending intent
        // exists, and 14 and 15) reach the analytics calls after the switch.
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // showDialog leads to onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
                        // reads pendingItem and starts the right info task.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Cases 1 to 3 share one flow. With write-settings access the request goes straight to
            // handlePermissionResult; without it the user is first asked to grant that access, and
            // onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionResult(1, id);
                    } else {
                        showWriteSettingsDialog(1, id);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionResult(2, id);
                    } else {
                        showWriteSettingsDialog(2, id);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionResult(3, id);
                    } else {
                        showWriteSettingsDialog(3, id);
                    }
                }
                return true;

            // The share text comes from trackLabel. When that label is empty, the text names the
            // station through StationNames.getName. A missing playlist or item shows a toast and
            // sends nothing.
            case 4:
                if (shareEnabled) {
                    String intentText = null;

                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(id);
                        if (sharedItem != null) {
                            // Get name of AudioItem
                            String trackName = trackLabel(sharedItem);

                            // Get text for sharing
                            intentText = trackName.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : trackName;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intentText != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, intentText);
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // Download then play. A PLAY intent for this index is wrapped in a PendingIntent that
            // the cache service fires after the download, together with a PendingIntent that
            // reloads the saved playlist. Each PendingIntent gets its own RequestCodes.next()
            // value so one does not replace the other. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84426_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }

                        // Create and add the playlist load intent
                        Intent loadIntent = Radio84426_PlaylistManager.createLoadIntent(this, "Radio84426_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise
                            // the same request goes as a DOWNLOAD intent with AUTOPLAY set to
                            // true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                // Download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download. A bound service queues it directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(id);
                break;

            case 16:
                // Pause and stop apply only when this row is the current track of the playlist the
                // service holds. Auto-play is turned off first, so the service does not move on to
                // another track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            // Resets saved progress. For the service's current track the playback position is
            // reset too. With a bound cache service the stored progress for the row's uri is set
            // to 0, and the list is redrawn whenever anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateNow = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(id), 0);
                        }
                        updateNow = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(id), 0);
                        updateNow = true;
                    }

                    if (updateNow) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // A bound service deletes the cached file directly; otherwise a DELETE
                        // intent carries the uri to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84426_activity_title);

        // Set player music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. Setting the inflated id to NO_ID lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Buttons are looked up lazily here and again in updatePlayButtons, so a missing view only
        // skips its listener.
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
        // Improve performance by indicating the list's size doesn't change
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default; -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Initialise the activity from saved instance state
        boolean loadingPlaylist = false;
        // loadingPlaylist becomes true when the track info dialog was showing or an info fetch was
        // pending, and it makes the later load use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadingPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the auto-play track from the starting intent
        Intent intent = getIntent();
        // -1 means no track was asked for; any other value is played once the playlist and the
        // service are both ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the activity decides how to get its playlist. When the manager
        // is already busy, its broadcast will deliver the playlist later.
        if (!Radio84426_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84426_track_types, R.array.Radio84426_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist
                startPlaylistLoad(!showingTrackInfo && !loadingPlaylist ? 86400000L : 0L);
            } else {
                // Create data for RecyclerView
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84426/radio_playlist_432172_432666_84426";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio84426_track_files,
                        R.array.Radio84426_track_titles,
                        R.array.Radio84426_track_descriptions,
                        R.array.Radio84426_track_types);

                // Set fixed properties
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();
                setupTrackList();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start, since saved state already restored these flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84426_track_types, R.array.Radio84426_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu is not inflated yet, startRefreshAnimation records the request in
            // progressWhenReady.
            if (Radio84426_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialise ad banner
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get old screen rotation value
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int orientation = display.getRotation();
            displayRotation = orientation;
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);

    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs: the track info dialog and the indeterminate progress dialog. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view. Both the OK button and
                // cancelling clear showingTrackInfo.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling drops the task and pendingItem and removes the dialog, so the next
                // showDialog builds and prepares it fresh. With no running task the cancel does
                // nothing extra.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Create the Activity options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed on each creation from shareVisible and
        // needRefreshAction.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        // refreshMenuItem is captured here so the animation methods can expand or collapse its
        // action view. A request made before this point is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Load the banner ad.
     */
    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same content layout after the superclass has handled
        // the delayed load.
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Kill background activities
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Reset state
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle the user's choice from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled marks items finished here; unhandled ids, and the shuffle items that leave
        // handled false, get their result from the superclass.
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.refresh:
                // The scroll position is saved first, so setupTrackList can restore it from the
                // listIndex preference when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // If a track is playing, share its name and address,
                // else share the name of the selected track
                String mediaName = "";
                // A playing or paused current track gives its now-playing text plus its address if
                // remote, for example "<listening_to with the text> <uri>". Without a service
                // track the selected row's trackLabel is used, and an empty result falls back to
                // the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        mediaName = getString(R.string.listening_to, t);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (mediaName.length() > 0) {
                            mediaName += " ";
                        }
                        mediaName += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get name of selected item in selected playlist
                    mediaName = trackLabel(playlist.getCurrentItem());
                }
                if (mediaName.length() == 0) {
                    mediaName = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mediaName);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Saves scroll and playback state each time the activity leaves the foreground, and ends
        // any retain cycle flagged by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePosition();

        resumeFromRetain = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. The track info dialog copies the stored
     * strings into its views, and the progress dialog starts the matching info task for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless the dialog is meant to be showing and its view has been inflated
                // by onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together only
                // when its string is non-empty. For example, an empty artist hides all three
                // artist views. showTrackInfo sets artist, album and year to "", so those sections
                // stay hidden for info built there.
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to the old content height.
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
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Get the audio item
                final AudioItem item = pendingItem;
                // Nothing to fetch, so the dialog is removed. The removal is posted to run after
                // this prepare call has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLiveStream()) {
                    // Check if we have already tried getting track info,
                    // if so and it failed, avoid doing it again
                    String html = item.uri;
                    // A live stream whose uri matches lastBadHtml gets the empty info result at
                    // once, without a network fetch.
                    if (!isNewBadHtml(html)) {
                        // Show the "No Info" dialog
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }

                    // These are URLs for internet streams, so read the information from the website
                    final RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, final TrackInfo2 info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    });

                    // Remember the pending item
                    pendingItem = item;

                    // Store the Task to allow it to be cancelled if user presses the Back key
                    infoTask = task;

                    // Call it asynchronously.
                    task.execute(html);

                } else if (item.isAsset()) {
                    // Read the audio metadata asynchronously
                    final MetadataTask task = new MetadataTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, final TrackInfo2 info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    });

                    // Remember the pending item
                    pendingItem = item;

                    // Create an AssetFileDescriptor to access the file
                    AssetFileDescriptor afd;
                    try {
                        String file, folder;

                        file = item.uri;
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                        folder = playlist != null ? playlist.folder : null;

                        // Open the file from the assets folder
                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }
                        afd = getAssets().openFd(file);

                        // Store the Task to allow it to be cancelled if the user presses the Back key
                        infoTask = task;

                        // Call it asynchronously
                        task.execute(afd);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task never runs; the pending state
                        // is cleared and the dialog removed, so the activity does not wait for a
                        // result that will not come.
                        e.printStackTrace();

                        // Cleanup if the task is not going to be executed
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Otherwise read the track information from the stream
                    final StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, final TrackInfo2 info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    });

                    // Remember the pending item
                    pendingItem = item;

                    // Store the Task to allow it to be cancelled if the user presses the Back key
                    infoTask = task;

                    // Call it asynchronously
                    task.execute(item.uri);
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the pendingRequestType values that handlePermissionResult
     * passes on. When granted, they map to the ringtone, notification and alarm types of
     * RingtoneManager. The pending request is cleared afterwards for every code, including those
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists refresh here. EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84426_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Flags that a non-configuration instance is being retained; onPause clears it again.
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state and the refresh action state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Besides the dialog and refresh state, the title text is saved, so onCreate can show it
        // before the service reconnects.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the current scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity is about to be displayed.
     */
    @Override
    protected void onStart() {
        // Binds to the service and registers the three receivers. refreshPlaybackUi at the end
        // only changes anything once audioService is set, for example after an earlier connection.
        super.onStart();

        // Check if the player type preference has been changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service (creating it if necessary)
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type
            // travel with the bind intent, and onServiceConnected finishes the setup.
            Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our audio broadcast receiver
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it.
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register our ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register our playlist broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84426.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        // The saved playlist is written only when the manager is not already saving or expanding,
        // so the two do not compete. Progress callbacks are removed from both views because
        // progressRunnable may be posted on either. The title and seek bar references are cleared
        // so they are looked up again later.
        super.onStop();

        if (playlistExpandable && !Radio84426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If the cache sync task is running, stop it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called when the toolbar colour swatches are ready.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int mutedSwatch) {
        // -1 means no vibrant swatch, and then the controls keep their background. The muted
        // swatch becomes the text colour, or the theme colour when it is -1.
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist by isSamePlaylist. Most UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Service connection object for the audio player service, called by the Android internals.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder carries a reference to the service, whose get() may return null; every later
        // use checks for it. The UI is refreshed first, then the playlists are reconciled, and
        // auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
            serviceBound = true;

            // Refresh the player controls
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist without auto-play. When the service holds
                // the same playlist, the activity adopts the service's copy, so both share one
                // current index and state. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play only takes over an idle service: stopped, or paused on another
                // playlist. It never interrupts active playback. The request is used up either
                // way, so it does not fire again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    // Play the track requested by the starting intent
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Service connection object for the audio cache service, called by the Android internals.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // On connection the cache service is told to use "audio_cache.dat" and to load
            // "Radio84426_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio84426_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Clearing the flag and listener makes the activity stop treating the cache service as
            // bound.
            cacheListener = null;
        }
    };

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls. Then it
     * scrolls to the saved listIndex and repeats the auto-play decision from onServiceConnected,
     * for the case where the playlist arrives after the service.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Create adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio84426));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to the remembered saved position
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Prepare the use of auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // If needed, send PLAY Intent to the service to play the playlist
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles this playlist with the service's copy before handing it over. When the two differ
     * but are the same playlist, the selected index is the service's current index if it still
     * holds the playing item. Otherwise the playing item is searched for in this playlist, first
     * as an object and then by uri. For example, a service playing the uri found at row 4 makes
     * row 4 current. When the two are different playlists, it returns without handing this one to
     * the service.
     */
    private void syncPlaylistWithService() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Playlist changed, but is it the same?
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try and find the current item
                            selectedIndex = playlist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                // Match of object failed, try again with its address
                                selectedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(selectedIndex)) {
                        playlist.setCurrentIndex(selectedIndex);
                    }
                }

                // The service's playback state is copied in, so savePosition stores what the
                // service is actually doing.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with the player. The activity field must be set before execute. onPostExecute redraws the
     * list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio84426 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean usesExternalStorage = CachePolicy.isEnabled();
                final boolean autoFetch = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Record if the service is playing this playlist
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this playlist, an empty placeholder item
                    // stands in for the current item.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            // The cache knows about the file, check its file status
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Cases: a cached record whose file exists stays as it is; a cached
                            // record with no file, or with cache storage disabled, is marked not
                            // cached; a DOWNLOADED record that is not cached becomes cached if its
                            // file exists, and goes back to NONE if it does not.
                            if (cacheItem.cached) {
                                if (!(usesExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The backing file isn't available or has been deleted
                                    activity.audioCacheService.setCached(uri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usesExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            // Check if cached item is queued for download or playing
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable items that are not live
                            // streams are queued again with the cache service.
                            if (autoFetch && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrentItem)) {
                                // The cache status disagrees with the state of the player service
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // Check the item's playing status
                        if (playing && isCurrentItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playState);
                            needUpdate = true;
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; records that already agree
                    // with disk are skipped with continue, so needUpdate is set only on a change.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (usesExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (usesExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // needUpdate is always a non-null Boolean built by doInBackground.
            Boolean needUpdate = (Boolean) result;
            if (isCancelled() || !needUpdate) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, resolved through
     * getFilePath, exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * -1 takes the text colour from the toolbar theme; when that theme is missing, textColor keeps
     * its previous value. The colour tints the play, pause and stop icons with SRC_IN, which keeps
     * each icon's shape and replaces its colour, and it also colours the title and time text.
     */
    private void applyThemeColors(int themeColor) {
        // Text colour - use the given colour, or the colour of the toolbar theme
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = themeColor;
            }
        } else {
            this.textColor = themeColor;
        }

        // Secondary colour derived from the text colour
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Apply the foreground colours
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and a phone radio for the ringtone type. Each failure shows a toast naming the sound type.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void saveAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Shared file for the PLAYLIST_MODE and REPEAT_MODE settings. It is separate from
     * getPreferences, which stores the activity's listIndex and playback position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: this playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Both the activity's and the service's playlists are updated, since they may be different
     * objects. The mode name is then written with commit, which writes synchronously before the
     * toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, then stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; the single Toast is created on first use and given
        // each new text.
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
     * Takes RingtoneManager types, whose constants are 1 for ringtone, 2 for notification and 4
     * for alarm; any other value throws. handlePermissionResult maps its request type 3 to 4
     * before calling saveAsRingtone.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int s;

        switch (ringtoneType) {
            case 1:
                s = R.string.ringtone;
                break;
            case 2:
                s = R.string.notification_sound;
                break;
            case 4:
                s = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(s);
    }

    /**
     * Start expanding the playlist using the menu command.
     */
    private void expandPlaylist() {
        // An empty playlist carrying path, source and modes is set as the manager's current
        // playlist, and the manager fills it from the four resource arrays. It then saves to the
        // playlist file and broadcasts PLAYLIST_EXPANDED or ERROR; both handlers stop the
        // animation started here.
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84426.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84426_PlaylistManager.class);

        // Pass data needed to expand the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84426/radio_playlist_432172_432666_84426";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist randoPlaylist = expander.build();
        Radio84426_PlaylistManager.setCurrentPlaylist(randoPlaylist);

        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84426_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84426_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84426_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84426_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84426_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Called when the user selects a row in the RecyclerView,
     * or when autoPlay is requested and the service has just connected.
     *
     * @param trackIndex    Index of track to play in the list.
     */
    private void playTrack(int trackIndex) {

        // The local index moves first, but the service is told only when the adapter has an item
        // at that index. Without a bound service only the local index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem nowPlaying = adapter != null ? adapter.getItem(trackIndex) : null;
        if (nowPlaying == null) {
            return;
        }

        // Make playlist visible to AudioService and reset state
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send Intent to the service to play the playlist
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing trackTitleView makes refreshPlaybackUi set the title from the service's
            // now-playing text on its next run. If the service is not bound yet, it is bound with
            // the same intent and the refresh happens on connection.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * When the menu item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
     * starts the animation later; otherwise the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Indicate what we should do when the menu has been inflated
        progressWhenReady = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Show the share action in the toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Toggled by the blink runnable; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkState = false;

    /**
     * The time view is looked up on first use and cached; onStop does not clear it.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState and the Stopped
     * check see the latest title.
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
     * Reposts itself every 1000 ms while the service is playing and stops when it is not. A
     * position of -1 shows "0:00". It runs on the seek bar when one exists and otherwise on the
     * time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // Set the time
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // If playing, repost
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                // There is no position slider, but still update the text display
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // If playing, repost
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Does nothing unless the service holds this playlist. Removing callbacks before posting keeps
     * a single one-second progress chain, even when this method is called repeatedly.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrackInfo = audioService.hasCurrentTrack();

            if (hasTrackInfo) {
                if (trackTitleView == null) {
                    String t = audioService.getNowPlayingText();
                    setTrackTitle(t);
                }

                int position = audioService.getPosition();
                setTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only while the service is playing this playlist; the play
        // button takes the opposite state, and the stop button is not touched.
        boolean playing = isPlaying && isPlayingThisPlaylist();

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

    private int displayRotation = -1;

    /**
     * The manager saves whatever playlist is current, so this playlist is set first and then
     * written to Radio84426_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84426.PlaylistManager.action.SAVE",
                null, this, Radio84426_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84426_playlist.json");

        Radio84426_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. The playback
            // state name and current index are stored too, and commit writes them before the
            // activity can be stopped.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Clears the task state at once, then posts the dialog work to the main thread. The title gets
     * the song title after two line separators, so item "Radio" and song "Tune" give "Radio", a
     * blank line, then "Tune". Stream info adds five lines: online or offline, current and unique
     * listeners, peak, max and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // See if track info was found
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Compile into a text string
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Show the stream metadata in another text string
                    trackInfoShoutcast = shoutcast;

                    // There is no artist, album and year
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

                    // Display any description
                    trackInfoDescription = item.description;

                    // Start at beginning of text
                    trackInfoScrollY = 0;

                    // Display the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The request is stored before the dialog. OK opens the system write-settings screen for this
     * package with request code 50, which brings the flow back through onActivityResult. Cancel,
     * negative or dismissing clears it.
     */
    private void showWriteSettingsDialog(int ringtoneType, final int trackIndex) {
        // Remember the requested operation
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear data, nothing needs to be done
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clear data, nothing needs to be done
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button value,
     * while the cancel listener covers back-press or outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of a sound request: storage permission. Without it, an explanation dialog or the
     * system prompt asks, with the type 1, 2 or 3 as request code, and onRequestPermissionsResult
     * finishes the work. With it, the type maps straight to a RingtoneManager type; for example
     * type 3 calls saveAsRingtone with TYPE_ALARM.
     */
    private void handlePermissionResult(int ringtoneType, int trackIndex) {
        // Remember requested operation
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        // Check if function is available
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted yet (but may have been denied earlier).
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whatButton) {
                                switch (whatButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup
                                        ActivityCompat.requestPermissions(Radio84426.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User pressed the Cancel button
                                        // Clear cached values
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User cancelled the dialog
                                // Clear cached values
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permissions are already granted

            switch (ringtoneType) {
                case 1:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear data, nothing needs to be done
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }

    }

    /**
     * Below API 23 the answer is always true; from there Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canRingtone = true;

        // From Android 6 the user must grant access to modify system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canRingtone = Settings.System.canWrite(this);
        }

        return canRingtone;
    }

    /**
     * A missing TelephonyManager is treated as a device with telephony, so only a phone type of
     * NONE rules the ringtone out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Try to set the phone ringtone only if we have telephony capabilities
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, plus the uri for remote
     * items. For example, title "Morning", artist "Band", year "1999" on a local file gives
     * "Morning (Band, 1999)". Without a title the uri alone is used. The year is read into the
     * local named genre. The result is always wrapped in the listening_to string.
     */
    private String trackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showGenre = (genre != null && genre.length() > 0);

                if (showAlbum || showArtist || showGenre) {
                    trackName += " (";
                    if (showAlbum) {
                        trackName += album;
                        if (showArtist) {
                            trackName += ", " + artist;
                        }
                        if (showGenre) {
                            trackName += ", " + genre;
                        }
                    } else if (showArtist) {
                        trackName += artist;
                        if (showGenre) {
                            trackName += ", " + genre;
                        }
                    } else if (showGenre) {
                        trackName += genre;
                    }
                    trackName += ")";
                }

                if (item.isRemote()) {
                    String url = item.uri;
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += url;
                }
                trackLabel = trackName;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; a null address returns
     * false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age through; the result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;

        // Send load intent
        intent = new Intent("com.norsatra.gambia.radio.Radio84426.PlaylistManager.action.LOAD",
                null, this, Radio84426_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84426_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Saved in instance state and compared with the no_track text by the Stopped and now-playing
     * handlers.
     */
    private String statusText;         // Text shown in the track title view

}
