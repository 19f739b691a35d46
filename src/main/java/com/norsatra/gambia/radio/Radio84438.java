/*
 * Lists one radio station's tracks in a RecyclerView and drives a bound AudioService that plays
 * them. The playlist comes from Radio84438_PlaylistManager: LOAD, SAVE and EXPAND intents pass the
 * list through the manager's static slot, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the controls through AudioServiceReceiver, but
 * only while the service holds this station's playlist. A track-info lookup opens progress dialog
 * 3, whose onPrepareDialog starts a task, and the result fills the fields that dialog 2 renders.
 * onStart binds and registers, and onStop unbinds, unregisters and saves.
 */
package com.norsatra.gambia.radio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio station list activity with playback controls. The track-info lookups run through the
 * Radio84438$15..$18 helpers, which fill the fields that dialog 2 shows.
 */
public class Radio84438 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Set as the path of every expander this activity builds, so each copy of the station list
     * carries the same value.
     */
    private static final String PLAYLIST_ID = "Radio84438/radio_playlist_432172_432666_84438";
    /**
     * Every LOAD, SAVE and EXPAND intent names this file, so all three act on the same saved list.
     */
    private static final String PLAYLIST_FILE = "Radio84438_playlist.json";
    /**
     * Action names are this prefix plus a suffix, for example MANAGER_ACTION + "LOAD".
     */
    private static final String MANAGER_ACTION = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.action.";
    /**
     * The receivers and the filters built in onStart use the same prefix plus suffix, so a suffix
     * must be changed in both places together.
     */
    private static final String MANAGER_BROADCAST = "com.norsatra.gambia.radio.Radio84438.PlaylistManager.broadcast.";
    /**
     * Prefix of the keys for the extras in manager intents and the extras read from manager
     * broadcasts.
     */
    private static final String MANAGER_EXTRA = "com.norsatra.gambia.radio.PlaylistManager.extra.";
    /**
     * Prefix of the audio service broadcast actions that onStart registers for.
     */
    private static final String AUDIO_BROADCAST = "com.norsatra.gambia.radio.broadcast.";
    /**
     * Prefix of the extra keys in audio service intents and broadcasts, such as the STATE and
     * TRACK_INDEX keys.
     */
    private static final String AUDIO_EXTRA = "com.norsatra.gambia.radio.extra.";
    /** A saved playlist older than a day is expanded again. */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it with
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // State
    private AudioService audioService;
    /**
     * Set in onCreate, which must run before onStart registers the receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new receiver is made in each onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list on screen. After onServiceConnected or playTrack it can be the same object the
     * service plays, so changes made to it reach playback.
     */
    private Playlist playlist;
    /**
     * Worked out once in onCreate from the track arrays. It selects load or build-at-once, shows
     * or removes the refresh item, and decides whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created, and always null when the playlist is not expandable.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found lazily by setCurrentTime and kept until the activity goes away.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it to null, and updatePlaybackUi
     * writes a title only while it is null.
     */
    private TextView trackTitleView;
    /**
     * The last title passed to setTrackTitle, even when the view was missing; it is saved and
     * restored with the state.
     */
    private String statusText;
    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Made when the activity is constructed, so posts from showTrackInfo run on the main thread.
     */
    private final Handler handler = new Handler();

    // Track info: the item looked up, its task, the last stream whose status page was unusable,
    // and what dialog 2 shows. The Radio84438$15..$17 helpers write these.
    AudioItem trackItem;
    /**
     * Cancelled in onDestroy and when dialog 3 is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares stream URLs with it; it is kept across recreation under
     * "LastBad7Html".
     */
    volatile String errorMessage;
    String itemTitle;
    String trackTitle;
    String trackDescription;
    String trackAlbum;
    String trackComment;
    String itemDate;
    /**
     * True from the moment dialog 2 is filled until its OK button or a cancel; saved as
     * "ShowingTrackInfo".
     */
    boolean trackInfoReady;
    /**
     * Reset to 0 for new info, read from the live scroll view on save, and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated with dialog 2 in onCreateDialog and null before that, so its users check it first.
     */
    private View infoView;

    /**
     * The bind in onStart connects here and delivers the service at some later time. Until then
     * audioService stays null and the guards in this class skip service work.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            updatePlaybackUi();
            // A service that is already paused on this list starts the blink at once, the same as
            // a Paused broadcast would.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                blinkController.start();
            }
            // A service already holding this playlist is followed (one shared object); a service
            // with no list is given ours. Another station's playback is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service whose list is empty counts as having none and is given ours.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(current)) {
                    // From here on, mode changes made to playlist act on the service's list
                    // directly, and updateList shows its current row.
                    playlist = current;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    updateList();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not be found yet; ticks before then do nothing.
            if (currentTimeView != null) {
                // Each tick shows the opposite of the last one, for example visible, invisible,
                // visible.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once a second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // A position of -1 shows "0:00".
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Only a playing service schedules the next tick, so pausing or stopping ends the
                // loop until updatePlaybackUi runs it again.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The tick is posted on the view, so removeCallbacks on the same view in
                    // updatePlaybackUi and onStop cancels it.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for the four audio actions and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback do not drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant; a null or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AUDIO_EXTRA + "STATE"))) {
                    case Preparing:
                        // audioService is not null here, because isPlayingThisPlaylist checked it.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        // A new track starts its time at "0:00" and shows it steadily.
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused is the only state that starts the blink; the others stop it.
                        blinkController.start();
                        break;
                    case Stopped:
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows follow the service's current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing SEEK_POSITION extra is read as 0.
                setCurrentTime(TimeFormatter.format(intent.getIntExtra(AUDIO_EXTRA + "SEEK_POSITION", 0)));
            } else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(AUDIO_EXTRA + "NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    // An empty now-playing text is shown as the no-track string.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(AUDIO_EXTRA + "ERROR_MESSAGE");
                // An error without a message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the four manager actions and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)
                    || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // The loaded or expanded list is read from the manager's static slot, not from the
                // intent.
                Playlist loaded = Radio84438_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // A new list starts with repeat off and keeps the current order.
                    loaded.repeatMode = Playlist.RepeatMode.OFF;
                    // For example, with shuffle on before a reload, the new list keeps shuffle and
                    // has repeat set to off.
                    loaded.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
                    playlist = loaded;
                    // This runs before updateList so that the rows show the service's current
                    // track.
                    adoptServicePlaylistState(playlist);
                    updateList();
                    updatePlaybackUi();
                }
                if ((MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                    // Only expansion starts the spinner, so only the EXPANDED result stops it; a
                    // plain load leaves the spinner alone.
                    stopRefreshProgress();
                }
            } else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist (or a stale one): it is built again from the track arrays.
                expandPlaylist();
            } else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
                // The status is parsed by name, and an unknown name makes valueOf throw.
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Other error statuses leave the spinner running.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshProgress();
                }
            }
        }
    }

    /**
     * Carries the service's current track and state onto a newly built copy of the playlist it
     * plays. A service that plays another playlist is left alone.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        // With no service bound nothing happens here; onServiceConnected hands the list over
        // later.
        if (audioService != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                if (!other.isSamePlaylist(newPlaylist)) {
                    return;
                }
                AudioItem current = audioService.getCurrentItem();
                // For example, if the service plays URI X at index 2 of the old copy and X is at
                // index 3 of the new one, the new current index is 3. If X is gone, the index is
                // -1 and the current index stays as it was.
                int index = current != null ? newPlaylist.indexOfUri(current.uri) : -1;
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist at all also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text: for example title "T", artist "A" and year "Y" give "T (A, Y)", and a
     * remote item has its URL appended. Wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        // A null item gives an empty text, which getString still formats.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String details = "";
                // The order is artist, album, year, and empty parts are skipped: artist "A", no
                // album and year "Y" give "A, Y".
                for (String part : new String[] {item.artist, item.album, item.year}) {
                    if (part != null && part.length() > 0) {
                        details = details.length() > 0 ? details + ", " + part : part;
                    }
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                // A remote item gets its URI after a space, for example "T (A) " followed by the
                // URL.
                text = item.isRemote() ? title + " " + item.uri : title;
            } else if (item.uri != null) {
                // An item with no title is shared by its URI alone.
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The playlist is handed to the manager's static slot before the SAVE intent, which saves it.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Radio84438_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The slot must be filled before startService, because the manager reads it from there.
        Radio84438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * onCreate passes 0 when a track-info dialog is being restored, and every other caller passes
     * PLAYLIST_MAX_AGE. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Radio84438_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist with its id and modes. The manager fills it from
     * the four track arrays (a playlist file becomes its streams) and saves the result.
     */
    private void expandPlaylist() {
        // The application context is used as the intent's context.
        Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Radio84438_PlaylistManager.class);
        // The empty list goes into the slot before the EXPAND intent starts, so the manager has
        // something to fill.
        Radio84438_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio84438_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio84438_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio84438_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio84438_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshProgress();
    }

    /** This station's playlist, without tracks yet: its id, and its modes repeat off and in order. */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Records this activity's class name on the list.
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * A live stream's status page arrived (Radio84438$15), or there is none to show (empty()). The
     * dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Both fields are cleared before the post, so a state save in the gap records no lookup in
        // flight.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Closes and discards progress dialog 3 before the result dialog opens.
                removeDialog(3);
                itemTitle = item.title;
                trackTitle = "";
                trackComment = "";
                // empty() is compared by identity, so only that exact object counts as "no status
                // page".
                if (info != null && info != TrackInfo2.empty()) {
                    String separator = System.getProperty("line.separator");
                    trackTitle = info.getSongTitle();
                    // A nonzero status selects the online text. The listener counts and the
                    // bitrate follow, one per line.
                    trackComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackDescription = "";
                trackAlbum = "";
                // The item's description is joined with trackDescription in the description
                // section.
                itemDate = item.description;
                updateTrackInfoViews();
                // This must be set before showDialog(2), because onPrepareDialog renders the
                // fields only when it is true.
                trackInfoReady = true;
                showDialog(2);
            }
        });
    }

    /** Clears the request in flight. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackItem = null;
    }

    /** The fields are new: dialog 2 opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog(2) renders the fields, so nothing is prepared beforehand. */
    void prepareTrackInfoDialog() {
    }

    private boolean isNewBadHtml(String url) {
        // True for any URL that differs from errorMessage; when errorMessage is null, every
        // non-null URL qualifies. A null URL gives false, so the empty info is shown.
        return url != null && !url.equals(errorMessage);
    }

    /** Sets the mode on this playlist and on the service's, which can be another object. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // With no playlist, only the service's list changes.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service changes its own repeat mode through its setter, and the local list gets
            // the field set directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        showToast(message);
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible at a time.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void showToast(String text) {
        // Menu items pass null, so they change the mode without a message.
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    private void stopBlink() {
        // The time is made visible again, because the blink can stop in its invisible phase.
        blinkController.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        // A failed lookup is tried again on the next call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the playlist to the service and plays the track at index.
     */
    private void playTrack(int index) {
        // An empty or missing list, a bad index or an unbound service ends the call without
        // playing anything.
        if (playlist == null || !playlist.isValidIndex(index) || audioService == null) {
            return;
        }
        // The index is set before the list is handed over, so the service holds the chosen track
        // as current.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The intent goes to the bound service's own class and carries the index and the player
        // type as well.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", index);
        intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
        startService(intent);
        // Cleared so that updatePlaybackUi writes the new track's title.
        trackTitleView = null;
        updatePlaybackUi();
    }

    private void startAudioAction(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the list give no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // The group id carries the action and the item id the list position.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu.
        AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (track == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                // The share uses the selected row's item, not the track that is playing.
                share(getListeningText(track));
                return true;
            case 6:
                // onPrepareDialog(3) starts the lookup for this item.
                trackItem = track;
                // showDialog(3) shows the progress dialog, and its onPrepareDialog reads
                // trackItem.
                showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void share(String text) {
        // A plain-text send intent carrying the text as EXTRA_TEXT.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so updateList returns to it once the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // The stop goes out as a service intent, not as a direct call.
                    startAudioAction(audioService.getStopAction());
                }
                return true;
            case R.id.share: {
                // The service's now-playing text (and a remote item's URL), else the playlist's
                // current item, else the station name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // The URI follows the text after a space; with no text the share is the
                        // URI alone.
                        shareText = (shareText.length() > 0 ? shareText + " " : shareText) + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Used when neither the service nor the playlist gave any text.
                    shareText = getString(R.string.listening_to, StationNames.getName(this, StationNames.getDefaultIndex(this)));
                }
                share(shareText);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adapter is created once and later only given the new playlist; the list then scrolls
     * back to the row savePosition kept.
     */
    private void updateList() {
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as the context and the two listeners of the adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84438));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Returns to the row savePosition stored under "listIndex", or to row 0 if none is stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void savePosition() {
        // Returns -1 when no row is fully visible, and that is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", firstVisible != -1 ? firstVisible : 0);
        // commit writes at once, so the value is there for the next updateList.
        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before the menu exists the spinner is only remembered; onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            // Shows the refresh item's action view as the busy spinner.
            MenuItemCompat.expandActionView(refreshItem);
        }
        // For example, a call from onCreate finds no item and sets the flag; onCreateOptionsMenu
        // then calls again, expands the item and clears the flag.
        startProgressWhenReady = refreshItem == null;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the service's track, time and buttons when it plays this playlist.
     */
    private void updatePlaybackUi() {
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is written only while the view is not cached, which is why
                    // playTrack clears trackTitleView.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The one-second progress loop starts again from now.
                if (currentTimeView != null) {
                    // Any pending tick is removed first so that two loops never run together.
                    currentTimeView.removeCallbacks(progressUpdater);
                }
                // One tick runs now, and it schedules the next only while the service plays.
                progressUpdater.run();
            } else {
                setCurrentTime("0:00");
            }
            // The buttons follow the service whether or not a track is loaded.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackItem != null) {
            // Kept only while a lookup is in flight; onCreate reads it to choose the playlist age.
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && infoView != null) {
            // The offset is read from the live scroll view only while dialog 2 is showing.
            trackInfoScrollY = infoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        // The order here must match the indexes 0 to 5 that onCreate reads back.
        outState.putStringArray("TrackInfo", new String[] {itemTitle, trackTitle, trackDescription, trackAlbum, trackComment, itemDate});
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound and registered here, released in onStop.
        Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
        intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected follows
        // later.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter audioFilter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            audioFilter.addAction(AUDIO_BROADCAST + name);
        }
        // The filters add the default category.
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        IntentFilter playlistFilter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(MANAGER_BROADCAST + name);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        // On a later start audioService is still set, so the controls update before the new
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return an expandable playlist is refreshed the way it was last left.
        if (playlistExpandable) {
            AdLoader.refresh();
            // EXPANDED builds the list again and SAVED loads it under the age limit; other
            // statuses do nothing.
            PlaylistStatus status = Radio84438_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so rotation and leaving the screen both keep the scroll position.
        savePosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && playlist != null && !Radio84438_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }
        // Pairs with the bind and the registrations in onStart.
        unbindService(audioConnection);
        localBroadcastManager.unregisterReceiver(audioReceiver);
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        // The time may be left in the blink's invisible phase.
        blinkController.stop();
        // The views are found again after a restart.
        if (currentTimeView != null) {
            // Ends the progress loop, which would otherwise keep posting on the view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The title is written again on the next start.
        trackTitleView = null;
        // Also clears startProgressWhenReady, so a menu built later does not restart the spinner.
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // The share action always shows in the toolbar with its icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item exists only for expandable playlists.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was asked for before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            // Non-expandable lists cannot be refreshed, so their item is removed.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // The base passes -1 for both: the controls keep their background and take the text color
        // of the toolbar theme.
        int themeColor = -1 ^ (1 << 29);
        // A value of 0 means the theme has no toolbar_theme, and the color above is kept.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        // SRC_IN gives each control icon the theme color while keeping its shape.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            ((ImageView) findViewById(id)).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ((TextView) findViewById(R.id.track_title)).setTextColor(themeColor);
        ((TextView) findViewById(R.id.time_current)).setTextColor(themeColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84438_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers the receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84438_activity_title);
        // The controls exist only once the stub is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated controls keep the id from their own layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // Only these three buttons get this activity as their click listener here.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when a lookup was in flight at the time of the save.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorMessage = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackItem != null;
            // Always present in a state saved by onSaveInstanceState; the entries themselves can
            // be null.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            itemTitle = info[0];
            trackTitle = info[1];
            trackDescription = info[2];
            trackAlbum = info[3];
            trackComment = info[4];
            itemDate = info[5];
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title before any service broadcast arrives.
                setTrackTitle(statusText);
            }
        }
        // Decides which of the three branches below runs, and later the refresh item and the save
        // in onStop.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio84438_track_types, R.array.Radio84438_track_files);
        // While the manager is already loading or expanding, its result arrives by broadcast.
        if (Radio84438_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load in progress shows no spinner; only an expansion shows one.
            if (Radio84438_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else if (playlistExpandable) {
            // A track-info dialog being restored takes the saved playlist whatever its age.
            loadPlaylist(!trackInfoReady && !gettingTrackInfo ? PLAYLIST_MAX_AGE : 0L);
        } else {
            // A playlist that cannot be expanded is built right away from the track arrays.
            playlist = newExpander().addTracks(this, R.array.Radio84438_track_files, R.array.Radio84438_track_titles,
                    R.array.Radio84438_track_descriptions, R.array.Radio84438_track_types).build();
            // Here the list exists at once, so the rows show without waiting for a broadcast.
            updateList();
        }
        // The volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback cannot open a dialog after the activity is gone.
        if (trackInfoTask != null) {
            // cancel(true) may interrupt the task's thread.
            trackInfoTask.cancel(true);
        }
        // Later callbacks then find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Plays the playlist's current track, or its first.
            if (playlist != null) {
                // A current index of -1, meaning none is chosen, plays track 0.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                startAudioAction(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While another list (or none) plays, prev and next only move this list's selection.
            if (isPlayingThisPlaylist()) {
                // The service moves itself and announces the change by broadcast.
                startAudioAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // The list's own previous and next move the current row, and the rows are
                    // redrawn to show it.
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // With no list at all, only an error is shown.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // With no list, shuffle is always switched on.
            if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Off, one track, all tracks, and off again.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The dialog is kept by the activity until removeDialog, so it is inflated once
                // and refilled in onPrepareDialog.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cleared on OK, so a later save no longer reopens dialog 2.
                                trackInfoReady = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Back or an outside touch clears it the same way as OK.
                                trackInfoReady = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate spinner that stays until showTrackInfo removes dialog 3.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling drops the lookup; the next showDialog(3) builds the dialog again.
                        if (trackInfoTask != null) {
                            // Cancelled only while a task exists.
                            trackInfoTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows a section of dialog 2 with its heading and line, or hides all three when the text is
     * empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // For example, null or "" makes the heading, line and text GONE, while "x" makes all three
        // VISIBLE.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** "first", a blank line, then "second"; just "first" when there is no second. */
    private static String join(String first, String second) {
        // For example, ("Station", "Song") gives "Station", a blank line, "Song"; ("", "Song")
        // gives "Song"; ("Station", null) gives "Station".
        if (second == null || second.length() == 0) {
            return first;
        }
        String separator = System.getProperty("line.separator");
        return first != null && first.length() > 0 ? first + separator + separator + second : second;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are drawn only after showTrackInfo or a restore has filled them.
            if (trackInfoReady && infoView != null) {
                // An empty or null result shows the no-title string.
                String title = join(itemTitle, trackTitle);
                ((TextView) infoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title
                        : getString(R.string.track_has_no_title));
                // Artist and year are always hidden on this screen.
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, null);
                // showTrackInfo sets the album to "", so its section is hidden after a live
                // lookup.
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, join(itemDate, trackDescription));
                // The saved scroll offset is applied once the dialog has laid out its text.
                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                // Posted so the scroll happens after layout; scrolling before layout would lose
                // the offset.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Copied once, so every branch below works on the same item.
            final AudioItem track = trackItem;
            if (track == null) {
                // Nothing to look up, for example after a cancel: the dialog closes with a message.
                handler.post(new Radio84438$18(this));
            } else if (track.type.isLiveStream()) {
                // A stream whose status page was unusable last time is not asked again.
                if (isNewBadHtml(track.uri)) {
                    // The task is kept so that cancelling dialog 3 or onDestroy can stop it.
                    trackInfoTask = new RemoteTrackInfoTask(new Radio84438$15(this, track));
                    trackInfoTask.execute(track.uri);
                } else {
                    showTrackInfo(track, TrackInfo2.empty());
                }
            } else if (track.isAsset()) {
                // An asset is opened from the playlist's folder, for example "a/b.mp3".
                String folder = playlist != null ? playlist.folder : null;
                // An empty or null folder leaves the URI as the whole asset path.
                String path = folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri;
                try {
                    trackInfoTask = new MetadataTask(new Radio84438$16(this, track));
                    // openFd throws IOException when the asset cannot be opened, for example when
                    // it is missing.
                    trackInfoTask.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The dialog still opens, with the item's own title and description.
                    handler.post(new Radio84438$17(this, track));
                }
            } else {
                // Any other item, neither a live stream nor an asset, is read through its URI.
                trackInfoTask = new StreamTrackInfoTask(new Radio84438$16(this, track));
                trackInfoTask.execute(track.uri);
            }
        }
    }
}
