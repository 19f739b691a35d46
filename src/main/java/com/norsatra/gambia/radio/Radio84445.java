/*
 * Shows one radio station's playlist in a list and drives playback through a bound audio service,
 * with per-track actions such as track info, sharing, downloads and setting a track as a ringtone,
 * notification or alarm sound. onCreate either builds the playlist from array resources or, when
 * it is expandable, asks the playlist manager service to load or expand it. Those results come
 * back as local broadcasts to PlaylistManagerReceiver, which installs the new playlist, rebinds
 * the list and hands it to the audio service. onStart binds the audio service and registers three
 * receivers, and onStop unbinds and unregisters them, saving an expandable playlist first.
 * Playback changes arrive through AudioServiceReceiver, and a one-second progress runnable keeps
 * the time text moving while playing.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as its own click listener for the transport, shuffle and repeat views, and as the adapter's
 * item-click and context-menu listener, so every user action on the list or the controls is
 * handled in this class.
 */
public class Radio84445 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Used to determine whether the parent activity for this activity can be reached on this device using "Up" navigation. */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/** ID of this radio station. */
	int stationId = -1;

	/**
	 * These remember which set-as-sound request, and which track index, is waiting on a permission
	 * dialog or the system write-settings screen. -1 in either means nothing is pending, and the
	 * paths that finish or abandon a request reset both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/** Toast used for brief user messages. */
	private Toast toast = null;

	/** Color used for the player controls and texts. */
	private int textColor = 0xdfffffff;

	/**
	 * Set in applyThemeColor from the toolbar theme, starting from textColor when the theme
	 * supplies none.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs. onStart checks both so it does not bind a second time while a connection is pending,
	 * and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the track context menu: the ringtone, notification and alarm entries
	 * start off and sharing starts on. onContextItemSelected checks the same flag again before
	 * acting on a selected entry.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is pinned with its icon or
	 * removed from the menu.
	 */
	private boolean shareMenuShown = true;

	/** The AudioCacheService is used for track downloads and storage. */
	private AudioCacheService audioCacheService;

	/** Used as a flag in the blinking time text. */
	private boolean blinkOn = false;

	/**
	 * Created while the activity object is constructed on the main thread, so runnables posted
	 * from track info callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first bind completes, which is why nearly every playback path checks it before use.
	 */
	private AudioService audioService;

	/** Service connection for the AudioService. */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is taken from the binder's reference; the steps below and later
			// callers check audioService for null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Update the UI if the service is already running.
			refreshPlaybackUi();

			// A service already paused on this playlist restarts the blinking time text, because
			// no pause broadcast is received while the receivers are unregistered.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			// Get the current playlist from the service if it is playing this one.
			if (playlist != null && audioService != null)
			{
				// When the service holds a non-empty playlist that isSamePlaylist matches, this
				// activity adopts the service's copy so the list shows the service's current index
				// and state. A null or empty service playlist gets this activity's playlist
				// instead; a different non-empty playlist is left untouched.
				Playlist temp = audioService.getPlaylist();
				if (temp != null && temp.size() != 0)
				{
					if (playlist.isSamePlaylist(temp))
					{
						playlist = temp;
						// Player type 3 matches the extra sent in the bind and play intents, and
						// auto-play is switched off here as it is in playTrack.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(temp);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track requested through the AutoPlayTrack extra plays only when the service is
				// stopped, or paused on another playlist, so a session on this playlist is not
				// interrupted. The request is consumed either way: AutoPlayTrack 2 while the
				// service is paused on this playlist leaves it paused and resets autoPlayTrack to
				// -1.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() &&
							!playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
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
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once the cache service connects, it is pointed at the shared cache data file and
			// then asked to load this activity's own cache file, in that order.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Select the cache file for this activity.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio84445_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Losing the cache service also drops the cache listeners along with the bound flag.
			cacheListeners = null;
		}
	};

	/** Controls the blinking time text. */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time text between visible and invisible, and blinkOn records
			// which one the next tick applies. The blink runs while paused, and stopBlink forces
			// the text visible again so it cannot stay hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/** Sets the progress text and time bar. */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the service position and shows it, then reposts itself one second later only
			// while the service still reports playing, so the loop ends on its own once playback
			// pauses or stops. refreshPlaybackUi starts it and onStop removes it from both views
			// it may be posted on.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int time = audioService.getPosition();
					// -1 means the service has no position: the seek bar still receives -1, but
					// the text shows 0:00 rather than a formatted negative time.
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the runnable is
					// reposted on currentTimeView instead.
					final int time = audioService.getPosition();
					if (time != -1)
						setCurrentTime(TimeFormatter.format(time));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/** Makes the "listening to" text shared for a track. */
	private String buildListeningText(AudioItem item)
	{
		// Builds the title, then album, artist and year in parentheses joined by commas, skipping
		// empty ones, and appends the URI for remote items. For example title Song, empty album,
		// artist Band and year 1999 give Song (Band, 1999). With no title only the URI is used,
		// and with neither the text is empty; the result is always wrapped by the listening_to
		// format string.
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean showAlbum, showArtist, showYear;
				showAlbum = (album != null && album.length() > 0);
				showArtist = (artist != null && artist.length() > 0);
				showYear = (year != null && year.length() > 0);

				if (showAlbum || showArtist || showYear)
				{
					title += " (";

					if (showAlbum)
					{
						title += album;
						if (showArtist)
							title += ", " + artist;
						if (showYear)
							title += ", " + year;
					}
					else if (showArtist)
					{
						title += artist;
						if (showYear)
							title += ", " + year;
					}
					else if (showYear)
						title += year;

					title += ")";
				}

				if (item.isRemote())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/** Callback registered with ActivityCompat.requestPermissions() gets result of request. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Finishes a storage permission request started by checkPermissionAndSet, whose request
		// code is the REQUEST_* type itself. A grant runs setAsRingtone for the remembered track
		// with the matching RingtoneManager type; a denial or an empty result array does nothing.
		// Other codes go to the base class, and the pending fields are cleared in every case.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Leaving the activity through the home key or a similar user action triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; onCreate passes 0 as the
	 * maximum age while track info is showing or being fetched, and PLAYLIST_MAX_AGE otherwise.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and
	 * NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.LOAD", null,
				this, Radio84445_PlaylistManager.class);
		loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84445_playlist.json");
		loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private Listeners cacheListeners;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Background color from the toolbar swatch, also applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept in the instance state and compared against
	 * no_track to decide whether to blank the title when playback stops.
	 */
	private String statusText;

	/**
	 * Called from a track info task listener. The task fields are cleared at once, then the dialog
	 * swap is posted to the UI handler, with the scroll reset so a new track's info starts at the
	 * top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info is filled and shown, and
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// views only while it is true.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which may be a
	 * different object, then stores the enum name under PREF_KEY_SHUFFLE_MODE so getShuffleMode
	 * prefers it later. A null or empty text shows no toast, which is how the options menu calls
	 * it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist temp = null;
		if (audioService != null)
			temp = audioService.getPlaylist();
		if (temp != null)
			temp.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Resolution order is the saved preference, then this playlist's mode, then the service's
	 * mode, then SEQUENTIAL. With no saved preference and no playlist yet, a bound service in
	 * SHUFFLE makes this return SHUFFLE. Enum.valueOf throws if the stored name is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String saved = prefs.getString(PREF_KEY_SHUFFLE_MODE, null);
			if (saved != null)
				result = Playlist.ShuffleMode.valueOf(saved);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Sets the mode on the service and on this playlist and saves its name under
	 * PREF_KEY_REPEAT_MODE. Unlike shuffle, a newly loaded or expanded playlist is given OFF
	 * whatever value is stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already showing; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the receivers and before
		// onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio84445_activity_title);

		// Inflates the radio controls into the stub; an inflate that yields nothing hides the
		// stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already set, and routes its clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Radio84445.this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Radio84445.this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(Radio84445.this);

		// The layout must contain R.id.recycler: it is used directly here and in the later adapter
		// lookups.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation picks the default station; a value already set is kept.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean gettingTrackInfo = false;

		// Restores the track info fields, the status text and the refresh flags written by
		// onSaveInstanceState. A saved pending item means a track info fetch was under way, which
		// makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(DIALOG_GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			// Reapplies the saved status text so the title survives a recreation.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_MENU_ITEM);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			// -1 when the extra is absent; a requested track is played once both the service and
			// the playlist exist.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayFirst = false;

		// Only one load or expand runs at a time: if the playlist manager is already busy, this
		// instance waits for its broadcast instead of starting another.
		if (!Radio84445_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is loaded from its saved file and shown when the manager
			// answers; otherwise it is built directly from the track arrays and the list is shown
			// at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio84445_track_types, R.array.Radio84445_track_files);
			if (playlistExpandable)
			{
				// Get saved playlist.
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE);
			}
			else
			{
				// Build the playlist from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Shuffle comes from getShuffleMode and repeat starts OFF, the same settings the
				// load and expand paths apply.
				expander.path = "Radio84445/radio_playlist_432172_432666_84445";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio84445_track_files,
						R.array.Radio84445_track_titles, R.array.Radio84445_track_descriptions,
						R.array.Radio84445_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				setupList();
			}
		}
		else
		{
			// Loading/expanding already in progress.
			if (savedInstanceState == null)
			{
				// After a recreation the saved playlistExpandable and needRefreshAction are kept;
				// only a fresh start recomputes them.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio84445_track_types, R.array.Radio84445_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restart the refresh progress (the animation stops when the activity is stopped).
			if (Radio84445_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adContainer);

		// The display may be null, in which case rotation stays -1.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			rotation = d.getRotation();

		// -1 selects the toolbar theme's text color.
		applyThemeColor(-1);
	}

	/** Applies the given control color, or the toolbar theme's text color when -1. */
	private void applyThemeColor(int color)
	{
		// With -1, textColor comes from the toolbar theme and keeps its previous value if the
		// theme attribute is missing. accentColor is derived from the same theme with textColor as
		// fallback, and the play, pause and stop icons and the title and time texts are tinted
		// with textColor. Because -1 is also opaque white as an ARGB int, a pure white foreground
		// from onToolbarSwatchReady takes the theme path too.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = color;
			}
		}
		else
			textColor = color;

		accentColor = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(textColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(textColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls bar color as it was; the foreground is always
		// passed on, so -1 there means the theme's text color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start so a changed setting applies when the user returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding)
		{
			// BIND_AUTO_CREATE creates the audio service if needed; the START action and the
			// player type 3 extra travel in the bind intent.
			serviceBinding = true;
			Intent intentStart = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
			intentStart.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

			bindService(intentStart, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so every start leaves exactly one of each registered.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Redraws from the service if it is already bound; before the first bind completes this
		// does nothing and onServiceConnected repeats it.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to a stopped activity with an expandable playlist, the manager's status
		// decides: EXPANDED runs expandPlaylist again, SAVED reloads the saved file with the
		// normal maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Radio84445_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves what onCreate restores; a pending item is written only while a fetch is under way.
		if (pendingTrackInfoItem != null)
			outState.putParcelable(DIALOG_GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_MENU_ITEM, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Makes the ringtone type name for Toasts. */
	private String getTypeName(int type)
	{
		// Maps a RingtoneManager type to its display string; any other type throws
		// IllegalArgumentException, so callers must pass one of the three types used with
		// setAsRingtone.
		final int resId;

		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/** Makes the event name string for Analytics tracking. */
	private static String getEventName()
	{
		// Lowercases the fixed activity name and adds a suffix, giving radio_event.
		String activityName = "Radio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist from the expander settings alone, with the same path and modes as
	 * onCreate, and hands it to the manager through its static setter. The intent carries the
	 * track array resource ids so the manager service builds the tracks itself and saves the
	 * result to the playlist file. The result arrives as PLAYLIST_EXPANDED, which stops the
	 * refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio84445_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio84445/radio_playlist_432172_432666_84445";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio84445_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84445_track_files);
		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84445_track_titles);
		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84445_track_descriptions);
		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84445_track_types);

		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84445_playlist.json");
		expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/** Sets up the list for the UI. */
	private void setupList()
	{
		// Creates the adapter on the first call and otherwise swaps in the current playlist, then
		// scrolls to the row saved by savePlaybackPosition, 0 if none. Any pending auto-play then
		// runs once both the playlist and the service exist; whichever of onServiceConnected and
		// setupList first finds both plays the track, since each resets autoPlayTrack to -1.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84445));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null)
		{
			int listIndex = p.getInt(PREF_KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start a pending auto-play now that the playlist is available.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// With no track requested and no first-track play pending, the method ends here
				// and autoPlayFirst stays as it is.
				if (!autoPlayFirst)
					return;

				boolean serviceIsOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist))
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the list row and player state go to
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible and the lookup
	 * returns -1, as with an empty list, plus the playlist's state name and current index. Called
	 * from onPause and before a refresh; setupList reads back only the row index.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putInt(PREF_KEY_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						e.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
						e.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * True only with a bound service and a playlist that isSamePlaylist matches against the
	 * service's; it gates broadcast handling, the pause button and the previous and next buttons.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlink()
	{
		// Does nothing until setCurrentTime has looked up the time view.
		if (blinkController != null && currentTimeView != null)
		{
			// Make the text visible so it doesn't get stuck off.
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false. It
	 * hides and refuses the ringtone option on devices without telephony.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Checks the storage permission, then sets the track as ringtone, notification or alarm sound. */
	private void checkPermissionAndSet(int permissionType, int urlIndex)
	{
		// The request is recorded first so the permission callback can finish it. With storage
		// permission held, setAsRingtone runs at once; without it, a rationale whose OK requests
		// the permission is shown when Android advises one, or the permission is requested
		// directly. The REQUEST_* type is used as the request code so onRequestPermissionsResult
		// knows which sound type to set.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = urlIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio84445.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
			return;
		}

		// An unknown type sets nothing but still clears the pending fields.
		switch (permissionType)
		{
			case REQUEST_RINGTONE:
				setAsRingtone(urlIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(urlIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(urlIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/** Starts the SetRingtoneService for the given track and ringtone type. */
	private void setAsRingtone(int index, int type)
	{
		// Checks, in order, that external storage is mounted, a playlist exists, the index gives
		// an item, the item is not a live stream, and a phone exists when the type is a ringtone;
		// the first failed check shows a long toast and returns. Passing all starts
		// SetRingtoneService with the item, the playlist folder and the type. For example, an
		// alarm request for a live stream toasts unable_to_set_live_stream with the alarm sound
		// name.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Shows a rationale whose OK opens the system write-settings screen with
	 * REQUEST_WRITE_SETTINGS. The pending type and track are kept so onActivityResult can retry
	 * checkPermissionAndSet when the user returns; Cancel or dismissing the dialog clears them.
	 */
	private void requestWriteSettings(int permissionType, int urlIndex)
	{
		pendingPermissionType = permissionType;
		pendingPermissionTrack = urlIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Try to enable modify settings for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI selects which app's entry the settings screen opens.
						intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings return is handled here: if access is now granted and a request
		// is pending, the storage check runs next, otherwise the pending request is dropped. The
		// base class still receives every result afterwards.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Repeat the request that brought us here.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					checkPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list row and playback state each time the activity leaves the foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or at 0 with no playlist.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intentPlay.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
					intentPlay.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

					startService(intentPlay);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it is on this playlist; otherwise
				// they move this playlist's current index and redraw the rows, so the next play
				// starts from there.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so the saved
				// preference decides the current state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode; with no playlist the cycle starts from OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/** Starts playing the given track of this playlist. */
	private void playTrack(int position)
	{
		// Marks the position as current, then sends the service a play intent with that index; the
		// adapter's item only confirms the position is valid. Nothing is sent while audioService
		// is null. If the service is not bound, the same intent is used to bind and
		// onServiceConnected redraws the UI; otherwise it redraws at once.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intentPlay.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
			startService(intentPlay);

			// Clearing the cached title view makes refreshPlaybackUi set the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intentPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasPhoneService())
				menu.add(MENU_GROUP_RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(MENU_GROUP_NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MENU_GROUP_ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group id picks the action and item id is the track index. -1 or an unknown group goes to
		// the base class, while handled groups return true even when their checks fail and nothing
		// happens.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_GROUP_TRACK_INFO:
					// Stores the item and shows the progress dialog; onPrepareDialog for that
					// dialog starts the actual fetch.
					if (playlist != null)
					{
						AudioItem trackInfoItem = playlist.getItem(index);
						if (trackInfoItem != null)
						{
							trackInfoItem.type.isLiveStream();

							pendingTrackInfoItem = trackInfoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_RINGTONE_TYPE:
					if (ringtoneAllowed)
					{
						// Write-settings access is checked first and storage permission second, so
						// missing write access detours through the system settings screen before
						// the storage check.
						if (canWriteSettings())
							checkPermissionAndSet(REQUEST_RINGTONE, index);
						else
							requestWriteSettings(REQUEST_RINGTONE, index);
					}
					break;
				case MENU_GROUP_NOTIFICATION_TYPE:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							checkPermissionAndSet(REQUEST_NOTIFICATION, index);
						else
							requestWriteSettings(REQUEST_NOTIFICATION, index);
					}
					break;
				case MENU_GROUP_ALARM_TYPE:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							checkPermissionAndSet(REQUEST_ALARM, index);
						else
							requestWriteSettings(REQUEST_ALARM, index);
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareAllowed)
					{
						// An existing item builds its own share text; a missing item or playlist
						// shows an error toast instead of sharing.
						String playingNowString = "";

						String listeningToString = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
								playingNowString = buildListeningText(audioItem);
							else
								listeningToString = getString(R.string.error_could_not_get_selected_item);
						}
						else
							listeningToString = getString(R.string.error_no_playlist);

						if (listeningToString != null)
							Toast.makeText(this, listeningToString, Toast.LENGTH_LONG).show();
						else
						{
							// An empty text falls back to the station's name inside the
							// listening_to string.
							if (playingNowString.length() == 0)
								playingNowString = getString(R.string.listening_to, StationNames.getName(this, stationId));

							Intent intentSend = new Intent(Intent.ACTION_SEND);
							intentSend.setType("text/plain");
							intentSend.putExtra(Intent.EXTRA_TEXT, playingNowString);
							startActivity(intentSend);
						}
					}
					break;
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_NOW:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Builds a play intent for this track and wraps it in a PendingIntent that the
				// cache service receives with the download. A second PendingIntent carries the
				// manager's load request for the saved playlist file.
				case MENU_GROUP_DOWNLOAD_NOW:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent takes its own request code from
							// RequestCodes.next.
							int requestCode = RequestCodes.next();

							Playlist rPlaylist = playlist;
							String title = audioItem.title;

							Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
							intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
							if (rPlaylist != null)
								intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", rPlaylist.id);

							// Info needed to load the playlist if it isn't loaded when the track is played.
							intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio84445_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								intent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);

							Intent loadIntent = Radio84445_PlaylistManager.newLoadIntent(this, "Radio84445_playlist.json");
							intent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoPlayIntent != null)
							{
								// The bound cache service is called directly; without it the same
								// download, with auto-play, is requested through an intent to
								// AudioCacheService.
								if (audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								else
								{
									// Download this file then start playing it.
									intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
									intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Queues the track for download without auto-play, again falling back to an intent
				// when the cache service is not bound.
				case MENU_GROUP_ADD_TO_DOWNLOADS:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.enqueueDownload(audioItem.uri);
							else
							{
								// Enqueue the file for download.
								Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Pause and stop act only when the service is on this playlist and this index is
				// its current track.
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlayingThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intentPause);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlayingThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intentStop);
						}
					}
					break;
				// Resets the track's stored progress to 0 in the cache service, and the playback
				// position too when it is the service's current track. When something was reset
				// and an adapter exists, the rows are redrawn and true is returned directly.
				case MENU_GROUP_DELETE:
					{
						boolean deselect = false;
						if (audioService != null && playlist != null)
						{
							boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (isPlayingThisTrack)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();

								if (audioCacheService != null)
									audioCacheService.setProgress2(playlist.getItemUri(index), 0);

								deselect = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getItemUri(index), 0);
								deselect = true;
							}

							if (deselect)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;
				// Deletes the cached file for the track, through the bound cache service or else
				// through a DELETE intent.
				case MENU_GROUP_REMOVE_FROM_DEVICE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.uri);
							else
							{
								// Delete the cached file.
								Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
								startService(intent);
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

	/**
	 * Dialog ids for the managed showDialog calls; GettingTrackInfo is also the bundle key under
	 * which a pending item survives recreation.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
	static final String DIALOG_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * pendingTrackInfoItem is the track whose info is being fetched, the trackInfo strings hold
	 * what the info dialog shows and are kept in the instance state, and trackInfoTask is the
	 * running fetch, cancelled by the progress dialog and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it and removes the dialog, so the next
				// showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				// The view is inflated once and kept in trackInfoView for onPrepareDialog; both
				// the OK button and cancelling clear showingTrackInfo so the dialog is not reshown
				// after a recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * With real info, the item title is followed by the stream's song title after a blank line,
	 * and the stream section lists online status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. With null or the object returned by TrackInfo2.empty(), the title is
	 * the item's alone and the stream section is empty, which hides it. Artist, album and year are
	 * always cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 newInfo)
	{
		if (newInfo != null && newInfo != TrackInfo2.empty())
		{
			String lineSep = System.getProperty("line.separator");

			trackInfoTitle = item.title;
			if (newInfo.getSongTitle().length() > 0)
				trackInfoTitle += lineSep + lineSep + newInfo.getSongTitle();

			// A status of 0 reads as offline and any other value as online.
			trackInfoShoutcast = getString(newInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, newInfo.currentListeners, newInfo.uniqueListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, newInfo.peakListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, newInfo.maxListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, newInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** HTML of the last stream whose track info could not be read. */
	volatile String lastBadHtml;

	/**
	 * True when the value is non-null and not equal to lastBadHtml. For a live stream,
	 * onPrepareDialog starts a remote fetch only when this is true and otherwise shows empty info
	 * at once.
	 */
	private boolean differsFromLastBad(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * A file counts as cached only when the cache service is bound, the value is non-empty and the
	 * path the service maps it to exists on disk; CacheSyncTask passes the cache item's file name
	 * here.
	 */
	private boolean isCachedFile(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private View trackInfoView;

	/**
	 * Runs on each showDialog. For the info dialog it fills the title, using track_has_no_title
	 * when empty, and shows or hides the artist, album, year, stream and description sections by
	 * whether their text is empty. For the progress dialog it starts the fetch that fits the
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null)
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));

			// Each section's heading, divider line and text are shown or hidden together, so an
			// empty field leaves no stray heading.
			boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (visible)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (visible)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			visible = trackInfoYear != null && trackInfoYear.length() > 0;
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (visible)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (visible)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (visible)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the saved scroll position is applied after the view has been
						// laid out with the new text.
						scrollView.post(new Runnable()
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
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A live stream is queried remotely unless it matches the last failure, an asset is
			// read through its asset file descriptor, and any other item goes to the stream task.
			// With no pending item, as after a recreation with nothing saved, the progress dialog
			// is simply removed.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (differsFromLastBad(item.uri))
					{
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(String html, TrackInfo2 newInfo)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Empty info from a remote fetch records the returned HTML in
								// lastBadHtml before the dialog is shown.
								if (newInfo == TrackInfo2.empty())
									lastBadHtml = html;

								showTrackInfo(item, newInfo);
							}
						};

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
						// Returning leaves the progress dialog up until the listener calls
						// showTrackInfo.
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrackInfoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(String badUri, TrackInfo2 newInfo)
					{
						showTrackInfo(item, newInfo);
					}
				};

				if (item.isAsset())
				{
					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					try
					{
						String path = item.uri;

						// Asset paths are relative to the playlist folder when one is set: folder
						// radio and URI a.mp3 open radio/a.mp3.
						String s = (playlist != null) ? playlist.folder : null;
						if (s != null && !"".equals(s))
							path = s + "/" + path;
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// A missing asset shows the info dialog with empty info, following the
						// same steps as showTrackInfo.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, TrackInfo2.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									differsFromLastBad(item.uri);
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets are read by the stream task from
				// their URI.
				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Loads the ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The refresh item stays only for expandable playlists; its reference is kept so
	 * startRefreshProgress can animate it, and a start requested before the menu existed runs now
	 * through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// If the menu has been recreated while an expand is in progress, start animation.
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Clean up. */
	@Override
	protected void onDestroy()
	{
		// Cancels a running track info fetch and drops the pending item and the service reference
		// before the base class tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/** Called when an options menu item is selected by the user. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Saves the list row before the playlist is rebuilt, so setupList can scroll back to
			// it.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String playingNowString = "";
				// Uses the service's now-playing text when it has a current track, ignoring the
				// no_track placeholder, and appends the URI of a remote item; otherwise builds the
				// text from this playlist's current item. A remote track with now-playing text
				// Song gives the listening_to text for Song, a space, then the URI. Any empty
				// result falls back to the station name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						playingNowString = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (playingNowString.length() > 0)
							playingNowString += " ";
						playingNowString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					playingNowString = buildListeningText(audioItem);
				}

				if (playingNowString.length() == 0)
					playingNowString = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intentSend = new Intent(Intent.ACTION_SEND);
				intentSend.setType("text/plain");
				intentSend.putExtra(Intent.EXTRA_TEXT, playingNowString);
				startActivity(intentSend);
				result = true;
				break;
			// result stays false for the shuffle items, so they are also passed to the base
			// handler.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items count as handled only with a playlist; otherwise they go to the base
			// handler.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				break;
		}

		if (!result)
		{
			// Check the superclass' menu handler
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return result;
	}

	/**
	 * The request codes double as permission types in checkPermissionAndSet and as
	 * onRequestPermissionsResult codes; REQUEST_WRITE_SETTINGS is only used as an activity result
	 * code.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids must all differ, because onContextItemSelected dispatches on the
	 * group while the item id carries the track index.
	 */
	private static final int MENU_GROUP_RINGTONE_TYPE = 1;
	private static final int MENU_GROUP_NOTIFICATION_TYPE = 2;
	private static final int MENU_GROUP_ALARM_TYPE = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_NOW = 11;
	private static final int MENU_GROUP_ADD_TO_DOWNLOADS = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_DELETE = 18;
	private static final int MENU_GROUP_REMOVE_FROM_DEVICE = 19;

	/** Maximum age of the saved playlist before it is expanded again. */
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * PREFS_NAME is the file used by getPrefs; PREF_KEY names are keys there or in the activity's
	 * own preferences, and SAVED_INSTANCE names are bundle keys shared by onSaveInstanceState and
	 * onCreate.
	 */
	private static final String PREFS_NAME = "com.norsatra.gambia.radio.AudioActivity";
	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
	private static final String PREF_KEY_LIST_INDEX = "listIndex";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String SAVED_INSTANCE_NEED_REFRESH_MENU_ITEM = "NeedRefreshAction";

	private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * Supplies the layout holding the controls stub, the recycler view and the ad container that
	 * onCreate looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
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
	 * Updates the controls from the audio service's broadcasts while registered between onStart
	 * and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore any broadcast that's not for the currently loaded playlist.
			if (!isPlayingThisPlaylist())
				return;

			// STATE_CHANGED maps the state to the controls: Stopped resets the time, shows play,
			// stops blinking and blanks the title unless it already reads no_track; Preparing
			// shows the now-playing text, the pause button and zero time; Playing redraws from the
			// service; Paused shows play and starts blinking. The rows are redrawn after every
			// state change.
			if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
				intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);
						stopBlink();

						// Reset progress
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						stopBlink();
						break;
					case Paused:
						updateControls(false);
						startBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// POSITION_CHANGED moves the seek bar, when one was found, and the time text to
				// the broadcast position, which is 0 if the extra is missing.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty now-playing text shows no_track; a non-empty one is blanked while the
				// service is stopped and the title does not already read no_track.
				String nowPlayingText = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do when the track changes.
			}
			else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it still reaches the
	 * saved state. The view is looked up lazily, and onStop and playTrack clear the cached
	 * reference.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The time view is looked up on first use and kept; the progress runnable and the blink both
	 * rely on it being set here.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/** Shows the pause button while this playlist is playing, else the play button. */
	private void updateControls(boolean playing)
	{
		// Both conditions are needed: a playing state reported while the service is on another
		// playlist still shows the play button.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The seek bar is looked up when the field is empty, as it is after onStop clears it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/** Starts the refresh item animation, or defers it until the menu is ready. */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			// The deferred flag is saved in the instance state, so a refresh started before a
			// recreation resumes animating when onCreateOptionsMenu runs.
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * True when the track arrays need expanding by the manager service; it decides whether the
	 * playlist is loaded, saved on stop and refreshed on restart.
	 */
	private volatile boolean playlistExpandable;

	private boolean cacheBound;
	/**
	 * Request to play track 0 once the service and the playlist exist; cleared after use.
	 */
	private boolean autoPlayFirst;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Index from the AutoPlayTrack extra; -1 when none was given or it has been handled.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync task, unbinds the service, unregisters the three receivers, removes pending
	 * progress ticks and stops the refresh animation. Clearing the cached title view and seek bar
	 * makes the next refresh look them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio84445_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/** Redraws the player controls if the service is playing this playlist. */
	private void refreshPlaybackUi()
	{
		// The title is set from the service only when the title view has not been looked up yet,
		// so an existing status text is not overwritten. It then shows the position, restarts the
		// one-second progress loop while playing, and updates the buttons.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentTime = audioService.getPosition();

				setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing the callback before posting keeps a single pending tick when
						// refreshes repeat.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
				setCurrentTime("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Also clears a deferred start, so a later menu creation does not animate a finished refresh.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/** Saves the current playlist to its file. */
	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter and the intent names
		// only the file; PLAYLIST_LOADED also calls this after installing a loaded playlist.
		Intent savePlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84445.PlaylistManager.action.SAVE", null,
				this, Radio84445_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84445_playlist.json");

		// The playlist is handed over through the manager rather than the intent.
		Radio84445_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/** Keeps the service's current track and state when it is given a new version of this playlist. */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Called with a newly loaded or expanded playlist, which callers have already assigned to
		// this activity's playlist. A service playlist that is not equal to it and not the same
		// playlist is left untouched; a null service playlist is simply replaced. Otherwise the
		// new list takes the service's playback state and, when not equal, its current track,
		// after which it replaces the service's playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureLoaded();
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;

					// The service's index is carried over, unless it is -1 or no longer points at
					// the service's current item; then the item is searched in the new list by
					// equality and then by URI. For example, a current item that moved from index
					// 4 to 6 ends up as index 6.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Shows a dialog containing a rationale before requesting a permission. */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by the button argument;
		// dismissing the dialog goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/** Brings the cache states of the playlist's tracks up to date. */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be set before execute; the task reads the activity's playlist and both services
		 * from its background thread.
		 */
		Radio84445 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean result = false;

			// With a service, each tracked item's cached flag is checked against the disk, queued
			// items are enqueued when auto-download is on, stale PLAYING or STREAMING states
			// become STOPPED, and the item the service is on gets STREAMING, PLAYING or PAUSED.
			// Without a service only the disk checks run. The result is true when a cache flag or
			// state was written; enqueuing a download does not count.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheFiles = CachePolicy.isEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); ++currentTrack)
					{
						AudioItem audioItem = activity.playlist.getItem(currentTrack);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean currentTrackIsPlaying = audioItem.isSameAs(currentTrackItem);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A cached flag is kept only if caching is enabled and the
									// file is on disk. A DOWNLOADED item without the flag gains it
									// when the file exists and returns to NONE when it does not.
									boolean fileExists = cacheFiles && activity.isCachedFile(cacheItem.fileName);
									if (!fileExists)
									{
										activity.audioCacheService.setCached(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheFiles && activity.isCachedFile(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}

								// The state was read before the updates above, so the queued and
								// stale-play checks use the item's state as it was at the start of
								// this pass.
								CacheItem.CacheState state = cacheItem.state;
								// Download queued tracks if enabled.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(audioItem.uri);
								}
								// Change playing or streaming state to stopped, if the track isn't playing.
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentTrackIsPlaying))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							if (playingThisPlaylist && currentTrackIsPlaying)
							{
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// Neither playing nor paused means stopped, which leaves the
									// cache state as the earlier checks set it.
									if (!activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(uri, playState);
								result = true;
							}
						}
					}
				}
				else
				{
					int trackCount = activity.playlist.size();
					for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); ++currentTrack)
					{
						AudioItem audioItem = activity.playlist.getItem(currentTrack);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = cacheFiles && activity.isCachedFile(cacheItem.fileName);
									if (fileExists)
										continue;
									activity.audioCacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean fileExists = cacheFiles && activity.isCachedFile(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn on the UI thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Installs the loaded playlist with repeat OFF and the saved shuffle mode, reconciles
			// it with the service, shows it and writes it back to the file. A null playlist from
			// the manager leaves the current one in place.
			if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, against the previous playlist; a service with no
				// playlist counts as on this one and is handed the new playlist outright.
				boolean serviceOnThisPlaylist = false;
				if (audioService != null)
				{
					Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
					serviceOnThisPlaylist = currentlyPlayingPlaylist == null
							|| currentlyPlayingPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio84445_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					setupList();

					savePlaylist();

					if (serviceOnThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist from the track resources.
				expandPlaylist();
			}
			else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load but without saving, since the expand request already asked the
				// manager to save, and the refresh animation is stopped.
				boolean serviceOnThisPlaylist = false;

				if (audioService != null)
				{
					Playlist playingPlaylist = audioService.getPlaylist();
					serviceOnThisPlaylist = playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio84445_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					setupList();

					if (serviceOnThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do after saving.
			}
			else if ("com.norsatra.gambia.radio.Radio84445.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expand error affects the UI, by stopping the refresh animation; save and
				// load errors are ignored.
				String s = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist this activity shows; null until built in onCreate or received from the manager,
	 * and replaced by the service's copy when both are the same playlist.
	 */
	private Playlist playlist;

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio84445_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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
}
