/*
 * Shows a list of radio stations and runs a control bar, while a bound AudioService does the
 * actual playback. The activity starts that service with action intents, and the service reports
 * back through local broadcasts that drive the play/pause buttons, the elapsed time and the track
 * title. The playlist is built straight from string-array resources, or, when those resources are
 * expandable, a separate playlist-manager service loads, expands and saves it as JSON and answers
 * through PlaylistManagerReceiver. onStart binds the service and registers three receivers, and
 * onStop undoes each of them, so the two must stay paired. A row's context menu leads to track
 * info, sharing, cache downloads and setting a track as a sound, with pendingRequest and
 * pendingTrack carrying the choice across permission round trips.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list rows and buttons all call back into this one activity.
 */
public class Radio84435 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Index into StationNames, where -1 means unset; onCreate replaces -1 with the default index.
     * It is read only to build the station-name fallback for shared text.
     */
    int stationIndex = -1;

    /**
     * Values 1 to 3 are used three ways at once: as context-menu group ids, as runtime-permission
     * request codes and as pendingRequest values. onCreateItemContextMenu, onContextItemSelected,
     * requestRingtone and onRequestPermissionsResult all switch on the same numbers, so changing
     * one constant means every one of those places changes with it.
     */
    private static final int PENDING_REQUEST_RINGTONE = 1;
    private static final int PENDING_REQUEST_NOTIFICATION = 2;
    private static final int PENDING_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound type and list position held while a permission dialog or the settings screen is open;
     * -1 in either means nothing is pending, and each success, refusal or cancel path sets both
     * back to -1.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Managed-dialog ids for onCreateDialog: the first shows gathered track info, the second is
     * the indeterminate progress dialog shown while a task fetches it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * The list on screen; it is replaced wholesale when the manager broadcasts a loaded or
     * expanded list, and swapped for the service's own copy in onServiceConnected when both are
     * the same playlist with items.
     */
    private Playlist playlist;
    /**
     * Filled from the binder in playerConnection and cleared only in onDestroy; binding is
     * asynchronous, so buttons and broadcasts can arrive before it is set, which is why nearly
     * every use checks it for null.
     */
    private AudioService audioService;
    /**
     * playerBound is true between onServiceConnected and onStop or a disconnect;
     * playerBindRequested keeps onStart from binding a second time while a bind is still in
     * flight.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Filled only through cacheConnection; while it is null, the download, download-and-play and
     * delete actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation pass, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Listeners listeners;

    /**
     * Views here are looked up lazily on first use; onStop nulls trackTitleView and seekBar, so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
     * recreation, and it is compared with the no-track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so repeated shuffle or repeat taps change its text rather
     * than queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Phase flag flipped by blinkController's runnable to flash the elapsed time while paused.
     */
    private boolean blinkOn = false;
    /**
     * Gates for the sound entries of the row menu; an entry is offered only when its flag is true,
     * and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned, or
	 * removed.
	 */
	private boolean shareMenuVisible = true;
    /**
     * Tint for the control buttons and text; applyToolbarColor overwrites it from the toolbar
     * theme or the swatch, and the initial value remains only when no toolbar theme is found.
     */
    private int color = -536870913;
    private int accentColor = -536870913;
    /**
     * Background of the controls container, set once a toolbar swatch arrives.
     */
    private int toolbarColor;

    /**
     * Item whose info is being fetched; when non-null the progress dialog is meant to be up. It is
     * saved as a Parcelable so that recreation mid-fetch restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch; cancelled from the progress dialog's cancel listener and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info dialog's contents: written by showTrackInfo, saved and restored with the instance
     * state, and read in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is showing; cleared by its OK button or by cancelling. A restored
     * true value also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI in differsFromLastHtml; when they match, the remote fetch
     * is skipped and empty info is shown. It is volatile and saved across recreation.
     */
    volatile String lastBad7Html;
	/**
	 * Toolbar refresh item found in onCreateOptionsMenu; null before the menu exists or when no
	 * refresh action is offered.
	 */
	private MenuItem refreshItem;
    /**
     * Records a refresh request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the progress once the item is found.
     */
    private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them, which turns on
     * background loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once playlist and service both exist; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread; task callbacks use it to change dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of refreshList
     * or onServiceConnected first has both a playlist and the service consumes it and resets it to
     * -1, so it is acted on at most once per creation.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read once at creation.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio84435_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Supplies the parent activity class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Inflates the layout holding the control stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the current list to the playlist manager for writing to the JSON file; the manager
     * later broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84435.PlaylistManager.action.SAVE",
                null, this, Radio84435_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84435_playlist.json");
        // The list travels through a static setter, not the intent, and is set before startService
        // so the service finds it when it runs.
        Radio84435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAge in milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84435.PlaylistManager.action.LOAD",
                null, this, Radio84435_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84435_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a row's menu with each item's id set to the row position and its group id naming the
     * action, which onContextItemSelected decodes. A null playlist or an invalid position gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered only when the row holds an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag; hasTelephony also counts a
            // missing telephony service as present.
            if (ringtoneAllowed && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position starts that row playing.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Pushes the current playlist into the adapter, creating the adapter on the first call,
     * scrolls back to the saved row and consumes any pending auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio84435));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // Row saved by savePosition on the last pause; 0, the top row, when nothing was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both playlist and service the auto-play request stays pending, for
        // onServiceConnected to pick up.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // Example: autoPlayTrack 2 with the service paused on this same list gives
                // activePlaylist true, so nothing plays, yet the request is still reset to -1.
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences prefs()
    {
        // Named preference file for the shuffle and repeat modes; getPreferences in savePosition
        // instead uses a file tied to this activity's class name.
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode from the shown playlist first, then the bound service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistOrder()
    {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84435_activity_title);

        // Replaces the stub with the radio control layout; ViewStub.NO_ID lets the inflated view
        // keep whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View resultView = stub.inflate();
            if (resultView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they can be found only after the stub is
        // inflated.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only item contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		    stationIndex = StationNames.getDefaultIndex(this);

        // Local flag combining the saved dialog state with a fetch in progress; it decides only
        // the max age used when loading below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A fetch was running when the activity was destroyed; it counts as showing info, so
            // the playlist is loaded with max age 0.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once instead of waiting for the service's next
                // broadcast.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra stays in the intent, so each recreation from the same intent reads it
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made.
        boolean loadFromManager = Radio84435_PlaylistManager.isLoadingOrExpanding(this);
        if (loadFromManager)
        {
            // Expandability is computed only on a fresh start; after recreation the restored flags
            // are kept as saved.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84435_track_types,
                        R.array.Radio84435_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Starts the refresh progress, deferred through startProgressWhenReady when the menu
            // is not built yet.
            if (Radio84435_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio84435_track_types, R.array.Radio84435_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 0L;
                // Any sign of the info dialog forces maxAge 0; otherwise a saved file up to
                // 1000×60×60×24 = 86,400,000 ms, one day, old is accepted.
                if (!this.showingTrackInfo && !showingTrackInfo)
                {
                    maxAge = 1000L * 60L * 60L * 24L; // One day old
                }
                loadPlaylist(maxAge);
            }
            else // Playlist has no expandables
            {
                // Non-expandable resources are turned into a playlist right here, with no manager
                // round trip and no refresh action.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio84435/radio_playlist_432172_432666_84435";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio84435_track_files, R.array.Radio84435_track_titles,
                        R.array.Radio84435_track_descriptions, R.array.Radio84435_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // No playlist exists yet at this point, so currentPlaylistOrder takes the
                // service's mode if bound, or SEQUENTIAL.
                resourceBuilder.shuffleMode = currentPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is not bound yet, so a pending auto-play request waits for
                // onServiceConnected.
                refreshList();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to this activity's private preferences; refreshList reads listIndex back.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebinds and re-registers after each onStop; every registration is guarded by a null field,
     * so a second onStart without an onStop does not register a receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBindRequested)
        {
            playerBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
            // playerConnection, and the same player type value 3 is passed as in every other
            // hand-off in this class.
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            // Receivers registered with LocalBroadcastManager get only broadcasts sent through it
            // inside this process.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is still bound from earlier, controls refresh now; otherwise they refresh
        // in onServiceConnected.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from stopped, an expandable list is refreshed from the manager's last status:
        // EXPANDED runs the expansion again, SAVED reloads the file if it is at most one day
        // (86,400,000 ms) old, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
	    	AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio84435_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 1000L * 60L * 60L * 24L; // One day old
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Starts the manager's EXPAND action with a template playlist carrying path, source, shuffle,
     * repeat and owner settings, plus the ids of the four resource arrays. With
     * SAVE_AFTER_EXPANDING true the manager also writes the result to the JSON file, and it
     * answers with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84435.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84435_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio84435/radio_playlist_432172_432666_84435";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template goes through the static setter because the intent carries only resource ids
        // and settings, so it must be set before startService.
        Radio84435_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84435_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84435_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84435_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84435_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84435_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: the result code is not consulted because
        // canWriteSettings reads the real state. Still no access drops the pending request; access
        // granted moves on to the storage-permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingTrack != -1)
                {
                    requestRingtone(pendingRequest, pendingTrack);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 match the three sound types; a grant runs setAsSound for
        // pendingTrack, while a denial or an empty result does nothing.
        switch (requestCode)
        {
        case PENDING_REQUEST_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PENDING_REQUEST_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PENDING_REQUEST_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every code, including those passed to super.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Checks in order before starting SetRingtoneService: external storage mounted, playlist
     * present, a valid position, not a live stream, and telephony for a ringtone. Each failure
     * shows a toast and returns. The service receives the item, the playlist folder and the
     * RingtoneManager type, and reports through SetRingtoneReceiver.
     */
    private void setAsSound(int requestedTrack, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex runs first, so an out-of-range position reaches the error toast instead of
        // getItem.
        AudioItem item = playlist.isValidIndex(requestedTrack) ? playlist.getItem(requestedTrack) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

	/**
	 * Lower-cases the activity type and appends a suffix: "Radio" becomes "radio_event".
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Makes requestedTrack current, gives the service the whole playlist and sends its play action
     * with the index. The item is read through the adapter, so a row the adapter cannot supply
     * ends the method before any service call, after the playlist index has already moved.
     */
    private void playTrack(int requestedTrack)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(requestedTrack);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(requestedTrack) : null;
        if (currentItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this class passes on every hand-off, and auto-play is
            // switched off before the explicit play request.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", requestedTrack);
            startService(intent);

            // Nulling the cached title view makes the next updateControls fetch the now-playing
            // text again instead of keeping the old title.
            trackTitleView = null;

            // If the binding was lost, binding with the play intent reconnects, and
            // onServiceConnected then refreshes the controls; while bound, the controls refresh
            // now.
            if (!playerBound)
            {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * *************** Player Connection ********************
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference and marks it bound, then reconciles
        // playlists. If the service holds the same playlist with items, this activity adopts the
        // service's copy so indices and state match what is playing; if it holds none or an empty
        // one, it is given ours. A different non-empty playlist is left untouched on both sides.
        // Any pending auto-play is then consumed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            playerBound = true;
            updateControls();

            // Paused on this screen's playlist at connect time: start blinking the elapsed time,
            // the same cue the Paused broadcast gives.
            if (audioService != null && isActivePlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        playlist = newPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same rule as refreshList: play only if stopped, or paused on a different
                // playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, which tells them apart
     * by its which argument; back presses and outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message,
              DialogInterface.OnClickListener okClickListener,
              DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okClickListener).
                setNegativeButton(android.R.string.cancel, okClickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the service is bound and playing from the same playlist as the one shown.
     * Broadcasts, control refreshes and the pause button depend on it, so playback started from
     * another list does not drive this screen.
     */
    private boolean isActivePlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * When the cache service connects, it selects the shared cache file and asks for this screen's
     * own cache file to be loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio84435_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Listener set is dropped along with the connection.
            listeners = null;
        }
    };

    /**
     * False for a missing service or a null or empty name; otherwise checks that the path the
     * cache service gives for the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void updateWith(Playlist newPlaylist)
    {
        // Only a service that already holds a playlist affects the new list; without one, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // The service list differs in content from the shown one, so the new list's
                // current index is realigned to what the service plays.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A different playlist in the service means nothing changes, and the new
                        // list is not handed to the service either.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Index -1, or a stale index whose item is not what the service plays,
                    // triggers a search of the new list: first by item, then by URI. Example:
                    // service index 4 while the playing item now sits at position 2 of the new
                    // list gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A search that finds nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even when the two lists are equal in content.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk for each
     * playlist item and marks the current item's play state, returning true when any record
     * changed so onPostExecute can redraw the rows. Both callbacks read everything through the
     * activity field, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio84435 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache skips the redraw.
            Boolean modified = (Boolean)result;
            if (isCancelled() || !modified)
            {
                return;
            }

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching off, every file counts as missing, so cached records are cleared
                // and downloaded ones reset to NONE.
                boolean caching = CachePolicy.isEnabled();
                boolean queuing = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When another playlist is active, currentItem is an empty placeholder, so no
                    // row counts as current.
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        // Cancellation is checked per item, so onStop can stop a long pass between
                        // items.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            // Two-way repair: a record marked cached whose file is gone is
                            // unmarked, and a DOWNLOADED record becomes cached if its file exists
                            // or NONE if it does not; either way the rows need a redraw.
                            if (item.cached)
                            {
                                boolean exists = caching && activity.isCachedFilePresent(item.fileName);
                                if (!exists)
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = caching && activity.isCachedFilePresent(item.fileName);
                                if (exists)
                                {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued items are queued again only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (queuing && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // A record still marked playing or streaming for an item that is
                                // no longer current is set to STOPPED.
                                if (!activePlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped service leaves the record
                        // as it is.
                        if (activePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file-presence repair runs; play states stay as
                    // they were.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (!activity.audioCacheService.isTracked(uri))
                        {
                            continue;
                        }

                        CacheItem item = activity.audioCacheService.getCacheItem(uri);
                        if (item.cached)
                        {
                            boolean exists = caching && activity.isCachedFilePresent(item.fileName);
                            if (!exists)
                            {
                                activity.audioCacheService.setCached(uri, false);
                                modified = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean exists = caching && activity.isCachedFilePresent(item.fileName);
                            if (exists)
                            {
                                activity.audioCacheService.setCached(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates; every broadcast is dropped unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!isActivePlaylist())
            {
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: shows the now-playing text and the pause button, makes the time
                    // steady and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Playing and Preparing stop the blink and force the time visible, because
                        // the blink may have stopped on its invisible phase.
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;

                    // Stopped: resets progress, shows play and stops the blink; the title is
                    // blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw on every state change so each can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // The time text updates even when no seek bar was found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION",
                                                            0);
                    seekBar.setProgress(seekPosition);
                    setStatusText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION",
                            0);
                    setStatusText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlayingText = intent.
                        getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text becomes blank while the
                // service is stopped and the title is not already the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
			else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
            else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(intentAction))
            {
                // Errors replace the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the shown playlist with the
     * manager's static current list, keep repeat OFF and the current shuffle mode, sync it with
     * the service and refresh the rows; NOT_LOADED falls back to expanding from resources. Only
     * LOADED saves the list again, and only EXPANDED hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Captured before the swap: true when the service has no playlist or holds one
                // matching the old list, so a service busy with another list keeps it.
                boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old list's shuffle mode carries over.
                Playlist.ShuffleMode shuffle = currentPlaylistOrder();

                Playlist newPlaylist = Radio84435_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateWith(playlist);

                    refreshList();
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (activePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    // A paused service on this list restarts the time blink, just as
                    // onServiceConnected does.
                    if (audioService != null && isActivePlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No usable saved file: rebuild the list from the resources instead.
                expandPlaylist();
            }
            else if ("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same capture as for LOADED, taken before playlist changes.
                boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentPlaylistOrder();

                Playlist newPlaylist = Radio84435_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateWith(playlist);

                    refreshList();
                    if (activePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            }
            else if ("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.norsatra.gambia.radio.Radio84435.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // Only an expansion error needs action, to stop the refresh progress; valueOf
                // throws for a status name it does not know.
                String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Decodes a chosen row action: the item id is the row position and the group id the action,
     * mirroring onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 fetches info, and
     * 11 to 19 cover playback and cache actions. Each handled group returns true even when nothing
     * could be done; id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        int position = item.getItemId();
		if (position == -1)
		{
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // gettingTrackInfo must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case PENDING_REQUEST_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    // With write-settings access the request goes on to the storage-permission
                    // step; without it the settings screen is asked for first, and
                    // onActivityResult resumes.
                    if (canWriteSettings())
                    {
                        requestRingtone(PENDING_REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PENDING_REQUEST_RINGTONE, position);
                    }
                }
                return true;
            }
            case PENDING_REQUEST_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(PENDING_REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettings(PENDING_REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            }
            case PENDING_REQUEST_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(PENDING_REQUEST_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(PENDING_REQUEST_ALARM, position);
                    }
                }
                return true;
            }
            case 4: // Share
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0)
                            {
                                // Falls back to naming the station when the built text is empty.
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, so neither replaces the other.
                        int reqCode = RequestCodes.next();
                        Playlist sourcePlaylist = playlist;
                        String title = audioItem.title;
                        // Built now and handed to the cache service as the action to fire for
                        // auto-play; it carries the index, player type, playlist id, manager
                        // prefix, title and a PendingIntent that reloads the saved playlist file.
                        Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if (sourcePlaylist != null)
                        {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio84435_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio84435_PlaylistManager.createLoadIntent(this, "Radio84435_playlist.json");
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 means an existing matching PendingIntent is reused rather than
                        // replaced.
                        PendingIntent pendingPlay = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (pendingPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A direct call when the cache service is connected; otherwise the same
                        // request as a DOWNLOAD intent with AUTOPLAY true and the pending play
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                    "com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download without play: queued directly, or sent as a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case 13: // Cancel download
            {
                // Cancelling needs the connected cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
            {
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause
            {
                // Pause and stop act only when the row is the current index of the list the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Resets the row's saved progress to 0; if the row is the one playing, the service's
            // position is reset too. Rows redraw only when something was reset.
            case 18: // Reset download progress
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    boolean activeItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (activeItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);

                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file directly when connected, otherwise through a DELETE intent.
            case 19: // Delete from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent =
                                    new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds share text from the item: the title, then any of album, artist and year in
     * parentheses, then the URI for remote items. Example: title Song, album A, no artist, year
     * 1999 and remote URI U give "Song (A, 1999) U". An item without a title uses its URI alone;
     * the result is always wrapped in the listening-to string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String shareText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                shareText = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    shareText += " (";
                    if (hasAlbum)
                    {
                        shareText += album;
                        if (hasArtist)
                        {
                            shareText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        shareText += artist;
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                shareText = audioItem.uri;
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no runtime write-settings check, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending pair, then asks for WRITE_EXTERNAL_STORAGE with the sound code as request
     * code, showing the rationale dialog first when the system suggests one; that path finishes in
     * onRequestPermissionsResult. If storage access is already granted, the sound is set at once
     * and the pair is cleared.
     */
    private void requestRingtone(int requestedRingtone, int requestedTrack)
    {
        pendingRequest = requestedRingtone;
        pendingTrack = requestedTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest is read when OK is pressed, so the
                                        // request code matches the stored sound type.
                                        ActivityCompat.requestPermissions(Radio84435.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedRingtone);
            }
        }
        else
        {
            switch (requestedRingtone)
            {
                case PENDING_REQUEST_RINGTONE:
                    setAsSound(requestedTrack, RingtoneManager.TYPE_RINGTONE);
					break;

                case PENDING_REQUEST_NOTIFICATION:
                    setAsSound(requestedTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PENDING_REQUEST_ALARM:
				    setAsSound(requestedTrack, RingtoneManager.TYPE_ALARM);
					break;

                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * True when the URI is non-null and differs from lastBad7Html; a null lastBad7Html counts as
     * different, and a null URI is never different.
     */
    private boolean differsFromLastHtml(String shoutcastMetadataUrl)
    {
        return (shoutcastMetadataUrl != null &&
                    !shoutcastMetadataUrl.equals(lastBad7Html));
    }

    /**
     * Explains, then on OK opens the system screen for granting this package write-settings
     * access; the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or
     * back clears the pending pair.
     */
    private void requestWriteSettings(int requestedRingtone, int requestedTrack)
    {
        pendingRequest = requestedRingtone;
        pendingTrack = requestedTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its label for the setAsSound toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String typeLabel(int type)
    {
        int labelId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Telephony counts as present unless the phone type is NONE; a missing TelephonyManager is
     * also treated as present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * ********** Button Listener ************
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play gives the service the shown playlist and starts its current index, 0 without a
            // playlist, even if the service was busy with another list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When this list is the one playing, previous and next go to the service; otherwise
            // only the shown list's selection moves and the rows redraw, with no playback.
            if (isActivePlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isActivePlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffle = currentPlaylistOrder();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
            {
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the shown list and to the service's list, which may be separate objects,
     * and stores its name under PLAYLIST_MODE. The toast is skipped for null or empty text, as
     * from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = prefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter rather than through its playlist; the name is
     * stored under REPEAT_MODE in the same file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = prefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this,
            "material");
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only while it is playing
     * this screen's playlist.
     */
    private void updateControls()
    {
        if (audioService == null)
        {
            return;
        }

        boolean correctAudioService = isActivePlaylist();
        if (correctAudioService)
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means there is no position, shown as 0:00.
                int seekPosition = audioService.getPosition();
                String timeText = "0:00";
                if (seekPosition != -1)
                {
                    timeText = TimeFormatter.format(seekPosition);
                }
                setStatusText(timeText);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // removeCallbacks first keeps repeated calls from queueing several copies
                        // of the one-second tick.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else
            {
                setStatusText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Tints play, pause, stop and the two text views with one color: from the toolbar theme when
     * textColor is -1, otherwise the given color. accentColor starts as that color and is replaced
     * by the theme's accent when a theme exists.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            color = textColor;
        }

        accentColor = color;
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), color);
        }

        {
            ImageView buttonView = (ImageView)findViewById(R.id.play);
            if (buttonView != null)
            {
                buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView buttonView = (ImageView)findViewById(R.id.pause);
            if (buttonView != null)
            {
                buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
            {
                textView.setTextColor(color);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
            {
                textView.setTextColor(color);
            }
        }
        {
            ImageView buttonView = (ImageView)findViewById(R.id.stop);
            if (buttonView != null)
            {
                buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        // A -1 color leaves the controls background unchanged; titleTextColor is passed on, so -1
        // there makes applyToolbarColor use the theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Shows one of the two buttons: pause only when playing is true and this screen's list is
     * active, play otherwise. Each button is looked up if not cached yet.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean match = playing && isActivePlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (match)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (match)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible; BlinkController decides
     * when it runs. Stop calls elsewhere force the view visible afterwards, because a stop can
     * land on the invisible phase.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog state, a fetch in progress, the flags and the title for onCreate to
        // restore.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retain for a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll row and playback info each time the screen leaves the foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once and then reused, with onPrepareDialog run before every show,
        // until removeDialog discards it.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return
                    new android.support.v7.app.AlertDialog.Builder(this).
                            setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).
                            create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch with interruption and discards the dialog rather than
                // keeping it for reuse.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, fills each section and hides heading, divider and text together
        // when the value is empty. For the progress dialog, starts the fetch that fits the item;
        // every fetch path ends in showTrackInfo, which removes the progress dialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty or null title shows the no-title string instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }
                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineTextView != null)
                        {
                            artistLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextText != null)
                        {
                            artistTextText.setText(trackInfoArtist);
                            artistTextText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineTextView != null)
                        {
                            artistLineTextView.setVisibility(View.GONE);
                        }
                        if (artistTextText != null)
                        {
                            artistTextText.setVisibility(View.GONE);
                        }
                    }

                    // Hide or show layouts
                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineTextView != null)
                        {
                            albumLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextText != null)
                        {
                            albumTextText.setText(trackInfoAlbum);
                            albumTextText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineTextView != null)
                        {
                            albumLineTextView.setVisibility(View.GONE);
                        }
                        if (albumTextText != null)
                        {
                            albumTextText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineTextView != null)
                        {
                            yearLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextText != null)
                        {
                            yearTextText.setText(trackInfoYear);
                            yearTextText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineTextView != null)
                        {
                            yearLineTextView.setVisibility(View.GONE);
                        }
                        if (yearTextText != null)
                        {
                            yearTextText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingTextView != null)
                        {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineTextView != null)
                        {
                            shoutcastLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextText != null)
                        {
                            shoutcastTextText.setText(trackInfoShoutcast);
                            shoutcastTextText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingTextView != null)
                        {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineTextView != null)
                        {
                            shoutcastLineTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextText != null)
                        {
                            shoutcastTextText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineTextView != null)
                        {
                            descriptionLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextText != null)
                        {
                            descriptionTextText.setText(trackInfoDescription);
                            descriptionTextText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // scrollTo is posted so it runs after layout, when the restored
                                // trackInfoScrollY can take effect.
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineTextView != null)
                        {
                            descriptionLineTextView.setVisibility(View.GONE);
                        }
                        if (descriptionTextText != null)
                        {
                            descriptionTextText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem requestedAudioItem = gettingTrackInfo;
                // No item, for example after the fetch was cancelled: the dialog is closed through
                // a posted runnable, so the close runs after preparation finishes.
                if (requestedAudioItem == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                    }
                }
                else if (requestedAudioItem.type.isLiveStream())
                {
                    // A live stream whose URI matches lastBad7Html skips the remote fetch and
                    // shows empty info at once.
                    boolean differsFromLast = differsFromLastHtml(requestedAudioItem.uri);

                    if (differsFromLast)
                    {
                        gettingTrackInfo = requestedAudioItem;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfo(String badUri, TrackInfo2 trackInfo)
                                    {
                                        showTrackInfo(requestedAudioItem, trackInfo);
                                    }
                                });
                        trackInfoTask = task;
                        task.execute(new String[]{requestedAudioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(requestedAudioItem,
                                TrackInfo2.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = requestedAudioItem;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(String badUri, TrackInfo2 trackInfo)
                        {
                            showTrackInfo(requestedAudioItem, trackInfo);
                        }
                    };
                    // Assets are read through a file descriptor; any other non-live item is
                    // fetched as a stream by URI.
                    if (requestedAudioItem.isAsset())
                    {
                        MetadataTask task = new MetadataTask(
                                callback);
                        trackInfoTask = task;
                        try
                        {
                            String assetFileName = requestedAudioItem.uri;
                            String playlistRootFolder = playlist != null ? playlist.folder : null;
                            String pathToTrack = assetFileName;
                            // Asset path is the playlist folder plus the file name, so folder f
                            // and file a give f/a; a null or empty folder uses the name alone.
                            if (playlistRootFolder != null && !"".equals(playlistRootFolder))
                            {
                                pathToTrack = playlistRootFolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(pathToTrack);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                showTrackInfo(requestedAudioItem,
                                                        TrackInfo2.empty());
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{requestedAudioItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes a finished fetch, from any thread, to the info dialog. It clears the fetch fields at
     * once, then on the main thread removes the progress dialog, fills the info fields and shows
     * the info dialog. Real metadata puts the song title under the item title and adds a listener
     * summary; the empty marker, matched by identity, leaves only the item title. Artist, album
     * and year are always blank here.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty())
                        {
                            // The platform line separator joins the lines; two in a row leave a
                            // blank line between the item title and the song title.
                            String newLine = System.getProperty("line.separator");
                            boolean hasSongTitle = trackInfo2.getSongTitle().length() > 0;
                            String title =
                                    hasSongTitle ? audioItem.title + newLine + newLine + trackInfo2.getSongTitle() : audioItem.title;
                            // A non-zero status picks the online string; each following line
                            // formats one listener count or the bitrate.
                            String shoutcast = getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                    trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                    trackInfo2.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                    trackInfo2.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                            trackInfoTitle = title;

                            trackInfoShoutcast = shoutcast;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;

                        // Fresh info starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        differsFromLastHtml(audioItem.uri);
                    }
                });
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch with interruption and drops the service reference; the binding
        // itself was released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Undoes onStart: an expandable list is saved unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio84435_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags reset, so the next onStart binds again.
        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The tick reposts itself on whichever view it last used, so callbacks are removed from
        // both.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is stopped here because the unregistered receiver cannot receive
        // the broadcast that would stop it.
        hideRefresh();
    }

    private void setTrackTitle(String title)
    {
        // Stored even when no view is found, so the title is still saved and restored with the
        // instance state.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes the elapsed-time view, not statusText; despite the name, this is the time display.
     */
    private void setStatusText(String title)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(title);
        }
    }

     /**
      * One-second tick: reads the service position, shows it on the seek bar and the time view,
      * 0:00 for -1, and reposts itself only while the service is playing, so it stops by itself on
      * pause or stop.
      */
     private Runnable progressRunnable = new Runnable()
     {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setStatusText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setStatusText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setStatusText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setStatusText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
     };

    /**
     * Inflates the list menu, then keeps or removes share and refresh. Finding refreshItem here is
     * what lets showRefresh work, and a refresh asked for earlier starts now through
     * startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

	    // Without a refresh action refreshItem is nulled, so showRefresh only defers.
	    if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the parent's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad container is loaded again once the delayed ad load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void hideRefresh()
	{
        // Collapses the refresh action view if present and cancels any deferred start.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Starts the refresh progress now, or once the menu item exists
    private void showRefresh()
    {
        // With the item available the progress starts now and the deferred flag is cleared.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            // Reports that there is no current track, with no other action.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll row, then expands again from resources, which also writes the
            // result to the JSON file.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items leave handled false, so they also reach super.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                // Prefers the service's current track: the now-playing text wrapped in the
                // listening-to string, plus the URI for remote items. Without a service track, the
                // shown list's current item is used, and failing both, the station name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildListeningText(audioItem);
                    }
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
				}

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }
}
