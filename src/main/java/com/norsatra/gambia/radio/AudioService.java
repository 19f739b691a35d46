/*
 * Drives one MediaPlayer at a time over a Playlist. play() releases any old player, points a new
 * one at an asset or URI and prepares it asynchronously, and onPrepared starts it. Every state
 * change goes through setState, which broadcasts STATE_CHANGED and either keeps a foreground
 * notification up or, on Stopped, drops it and stops the service. A PLAY naming a playlist not yet
 * held fires the caller's PendingIntent and waits, and the playlist managers answer through static
 * hooks that reach the service via instance.
 */
package com.norsatra.gambia.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the playlist that a station screen hands over with setPlaylist. Screens bind to it
 * (START or PLAY), send PLAY/PAUSE/STOP/NEXT/PREVIOUS with startService and follow it through local broadcasts.
 * While a track is loaded it is a started foreground service; on STOP it stops itself and ends once unbound.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.norsatra.gambia.radio.audio.action.";
	private static final String EXTRA = "com.norsatra.gambia.radio.extra.";
	private static final String BROADCAST = "com.norsatra.gambia.radio.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * A fixed id, so each startForeground replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static AudioService instance;

	/** Written by the screens (3 = a radio screen) and echoed in STATE_CHANGED. */
	public int playerType;

	/**
	 * Handed over by a screen; the service moves its current index as tracks change.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Starting as Stopped means a bind without PLAY puts nothing in the foreground.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;

	/** A PLAY for a playlist that is not here yet waits for onPlaylistLoaded while autoPlay is on. */
	private boolean autoPlay;
	/**
	 * Non-null only while a PLAY waits for its playlist. It is cleared when the playlist arrives,
	 * when autoPlay is turned off, or when the load intent cannot be sent.
	 */
	private String pendingPlaylistId;
	/**
	 * The track index the waiting PLAY asked for, used once the playlist arrives.
	 */
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set for the static hooks; onDestroy clears it only if no newer instance has replaced it.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind may change playerType; without the extra the previous value stays.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and goes straight to the stop check.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// Without TRACK_INDEX the playlist's current index is replayed, or 0 with no playlist.
			// Example: a current index of 3 gives play(3).
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY naming the playlist already held plays at once; only a different playlist, or
			// none held, makes it wait.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				waitForPlaylist(id, index, (PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// PAUSE in any other state, such as Preparing, is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				// If next leaves a negative index, playOrStop stops playback instead of playing.
				playOrStop(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playOrStop(playlist.getCurrentIndex());
			}
		}
		// A started service with nothing to play or wait for stops (and ends once unbound).
		if (state == PlaybackState.Stopped && pendingPlaylistId == null) stopSelf();
		// After the process is killed, the system does not recreate the service to redeliver a
		// command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (instance == this) instance = null;
		releasePlayer();
		super.onDestroy();
	}

	/** Hands the playlist over; playback starts only through PLAY. */
	public void setPlaylist(Playlist playlist) {
		// A track already loaded keeps playing; the new playlist is used from the next PLAY, NEXT,
		// PREVIOUS or completion.
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return player != null && currentItem != null;
	}

	/** The current track comes from the network (this service plays no cached copies). */
	public boolean isStreaming() {
		return hasCurrentTrack() && currentItem.isRemote();
	}

	/** Milliseconds into the current track, -1 when no track is ready. */
	public int getPosition() {
		// Playing and Paused are only ever set while a player exists, so player is non-null here.
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : null;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** Off drops a PLAY that waits for its playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		// Turning it on alone starts nothing; waitForPlaylist sets it together with the pending
		// id.
		if (!autoPlay) pendingPlaylistId = null;
	}

	public void resetPosition() {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// The state does not change, so a paused track stays paused at 0.
			player.seekTo(0);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// With no playlist the mode is dropped, not stored for later.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** A playlist manager has read a playlist from its file: it completes a PLAY that waits for it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// This is posted to the main thread, where onStartCommand also runs, so the pending fields
		// and the player are touched from one thread whatever thread the manager calls from.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Matching by id means a different playlist loading in the meantime does not start
				// playback.
				if (service != null && loaded != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded a playlist. The screen hands the expanded playlist over with setPlaylist
	 * when it gets PLAYLIST_EXPANDED, so the service keeps what it plays.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	private void waitForPlaylist(String id, int index, PendingIntent loadIntent) {
		setAutoPlay(true);
		pendingPlaylistId = id;
		pendingIndex = index;
		try {
			// When the send succeeds the method returns with the wait in place; a missing or
			// cancelled intent clears the wait and reports an error.
			if (loadIntent != null) {
				loadIntent.send();
				return;
			}
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		pendingPlaylistId = null;
		error();
	}

	private void playOrStop(int index) {
		// A negative index means the playlist chose no next track.
		if (index < 0) stop();
		else play(index);
	}

	private void play(int index) {
		// PLAY with no track chosen (-1) starts at the first track.
		if (index < 0) index = 0;
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			error();
			return;
		}
		// PLAY on the paused track resumes it.
		if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new index and item are set, so only one player
		// exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty or
				// null folder opens "a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
				// openFd throws for an asset stored compressed, which reaches the IOException
				// catch below; the descriptor is closed once the data source is set.
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
			// Preparing is broadcast and the notification posted before prepareAsync, so screens
			// can show progress while a stream buffers.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			error();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		// The start position is reported so screens can reset their seek display.
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}

	/** At the end of a track the playlist's repeat and shuffle choose the next one; none left stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		// playlist is non-null here, because a player only exists after play() found an item in
		// it.
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		playOrStop(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void error() {
		// Every failure reports the same resource message; no details are passed on.
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_player_error)));
		stop();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if (newState == PlaybackState.Stopped) {
			// The service leaves the foreground and stops; a screen still bound keeps it alive
			// until it unbinds.
			stopForeground(true);
			stopSelf();
		} else {
			// Called on every other change, this refreshes the notification's text and ongoing
			// flag under the same id.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Opens the screen that owns the playlist, telling it that it comes from the notification. */
	private Notification buildNotification() {
		Intent open = new Intent(this, MainActivity.class);
		// MainActivity is used when the playlist names no owner screen.
		if (playlist != null && playlist.ownerClassName != null) open.setClassName(this, playlist.ownerClassName);
		open.putExtra("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setContentIntent(contentIntent)
				.setOngoing(state != PlaybackState.Paused)
				.setShowWhen(false)
				.build();
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets the DEFAULT category, matching the cache services' broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
