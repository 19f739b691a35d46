/*
 * Runs a radio screen that lists a playlist of stations or tracks, drives a bound AudioService
 * through action intents, and keeps its play, pause and stop controls, title text and elapsed-time
 * label in step with the service's local broadcasts. The playlist is built straight from resource
 * arrays, or, when it is expandable, comes from Radio84432_PlaylistManager. That manager is asked
 * to load, expand or save a JSON file and reports back through PlaylistManagerReceiver, and the
 * finished list passes both ways through the manager's static current-playlist slot. Service
 * binding and all three receiver registrations happen in onStart and are undone in onStop. A
 * per-row context menu leads into a two-dialog track-info fetch, and into a permission chain that
 * hands a track to SetRingtoneService as a ringtone, notification or alarm sound.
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

public class Radio84432 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs opened with showDialog: 2 is the finished track-info dialog, 3 the
     * indeterminate progress dialog shown while the info is fetched. onCreateDialog builds each
     * once and onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the values 1 to 3 that serve as runtime-permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * These codes serve both as the pending action stored in pendingRequestCode and as the request
     * code passed to requestPermissions, so onRequestPermissionsResult can tell which sound to set
     * from the code alone.
     */
    private static final int SET_RINGTONE_PERMISSION_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_CODE = 2;
    private static final int SET_ALARM_PERMISSION_CODE = 3;

    /**
     * Sound types passed to SetRingtoneService and getSoundTypeName. Alarm is 4 while its
     * permission code is 3, so requestStorageThenSetSound maps codes to types explicitly; for
     * example SET_ALARM_PERMISSION_CODE 3 becomes ALARM_TYPE 4.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Sent to the service at every hand-over, both by assigning audioService.playerType and as the
     * PLAYER_TYPE intent extra.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Context-menu items use the group id to name the action and the item id to carry the row's
     * track index; onContextItemSelected decodes both. Every item uses order 0, so items appear in
     * the order they are added.
     */
    private static final int MENU_ITEM_ORDER = 0;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_ALL = 11;
    private static final int MENU_GROUP_REQUEST_DOWNLOAD = 12;
    private static final int MENU_GROUP_OFFLINE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY2 = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOP2 = 18;
    private static final int MENU_GROUP_REMOVE_DOWNLOAD = 19;

    private static boolean firstStart = true;

    /**
     * Static, so one reachability checker is shared by every instance; isParentReachable queries
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Overwritten in each onStart from PodcastPreferences; the default only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own list. onServiceConnected may replace it with the service's instance when
     * both describe the same playlist, so the two then share one object's current index and modes.
     */
    private Playlist playlist;

    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable and is
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item is inflated, and hideRefreshAction clears it.
     */
    private boolean progressStartPending;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Listeners cacheLoader;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private boolean retainingInstance;

    private boolean autoPlayPending;

    /**
     * Track to start playing on arrival, read from the "AutoPlayTrack" intent extra; -1 means
     * none. Whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and
     * a service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Remember which sound action and which row the user picked across the confirmation dialog,
     * the system settings screen and the permission prompt; -1 means nothing is pending. Every
     * outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private View trackInfoView;
    /**
     * Text shown in the track-info dialog, plus its scroll offset. All of it is saved in
     * onSaveInstanceState so a recreated activity can refill the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One Toast reused by showToast, created lazily on first use.
     */
    private Toast toast = null;

    private int toolbarColor;

    private int accentColor = 0xDFFFFFFF;
    private int accentColorLight = 0xDFFFFFFF;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from track-info callbacks run where views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Station index used only when building fallback share text; -1 means it has not been read
     * yet, and onCreate fills it from StationNames.
     */
    int sessionId = -1;

    /**
     * Control views are looked up lazily and may stay null if the inflated layout lacks them.
     * onStop drops trackTitleView and seekBar so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to the base class's analytics hooks.
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the label and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84432_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; setContentView is overridden below, so audio_main is
        // expected to be in place before any findViewById call that follows.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84432_activity_title);

        // Inflates radio_controls into the music_controls stub. setInflatedId(-1) passes
        // View.NO_ID, so the inflated root keeps whatever id its own layout gives it. A null
        // result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if( stubView == null ) stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not yet cached and is wired to onClick, which
        // dispatches on the view id.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so updates to the
        // list do not force a full relayout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a fresh instance has -1 here, so the station index is read once per activity
        // object.
        if( sessionId == -1 ) {
            sessionId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        // Keys mirror onSaveInstanceState exactly, including "LastBad7Html". A non-null parcelable
        // under "GettingTrackInfo" means a track-info fetch was in progress when the state was
        // saved.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line straight away, so the saved status text shows before the
            // service reports anything.
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off here; only an explicit AutoPlayTrack index can start
        // playback.
        autoPlayPending = false;

        // Taken only when the manager is not already loading or expanding; otherwise its result
        // will arrive through PlaylistManagerReceiver once onStart registers it.
        if( !Radio84432_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Radio84432_track_types, R.array.Radio84432_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;

                // While the track-info flow is being restored, the load passes a maximum age of 0
                // instead of 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                if( showingTrackInfo || gettingTrackInfo ) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000); // 24 hours
                }

            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio84432/radio_playlist_432172_432666_84432";
                // The result of addTracks is assigned back, so any later field settings apply to
                // the expander it returns.
                pe = pe.addTracks(this,
                        R.array.Radio84432_track_files,
                        R.array.Radio84432_track_titles,
                        R.array.Radio84432_track_descriptions,
                        R.array.Radio84432_track_types);

                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate both playlist and audioService are still null, so getShuffleMode
                // falls through to SEQUENTIAL here.
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();

                // Creates the adapter and restores the scroll position. Auto-play cannot fire yet
                // because audioService is null; onServiceConnected handles it once binding
                // completes.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here. After a restore they were
            // already read back at the PlaylistIsExpandable key.
            if( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio84432_track_types, R.array.Radio84432_track_files);
            }

            // The options menu does not exist yet during onCreate, so this normally only sets
            // progressStartPending for onCreateOptionsMenu to act on.
            if( Radio84432_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout) );

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the text color from the toolbar theme instead
        // of using a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so a restore that finds no value knows nothing
        // was in flight.
        if( pendingTrack != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while the dialog is showing and its view
        // exists; otherwise the key is absent and the restore defaults to 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the task's worker thread. onSaveInstanceState has already run
        // by this point, so the pendingTrack cleared below is still kept in the saved bundle.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, Share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. If progress was requested before the menu
        // existed, it is shown now that the item can be expanded.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( progressStartPending ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode order;
        boolean handled = true;

        switch( itemId ) {
            // Always answers with a toast; this screen never jumps to a current row.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Stopping is a start-service call carrying the service's stop action; with no bound
            // service nothing is sent.
            case R.id.stop:
                if( audioService != null ) {
                    Intent closeIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(closeIntent);
                }
                break;

            // Prefers the service's now-playing text and adds the stream uri for remote items. For
            // example, title "News" on a remote item with uri U gives the listening_to text for
            // "News" followed by " U".
            case R.id.share: {
                String text = "";
                if( audioService != null && audioService.hasCurrentTrack() ) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if( title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isRemote()) {
                        if( text.length() > 0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if( playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildListeningText(currentItem);
                }

                // If nothing gave any text, the share names the current station from sessionId.
                if( text.length() == 0 ) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, sessionId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            }

            case R.id.refresh:
                // Saves the scroll position and playback state first, then asks the manager to
                // rebuild the list, which also shows the refresh progress.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle items apply the mode silently (the message is null) and leave handled false,
            // so the item is still offered to super below.
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order, null);
                handled = false;
                break;

            // Repeat items apply only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Any item this method did not consume goes to the base class, and its answer becomes the
        // result.
        if( !handled ) {
            if( super.onOptionsItemSelected(item) ) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if( v == null ) {
            return;
        }

        int id = v.getId();
        // Play always hands the activity's playlist to the service first, then sends the play
        // action with the current index, or 0 when there is no playlist, and the radio player
        // type.
        if( id == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if( id == R.id.pause ) {
            if( audioService != null ) {
                Intent prevIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            }
        } else if( id == R.id.stop ) {
            if( audioService != null ) {
                Intent prevIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            }
        } else if( id == R.id.prev ) {
            // When the service is playing this playlist, the service moves the track. Otherwise
            // only the local cursor moves and the rows are redrawn so the highlight follows.
            if( isPlaylistPlaying() ) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if( id == R.id.next ) {
            if( isPlaylistPlaying() ) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if( id == R.id.indicator_shuffle ) {
            // Toggles between the two shuffle modes and confirms the new state with a toast.
            Playlist.ShuffleMode order = getShuffleMode();
            if( order == Playlist.ShuffleMode.SEQUENTIAL ) {
                order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if( id == R.id.indicator_repeat ) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch( mode ) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both OK and cancel clear the flag, so a later save does not mark
                                // the dialog as showing and a restore does not refill it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a track-info task runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, forgets the pending track and removes the
                        // dialog, so the next showDialog builds a fresh instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the dialog only when the flag is set and the view exists; otherwise the
                // dialog shows whatever it last held.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced with the track_has_no_title
                        // string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Each section is a heading, a divider line and a text view that are shown
                    // together when the value is non-empty and all set to GONE otherwise. Artist,
                    // album, year, shoutcast and description all follow this pattern.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to where we've previously been, if possible.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the view has been laid
                                // out, when the scroll range is known and the saved offset can be
                                // applied.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch starts here rather than in onCreateDialog, so every showing of the
                // progress dialog begins a new request for whatever track is pending.
                AudioItem track = pendingTrack;
                if (track != null) {
                    boolean isOnline = track.type.isLiveStream();

                    if (isOnline) {
                        // A live-stream uri equal to lastBadHtml skips the network request and
                        // opens the dialog with empty info; any other uri starts a remote fetch
                        // whose callback receives the item.
                        if (isNewTrackInfo(track.uri)) {
                            pendingTrack = track;

                            AudioItem item = track;
                            Radio84432$15 callback
                                    = new Radio84432$15(this, item);

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live tracks are read either from the app's assets, through a file
                        // descriptor, or as a stream from their uri.
                        pendingTrack = track;

                        AudioItem item = track;
                        Radio84432$16 callback
                                = new Radio84432$16(this, item);

                        if (track.isAsset()) {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;

                            try {
                                String name = track.uri;
                                String directoryName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name;
                                // for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (directoryName != null && !"".equals(directoryName)) {
                                    name = directoryName + "/" + name;
                                }

                                task.execute(getAssets().openFd(name));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared at
                                // once and a callback is posted to the main thread instead of
                                // running any task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio84432$17(this, track));
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track, for example after it was cleared, a callback is
                    // posted to the main thread rather than starting a task.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio84432$18(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch had no color, so the control bar keeps its background; the text
        // color is applied either way.
        if( color != -1 ) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so refreshPlaylistView
        // can restore the list position after a restart.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: EXPANDED triggers a fresh expansion, SAVED
        // reloads the file if it is no older than 24 hours, and any other status does nothing.
        if( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84432_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);  // 24 hours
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
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The request flag stops a second bind
        // while the first connection is still pending.
        if( !serviceBound && !serviceStartRequested ) {
            serviceStartRequested = true;

            // Bind to the audio service, creating it if needed.
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations and unregistrations stay paired.
        if( audioServiceReceiver == null ) {
            IntentFilter filter
                    = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter
                    = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if( playlistManagerReceiver == null ) {
            IntentFilter filter
                    = new IntentFilter("com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this does nothing; onServiceConnected calls it again once
        // audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, in
        // which case it saves on its own.
        if( playlistExpandable ) {
            if (!Radio84432_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if( serviceBound ) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, depending on which was present when it was
        // posted, so it is removed from both.
        if( timeCurrentView != null ) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if( seekBar != null ) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title view makes updatePlaybackUi set the title again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate once the base class signals the
        // delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout) );
    }

    private void savePlaybackState() {
        if( layoutManager != null ) {
            // The first fully visible row is stored; NO_POSITION (-1), for example with an empty
            // list, is stored as 0.
            int completelyVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( completelyVisibleTrackIndex == RecyclerView.NO_POSITION ) {
                completelyVisibleTrackIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", completelyVisibleTrackIndex);

                    // Playback state name and current index are written only when a playlist
                    // exists; listIndex is written regardless.
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.norsatra.gambia.radio.Radio84432.PlaylistManager.action.SAVE",
                null,
                this,
                Radio84432_PlaylistManager.class);
        saveIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84432_playlist.json");
        // The playlist passes to the manager through its static slot, which must be set before
        // startService so the service finds it when it handles SAVE.
        Radio84432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlaylistPlaying() {
        // True only when a service is bound and it holds the same playlist as this activity, by
        // isSamePlaylist rather than by object identity.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this activity's playlist, so another screen's
        // playback never changes these controls.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is refreshed only when the view has not been cached yet, which
                // playTrack and onStop arrange by nulling it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single one-second update chain running,
                        // even when this method runs several times.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Hands the service's playing state to updatePlayPauseButtons, which also rechecks
            // that this playlist is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String formatTime(int time) {
        // Delegates to TimeFormatter, so the text format is whatever it produces for the given
        // position.
        return TimeFormatter.format(time);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist.
            if( !isPlaylistPlaying() ) {
                return;
            }

            if( "com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string and for null.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch( state ) {
                    // Preparing: shows the new title, shows pause, starts blinking the time label
                    // and resets the seek bar and time to zero.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if( blinkHandler != null && timeCurrentView != null ) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Paused: shows play and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( blinkHandler != null ) {
                            blinkHandler.stop();
                        }

                        break;

                    // Playing: refreshes the title, time and progress chain through
                    // updatePlaybackUi, then shows pause and starts the blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if( blinkHandler != null && timeCurrentView != null ) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulled it.
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if( blinkHandler != null && timeCurrentView != null ) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if( statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                }

                // Rows are redrawn after any state change so each row's state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if( seekBar != null ) {
                    // A missing SEEK_POSITION extra is read as 0; the time label is updated even
                    // when there is no seek bar.
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if( "com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Real text is blanked while the
                // service is stopped and the title is not the placeholder, matching the Stopped
                // handling above.
                if( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else {
                    if( audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if( "com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if( "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                // Service errors replace the title line; an error without a message leaves the
                // title unchanged.
                if( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if( "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed against the old playlist before it is replaced. It holds
                // when the service has no playlist or the same one.
                boolean playlistMatches = false;
                if( audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the shuffle mode of the old list,
                // or of the service, or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio84432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the view so it keeps its current track in the
                    // new list.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // A paused service playing this list should not blink, so the blink is stopped
                    // explicitly.
                    if( audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if( blinkHandler != null ) {
                            blinkHandler.stop();
                        }
                    }
                }
            } else if( "com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one past its maximum age, falls back to
                // rebuilding the list from resources.
                expandPlaylist();
            } else if( "com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without the save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playlistMatches = false;
                if( audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio84432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Expansion is finished, so the refresh progress is collapsed whether or not a
                // playlist arrived.
                hideRefreshAction();
            } else if( "com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if( "com.norsatra.gambia.radio.Radio84432.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // changes the screen, by hiding the refresh progress.
                String statusName = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track selected when it is the same playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over directly. When the service holds a
        // different playlist (isSamePlaylist false), the method returns early and leaves the
        // service's playlist and state untouched.
        if( audioService != null && newPlaylist != null ) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if( oldPlaylist != null ) {
                Playlist.ensureLoaded();
                if( !oldPlaylist.isEqualTo(playlist) ) {
                    if( !oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the old current index when its item is the one the service plays.
                    // Otherwise it searches the new list for the service's item, first by object
                    // and then by uri; for example, an item at index 2 in the old list and at
                    // index 5 in the new one selects 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if( index == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            index = newPlaylist.indexOf(item);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if( newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new list, so the rows show the real
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // order starts as null, so the fallback chain always runs: the activity's playlist mode,
        // then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode order = null;
        if( order == null ) {
            if( playlist != null ) {
                order = playlist.shuffleMode;
            } else if( audioService != null ) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        // The mode is applied to both the activity's list and the service's list, which may be
        // separate objects, and is then persisted as PLAYLIST_MODE.
        if( playlist != null ) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences preferences = getAudioPreferences();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // The toast appears only for a non-empty message; menu-driven changes pass null and stay
        // silent.
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service sets its own repeat mode; the activity's list and the REPEAT_MODE preference
        // are updated as well.
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private boolean isNewTrackInfo(String html) {
        // Returns false for a null uri and for one equal to lastBadHtml, and true otherwise; for
        // example, a uri "x" when lastBadHtml is null returns true.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch( requestCode ) {
            case WRITE_SETTINGS_PERMISSION_CODE:
                // Back from the system settings screen: if writing is now allowed, the stored
                // action continues to the storage-permission step; otherwise the pending action is
                // dropped.
                if( canWriteSettings() ) {
                    if( pendingRequestCode != -1
                            && pendingItemIndex != -1 ) {
                        requestStorageThenSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_CODE: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetSoundService(pendingItemIndex, RINGTONE_TYPE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetSoundService(pendingItemIndex, NOTIFICATION_TYPE);
                }
                break;
            }

            case SET_ALARM_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetSoundService(pendingItemIndex, ALARM_TYPE);
                }
                break;
            }

            default: {
                // Not one of our requests, so pass it on.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are reset after any result, including codes passed to super, so a later
        // prompt never reuses a stale row.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private String getSoundTypeName(int type) {
        String typeName;

        // Maps a sound type to its display name for toasts; any value other than 1, 2 or 4 throws
        // IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE:
                typeName = getString(R.string.ringtone);
                break;

            case NOTIFICATION_TYPE:
                typeName = getString(R.string.notification_sound);
                break;

            case ALARM_TYPE:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so a new message replaces the text of the previous one
            // instead of queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void requestWriteSettings(int type, int itemIndex) {
        // Stores the action before the dialog opens, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener confirmListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch( item ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's package; the result comes
                        // back under code 50.
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        // Need to ask user permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmListener,
                cancelListener);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it switches on BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. Dismissing the dialog by back or outside touch runs the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this activity's playlist; in
        // every other case play shows.
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( isPlaylistPlaying ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( isPlaylistPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        // The time label is looked up on first use and cached.
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 takes the text color from the toolbar theme, when one is set; any other value is used
        // as the accent color directly.
        if( textColor == -1 ) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if( styleResId != 0 ) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            accentColor = textColor;
        }

        // The light accent starts equal to the accent and is replaced by the theme's accent color
        // when a toolbar theme exists.
        accentColorLight = accentColor;

        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if( styleResId != 0 ) {
            accentColorLight = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time text take the same color.
        ImageView controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null) {
            controlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null) {
            controlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        controlImage = (ImageView) findViewById(R.id.stop);
        if (controlImage != null) {
            controlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84432.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio84432_PlaylistManager.class);

        Playlist.PlaylistExpander pe;

        // Seeds the manager with an empty list that carries the path, source, modes and owner
        // class; the track arrays travel as resource ids in the intent.
        pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio84432/radio_playlist_432172_432666_84432";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        Radio84432_PlaylistManager.setCurrentPlaylist(pe.build());

        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84432_track_files);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84432_track_titles);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84432_track_descriptions);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84432_track_types);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84432_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED broadcast handler does not
        // save.
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Shows the refresh progress, or marks it pending when the menu is not built yet.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.norsatra.gambia.radio.Radio84432.PlaylistManager.action.LOAD",
                null,
                this,
                Radio84432_PlaylistManager.class);
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84432_playlist.json");
        // The manager decides whether the saved file is young enough; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    private SharedPreferences getAudioPreferences() {
        // The file holding the shuffle and repeat preferences, separate from the activity's own
        // preferences that hold listIndex.
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
    }

    private void showRefreshAction() {
        boolean doPending = true;

        // Without a menu item, progressStartPending stays true so onCreateOptionsMenu can expand
        // the item later.
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doPending = false;
        }

        progressStartPending = doPending;
    }

    private void hideRefreshAction() {
        // Collapses the progress and clears any pending request, so a later menu build does not
        // show it.
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    private void refreshPlaylistView() {
        if( recyclerView == null ) {
            return;
        }

        // The adapter is created once with this activity as its context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio84432));
        } else {
            AudioListAdapter adapter
                    = (AudioListAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if( preferences != null ) {
            // Scrolls to the row saved by savePlaybackState, or 0 when none was saved.
            int viewIndex = preferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts this list's own paused track. The request is then
            // cleared either way.
            if( autoPlayTrackIndex >= 0 ) {
                boolean newPlaylist
                        = !playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if( autoPlayPending ) {
                boolean newPlaylist
                        = !playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && newPlaylist )) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the reference held by the binder.
            ServiceBinder serviceBinder = ((ServiceBinder) binder);
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service playing this list should not blink the time label.
            if ( audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if( blinkHandler != null ) {
                    blinkHandler.stop();
                }
            }

            if( playlist != null && audioService != null ) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service is given this list. When the service already holds the same
                // playlist, the activity adopts the service's object so both share one current
                // index.
                if( oldPlaylist == null
                        || oldPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if( playlist.isSamePlaylist(oldPlaylist) ) {
                    playlist = oldPlaylist;

                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Same auto-play rule as refreshPlaylistView. The pending first-track flag plays
                // track 0 without the stopped check.
                if( autoPlayTrackIndex >= 0 ) {
                    if( audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) ) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = ((ServiceBinder) binder);
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.requestLoad("Radio84432_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private void playTrack(int trackIndex) {
        if( playlist != null ) {
            // The current index is set before looking up the item, so the rows highlight the
            // chosen track even when nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if( adapter != null ) {
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(trackIndex);
        }
        // Without an adapter or an item at that index nothing is sent to the service.
        if( item == null ) {
            return;
        }

        if( audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next updatePlaybackUi show the new track's
            // title.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected refreshes the controls.
            if( !serviceBound ) {
                serviceStartRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is saved with the instance state and checked by the Stopped and now-playing
        // handlers.
        statusText = text;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    private String buildListeningText(AudioItem item) {
        String title;

        title = "";
        if( item != null ) {
            String name = item.title;
            if( name != null && name.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds whichever of album, artist and year are present, in that order and
                // comma-separated; for example title "Song", album "A", no artist, year "1999"
                // gives "Song (A, 1999)".
                if( hasAlbum || hasArtist || hasYear ) {
                    title = name + " (";
                    if( hasAlbum ) {
                        title += album;
                        if( hasArtist ) {
                            title += ", " + artist;
                        }
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasArtist ) {
                        title += artist;
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasYear ) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = name;
                }

                // Remote items also get their uri, after a space.
                if( item.isRemote() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An untitled item falls back to its uri; with neither, the text wraps an empty
                // title.
                String filename = item.uri;
                if( filename != null && filename.length() > 0 ) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as an unset position, are ignored.
        if( trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // No menu is built for a missing playlist or an invalid index.
        if( playlist == null
                || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if( item != null ) {
            menu.setHeaderTitle(item.title);
            // Each item's id is the track index, so onContextItemSelected knows which row it
            // applies to without further state.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isNonCellularDevice to return true.
        if( ringtoneMenuEnabled && isNonCellularDevice() ) {
            menu.add(MENU_GROUP_RINGTONE, trackIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_ringtone);
        }

        if( notificationMenuEnabled ) {
            menu.add(MENU_GROUP_NOTIFICATION, trackIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_notification_sound);
        }

        if( alarmMenuEnabled ) {
            menu.add(MENU_GROUP_ALARM, trackIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_alarm_sound);
        }

        if( shareMenuEnabled ) {
            menu.add(MENU_GROUP_SHARE, trackIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean overrideAnalytics = false;

        int trackIndex = item.getItemId();
        // Items without a track index go to the base class.
        if( trackIndex == -1 ) {
            // Without a selected item, let the parent class handle it.
            return super.onContextItemSelected(item);
        }

        switch( item.getGroupId() ) {
            case MENU_GROUP_TRACK_INFO:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        audioItem.type.isLiveStream();

                        // Storing the track and showing dialog 3 starts the fetch, because
                        // onPrepareDialog for that dialog launches the task.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY2:
                playTrack(trackIndex);
                overrideAnalytics = true;

                break;

            // Pause acts only on the current track of the playlist the service plays; for any
            // other row the switch ends and the selection still counts as handled.
            case MENU_GROUP_PAUSE:
                if( audioService != null && playlist != null ) {
                    boolean playlistIsPlaying
                            = playlist.isSamePlaylist(audioService.getPlaylist());

                    if( playlistIsPlaying && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }

                break;

            case MENU_GROUP_STOP:
                if( audioService != null && playlist != null ) {
                    boolean playlistIsPlaying
                            = playlist.isSamePlaylist(audioService.getPlaylist());

                    if( playlistIsPlaying && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }

                break;

            // Resets the playback position for the current track and, when a cache service is
            // bound, zeroes the stored progress for the row's uri. Rows are redrawn only when
            // something was changed.
            case MENU_GROUP_STOP2:
                if( audioService != null && playlist != null ) {
                    boolean playlistIsPlaying
                            = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean matched = false;
                    if( playlistIsPlaying && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        // This is only applicable if we have a cache service.
                        if( audioCacheService != null ) {
                            int progress = 0;
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), progress);
                        }
                        matched = true;
                    } else {
                        // Otherwise reset the cached progress, if there is a cache service.
                        if( audioCacheService != null ) {
                            int progress = 0;
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), progress);
                            matched = true;
                        }
                    }

                    if( matched ) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Write-settings access is needed first; with it the chain goes straight to the
            // storage permission, and without it the user is sent to the system settings.
            case MENU_GROUP_RINGTONE:
                if( ringtoneMenuEnabled ) {
                    if( canWriteSettings() ) {
                        requestStorageThenSetSound(SET_RINGTONE_PERMISSION_CODE,
                                trackIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_CODE,
                                trackIndex);
                    }
                }

                // Returns true even when the menu option is disabled, so the selection never
                // reaches the base class.
                return true;

            case MENU_GROUP_NOTIFICATION:
                if( notificationMenuEnabled ) {
                    if( canWriteSettings() ) {
                        requestStorageThenSetSound(SET_NOTIFICATION_PERMISSION_CODE,
                                trackIndex);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_CODE,
                                trackIndex);
                    }
                }

                return true;

            case MENU_GROUP_ALARM:
                if( alarmMenuEnabled ) {
                    if( canWriteSettings() ) {
                        requestStorageThenSetSound(SET_ALARM_PERMISSION_CODE,
                                trackIndex);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSION_CODE,
                                trackIndex);
                    }
                }

                return true;

            case MENU_GROUP_SHARE: {
                String shareText = null;

                if( shareMenuEnabled ) {
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if( audioItem != null ) {
                            shareText = buildListeningText(audioItem);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                // An empty share text falls back to the station name; a null text, after an error
                // toast, shares nothing.
                if( shareText != null && shareText.length() == 0 ) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, sessionId));
                }

                if (shareText != null ) {
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);

                    return true;
                }

                break;
            }

            case MENU_GROUP_OFFLINE:
                // Cancelling a download needs a bound cache service; without one the selection
                // just ends.
                if( this.playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;

            case MENU_GROUP_REQUEST_DOWNLOAD:
                if( this.playlist != null ) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are queued. Without a
                    // bound cache service, a DOWNLOAD intent goes to the service class with
                    // auto-play off.
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if( audioCacheService != null ) {
                            audioCacheService.enqueueDownload(audioItem.uri);

                            return true;
                        } else {
                            // We don't have a bound service, so we need to go through Context.
                            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);

                            startService(intent);

                            return true;
                        }
                    }
                }

                break;

            case MENU_GROUP_REMOVE_DOWNLOAD:
                if( this.playlist != null ) {
                    // Deletes the cached file directly when the cache service is bound, and by a
                    // DELETE intent otherwise.
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(audioItem.uri);

                            return true;
                        } else {
                            // We don't have a bound service, so we need to go through Context.
                            intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);

                            startService(intent);

                            return true;
                        }
                    }
                }

                break;

            case MENU_GROUP_DOWNLOAD_ALL:
                if( this.playlist != null ) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Two separate request codes are drawn, one for each PendingIntent built
                        // below, so the playlist-load intent and the auto-play intent stay
                        // distinct.
                        int newRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;
                        int trackIndexToPlay = trackIndex;
                        String title = audioItem.title;

                        // The auto-play intent carries the track index, player type, playlist id,
                        // manager action prefix, an optional title and a pending intent that
                        // reloads the saved playlist.
                        Intent autoPlayIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndexToPlay);
                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if( currentPlaylist != null ) {
                            autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        String playlistManagerPrefix = Radio84432_PlaylistManager.getActionPrefix();
                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                playlistManagerPrefix);

                        String autoPlayTitle = title;
                        if( autoPlayTitle != null && !autoPlayTitle.isEmpty() ) {
                            autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", autoPlayTitle);
                        }

                        Intent loadPlaylistIntent
                                = Radio84432_PlaylistManager.createLoadIntent(this, "Radio84432_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadPlaylistIntent,
                                0);
                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent autoPlayActivity = PendingIntent.getService(
                                this,
                                newRequestCode,
                                autoPlayIntent,
                                0);

                        // The download is started with auto-play; if the pending intent could not
                        // be created, an error toast is shown instead.
                        if( autoPlayActivity != null ) {
                            if( audioCacheService != null ) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayActivity);
                            } else {
                                // We don't have a bound service, so we need to send an Intent instead.
                                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT",
                                        autoPlayActivity);

                                startService(intent);
                            }

                            overrideAnalytics = true;
                            break;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only play and download-all reach this point with the flag set.
        if( overrideAnalytics ) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * True while the track-info dialog should be showing; saved so a recreated activity can refill
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Compared with a track's uri by isNewTrackInfo and restored from the saved state; volatile,
     * so a write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being fetched; non-null exactly while a fetch is pending, and saved as a
     * parcelable.
     */
    AudioItem pendingTrack;

    /**
     * Running fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    // Hooks of the track-info callbacks Radio84432$16 and $17: the request is over, the fields
    // are set, and dialog 2 is about to show (onPrepareDialog fills its views).
    void resetTrackInfo() {
        // Clearing both leaves nothing for onDestroy or the progress dialog's cancel handler to
        // stop.
        trackInfoTask = null;
        pendingTrack = null;
    }

    void updateTrackInfoViews() {
        // A new dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Fetch state is cleared immediately on the calling thread; all view work is posted to the
        // main handler.
        trackInfoTask = null;
        pendingTrack = null;

        if( mainHandler != null ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // Empty info is detected by reference to TrackInfo2.empty(), so only a real
                    // result adds the song title and listener figures.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        // A song title is appended after two line separators; for example item
                        // "Station" and song "Tune" give "Station", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + info.getSongTitle();
                        }
                        trackInfoTitle = title;

                        String streamInfo = getString(R.string.metadata_status_offline);
                        // Any non-zero status is reported as online.
                        if (info.status != 0) {
                            streamInfo = getString(R.string.metadata_status_online);
                        }

                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastInfo = streamInfo + newLine + currentListeners
                                + newLine + peakListeners + newLine + maxListeners
                                + newLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog only fills the
                    // views while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void startSetSoundService(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            // The device external storage is writable.

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams are refused before any service call.
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);

                        // Can't set live streams as ringtones, etc.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds are always sent. Ringtones are sent only when
                    // isNonCellularDevice returns true, and otherwise produce a toast.
                    if (isNonCellularDevice() || type != RINGTONE_TYPE) {
                        Intent serviceIntent
                                = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the sound type.
                        serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The device external storage is not available.

            String typeName = getSoundTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestStorageThenSetSound(int type, int itemIndex) {
        // Stored first, because the permission answer arrives later in onRequestPermissionsResult,
        // which reads pendingItemIndex.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted yet.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener confirmListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // A positive answer requests the permission with pendingRequestCode as the
                        // request code, matching the codes onRequestPermissionsResult handles.
                        switch( item ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio84432.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };


                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                // Explain why the permission is needed before asking for it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        // Permission has already been granted.

        switch (type) {
            case SET_RINGTONE_PERMISSION_CODE:
                startSetSoundService(itemIndex, RINGTONE_TYPE);
                break;

            case SET_NOTIFICATION_PERMISSION_CODE:
                startSetSoundService(itemIndex, NOTIFICATION_TYPE);
                break;

            case SET_ALARM_PERMISSION_CODE:
                startSetSoundService(itemIndex, ALARM_TYPE);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Below API 23 (M), writing system settings needs no runtime grant, so the result is true;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean isNonCellularDevice() {
        TelephonyManager tm
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available, or when the reported phone type is
        // anything other than PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last text set on the title line, kept even while the view is null.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each run sets the time label visible or invisible from blinkVisible and then flips the flag,
     * so consecutive runs alternate; BlinkController decides when runs happen.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Null unless a cache connection sets it; the context-menu cache actions fall back to intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Whether the playlist is built through the manager; restored from state and checked on
     * restart and on stop.
     */
    private boolean playlistExpandable;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time every second while the service plays. It reposts
            // itself only while playing, so the chain ends by itself once playback stops.
            if( audioService != null ) {
                int position;
                if( seekBar != null ) {
                    position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar but shows "0:00" as text.
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if( position != -1 ) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Without a seek bar the chain is carried on the time label instead; onStop
                    // removes it from both views.
                    if( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    final class CacheSyncTask extends AsyncTask {
        Radio84432 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when the work finished uncancelled and changed at least one
            // cache record.
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist playlist = radio.playlist;
            if( playlist != null && radio.audioCacheService != null ) {
                // Each tracked item's cache record is checked against the file on disk: a cached
                // flag without an existing file, or with caching disabled, is cleared, and a
                // DOWNLOADED record becomes cached or drops to NONE.
                boolean cachingEnabled = CachePolicy.isEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

                if( radio.audioService != null ) {
                    boolean playlistPlaying
                            = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    AudioItem current = playlistPlaying
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for( int i = 0, n = radio.playlist.size(); i < n; ++i ) {
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean currentItem = item.isSameAs(current);
                        boolean cached;

                        if( radio.audioCacheService.isTracked(itemUri)) {
                            CacheItem itemStatus = radio.audioCacheService.getCacheItem(itemUri);

                            if( itemStatus.cached ) {
                                cached = cachingEnabled
                                        && radio.audioCacheService != null
                                        && itemStatus.fileName != null
                                        && itemStatus.fileName.length() > 0
                                        && new File(radio.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                if( !cached ) {
                                    radio.audioCacheService.setCached(itemUri, false);
                                    updated = true;
                                }
                            } else if( itemStatus.state == CacheItem.CacheState.DOWNLOADED ) {
                                cached = cachingEnabled
                                        && radio.audioCacheService != null
                                        && itemStatus.fileName != null
                                        && itemStatus.fileName.length() > 0
                                        && new File(radio.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                if( cached ) {
                                    radio.audioCacheService.setCached(itemUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState newState = itemStatus.state;

                            // Queued items are re-enqueued when auto-download is on. A PLAYING or
                            // STREAMING mark on any item other than the current one of this
                            // playing playlist becomes STOPPED.
                            if( queueEnabled && newState == CacheItem.CacheState.QUEUED ) {
                                if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    radio.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if( (newState == CacheItem.CacheState.PLAYING
                                    || newState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !currentItem )) {
                                radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);

                                updated = true;
                            }
                        }

                        // The current item of this playing playlist gets STREAMING or PLAYING
                        // while playing and PAUSED while paused.
                        if( playlistPlaying && currentItem ) {
                            if( radio.audioService.isPlaying() ) {
                                if( radio.audioService.isStreaming() ) {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }

                                updated = true;
                            } else if( radio.audioService.isPaused() ) {
                                radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);

                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; the play-state marks are
                    // left alone.
                    for( int i = 0, n = radio.playlist.size(); i < n; ++i ) {
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean cached;

                        if( radio.audioCacheService.isTracked(itemUri)) {
                            CacheItem itemStatus = radio.audioCacheService.getCacheItem(itemUri);

                            if( itemStatus.cached ) {
                                cached = cachingEnabled
                                        && radio.audioCacheService != null
                                        && itemStatus.fileName != null
                                        && itemStatus.fileName.length() > 0
                                        && new File(radio.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                if( !cached ) {
                                    radio.audioCacheService.setCached(itemUri, false);
                                    updated = true;
                                }
                            } else if( itemStatus.state == CacheItem.CacheState.DOWNLOADED ) {
                                cached = cachingEnabled
                                        && radio.audioCacheService != null
                                        && itemStatus.fileName != null
                                        && itemStatus.fileName.length() > 0
                                        && new File(radio.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                if( cached ) {
                                    radio.audioCacheService.setCached(itemUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if( radio.playlist != null ) {
                AudioCacheService service = radio.audioCacheService;
            }

            return updated;
        }
    }
}
