/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService: play,
 * pause, stop and skip requests go out as start-service intents, and the service's state comes
 * back as local broadcasts. The playlist is either built directly from resource arrays or, when
 * expandable, loaded from and saved to a JSON file by Radio84428_PlaylistManager. That manager's
 * broadcasts replace the shown playlist and reconcile it with whatever the service is playing.
 * onStart binds the service and registers three local receivers, and onStop unbinds, unregisters
 * and saves, so each start is paired with a stop. Row context menus lead to track info,
 * ringtone-style sounds, sharing and cache actions, and dialogs and permission requests carry the
 * pending choice in fields across callbacks.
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
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so all user input arrives through onClick, onItemClick and
 * onContextItemSelected below.
 */
public class Radio84428 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Codes 1 to 3 double as runtime-permission request codes and are mapped back to
	 * RingtoneManager types in onRequestPermissionsResult; code 50 returns through
	 * onActivityResult from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_RINGTONE          = 1;
	private static final int REQUEST_CODE_NOTIFICATION      = 2;
	private static final int REQUEST_CODE_ALARM             = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS    = 50;

	/**
	 * Ids for the legacy showDialog mechanism. Showing the wait dialog (3) starts a metadata fetch
	 * in onPrepareDialog, and when the fetch ends the wait dialog is removed and replaced by the
	 * info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_WAIT = 3;

	/**
	 * The group id selects the action and the menu item id carries the playlist position, as read
	 * in onContextItemSelected. onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6; the
	 * others are handled when they are selected.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE           = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND        = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE              = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO         = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY               = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD           = 12;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL    = 13;
	private static final int CONTEXT_MENU_GROUP_START_PLAYBACK     = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME_PLAYBACK    = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE              = 16;
	private static final int CONTEXT_MENU_GROUP_STOP               = 17;
	private static final int CONTEXT_MENU_GROUP_RESET              = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE       = 19;

	/**
	 * 86,400,000 ms is 24 hours. It is passed to loadPlaylist as the maximum age of the saved JSON
	 * playlist; 0 is passed instead when track-info state is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra on bind and play
	 * intents.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	private static boolean  logEnabled = true;

	private String          statusText;
	/**
	 * Shared across instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
	
	private int toolbarColor;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
	 * so nearly every use checks it for null first.
	 */
	private    AudioService    audioService;
	private    AudioServiceReceiver                audioReceiver;

	private    AudioCacheService      cacheService;

	/**
	 * Set and cleared by cacheConnection.
	 */
	private    boolean cacheBound;

	/**
	 * Index of the station whose name is used in share text when no track text exists; onCreate
	 * replaces -1 with the default index from StationNames.
	 */
	int stationIndex = -1;

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio84428_activity_title);
	}


	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
	 * prevents a double registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask    cacheSyncTask;

	/**
	 * Root of the info dialog's layout, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;

	int trackInfoScrollY;
	/**
	 * Contents of the info dialog. They are filled by the metadata listener or by showTrackInfo,
	 * saved in onSaveInstanceState and read back in onCreate, so a recreated dialog shows the same
	 * text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows a fetch was in progress; onDestroy and cancellation clear it.
	 */
	AudioItem pendingItem;

	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a stream URI by hasNewTrackHtml and saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from Radio84428_PlaylistManager instead of being built from
	 * resources; it controls the refresh action, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
	 * resets it, and updatePlaylistView or playerConnection consumes it.
	 */
	private boolean pendingAutoPlay;

	private boolean retainingInstance;

	protected    RecyclerView                   recyclerView;
	protected    LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null when the menu has not been created yet or has no refresh
	 * item; the progress methods fall back to flags while it is null.
	 */
	private        MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean                startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean                needRefreshAction;

	/**
	 * True while the info dialog should be visible. Both of the dialog's exits clear it, and it is
	 * saved so a recreated activity can rebuild the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown by the list. It may be the very object the service holds, after
	 * playerConnection or restorePlaylistState hands it over, so mode changes on one can show up
	 * on the other.
	 */
	private    Playlist playlist;

	private Listeners      pendingInfo;

	/**
	 * Looked up lazily (in the Stopped branch) and nulled in onStop; while it is null, the
	 * progress updates only touch the time text.
	 */
	private    SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Carry a ringtone choice across permission dialogs and results. The first holds the request
	 * code (1 to 3) and the second the playlist position passed from the context menu; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType= -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType    playbackSource = PlayerType.STREAM;

	/**
	 * One reused Toast, created on the first showToast call.
	 */
	private Toast toast = null;

	/**
	 * Defaults that applyColorTheme overwrites with colours taken from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int textColor       = 0xDFFFFFFF;
	private int accentTextColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; together they stop onStart from binding twice, and onStop clears both after
	 * unbinding.
	 */
	private boolean                serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gate both the context-menu entries and their handlers; with the values here, only the share
	 * entry is offered.
	 */
	private boolean ringtoneAllowed      = false;
	private boolean notificationAllowed  = false;
	private boolean alarmAllowed         = false;
	private boolean shareAllowed         = true;
	private boolean                shareVisible         = true;

	/**
	 * Flipped on each blink tick to alternate the time text's visibility.
	 */
	private boolean                blinkState = false;

	/**
	 * Created with the activity on the main thread, so runnables that metadata listeners post
	 * through it run on the UI thread where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. playerConnection or
	 * updatePlaylistView, whichever first sees both the service and the playlist, uses it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, adopts the service's playlist when it is the same one, so the list shows the
	 * service's current index; hands this activity's playlist to a service that holds none or an
	 * empty one; then runs any pending auto-play. Auto-play by index starts only when the service
	 * is stopped, or paused on a different playlist, so a track already playing here is not
	 * restarted.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName ignore, IBinder binder) {
			// The binder holds a reference to the service; get() can return null, which the checks
			// below handle.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();

			// A service paused on this playlist resumes the blinking time display straight after
			// binding.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist     playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// Same playlist: the service's object replaces the local one, so both sides
					// share one current index and mode.
					if (Radio84428.this.playlist.isSamePlaylist(playlist)) {
						Radio84428.this.playlist = playlist;
						audioService.playerType = PLAYER_TYPE_RADIO;

						audioService.setAutoPlay(false);

						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(Radio84428.this.playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				// An explicit track index takes priority over pendingAutoPlay, and both are
				// cleared here whether or not a track was started.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !Radio84428.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName ignore) {
			serviceBound = false;
		}
	};
	/**
	 * On connection, stores the service, marks it bound and asks it to select its cache file and
	 * then load this activity's cache data file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName ignore, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio84428_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName ignore) {

			cacheBound = false;
			// A lost cache connection also drops any pending info.
			pendingInfo = null;
		}
	};

	// toggles the visibility of the time text, used while playback is paused
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		// Each tick shows or hides the time text and flips blinkState, so alternate ticks invert
		// the display; BlinkController decides when ticks happen.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Maps a RingtoneManager type to its display name for toast messages; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;               break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;     break;
			case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;            break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event"; every caller here discards the result.
	 */
	private static String buildAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with the current shuffle mode and repeat OFF, hands it to the
	 * manager, and asks the manager service to expand it from the four track resource arrays and
	 * save the result to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which stops the refresh progress started here.
	 */
	private void requestPlaylistExpansion() {
		final Intent   managerIntent   = new Intent("com.norsatra.gambia.radio.Radio84428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84428_PlaylistManager.class);
		Playlist.PlaylistExpander expander      = new Playlist.PlaylistExpander(this);
		expander.path         = "Radio84428/radio_playlist_432172_432666_84428";
		expander.source       = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode  = currentPlaylistMode();
		expander.repeatMode   = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The shell reaches the manager through a static setter rather than through the intent,
		// and it is set before the service is started.
		Radio84428_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio84428_track_files);
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio84428_track_titles);
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84428_track_descriptions);
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio84428_track_types);
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",            "Radio84428_playlist.json");
		managerIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(managerIntent);
		showRefreshProgress();
	}

	/**
	 * Publishes the current playlist through the same static setter and asks the manager to write
	 * it to the JSON file; the PLAYLIST_SAVED broadcast that follows needs no reaction.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84428.PlaylistManager.action.SAVE", null, this, Radio84428_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84428_playlist.json");
		Radio84428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * to the row saved by savePlaylistPosition. When the service is bound, it also runs pending
	 * auto-play: an explicit index wins over pendingAutoPlay. If neither is pending, it returns
	 * before clearing pendingAutoPlay.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// setup list

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84428));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to saved view position

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing has been saved yet, so a first launch opens at the
			// top.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// With autoPlayTrack 2 and the service paused on another playlist, track 2 starts;
				// when the service is paused on this playlist, nothing starts, but the index is
				// still cleared below.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0); // Select first track
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position goes instead to
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode from the activity's playlist first, then from the service, and
	 * falls back to SEQUENTIAL when neither exists, as in onCreate before the service binds.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes the shuffle mode into both the local playlist and the service's playlist (possibly
	 * the same object), stores its name, and shows the message only when it is non-empty; the
	 * options menu passes null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// shuffleMode.name() throws on null, so callers must pass a constant.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service gets the mode through its setter
	 * and the message toast follows the save.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only the return from the write-settings screen is handled. The permission is queried again
	 * instead of trusting resultCode: if it is granted and a choice is pending, the flow continues
	 * to the storage-permission step; otherwise the choice is dropped. Every result still reaches
	 * super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode  = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	// -----------------------------------------------------------------------------------------------------------------
	// ActivityHelper methods
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons and the list, and restores
	 * track-info and refresh state. It then gets the playlist one of three ways: a load request to
	 * the manager when the playlist is expandable, a direct build from resources when it is not,
	 * or, while the manager is already loading, just showing its progress. It finishes with the
	 * volume stream, ads and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Radio84428_activity_title);
		// inflate contents layout (buttons, list etc)
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			final View inflatedView = musicControls.inflate();

			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// get views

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

		// The layout must contain this RecyclerView; it is dereferenced without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.stationIndex == -1) {
			this.stationIndex = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoModified = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// True when a dialog was showing or a fetch was in progress. It makes the load below
			// pass 0 instead of the 24-hour limit.
			trackInfoModified = showingTrackInfo;
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoModified = true;
			}
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is shown at once, so the title survives rotation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no track is auto-played.
			autoPlayTrack     = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Radio84428_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio84428_track_types, R.array.Radio84428_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh launch calls loadPlaylist(86400000); a rotation with the info dialog
				// open calls loadPlaylist(0).
				loadPlaylist(!showingTrackInfo && !trackInfoModified ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown immediately, with no round trip through the manager.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path         = "Radio84428/radio_playlist_432172_432666_84428";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio84428_track_files, R.array.Radio84428_track_titles, R.array.Radio84428_track_descriptions, R.array.Radio84428_track_types);
				resourceExpander.source       = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode  = currentPlaylistMode();
				resourceExpander.repeatMode   = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		} else {
			// After recreation the restored flags already describe the refresh state; only a fresh
			// start recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio84428_track_types, R.array.Radio84428_track_files);
			}
			if (Radio84428_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// set volume control stream so volume buttons work even if nothing is playing

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// setup ads

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyColorTheme to take the text colour from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Each dialog is built once per id; onPrepareDialog fills in its content before every showing.
	 * Both exits from the info dialog clear showingTrackInfo so it is not rebuilt after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface ignore, int ignore2) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface ignore) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
			}
			break;

			case DIALOG_TRACK_WAIT: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running task and drops pendingItem, and
				// removeDialog makes the next showDialog build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_WAIT);
						}
					}
				});
				dialog = progressDialog;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each labelled section from the trackInfo fields, hiding its
	 * heading, divider and text together when the value is null or empty, and falls back to a "no
	 * title" string for the title. For the wait dialog, this is where the fetch starts: a remote
	 * status task for live streams, an asset metadata task for bundled files, or a stream metadata
	 * task for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skipped unless showingTrackInfo is set, so a dialog prepared after being
				// dismissed keeps its old content.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading  = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine     = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine    != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					final View albumHeading  = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine     = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine    != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					final View yearHeading  = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine     = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine    != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					final View shoutcastHeading  = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine     = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					final View descriptionHeading  = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine     = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine    != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out,
								// restoring the offset saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine    != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case DIALOG_TRACK_WAIT: {
				// With no pending item, as after a cancelled fetch, the wait dialog is just
				// removed through the handler.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String url = item.uri;
						// A live stream is queried only when its URI differs from lastBadHtml;
						// otherwise empty info is shown at once.
						if (hasNewTrackHtml(url)) {
							pendingItem = item;
							trackInfoTask = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(String badUri, final TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							});
							((RemoteTrackInfoTask) trackInfoTask).execute(new String[]{url});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						final String filename = item.uri;
						// Applies the file metadata through handler.post, so the dialog swap
						// happens on the UI thread whichever thread calls the listener.
						TrackInfoTask.Listener onComplete = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_WAIT);
											// The title falls back to item.title when metadata or
											// its title is missing. Without metadata, album,
											// artist and year become empty strings, and the status
											// section is always cleared for files.
											trackInfoTitle       = metadata != null && metadata.title != null ? metadata.title : item.title;
											trackInfoAlbum       = metadata != null ? metadata.album : "";
											trackInfoArtist      = metadata != null ? metadata.artist : "";
											trackInfoYear        = metadata != null ? metadata.year : "";
											trackInfoShoutcast   = "";
											trackInfoDescription = item.description;
											trackInfoScrollY     = 0;

											showingTrackInfo     = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// A bundled file is opened relative to the playlist folder when that
						// folder is non-empty: folder "music" and file "a.mp3" give "music/a.mp3".
						if (item.isAsset()) {
							trackInfoTask = new MetadataTask(onComplete);
							try {
								final String folder = playlist != null ? playlist.folder : null;
								String relativeFilename = filename;
								if (folder != null && !"".equals(folder)) {
									relativeFilename = folder + "/" + filename;
								}
								((MetadataTask)trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(relativeFilename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_TRACK_WAIT);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets pass their URI to the
							// stream metadata task.
							trackInfoTask = new StreamTrackInfoTask(onComplete);
							((StreamTrackInfoTask)trackInfoTask).execute(new String[]{filename});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_WAIT);
						}
					});

				}
			}
			break;
		}
	}

	/**
	 * Clears the fetch state and, on the UI thread, swaps the wait dialog for the info dialog.
	 * With real status data (compared by reference with TrackInfo2.empty()), the title gains the
	 * current song after a blank line, and a status block lists online state, listeners, peak,
	 * maximum and bitrate; otherwise only the item title is shown. Artist, album and year are
	 * cleared in both cases.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_WAIT);
					String separator = System.getProperty("line.separator");
					if (info != null && info != TrackInfo2.empty()) {
						if (info.getSongTitle().length() > 0) {
							// Item "Station" with song "Song" gives "Station", two line
							// separators, then "Song"; an empty song title leaves just "Station".
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status counts as online; 0 counts as offline.
						final String statusStr = getString(info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
						StringBuilder builder = new StringBuilder();
						builder.append(statusStr).append(separator);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
						builder.append(getString(R.string.metadata_peak_listeners,    info.peakListeners)).append(separator);
						builder.append(getString(R.string.metadata_max_listeners,     info.maxListeners)).append(separator);
						builder.append(getString(R.string.metadata_bitrate,           info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle     = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist      = "";
					trackInfoAlbum       = "";
					trackInfoYear        = "";
					trackInfoDescription = item.description;
					trackInfoScrollY     = 0;

					showingTrackInfo     = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are present, appends the URI for
	 * remote items, and falls back to the bare URI when the title is empty; the result is wrapped
	 * in the listening_to string. Title "Song" with artist "A", year "1999" and no album gives
	 * "Song (A, 1999)".
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {

			String title  = item.title;
			String album  = item.album;
			String artist = item.artist;
			String year   = item.year;

			if (title != null && title.length() > 0) {
				boolean        hasAlbum  = album  != null && album.length()  > 0;
				boolean        hasArtist = artist != null && artist.length() > 0;
				boolean        hasYear   = year   != null && year.length()   > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					final String url = item.uri;
					if (title.length() > 0) title += " ";
					title += url;
				}
				description = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		String which = description;

		return getString(R.string.listening_to, which);
	}

	/**
	 * Pins share as an always-visible icon or removes it, and keeps refresh only when
	 * needRefreshAction is set. Progress requested before the menu existed is started now, because
	 * refreshMenuItem was null at the time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		// create options menu from resources

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item;
			item = menu.findItem(R.id.share);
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

		// show the refresh action only when needed

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// create options menu adding items from superclass

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Maps menu ids to service intents, sharing, refresh and mode changes. Anything not marked
	 * handled goes to super, and super's answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// handle item selection

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					final String serviceAction = audioService.getStopAction();
					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

			case R.id.share: {
				// Share text priority: the service's now-playing text plus the URI of a remote
				// current item, then a description of the playlist's current item, then the
				// station name.
				String trackInfo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The placeholder "no track" text is never shared as a track name.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						String description = "";
						if (currentItem.isRemote()) {
							description = currentItem.uri;
							if (trackInfo.length() > 0) trackInfo += " ";
							trackInfo += description;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackInfo = buildTrackDescription(currentItem);
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				String placeholder = trackInfo;
				shareIntent.putExtra(Intent.EXTRA_TEXT, placeholder);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.refresh: {
				// The scroll position is saved before the refresh replaces the list, so
				// updatePlaylistView can scroll back to it.
				savePlaylistPosition();
				requestPlaylistExpansion();

				buildAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items report unhandled, so super also sees them after the mode
				// changes.
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.repeat_mode_off: {
				// Without a playlist the repeat items are left unhandled and fall through to
				// super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		// item selection not handled? then pass to superclass

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * For request codes 1 to 3, a grant continues with the stored position and the matching
	 * RingtoneManager type, and a denial does nothing. In every case, including codes handled by
	 * super, the pending choice is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode  = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the pending fetch item, the dialog contents and scroll offset, the refresh flags and
	 * the status text. All of these are read back in onCreate, not in onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read live from the view, so the recreated dialog reopens at the
				// same spot.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",       trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",       trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",      trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",        trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		// intentionally empty
	}

	/**
	 * A background of -1 leaves the control bar colour unchanged; the foreground is passed
	 * through, and -1 there again means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(foregroundColor);
	}

	/**
	 * Refreshes the player type, binds to the service once (serviceBinding blocks a second bind
	 * while one is pending) and registers the three local receivers if they are not already
	 * registered; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// bind to audio service

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and the radio player type so the service
			// knows which player is attaching.
			final Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers


		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver= new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}

		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Applies only to expandable playlists. Depending on the manager's last recorded status, it
	 * re-expands or reloads within the 24-hour limit; any other status leaves the playlist as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			final PlaylistStatus playlistStatus = Radio84428_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestPlaylistExpansion();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so the scroll position survives whatever follows.
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, and unregisters the receivers so no broadcasts arrive while stopped. It also
	 * removes queued progress updates from both views they may be posted on, drops the cached
	 * title and seek-bar views, and collapses the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio84428_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}


		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// With the cached view gone, the next updateNowPlayingUi sets the title again, since it
		// only does so while the view is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {

		// A running fetch is cancelled so its listener does not post dialog changes after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// methods
	// -----------------------------------------------------------------------------------------------------------------

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it can be saved with the state and compared with the
		// no-track string; the view is looked up on first use.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	/**
	 * Pushes the service position to the seek bar (when present) and to the time text, showing
	 * "0:00" for position -1. It re-posts itself every 1000 ms only while the service is playing,
	 * so the loop ends by itself once playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update progress (every second)
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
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

	/**
	 * Sets the local current index. Then, only when the adapter has an item at that position and
	 * the service is known, it hands the playlist to the service and sends a play intent with the
	 * index. If the connection had dropped, it binds again with the same intent.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		final AudioItem trackItem = adapter != null? (AudioItem) ((AudioListAdapter) adapter).getItem(track) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoPlay(false);

				final String serviceAction = audioService.getPlayAction();
				final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
				intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", track);
				startService(intent);

				// Clearing the cached view makes the next updateNowPlayingUi take the new track's
				// title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns "not
	 * loaded" into an expansion request.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		final Intent loadPlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84428.PlaylistManager.action.LOAD", null, this, Radio84428_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",          "Radio84428_playlist.json");
		loadPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none (an empty list, or a row taller
	 * than the screen, gives -1), together with the playback state name and current index.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int listIndex = index != -1? index : 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * "This playlist" means Playlist.isSamePlaylist agrees; it says nothing about whether audio is
	 * actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * which is a request code from 1 to 3; the second argument is the playlist position sent by
	 * the context menu. Both are recorded. If storage permission is missing, either a rationale
	 * dialog or a direct request follows, and the flow continues in onRequestPermissionsResult; if
	 * it is already granted, the sound is set immediately and the pending choice cleared.
	 */
	private void setRingtoneWithPermission(int which, int ringtoneType) {
		pendingRequestCode  = which;
		pendingRingtoneType = ringtoneType;

		final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still equals which here, so the result comes
								// back under the same code.
								ActivityCompat.requestPermissions(Radio84428.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Any button other than OK drops the pending choice.
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode  = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode  = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode  = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}
		} else {
			switch (which) {
				case REQUEST_CODE_RINGTONE: {
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case REQUEST_CODE_NOTIFICATION: {
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case REQUEST_CODE_ALARM: {
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			pendingRequestCode  = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Records the choice, explains why the permission is needed, and on OK opens the system
	 * write-settings screen for this package; the answer returns through onActivityResult with
	 * code 50.
	 */
	private void requestWriteSettingsPermission(int which, int ringtoneType) {
		pendingRequestCode = which;
		pendingRingtoneType = ringtoneType;

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingRequestCode  = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode  = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode  = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE
	 * devices such as Wi-Fi-only tablets.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephony;
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * index, that the item is not a live stream, and, for TYPE_RINGTONE only, that the device has
	 * telephony. It then passes the item, its folder and the type to SetRingtoneService; each
	 * failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int which, int ringtoneType) {

		if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(which)? playlist.getItem(which) : null;
				if (item != null) {
					// live stream? then cannot set ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM",    item);
						intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER",  playlist.folder);
						intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
			   } else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it sets a flag so
	 * onCreateOptionsMenu starts the progress later.
	 */
	private void showRefreshProgress() {

			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				startProgressWhenReady = false;
			} else {
				startProgressWhenReady = true;
			}
	}

	private void stopRefreshProgress() {

			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Cleared even without a menu item, so a later onCreateOptionsMenu will not restart
			// the progress.
			startProgressWhenReady = false;

	}

	/**
	 * Acts only when the service is playing this playlist. It sets the title if no view is cached
	 * yet, shows the position, restarts the once-a-second progress loop (removing any queued run
	 * first so two loops never overlap) and updates the buttons.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Update progress (every second)
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are shown one at a time: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisTrack = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means "derive from the toolbar theme", and if the theme attribute is missing the previous
	 * colour is kept. The play, pause and stop icons and the two text views are then tinted with
	 * the result.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		accentTextColor = this.textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		ImageView icon;

		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast, so rapid mode toggles replace the text instead of queueing several toasts.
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

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives;
	 * back or an outside touch goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewTrackHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// implement View.OnClickListener interface
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(final View view) {
		// Prev and next go to the service when it is playing this playlist; otherwise they move
		// the local index and redraw the list. Shuffle toggles between two modes, and repeat
		// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					final String serviceAction = audioService.getPlayAction();
					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					// Sends the playlist's current index, or 0 when there is no playlist, together
					// with the radio player type.
					if (playlist != null) {
						intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final String serviceAction = audioService.getPauseAction();
					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final String serviceAction = audioService.getStopAction();
					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final String serviceAction  = audioService.getPreviousAction();
					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {

					final String serviceAction = audioService.getNextAction();

					final Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	// -----------------------------------------------------------------------------------------------------------------
	// implement AudioListAdapter.ItemClickListener interface
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for "no position", are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// implement the AudioListAdapter.ContextMenuListener interface
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's item id is the row position, which is how onContextItemSelected finds the
		// track.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally needs a telephony-capable device.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE,          position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND,        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE,              position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the list position. An id of -1 or an unknown group goes to super; handled
	 * groups return true even when their conditions do nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {

				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = selectedItem;
							showDialog(DIALOG_TRACK_WAIT);
						}
					}
				}
				break;

				case CONTEXT_MENU_GROUP_RINGTONE: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
						}
					}
				}
				break;

				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
						}
					}
				}
				break;

				case CONTEXT_MENU_GROUP_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
						}
					}
				}
				break;

				// For a downloadable, non-live item, builds a play PendingIntent carrying the
				// index, player type, playlist id, manager prefix, title and a PendingIntent that
				// reloads the playlist. The cache service then downloads and auto-plays, either by
				// a direct call when bound or by a DOWNLOAD intent.
				case CONTEXT_MENU_GROUP_PLAY: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

								// Fresh request codes keep these PendingIntents from matching
								// earlier ones whose intents differ only in extras; with flag 0, a
								// match would hand back the old extras.
								int requestCode = RequestCodes.next();
								final Playlist p = playlist;
								final String title = selectedItem.title;

								final Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra(        "com.norsatra.gambia.radio.extra.TRACK_INDEX",     index);
								playIntent.putExtra(        "com.norsatra.gambia.radio.extra.PLAYER_TYPE",     PLAYER_TYPE_RADIO);
								if (p != null) {
									playIntent.putExtra(    "com.norsatra.gambia.radio.extra.PLAYLIST_ID",     p.id);
								}
								playIntent.putExtra(        "com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84428_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra(    "com.norsatra.gambia.radio.extra.TITLE",          title);
								}
								final Intent loadIntent = Radio84428_PlaylistManager.createLoadIntent(this, "Radio84428_playlist.json");
								final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra(        "com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, playPendingIntent);
									} else {
										final Intent cacheIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI",        selectedItem.uri);
										cacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY",        true);

										cacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								buildAnalyticsEvent();
								getActivityTitleForAnalytics();

							}
						}
					}
				}
				break;

				// Queues the download without auto-play, calling the service directly when bound
				// or sending a DOWNLOAD intent with AUTOPLAY false.
				case CONTEXT_MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.enqueueDownload(selectedItem.uri);
								} else {
									final Intent cacheIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;

				// Cancelling needs a bound cache service; there is no intent fallback.
				case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL: {
					if (playlist != null && cacheService != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

				case CONTEXT_MENU_GROUP_START_PLAYBACK:
				case CONTEXT_MENU_GROUP_RESUME_PLAYBACK: {
					playTrack(index);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

				case CONTEXT_MENU_GROUP_CACHE_DELETE : {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {
								final Intent cacheIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

				// For the current item of the playing playlist, rewinds the service and zeroes the
				// cached progress. For any other item, it only zeroes the cached progress, which
				// needs the cache service. The list is redrawn only when something changed.
				case CONTEXT_MENU_GROUP_RESET: {
					if (audioService != null && playlist != null) {
						boolean found = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getItemUri(index), 0);
							}
							found = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getItemUri(index), 0);
							found = true;
						}
						if (found) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Pause and stop act only on the current item of the playlist the service holds;
				// other rows are ignored.
				case CONTEXT_MENU_GROUP_PAUSE: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
							) {
						audioService.playerType = PLAYER_TYPE_RADIO;

						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
							) {
						audioService.playerType = PLAYER_TYPE_RADIO;

						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				// Shares the selected item's description as plain text, or shows an error toast
				// and skips the share when the playlist or item is missing.
				case CONTEXT_MENU_GROUP_SHARE: {
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String trackDescription = buildTrackDescription(selectedItem);
								if (trackDescription.length() == 0) {
									String stationName = StationNames.getName(this, stationIndex);
									trackDescription = getString(R.string.listening_to, stationName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Receivers
	// -----------------------------------------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's shared one, reset repeat to
	 * OFF while keeping shuffle, reconcile with the service and redraw. LOADED also saves again
	 * and refreshes the now-playing UI; EXPANDED stops the refresh progress. NOT_LOADED requests
	 * expansion, and an expansion ERROR stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist: true when the service holds none or holds
				// the old one, so the service follows the replacement. audioService is non-null
				// whenever it is true.
				boolean playOnLoad = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						playOnLoad = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the previous shuffle mode carries over.
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist newPlaylist = Radio84428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState();
					updatePlaylistView();

					savePlaylist();
					if (playOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// not loaded: expand it
				requestPlaylistExpansion();


			} else if ("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playOnLoad = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						playOnLoad = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist newPlaylist = Radio84428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState();
					updatePlaylistView();
					if (playOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}


				}
				stopRefreshProgress();
			} else if ("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.norsatra.gambia.radio.Radio84428.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Runs only when the service and playlist both exist. A service playlist that is not the
		 * same one returns early, before any hand-over. For a same-but-unequal one, the current
		 * index is first taken from the service's playlist when it points at the playing item,
		 * then searched by item, then by URI, and set when valid. If the service held a playlist,
		 * its playback state is copied. Example: index -1 with the item's URI found at 5 selects
		 * row 5.
		 */
		private void restorePlaylistState() {
			if (audioService != null && playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null) {
					Playlist.ensureLoaded();
					if (!currentPlaylist.isEqualTo(playlist)) {
						if (!currentPlaylist.isSamePlaylist(playlist)) {
							return;
						}
						int trackPosition = currentPlaylist.getCurrentIndex();
						if (trackPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								trackPosition = playlist.indexOf(audioItem);
								if (trackPosition == -1) {
									trackPosition = playlist.indexOfUri(audioItem.uri);
								}
							} else {
								trackPosition = -1;
							}
						}
						if (playlist.isValidIndex(trackPosition)) {
							playlist.setCurrentIndex(trackPosition);
						}
					}
					playlist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
			}
		}
	}

	/**
	 * Both the set and error broadcasts are received without any UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the buttons, blinking, seek bar and title for each state, then redraws the list.
	 * POSITION_CHANGED shows the position, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
	 * shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean playingThisTrack = isPlayingThisPlaylist();

			if (!playingThisTrack) {
				return;
			}

			if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {

				final String stateText          = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
				intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button appears while preparing, before audio starts, and the
						// time resets to 0:00.
						updatePlayPauseButtons(true);

						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							// Blinking continues until a later Preparing, Playing or Stopped state
							// stops it.
							blinkRunner.start();
						}
					}
					break;

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, the title is cleared unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Compose text to display

				String status = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped with a real title showing,
				// new text is replaced by an empty title, matching the Stopped branch above.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);
			} else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    // -----------------------------------------------------------------------------------------------------------------
    // CacheSyncTask
    // -----------------------------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

		/**
		 * doInBackground dereferences this with no null check, so it must be set before execute.
		 */
		Radio84428 activity;

		@Override
		protected final void onCancelled() {
        }

		/**
		 * Reconciles cache records with the disk and with playback. A cached item whose file is
		 * gone, or whose caching is disabled, is marked uncached; a DOWNLOADED item becomes cached
		 * if its file exists and NONE otherwise. QUEUED items are queued again when auto-download
		 * is on, PLAYING or STREAMING items not currently playing become STOPPED, and the current
		 * item gets STREAMING, PLAYING or PAUSED. Without a service only the file checks run.
		 * Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean enableCaching = CachePolicy.isEnabled();
				final boolean enableFetching = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean    playingThisPlaylist  = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is used only when this playlist is playing;
					// otherwise each row is compared with AudioItem.empty().
					final AudioItem playingThisItem      = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int listSize = activity.playlist.size();
					// The cancellation check on each pass lets onStop's cancel end the loop
					// between items.
					for (int i = 0; i < listSize && !isCancelled(); i++) {

						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							final String        uri      = item.uri;
							final boolean isCurrentItem  = item.isSameAs(playingThisItem);

							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem  = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// False when caching is disabled, the file name is null or
									// empty, or the file is not on disk.
									final boolean fileExists = enableCaching && activity != null && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setCached(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = enableCaching && activity != null && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (enableFetching && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Only the current item of the playing playlist may keep a
									// PLAYING or STREAMING status.
									if (!(playingThisPlaylist && isCurrentItem)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {

									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					final int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String        uri      = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									final boolean fileExists = enableCaching && activity != null && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setCached(uri, false);
										modified = true;
									}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = enableCaching && activity != null && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
            } else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(modified);
		}

		/**
		 * The list is redrawn only when the pass changed something and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean cacheModified = (Boolean) result;
			if (!isCancelled()) {
				if (cacheModified) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

    }

}
