/*
 * Shows a station's playlist in a RecyclerView, drives the shared AudioService through intents,
 * and opens track info dialogs. The playlist is built from resource arrays directly, or, when a
 * track is a playlist file, loaded or expanded by Radio199699_PlaylistManager, which is started
 * with intents and answers with local broadcasts while the Playlist object itself passes through
 * the manager's static holder. The service is bound in onStart() and unbound in onStop(); when it
 * already holds a playlist with the same id, the screen adopts that object so both share one
 * current index. The receivers turn service broadcasts into title, time, blink and button changes
 * only while this playlist is the one playing, and the list row and dialog state survive
 * recreation through preferences and the bundle.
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
 * Radio station list with player controls. Track info is looked up through AudioItemListener,
 * TrackInfoLoadedListener, TrackInfoRefreshTask and TrackInfoErrorTask, which fill the trackInfo* fields
 * that the track info dialog shows.
 */
public class Radio199699 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * The part before the slash names this class, so an expansion without an owner derives this
	 * class's full name from it; the whole key is also the default folder for asset paths.
	 */
	private static final String PLAYLIST_ID = "Radio199699/radio_playlist_432172_432666_199699";
	/**
	 * Passed to the manager with every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio199699_playlist.json";
	/**
	 * Manager actions are this prefix plus "action." and its broadcasts this prefix plus
	 * "broadcast."; the receiver filter in onStart() uses the same strings.
	 */
	private static final String MANAGER_PREFIX = "com.norsatra.gambia.radio.Radio199699.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.norsatra.gambia.radio.PlaylistManager.extra.";
	private static final String AUDIO_BROADCAST_PREFIX = "com.norsatra.gambia.radio.broadcast.";
	private static final String AUDIO_EXTRA_PREFIX = "com.norsatra.gambia.radio.extra.";
	/** A saved playlist older than 86,400,000 ms (24 hours) is expanded again. */
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/** The dialogs the track info helpers open and close by number. */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Used to determine whether the parent activity for this activity can be reached on this device using "Up" navigation. */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/** Toast used for brief user messages. */
	private Toast toast = null;

	/** Used as a flag in the blinking time text. */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Not cleared in onStop(), so after a restart the old reference serves until the new binding
	 * connects; only onDestroy() clears it.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * May be replaced by the service's own Playlist object, after which changes made here and in
	 * the service are shared.
	 */
	private Playlist playlist;
	/**
	 * True when any track type is PLAYLIST; it chooses between manager loading and building from
	 * resources, and decides whether refresh is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu() starts it later.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily by setTimeText(); until then the blink and progress steps change nothing.
	 */
	private TextView currentTimeView;
	/**
	 * A non-null value also means the title was written; updatePlaybackUi() rewrites the title
	 * only when this is null.
	 */
	private TextView trackTitleView;
	/**
	 * The last title text set, saved in the bundle and compared with the "no track" text when
	 * playback stops.
	 */
	private String statusText;

	// Track info. gettingTrackInfoItem and trackInfoTask are the lookup in flight; lastBadHtml is
	// the last stream whose status page could not be used; the trackInfo* fields are what the
	// dialog shows.
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

	/** Service connection for the AudioService. */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder gives the service instance itself, so its methods and fields are used
			// directly rather than through intents.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			// Update the UI if the service is already running.
			updatePlaybackUi();

			// A service found paused brings back the blinking time, as a Paused broadcast would.
			if (isPlayingThisPlaylist() && audioService.isPaused())
				startBlink();

			// A service already holding this playlist is followed, so both share one current index
			// and state. A service without a playlist is given this one, without starting it.
			if (playlist != null && audioService != null)
			{
				Playlist temp = audioService.getPlaylist();
				if (temp == null || temp.size() == 0)
				{
					// The service then holds this very object, so isPlayingThisPlaylist() is true
					// from here on.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(temp))
				{
					// Adopting the service's object means its current index replaces this
					// screen's, and the list is redrawn from it.
					playlist = temp;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					refreshPlaylistView();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		}
	};

	/** Controls the blinking time text. */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each 500 ms tick flips visibility, so the time is shown for half a second and hidden
			// for the next half.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Sets the progress text; re-posts itself every 1000 ms only while playing. */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// getPosition() gives -1 when there is no position, which is shown as "0:00".
				final int time = audioService.getPosition();
				setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
				// Once playback pauses or stops, the loop ends at its next run; updatePlaybackUi()
				// starts it again.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/** Makes the "listening to" text shared for a track. */
	private String describeItem(AudioItem item)
	{
		// Example: title "Song", artist "B", album "A", year "1999" gives "Song (B, A, 1999)", and a
		// remote track has its address appended.
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String details = "";
				for (String part : new String[] { item.artist, item.album, item.year })
				{
					if (part != null && part.length() > 0)
						details = details.length() > 0 ? details + ", " + part : part;
				}
				text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
				if (item.isRemote())
					text += " " + item.uri;
			}
			else if (item.uri != null)
				text = item.uri;
		}

		// A null item, or one with neither title nor uri, still yields the message, with empty
		// text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a missing
	 * playlist then triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(MANAGER_PREFIX + "action.LOAD", null,
				this, Radio199699_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// onCreate() passes 0 while a track info dialog is being restored, and onRestart() passes
		// the 24-hour limit.
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
		// The reply is seen only while the receivers registered in onStart() are in place.
		startService(loadIntent);
	}

	/** Saves the current playlist to its file, handed over through the manager's holder. */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent(MANAGER_PREFIX + "action.SAVE", null,
				this, Radio199699_PlaylistManager.class);
		savePlaylistIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// The holder is filled before startService(), so the manager finds this playlist when it
		// handles the intent.
		Radio199699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * The empty playlist is passed through the manager's static holder, and the track resources by
	 * id: the manager expands a playlist file into its streams and saves the result.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(MANAGER_PREFIX + "action.EXPAND", null,
				getApplicationContext(), Radio199699_PlaylistManager.class);

		// build() on an expander with no tracks returns it empty, neither failed nor cancelled,
		// carrying the id, folder, owner class and modes.
		Radio199699_PlaylistManager.setCurrentPlaylist(newExpander().build());

		expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio199699_track_files);
		expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio199699_track_titles);
		expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio199699_track_descriptions);
		expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio199699_track_types);
		expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, stops the
		// animation again.
		startRefreshProgress();
	}

	/** This station's playlist, without tracks yet: its id, and its modes repeat off and in order. */
	private Playlist.PlaylistExpander newExpander()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// Given here, so build() does not derive the owner from the id.
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	/**
	 * A live stream's status page (from AudioItemListener), or TrackInfo2.empty() when there
	 * is none to show. The dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Cleared before the post, so the progress dialog's cancel handler no longer finds a
		// lookup to cancel.
		resetTrackInfo();

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// The progress dialog is removed, not just dismissed, so it is created afresh for
				// the next lookup.
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// The empty info is compared by identity. A song title follows the item's title
				// after a blank line, for example "Station", an empty line, and "Song"; a non-zero
				// status counts as online.
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (info != null && info != TrackInfo2.empty())
				{
					String lineSep = System.getProperty("line.separator");
					// An empty song title leaves the item's title alone.
					if (info.getSongTitle().length() > 0)
						trackInfoTitle += lineSep + lineSep + info.getSongTitle();
					// Every status line except the bitrate ends with the platform line separator.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
					trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
					trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
					trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
					trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are blanked, so the dialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// The description is the item's own and shows whenever it is non-empty.
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				// showingTrackInfo must be set before showDialog(), because onPrepareDialog()
				// fills the views only while it is true.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** Clears the lookup in flight. */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** New info: the dialog opens scrolled to its top. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** onPrepareDialog() renders the info fields, so nothing is prepared beforehand. */
	void prepareTrackInfoDialog()
	{
	}

	/** A null uri never counts as different, so it never starts a remote fetch. */
	private boolean isNotLastBadUri(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/** The mode is set on both the activity's and the service's playlist, which can be different objects. */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist temp = audioService != null ? audioService.getPlaylist() : null;
		if (temp != null)
			temp.shuffleMode = mode;

		showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// The service is told through its setter, while this playlist's field is set directly;
		// when the two are one object, both changes land on it.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		showToast(text);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick messages replace each other instead of queuing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(text);
			toast.show();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts stay within this app; one manager instance serves both receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio199699_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		// With NO_ID, the inflated root keeps the id given in its own layout.
		stub.setInflatedId(View.NO_ID);
		// Inflating replaces the stub, so the control views can be found by id only after this.
		stub.inflate();

		// prev, next and the indicators call onClick() from the layout.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop })
			findViewById(id).setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size means adapter changes do not resize the RecyclerView itself.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Bundle keys here must match those written in onSaveInstanceState().
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means the "getting track info" dialog was open. The lookup is
			// then repeated when that dialog is prepared again.
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = gettingTrackInfoItem != null;

			// The six strings come back in the order they were saved: title, artist, album, year,
			// status text, description.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
		}

		playlistExpandable = Playlist.isExpandable(this, R.array.Radio199699_track_types, R.array.Radio199699_track_files);

		// After recreation, a load or expansion started earlier may still be running: no second
		// one is started, and its result still arrives through the PlaylistManagerReceiver.
		if (!Radio199699_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (playlistExpandable)
			{
				// A track info dialog being restored takes the saved playlist whatever its age.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE);
			}
			else
			{
				// Build the playlist from the track resources.
				playlist = newExpander().addTracks(this, R.array.Radio199699_track_files,
						R.array.Radio199699_track_titles, R.array.Radio199699_track_descriptions,
						R.array.Radio199699_track_types).build();

				refreshPlaylistView();
			}
		}
		// Restart the refresh progress (the animation stops when the activity is stopped).
		else if (Radio199699_PlaylistManager.isExpanding(this))
			startRefreshProgress();

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// The base passes -1 for both: the controls keep their background and take the toolbar
		// theme's text color.
		int textColor = 0xdfffffff;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// When the toolbar_theme attribute resolves, that theme's text color replaces the
		// fallback.
		if (themeResId != 0)
			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));

		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop })
			((ImageView)findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		((TextView)findViewById(R.id.track_title)).setTextColor(textColor);
		((TextView)findViewById(R.id.time_current)).setTextColor(textColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The audio service is bound and each receiver is registered here, and all are released
		// in onStop().
		Intent intentStart = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
		intentStart.putExtra(AUDIO_EXTRA_PREFIX + "PLAYER_TYPE", 3);
		// The connection arrives asynchronously; after a first start audioService is null until
		// onServiceConnected() runs, so the UI update below changes nothing.
		bindService(intentStart, playbackConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		// These action names must equal the service's broadcast actions, formed from
		// AUDIO_BROADCAST_PREFIX.
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
			filter.addAction(AUDIO_BROADCAST_PREFIX + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

		filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(MANAGER_PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

		// After a restart the old service reference is still held, so the controls redraw at once.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the activity, the manager's saved status decides what happens. EXPANDED
		// rebuilds from resources, and SAVED reloads the stored file.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			// Any other status leaves the current playlist as it is.
			PlaylistStatus status = Radio199699_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key is written only while a lookup is pending, so restoring reads null otherwise.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing.
		if (showingTrackInfo && trackInfoView != null)
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		// Must keep the order in which onCreate() reads the array by index.
		outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription });
		outState.putString("StatusText", statusText);
	}

	/** Sets up the list for the UI. */
	private void refreshPlaylistView()
	{
		// The adapter is created once and then only given the new playlist.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio199699));
		else
			((AudioListAdapter)playlistView.getAdapter()).setPlaylist(playlist);

		// Scrolls back to the row that savePlaybackState() kept.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	private void savePlaybackState()
	{
		// -1 means no row is fully visible, and 0 is stored instead.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
		e.putInt("listIndex", listIndex != -1 ? listIndex : 0);
		// commit() writes synchronously, so the row is stored before a refresh starts.
		e.commit();
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compared by id, so a reloaded copy of this station's playlist still counts; false while
		// unbound or before a playlist exists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlink()
	{
		// Make the text visible so it doesn't get stuck off.
		blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	private void startBlink()
	{
		// The first toggle comes 500 ms after this call.
		blinkTimer.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving the top visible row here lets refreshPlaylistView() scroll back to it later.
		savePlaybackState();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.play)
		{
			// Plays the playlist's current track, or its first.
			if (playlist != null)
				playTrack(Math.max(playlist.getCurrentIndex(), 0));
		}
		else if (id == R.id.pause || id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(),
						null, this, AudioService.class));
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// While another playlist (or none) is playing, prev and next only move this list's
			// selection.
			if (isPlayingThisPlaylist())
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
						null, this, AudioService.class));
			else if (playlist != null)
			{
				// With repeat off, next() from the last track leaves no current track, and play
				// then starts from the first.
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.next(Playlist.AdvanceReason.MANUAL);
				// The adapter is redrawn so the rows reflect the moved current index.
				playlistView.getAdapter().notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Without a playlist the toggle turns shuffle on, and setPlaylistMode() still updates
			// the service's playlist.
			if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Off, one track, all tracks, and off again.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			if (mode == Playlist.RepeatMode.OFF)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			else if (mode == Playlist.RepeatMode.ONE_TRACK)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			else
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; playTrack() also rejects out-of-range ones.
		if (position >= 0)
			playTrack(position);
	}

	/** Hands the playlist to the service and plays the track at position. */
	private void playTrack(int position)
	{
		// Without a bound service nothing happens, since the play intent needs its action name.
		if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
			return;

		// Choosing the track also resets the shuffle order, so it starts from this track.
		playlist.setCurrentIndex(position);
		// The service receives this very object, so its moves show up in this screen's list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		// The index travels in the intent as well as in the playlist's current index.
		intentPlay.putExtra(AUDIO_EXTRA_PREFIX + "TRACK_INDEX", position);
		intentPlay.putExtra(AUDIO_EXTRA_PREFIX + "PLAYER_TYPE", 3);
		startService(intentPlay);

		// Cleared so that updatePlaybackUi() writes the new track's title.
		trackTitleView = null;
		updatePlaybackUi();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id carries the action and the item id the list position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			menu.setHeaderTitle(playlist.getItem(position).title);
			// Group 6 is track info and group 4 is share, matched in onContextItemSelected().
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position; a position that is no longer valid gives null and
		// falls to the default handling.
		AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (audioItem == null)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 4:
				share(describeItem(audioItem));
				return true;
			case 6:
				// onPrepareDialog() starts the lookup for this item.
				gettingTrackInfoItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	private void share(String text)
	{
		// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, as the lookup reports no progress.
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the lookup, so its listener does not
				// open the info dialog later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only a lookup still in flight is cancelled; cancel(true) may also
						// interrupt its worker thread.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							resetTrackInfo();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			case DIALOG_TRACK_INFO:
				// The view is kept so onPrepareDialog() and onSaveInstanceState() can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								// Clearing the flag keeps onPrepareDialog() from refilling the
								// view, and the dialog is saved as closed.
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
			default:
				return super.onCreateDialog(id);
		}
	}

	/** Shows one section of the info dialog, or hides its heading, line and text when it is empty. */
	private void showSection(int headingId, int lineId, int textId, String text)
	{
		// Example: an empty trackInfoArtist hides the artist heading, line and text together; null
		// counts as empty.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The view must exist and showingTrackInfo must be true; a dialog prepared again after OK
		// or cancel is left as it was.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

			// The scroll offset is applied after layout: scrolling before the text is measured
			// would be clamped.
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable()
			{
				@Override
				public final void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item == null)
			{
				// Nothing to look up, such as after a cancel and recreation: the progress dialog
				// closes with a message.
				handler.post(new TrackInfoErrorTask(this));
			}
			else if (item.type.isLiveStream())
			{
				// A live stream whose status page was unusable last time is not fetched again,
				// and it shows the empty info at once.
				if (isNotLastBadUri(item.uri))
				{
					// The task is kept so cancelling the progress dialog or destroying the screen
					// can stop it; its result goes to the listener built around this screen and
					// item.
					trackInfoTask = new RemoteTrackInfoTask(new AudioItemListener(this, item));
					trackInfoTask.execute(item.uri);
				}
				else
					showTrackInfo(item, TrackInfo2.empty());
			}
			else if (item.isAsset())
			{
				// An asset path is relative to the playlist folder when the folder is set.
				String path = item.uri;
				if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
					path = playlist.folder + "/" + path;
				try
				{
					trackInfoTask = new MetadataTask(new TrackInfoLoadedListener(this, item));
					// openFd() may throw before the task exists; once started, the task closes the
					// descriptor itself.
					trackInfoTask.execute(getAssets().openFd(path));
				}
				catch (IOException e)
				{
					// If the asset cannot be opened, the dialog still appears with the item's own
					// title and description.
					e.printStackTrace();
					handler.post(new TrackInfoRefreshTask(this, item));
				}
			}
			else
			{
				// Items that are neither live streams nor assets have their uri read by
				// StreamTrackInfoTask.
				trackInfoTask = new StreamTrackInfoTask(new TrackInfoLoadedListener(this, item));
				trackInfoTask.execute(item.uri);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item = menu.findItem(R.id.share);
		// The share action always shows in the toolbar with its icon.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_share_black_24dp);

		// The refresh item is offered only for an expandable playlist. If the menu is recreated
		// while an expansion is in progress, its animation starts.
		if (playlistExpandable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			// Removing the item also keeps refreshMenuItem null, so the refresh progress calls
			// skip it.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Clean up. */
	@Override
	protected void onDestroy()
	{
		// The running lookup is cancelled so its listener does not show dialogs on a destroyed
		// activity.
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);
		// Later null checks then skip every service call.
		audioService = null;

		super.onDestroy();
	}

	/** Called when an options menu item is selected by the user. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The visible row is stored first, so the redrawn list returns to it when the
				// expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				// This screen always answers with the "no current track" message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.repeat_mode_off:
				// A null text makes showToast() show nothing.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return true;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				return true;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
				return true;
			case R.id.share:
			{
				// The service's now-playing text (and a remote track's address), else the
				// playlist's current track, else the station name.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The "no track" placeholder is not shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
						text = (text.length() > 0 ? text + " " : text) + current.uri;
				}
				else if (playlist != null && playlist.getCurrentItem() != null)
					text = describeItem(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, StationNames.getDefaultIndex(this)));
				share(text);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore any broadcast that's not for the currently loaded playlist.
			String action = intent.getAction();
			// Broadcasts also stop reaching here once onStop() unregisters this receiver, and they
			// are dropped while unbound, since isPlayingThisPlaylist() needs the service.
			if (!isPlayingThisPlaylist())
				return;

			if ((AUDIO_BROADCAST_PREFIX + "STATE_CHANGED").equals(action))
			{
				// The STATE extra must hold a PlaybackState constant name; any other value throws.
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AUDIO_EXTRA_PREFIX + "STATE")))
				{
					case Stopped:
						setTimeText("0:00");
						updatePlayControls(false);
						// stopBlink() also leaves the time visible, whatever phase the blink was
						// in.
						stopBlink();
						// The title is cleared when playback stops, unless it already shows the
						// "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						// While preparing, the pause button shows and the time reads "0:00".
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlink();
						setTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi() restarts the one-second progress loop and, when no
						// title view is cached, rewrites the title.
						updatePlaybackUi();
						updatePlayControls(true);
						stopBlink();
						break;
					case Paused:
						updatePlayControls(false);
						// The progress loop ends by itself because the service no longer reports
						// playing.
						startBlink();
						break;
				}

				// The rows follow the service's current track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ((AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED").equals(action))
				setTimeText(TimeFormatter.format(intent.getIntExtra(AUDIO_EXTRA_PREFIX + "SEEK_POSITION", 0)));
			else if ((AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action))
			{
				String nowPlayingText = intent.getStringExtra(AUDIO_EXTRA_PREFIX + "NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			}
			else if ((AUDIO_BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String errorMessage = intent.getStringExtra(AUDIO_EXTRA_PREFIX + "ERROR_MESSAGE");
				// A broadcast without ERROR_MESSAGE leaves the title unchanged.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Both broadcasts deliver the playlist through the manager's static holder, not
				// the intent; a null holder changes nothing.
				Playlist loaded = Radio199699_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// A new list starts with repeat off and keeps the current order.
					loaded.repeatMode = Playlist.RepeatMode.OFF;
					loaded.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
					playlist = loaded;
					// The service's track and state are carried over before the list draws it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updatePlaybackUi();
				}
				if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
					stopRefreshProgress();
			}
			else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// No saved playlist (or a stale one): it is built again from the resources.
				expandPlaylist();
			}
			else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action))
			{
				String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
				// The STATUS extra must be a PlaylistStatus name; other error statuses leave the
				// animation running.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
					stopRefreshProgress();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept so that the title survives recreation through onSaveInstanceState().
		statusText = text;

		// The view is looked up once and cached until playTrack() or onStop() clears it.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		// Cached after the first lookup; unlike the title view, it stays set across stops.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/** Shows the pause button while this playlist is playing, else the play button. */
	private void updatePlayControls(boolean playing)
	{
		// Play and pause swap, so only one of them is visible at a time.
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/** Starts the refresh item animation, or defers it until the menu is ready. */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		// Example: during onCreate() the menu is not built, so refreshMenuItem is null and the
		// flag is set; onCreateOptionsMenu() then calls this again with the item, which expands it
		// and clears the flag.
		progressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// The flag is cleared too, so a menu rebuilt later does not restart a finished animation.
		progressWhenReady = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving or expanding.
		if (playlistExpandable && playlist != null && !Radio199699_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Unbinding here and binding in onStart() keep one binding per visible period.
		unbindService(playbackConnection);

		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		// Both receivers are unregistered, so broadcasts sent while stopped are lost; onRestart()
		// reads the manager's saved status to catch up.
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

		// Cached views are dropped so they are looked up again after the activity comes back.
		blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		trackTitleView = null;
		stopRefreshProgress();
	}

	/** Redraws the player controls if the service is playing this playlist. */
	private void updatePlaybackUi()
	{
		if (isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is written only when no title view is cached. playTrack() and onStop()
				// clear the cache to force a rewrite.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// The one-second progress loop starts again from now.
				if (currentTimeView != null)
					currentTimeView.removeCallbacks(progressRunnable);
				// run() writes the position at once and schedules the next run if playing.
				progressRunnable.run();
			}
			else
				setTimeText("0:00");

			// The buttons follow isPlaying(), so a paused service shows the play button.
			updatePlayControls(audioService.isPlaying());
		}
	}

	/** Keeps the service's current track and state when it is given a new version of this playlist. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist, it is left alone. If it holds none, the new
		// one is given to it as is.
		if (audioService != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				if (!current.isSamePlaylist(newPlaylist))
					return;

				AudioItem currentItem = audioService.getCurrentItem();
				// Example: the service plays uri X, which sits at index 4 of the new list, so
				// index 4 becomes current; if X is missing, the list keeps its own index.
				int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
				// setCurrentIndex() also drops any shuffle order, which then restarts from the
				// matched track.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
				// The playback state is copied so the list shows playing, paused or stopped
				// correctly for the new copy.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service then holds the new object, so this screen and the service share it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio199699_activity_title);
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
		// The candidate parents for Up navigation come from this resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
