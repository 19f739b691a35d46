/*
 * Shows one radio station's track list and drives playback through a bound audio service, with
 * helper services for playlist loading, caching and setting ringtones. onStart binds the audio
 * service and registers local broadcast receivers, and onStop saves the list, unbinds and
 * unregisters them, so every UI update from a receiver happens between those two calls. The
 * playlist is either built directly from resource arrays or loaded and expanded by a
 * playlist-manager service. The manager's broadcasts replace the `playlist` field and pass it to
 * the audio service. Buttons, list taps, context menus and the options menu become intents for
 * those services, while receiver callbacks keep the title, time, seek bar and play/pause controls
 * in step with the service. A track-info path fetches tags or stream statistics in a task and
 * shows them in a dialog whose contents are carried across recreation through the saved instance
 * state.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.norsatra.gambia.radio.AudioService.PlaybackState;
import com.norsatra.gambia.radio.CacheItem.CacheState;
import com.norsatra.gambia.radio.Playlist.AdvanceReason;
import com.norsatra.gambia.radio.Playlist.PlaylistExpander;
import com.norsatra.gambia.radio.Playlist.PlaylistSource;
import com.norsatra.gambia.radio.Playlist.RepeatMode;
import com.norsatra.gambia.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control views and the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes `this` three times when it builds
 * the AudioListAdapter.
 */
public class Radio84427 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * Brings the cache service's per-item state into line with the files on disk and with the
	 * audio service's current track, off the UI thread, then reports through a Boolean whether any
	 * row needs redrawing. `activity` must be set before execute, because doInBackground
	 * dereferences it on its first statement.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio84427 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			final Playlist playlist = activity.playlist;
			boolean somethingChanged = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// When caching is disabled, cachingAllowed is false, so every cached or downloaded
				// item below counts as having no local file and is demoted, whether or not the
				// file is still there.
				final boolean cachingAllowed = CachePolicy.isEnabled();
				final boolean rebuild = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The current item is taken from the service only when the service holds this
					// same playlist. Otherwise an empty item stands in, and the current-track
					// branch further down is also gated on servicePlaylistIsLoaded.
					final boolean servicePlaylistIsLoaded = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					final AudioItem audioItem = servicePlaylistIsLoaded ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// Sync the status of the whole list
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						// The loop re-checks isCancelled on every item, so cancel(true) from
						// onStop ends a long pass early instead of finishing the whole list.
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String key = item.uri;
							final boolean isThisTrack = item.isSameAs(audioItem);

							// Only URIs the cache service tracks get their cache state reconciled.
							// An untracked item can still receive a playing or paused status in
							// the current-track block below.
							if (activity.audioCacheService.isTracked(key))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								// If it's been cached, does the local file still exist?
								if (cacheItem.cached)
								{
									// The file check short-circuits. With caching off, or with a
									// null or empty file name, localFileExists is false and the
									// cached flag is cleared.
									final boolean localFileExists = cachingAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (!localFileExists)
									{
										activity.audioCacheService.setCached(key, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// DOWNLOADED without the cached flag is an in-between state.
									// It becomes cached if the file is present and falls back to
									// NONE if it is not, and both outcomes count as a change.
									final boolean localFileExists = cachingAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (localFileExists)
									{
										activity.audioCacheService.setCached(key, true);
									}
									else
									{
										// The file doesn't exist (or caching was turned off), but the status
										// is "downloaded" rather than "cached". Reset it back to nothing.
										activity.audioCacheService.setStatus(key, CacheState.NONE);
									}

									somethingChanged = true;
								}

								// If it's queued, re-enqueue it
								final CacheState cacheState = cacheItem.state;

								// Re-enqueueing happens only when auto-download is on. Live
								// streams and items that are not downloadable stay queued without
								// being re-submitted.
								if (rebuild && cacheState == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING)
								{
									// For example, item 4 still marked STREAMING while the service
									// plays item 7, or while it plays another playlist altogether,
									// is reset to STOPPED.
									if (!servicePlaylistIsLoaded || !isThisTrack)
									{
										// An item marked "playing" or "streaming" that isn't the
										// service's current track gets stopped.
										activity.audioCacheService.setStatus(key, CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}

							// Set the status of the currently-playing track
							if (servicePlaylistIsLoaded && isThisTrack)
							{
								// Only the service's current track reaches this point. A stopped
								// track hits the `continue`, so its status is left unchanged and
								// it does not mark the list as changed.
								if (activity.audioService.isPlaying())
								{
									// Set the status to playing/streaming
									activity.audioCacheService.setStatus
									(
										key,
										activity.audioService.isStreaming() ?
												CacheState.STREAMING : CacheState.PLAYING
									);
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(key, CacheState.PAUSED);
								}
								else
								{
									continue;
								}

								somethingChanged = true;
							}
						}
					}

				}
				else
				{
					// The audio service is not available; just refresh the cache
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						// Without the audio service, only the file-existence checks run. Playing,
						// streaming and queued states are left exactly as the cache service holds
						// them.
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String key = item.uri;

							if (activity.audioCacheService.isTracked(key))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								// If it's been cached, does the local file still exist?
								if (cacheItem.cached)
								{
									final boolean localFileExists = cachingAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (!localFileExists)
									{
										activity.audioCacheService.setCached(key, false);
									}
									else
									{
										// A cached item whose file still exists needs no update
										// and is skipped without setting somethingChanged.
										continue; // All is well
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									final boolean localFileExists = cachingAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (localFileExists)
									{
										activity.audioCacheService.setCached(key, true);
									}
									else
									{
										// The file doesn't exist (or caching was turned off), but the status
										// is "downloaded" rather than "cached". Reset it back to nothing.
										activity.audioCacheService.setStatus(key, CacheState.NONE);
									}
								}
								else
								{
									// Items in any other state are skipped here, because without
									// the audio service there is no current track to compare them
									// against.
									continue;
								}

								somethingChanged = true;
							}
						}
					}
				}
			}

			// The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// onPostExecute runs on the UI thread, so it can notify the adapter directly. A
			// cancelled task leaves the list untouched even if items changed before it was
			// cancelled.
			final Boolean somethingChanged = (Boolean)result;

			if (!isCancelled())
			{
				if (somethingChanged)
				{
					if (activity.playlistView != null)
					{
						final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Replaces the activity's playlist when the playlist-manager service reports a loaded or
	 * expanded list, starts an expansion when no saved list could be loaded, and ends the refresh
	 * progress once expansion succeeds or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before `playlist` is replaced, so it compares the service
				// against the old list. It is also true when the service has no playlist at all,
				// so a service with an empty slot adopts the newly loaded list.
				final boolean servicePlaylistIsLoaded =
						audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is always reset to OFF for a freshly loaded list. Shuffle is read before
				// the field is reassigned, so it carries over from the old playlist, or from the
				// service or the SEQUENTIAL default when there is no old playlist.
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaybackShuffleMode();
				final Playlist newPlaylist = Radio84427_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after the field has been reassigned, so its
					// isEqualTo check compares the service's list with the new one and, when they
					// differ, moves the service's current index over.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The LOADED path writes the list back with its new modes applied. The
					// EXPANDED path below does not, because expandPlaylist already asks the
					// manager to save after expanding.
					savePlaylist();

					if (servicePlaylistIsLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// After a reload, a paused session on this list resumes the blinking time
					// display, just as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or outdated saved list falls back to rebuilding from the resource
				// arrays, which ends in a PLAYLIST_EXPANDED or ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The handling matches LOADED, except that no save is issued and no blink is
				// started. The refresh progress is stopped even when the manager returned no
				// playlist.
				final boolean servicePlaylistIsLoaded =
						audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaybackShuffleMode();
				final Playlist newPlaylist = Radio84427_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (servicePlaylistIsLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Cancel the progress UI
				stopRefreshProgress();
			}
			else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Enum.valueOf throws IllegalArgumentException for a status name that
				// PlaylistStatus does not define. Only ERROR_EXPANDING has a visible effect, and
				// that is to end the progress indicator.
				final String statusName = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Cancel the progress UI
						stopRefreshProgress();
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
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the audio service's broadcasts to the controls, title, time and seek bar. Broadcasts
	 * are ignored unless the service is playing this activity's playlist, so events from another
	 * list's session do not disturb this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Only events for this activity's playlist are handled
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action))
			{
				// The playback state changed
				final String stateName = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
				intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a null or unknown state name, so the service must always
				// send STATE with a PlaybackState name.
				switch (PlaybackState.valueOf(stateName))
				{
				// A new track is starting. The pause control is shown, any paused blinking is
				// stopped with the time made visible, and both the seek bar and the time restart
				// at zero.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayControls(true);

					if (blinkTimer != null)
					{
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so the Stopped case looks the view up again before
					// resetting it.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayControls(false); // Not playing

					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked when playback stops, unless it already shows the
					// no-track text.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// updatePlaybackUi also schedules progressRunnable, so time updates resume after a
				// pause.
				case Playing:
					updatePlaybackUi();
					updatePlayControls(true); // Playing now

					if (blinkTimer != null)
					{
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Pausing starts the blink, which toggles the time view's visibility until a later
				// state stops it.
				case Paused:
					updatePlayControls(false); // Not playing (paused)

					if (blinkTimer != null)
					{
						blinkTimer.start();
					}

					break;
				default:
					break;
				}

				// Update the playlist view
				final RecyclerView.Adapter adapter = playlistView.getAdapter();

				// Every state change redraws the rows so per-item indicators follow the service.
				// playlistView is read without a null check because onCreate assigns it before
				// onStart registers this receiver.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The playback position changed
				if (seekBar != null)
				{
					// The same position value drives both the seek bar and the formatted time
					// text. Without a seek bar, only the text is updated.
					final int position =
					(
						intent.getIntExtra
						(
							"com.norsatra.gambia.radio.extra.SEEK_POSITION",
							0
						)
					);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position =
					(
						intent.getIntExtra
						(
							"com.norsatra.gambia.radio.extra.SEEK_POSITION",
							0
						)
					);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The "now playing" text changed
				String status = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");

				// A null or empty text is shown as the no-track string. A non-empty text arriving
				// while the service is stopped is blanked instead, unless the title already reads
				// no-track, so a stopped player does not display a stale track name.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getState() == PlaybackState.Stopped &&
						 statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					status = "";
				}

				setTrackTitle(status);
			}
			else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action))
			{
				final String errorMessage =
				(
					intent.getStringExtra
					(
						"com.norsatra.gambia.radio.extra.ERROR_MESSAGE"
					)
				);

				// Errors are shown in the title area only when the broadcast carries a message.
				// Without one, the current title stays.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}

			}

		}
	}

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one reachability checker, which
	 * isParentReachable queries with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Obtained in onCreate. All three receivers go through this local manager, so they only hear
	 * broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Listeners playlistLoader;

	/**
	 * Cancelled with interruption and cleared in onStop, so a sync pass does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The inflated content of the track-info dialog (id 2). onSaveInstanceState reads its scroll
	 * view's position, and onPrepareDialog fills it.
	 */
	private View trackInfoView;
	/**
	 * These fields are exactly what the track-info dialog displays. Each one is written to the
	 * instance state and read back in onCreate, so a recreated activity can show the same dialog
	 * without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a fetch for this item is running behind the progress dialog (id 3). It is
	 * saved as a Parcelable, so onCreate treats its presence as track info still pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because task callbacks and the UI thread both touch the track-info state. A live
	 * stream whose URI equals this value skips the remote fetch and shows empty statistics at
	 * once.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be open. OK and cancel clear it,
	 * onSaveInstanceState persists it, and onCreate uses it to choose a zero maximum age for the
	 * saved list.
	 */
	boolean showingTrackInfo;

	/**
	 * True when Playlist.isExpandable accepts the track arrays. It gates saving in onStop,
	 * re-loading in onRestart and keeping the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the list and the service are ready. onCreate
	 * sets it false and each consumer resets it after use.
	 */
	private boolean playFirstOnReady;
	/**
	 * Set just before the activity is torn down for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	private int toolbarColor;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Records that refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu starts it once the refresh item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists and restored from the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * The control views are looked up lazily with findViewById and cached here. onStop nulls
	 * seekBar and trackTitleView so that they are found again after a restart.
	 */
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private Playlist playlist;
	/**
	 * Stays -1 until onCreate asks StationNames for the default index. The station name is the
	 * share text used when nothing more specific is available.
	 */
	int stationId = -1;

	/**
	 * Carry a pending sound request across the rationale dialog, the system permission prompt and
	 * the write-settings screen, each of which answers asynchronously. -1 means no request is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Both colors are replaced by applyToolbarColors, which onCreate calls before any control is
	 * drawn.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Flipped on each blink run, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
	 * the receivers' no-track comparisons and the saved instance state still see it.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * serviceBinding is set before bindService and serviceBound when the connection arrives.
	 * onStart binds only when both are false, which keeps one start cycle from binding twice, and
	 * onStop clears both.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. refreshPlaylistView or
	 * onServiceConnected consumes it at most once, whichever gets both the list and the service
	 * first, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A single Toast is reused so that a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Gate the context-menu entries for ringtone, notification, alarm and share. shareMenuVisible
	 * decides whether the share options item stays in the toolbar.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the time view's visibility. Paused starts the controller, and
			// Preparing, Playing and Stopped stop it and force the view visible again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility
				(
					blinkVisible ?
						View.VISIBLE : View.INVISIBLE
				);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// =====================================================
	// Implementation of abstract methods from the base class
	// =====================================================

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio84427_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// =====================================================
	// =====================================================

	private static String getAnalyticsEventName()
	{
		// Always returns "radio_event": the lower-cased type name followed by the suffix.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Precedence is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
	 * Because the local starts as null, the lookup always runs.
	 */
	private ShuffleMode getPlaybackShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to both the local list and the service's list, which may be the same
	 * object, then persists its name under PLAYLIST_MODE. commit writes synchronously, so the
	 * value is on disk before the toast appears.
	 */
	private void setPlaylistMode(final ShuffleMode shuffleMode, final String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist servicePlaylist =
		(
			(audioService != null) ?
				audioService.getPlaylist() : null
		);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences settings = getSettingsPrefs();

		if (settings != null)
		{
			final SharedPreferences.Editor prefsEditor = settings.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString
				(
					"PLAYLIST_MODE",
					shuffleMode.name()
				);

				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Gives the service the new list while keeping the track the service is on. Example: the
	 * service's list has index 3 pointing at item X, and X sits at index 5 in the new list, so the
	 * new list's current index becomes 5 before it is handed over.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					// When the service's list is neither equal to nor the same playlist as the new
					// one, the service keeps its own list and nothing is changed.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// If the service's index is unset, or no longer points at the service's
					// current item, the item is searched for in the new list, first by identity
					// and then by URI. An index that is still -1 leaves the new list's current
					// index as it was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();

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

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state, so savePlaybackState and
				// the rows reflect what the service is actually doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// This also runs when the service had no playlist, so a service that has just been
			// bound receives this list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the
	 * activity-private preferences used for scroll position and track.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences
		(
			"com.norsatra.gambia.radio.AudioActivity",
			0
		);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity-private
	 * preferences, along with the playlist's state name and current index. refreshPlaylistView
	 * reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState()
	{

		if (layoutManager != null)
		{
			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final SharedPreferences playbackState = getPreferences(Context.MODE_PRIVATE);

			if (playbackState != null)
			{
				final SharedPreferences.Editor editor = playbackState.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex != -1 ? listIndex : 0);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Returns false when there is no cache service or the name is null or empty. Only then does it
	 * ask the cache service for the full path and check the file system.
	 */
	private boolean cachedFileExists(final String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True only for a non-null URI that differs from the stored lastBadHtml. A null URI counts as
	 * bad.
	 */
	private boolean isNotLastBadUri(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", album empty, year
	 * "1999" gives "Song (A, 1999)". A remote item then gets " " and its URI appended, and an
	 * untitled item falls back to its URI, or to an empty string.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					final StringBuilder builder = new StringBuilder(title);
					builder.append(" (");

					if (hasArtist)
					{
						builder.append(artist);

						if (hasAlbum)
						{
							builder.append(", ").append(album);
						}

						if (hasYear)
						{
							builder.append(", ").append(year);
						}
					}
					else if (hasAlbum)
					{
						builder.append(album);

						if (hasYear)
						{
							builder.append(", ").append(year);
						}
					}
					else if (hasYear)
					{
						builder.append(year);
					}

					title = builder.append(")").toString();
				}

				// When a title exists, the space before the URI is added only for a non-empty
				// title, which the outer check already guarantees.
				text = audioItem.isRemote() ?
						(title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				final String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Turns fetched stream statistics into the dialog fields. The detail text lists the online or
	 * offline status, current and unique listeners, peak listeners, maximum listeners and bitrate,
	 * one per line. Artist, album and year are always cleared because this path has none.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		String details;

		// The check against TrackInfo2.empty() compares references, so only that exact shared
		// instance counts as "no metadata" and falls through to title and description alone.
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			final String lineSeparator = System.getProperty("line.separator");

			// When the stream reports a song title, it follows the item title after a blank line.
			// Example: "Station\n\nArtist - Song".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			details = new StringBuilder()
					.append(getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			details = "";
		}

		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from task callbacks. The task and item are cleared at once, and the dialog work is
	 * posted to the main-thread handler, where the progress dialog is removed, the fields are
	 * filled and the info dialog is shown scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the `which` value. Back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Records the request first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingPermissionTrack. With permission already
	 * granted, type 1 maps to sound type 1, type 2 to 2 and type 3 to 4, and the pending values
	 * are cleared.
	 */
	private void checkStoragePermissionAndSet(final int type, final int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When the platform asks for a rationale, the dialog comes first, and the system
			// prompt is requested only from its -1 button. Any other answer or a cancel drops the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
							case -2:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
							case -1:
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult can use the same 1, 2, 3 mapping.
								ActivityCompat.requestPermissions
								(
									Radio84427.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingPermissionType
								);
								return;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
				return;
			}

			// Without a rationale, the system prompt is requested directly, with the type as its
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type)
		{
		case 1:
			setSound(track, 1);
			break;
		case 2:
			setSound(track, 2);
			break;
		case 3:
			setSound(track, 4);
			break;
		default:
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Explains why system settings access is needed, then opens the system screen for this app's
	 * package with request code 50. onActivityResult resumes with the storage permission step if
	 * access was granted.
	 */
	private void requestWriteSettings(final int type, final int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
					case -2:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
					case -1:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void setSound(final int track, final int soundType)
	{
		// The checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and telephony for ringtones (sound type 1). Each failure ends in a long toast
		// naming the reason, and success hands the item, folder and type to SetRingtoneService.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps 1 to ringtone, 2 to notification and 4 to alarm. Any other value, including 3, throws
	 * IllegalArgumentException, so callers must pass the already mapped sound type, never the menu
	 * type.
	 */
	private String getSoundTypeName(final int soundType)
	{
		int nameId;

		if (soundType != 4)
		{
			switch (soundType)
			{
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created with empty text once and then retargeted with setText, so rapid
			// changes of mode reuse the message on screen.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no explicit color was given, so the toolbar theme's text color is used. If no
		// toolbar theme is set, textColor keeps its previous value.
		if (color == -1)
		{
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		// The accent color falls back to the text color and is replaced by the theme's accent only
		// when a toolbar theme exists.
		accentColor = textColor;

		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the text
		// color. The title and time text get the same color.
		final ImageView playView = (ImageView)findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}

		final TextView timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null)
		{
			timeView.setTextColor(textColor);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);

		if (stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayControls(final boolean playing)
	{
		// The pause control appears only when playback is active on this activity's playlist. Play
		// and pause are always set to opposite visibility.
		final boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text)
	{
		// statusText is updated even when the view cannot be found, so the saved state keeps the
		// latest text.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			// The local list's current index moves even when nothing is played afterwards, for
			// example while the service is not yet bound.
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();

		// Playback starts only when the adapter has an item at this index and the service is
		// bound. The service gets this list, with auto-play disabled, before the play intent with
		// TRACK_INDEX is sent.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the cached title view forces updatePlaybackUi to fetch the service's
			// now-playing text again.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent and the
			// method returns. onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created on the first call and reused afterwards, only switching lists, so
		// the view's scroll and recycling survive reloads.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84427));
		}
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved first-visible row is restored on every refresh, including after a reload from
		// the playlist manager.
		final SharedPreferences playbackState = getPreferences(Context.MODE_PRIVATE);

		if (playbackState != null)
		{
			final int listIndex = playbackState.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this reads: stopped, or paused on a different list.
				// Example: paused on this same list, so the auto-play track is not started and the
				// paused session is kept.
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}

				// The launch request is consumed whether or not it played, so it fires at most
				// once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstOnReady)
				{
					return;
				}

				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}

			playFirstOnReady = false;
		}
	}

	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent
		(
			"com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio84427_PlaylistManager.class
		);

		// A playlist carrying the path, modes and owner class is put in the manager's static slot
		// before the service starts, because the manager reads that slot. The intent supplies the
		// resource arrays for files, titles, descriptions and types.
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio84427/radio_playlist_432172_432666_84427";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio84427_PlaylistManager.setLoadedPlaylist(expander.build());

		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio84427_track_files);
		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio84427_track_titles);
		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio84427_track_descriptions);
		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio84427_track_types);
		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84427_playlist.json");
		// Saving after expansion means the next start can load the JSON file instead of expanding
		// again.
		serviceIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or until
		// onStop.
		startRefreshProgress();
	}

	private boolean canWriteSettings()
	{
		// From API 23, writing system sound settings needs the special write-settings grant.
		// Earlier versions report it as always available.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		// A missing telephony manager counts as having telephony. Only a manager reporting phone
		// type 0 returns false, and that blocks ringtone entries.
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void startRefreshProgress()
	{
		boolean pending;

		// The refresh item exists only after onCreateOptionsMenu, so an early request is recorded
		// and replayed there.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Started once the menu item exists
			pending = true;
		}

		progressWhenReady = pending;
	}

	/**
	 * Collapses the refresh action view, if there is one, and always clears the pending flag, so a
	 * later menu creation does not start progress again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Both the time and the controls are updated only when the service plays this list.
			// Without a current track, the time resets to "0:00".
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					// The title is fetched only when the cached view is null, which playTrack and
					// onStop arrange by nulling it.
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				// A position of -1 means unknown and is shown as "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing the callback before posting keeps a single pending progress
					// runnable, so repeated calls do not make the time update tick faster.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	// =====================================================
	// =====================================================

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Runs the base setup, prepares the broadcast manager, inflates and wires the controls and
		// the list, restores the saved state, reads the launch extras, then loads, waits for or
		// builds the playlist before setting volume, ads, rotation and colors.
		super.onCreate(savedInstanceState);

		// Prepare broadcast receivers
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Radio84427_activity_title);

		// The control panel is a ViewStub filled with the radio controls layout. If inflation
		// returns nothing, the stub is hidden.
		final ViewStub buttonPanel = (ViewStub)findViewById(R.id.music_controls);

		if (buttonPanel != null)
		{
			buttonPanel.setLayoutResource(R.layout.radio_controls);
			buttonPanel.setInflatedId(-1);

			if (buttonPanel.inflate() == null)
			{
				buttonPanel.setVisibility(View.GONE);
			}
		}

		// Initialize buttons
		if (playButton == null)
		{
			// Buttons are wired only if the inflated layout has them. Missing controls are skipped
			// rather than failing.
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Initialize the playlist view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The list is given a LinearLayoutManager kept in a field, so savePlaybackState and
		// refreshPlaylistView can read and set the scroll position.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// The default station index is taken only when none has been set yet.
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultIndex(this);
		}

		// Whether track info was showing or being fetched
		boolean trackInfoPending;

		// Initialize from saved state
		if (savedInstanceState != null)
		{
			// trackInfoPending is true when the dialog was showing or a fetch was in flight, and
			// either of them sets the maximum age of the saved list to zero below.
			final Bundle state = savedInstanceState;

			trackInfoPending = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = state.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = (state.getBoolean("StartProgressWhenActionReady"));
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Initialize from launch intent
		final Intent intent = getIntent();

		// autoPlayTrack is read from the launch intent on every create, including recreation after
		// a rotation.
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnReady = false;

		// Is the playlist being loaded now?
		if (!Radio84427_PlaylistManager.isLoading(this))
		{
			// Each branch gives playlistExpandable and the playlist a value before ads and colors
			// are set up.
			playlistExpandable =
			(
				Playlist.isExpandable
				(
					this,
					R.array.Radio84427_track_types,
					R.array.Radio84427_track_files
				)
			);

			if (playlistExpandable)
			{
				// This list has a file set. Try to load or expand it.
				needRefreshAction = true;

				// Load the list if it was saved within 24 hours; while track
				// info is showing or being fetched, any saved list will do.
				final long maxAgeMillisecs = ((!showingTrackInfo && !trackInfoPending) ?
					1000 * 60 * 60 * 24 : 0);
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int before being
				// widened to long.
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// This list doesn't have a file set; build it from the resources.
				final PlaylistExpander expander = new PlaylistExpander(this);
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once, with no manager round trip and no refresh item.
				expander.path = "Radio84427/radio_playlist_432172_432666_84427";
				final PlaylistExpander list = expander.addTracks
				(
					this,
					R.array.Radio84427_track_files,
					R.array.Radio84427_track_titles,
					R.array.Radio84427_track_descriptions,
					R.array.Radio84427_track_types
				);

				// Get the playlist ready
				list.source = PlaylistSource.AUTOMATIC;
				list.shuffleMode = getPlaybackShuffleMode();
				list.repeatMode = RepeatMode.OFF;
				list.ownerClassName = getClass().getName();

				playlist = list.build();

				// Start refreshing the list view
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist is already being loaded.
			if (savedInstanceState == null)
			{
				// On a fresh start, expandability is computed again. On recreation it came from
				// the saved state, and the list itself will arrive through the manager's
				// broadcast.
				playlistExpandable =
				(
					Playlist.isExpandable
					(
						this,
						R.array.Radio84427_track_types,
						R.array.Radio84427_track_files
					)
				);

				needRefreshAction = playlistExpandable;
			}

			// If it's still expanding, show that in the UI.
			if (Radio84427_PlaylistManager.isExpanding(this))
			{
				// An expansion already under way is shown in the UI. If the menu does not exist
				// yet, startRefreshProgress records it for onCreateOptionsMenu.
				startRefreshProgress();
			}
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Volume keys on this screen adjust the music stream, and ads are loaded into the content
		// ad layout.
		AdLoader.load(this, adLayout);

		// Storage for display rotation
		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read only when a default display is present. Otherwise displayRotation
		// stays -1.
		final Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Initialize playback controls
		applyToolbarColors(-1);
	}

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on the main thread through postDelayed and reposts itself every 1000 ms while
			// the service is playing, so the time stops updating as soon as playback stops.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();

					// Position -1 means unknown. The seek bar still receives the value, but the
					// text shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					final int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Without a seek bar, the runnable repeats on the time view, where
						// updatePlaybackUi first posted it. onStop removes it from both views.
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved JSON list if it is newer than maxAgeMillisecs. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expansion.
	 */
	private void loadPlaylist(final long maxAgeMillisecs)
	{
		// Get a playlist manager
		final Intent serviceIntent =
		(
			new Intent
			(
				"com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.LOAD",
				null,
				this,
				Radio84427_PlaylistManager.class
			)
		);
		serviceIntent.putExtra
		(
			"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
			"Radio84427_playlist.json"
		);
		serviceIntent.putExtra
		(
			"com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs
		);
		startService(serviceIntent);
	}

	/**
	 * A running track-info task is cancelled with interruption, so its callback cannot show a
	 * dialog on a destroyed activity. The service reference is then dropped.
	 */
	@Override
	protected void onDestroy()
	{
		// If we're getting/displaying track info, kill the task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// =====================================================
	// =====================================================

	@Override
	protected void onPause()
	{
		// The scroll row and playback state are saved every time the activity leaves the
		// foreground, so a later refreshPlaylistView can return to the same row.
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		// When the user returns after a stop, an expandable list is brought up to date. EXPANDED
		// status expands again from the resources, SAVED status reloads the file if it is under a
		// day old, and other statuses do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Start expanding the playlist, if necessary
			final PlaylistStatus status = Radio84427_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long maxAgeMillisecs = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle instanceState)
	{
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Runs just before teardown for a configuration change. onPause clears the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// The keys written here must match the ones onCreate reads, including "LastBad7Html". The
		// track-info scroll is read from the live dialog only while it is showing.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// =====================================================
	// =====================================================

	@Override
	protected void onStart()
	{
		// Reads the player type preference, binds the audio service, registers the three
		// receivers, then refreshes the playback UI. After a stop and start, audioService may
		// still point at the service, because onStop does not clear it, so that refresh can take
		// effect before the new connection arrives.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Should we bind to the service?
		if (!serviceBound && !serviceBinding)
		{
			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if it is not running.
			serviceBinding = true;

			final Intent startPlayback = new Intent
			(
				"com.norsatra.gambia.radio.audio.action.START",
				null,
				this,
				AudioService.class
			);
			startPlayback.putExtra
			(
				"com.norsatra.gambia.radio.extra.PLAYER_TYPE",
				3
			);

			// Bind to the playback service
			bindService(startPlayback, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for audio service events
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls the field, so every start and stop pair registers once.
			final IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a receiver for set ringtone service events
		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register a receiver for playlist manager service events
		if (playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter =
			(
				new IntentFilter
				(
					"com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_LOADED"
				)
			);

			intentFilter.addAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norsatra.gambia.radio.Radio84427.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Make sure the playback UI is correctly set
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only for expandable playlists, and skipped while the manager is
		// already saving, so two saves do not overlap.
		if (playlistExpandable)
		{
			if (!Radio84427_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// The cache sync is cancelled before unbinding, so it stops reading services the activity
		// is about to drop.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			// Unbinding is paired with the bound flag. While a bind is still pending,
			// serviceBinding stays set until the connection arrives.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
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

		// Clear playback control cache
		if (currentTimeView != null)
		{
			// Removing progressRunnable from both views stops the one-second time updates while
			// the activity is not visible.
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;

		// Remove progress UI
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor)
	{
		// -1 means no background color. The controls keep their color, and the foreground still
		// goes through applyToolbarColors, where -1 falls back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If access
		// was granted and a request is pending, the storage permission step follows. Otherwise the
		// request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
				}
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
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Request codes 1 to 3 are the pending types, mapped to sound types 1, 2 and 4. A sound is
		// set only when the first result is 0, and any other code goes to the base class.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setSound(pendingPermissionTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setSound(pendingPermissionTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setSound(pendingPermissionTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared after every result, granted or not, so a stale request cannot
		// fire later.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// =====================================================
	// =====================================================

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			// Play hands this list to the service and starts the play action at the list's current
			// index, or 0 without a list. Without a bound service, a tap does nothing.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playerIntent =
					(
						new Intent
						(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
						)
					);
					playerIntent.putExtra
					(
						"com.norsatra.gambia.radio.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0
					);
					playerIntent.putExtra
					(
						"com.norsatra.gambia.radio.extra.PLAYER_TYPE",
						3
					);
					startService(playerIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent playerIntent =
					(
						new Intent
						(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
					startService(playerIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent playerIntent =
					(
						new Intent
						(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
					startService(playerIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingThisPlaylist includes a non-null check on audioService, so the service
				// actions below are reached only with a bound service.
				if (isPlayingThisPlaylist())
				{
					final Intent playerIntent =
					(
						new Intent
						(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						)
					);
					startService(playerIntent);
				}
				else
				{
					// When the service is not on this list, previous and next only move the local
					// selection and redraw the rows, without starting playback.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent playerIntent =
					(
						new Intent
						(
							audioService.getNextAction(),
							null,
							Radio84427.this,
							audioService.getClass()
						)
					);
					startService(playerIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
				// SEQUENTIAL counts as on.
				final ShuffleMode shuffleMode = getPlaybackShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode
					(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setPlaylistMode
					(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a list, it
				// behaves as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode
						(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode
						(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode
						(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(final int index)
	{
		// A negative index is ignored, so taps the adapter cannot map to a row do nothing.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index)
	{
		// Entries are added only for a valid index, and each one stores the row index as its item
		// id, so onContextItemSelected can find the track. The group ids are 6 for info, 1 for
		// ringtone (only with telephony), 2 for notification, 3 for alarm and 4 for share.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();

		// An item id of -1 carries no row index, so it goes straight to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();

		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(itemId);

				if (item != null)
				{
					item.type.isLiveStream();
					// Storing the item before showDialog(3) matters, because onPrepareDialog reads
					// gettingTrackInfoItem to start the fetch.
					gettingTrackInfoItem = item;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
		// Sound entries check the write-settings grant first, then the storage permission, and the
		// same type and index are carried through both asynchronous steps.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(1, itemId);
				}
				else
				{
					requestWriteSettings(1, itemId);
				}
			}
			return true;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(2, itemId);
				}
				else
				{
					requestWriteSettings(2, itemId);
				}
			}
			return true;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(3, itemId);
				}
				else
				{
					requestWriteSettings(3, itemId);
				}
			}
			return true;
		case 4:
			if (shareAllowed)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						final String description = describeItem(item);
						// If the description is empty, the share text falls back to listening to
						// the station's name.
						final String text = description.length() == 0 ?
								getString(R.string.listening_to, StationNames.getName(this, stationId)) :
								description;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;
		case 11:
			// Download, then play
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(itemId);

				// Only downloadable items that are not live streams qualify. Otherwise the
				// selection is consumed without doing anything.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// The play and load intents are wrapped in PendingIntents with separate codes
					// from RequestCodes.next(), so the system does not merge them with other
					// pending requests.
					final int requestCode = RequestCodes.next();
					final Playlist list = playlist;
					final String title = item.title;

					final Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

					if (list != null)
					{
						playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", list.id);
					}

					// The pending play intent carries the playlist id, the manager's action prefix
					// and a pending load intent for the saved JSON file, so the service can load
					// this list itself when the download finishes.
					playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio84427_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
					}

					final Intent loadIntent = Radio84427_PlaylistManager.createLoadIntent(this, "Radio84427_playlist.json");
					playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingPlay != null)
					{
						if (audioCacheService != null)
						{
							// With the cache service bound, it downloads directly and fires
							// pendingPlay afterwards. Otherwise the same request is sent as a
							// DOWNLOAD intent with AUTOPLAY and the pending play intent.
							audioCacheService.download(item.uri, false, true, pendingPlay);
						}
						else
						{
							final Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		case 12:
			// Download without playing
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(itemId);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// A bound cache service queues the download. Otherwise a DOWNLOAD intent with
					// AUTOPLAY false is started.
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(item.uri);
						return true;
					}

					final Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service, and there is no intent fallback for this
			// action.
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem item = playlist.getItem(itemId);

				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only when the row is the service's current track on this same
			// list. Auto-play is disabled first.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18:
			if (audioService != null && playlist != null)
			{
				// Resetting progress rewinds the service only for its current track. The stored
				// progress of 0 is written for any row when the cache service is bound.
				boolean changed = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();

					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
					}

					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
					changed = true;
				}

				if (changed)
				{
					final RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Delete the downloaded file
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(itemId);

				if (item != null)
				{
					// A bound cache service deletes the file directly. Otherwise a DELETE intent
					// carries the item's URI.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(item.uri);
						return true;
					}

					final Intent deleteIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", item.uri);
					startService(deleteIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
		// The info dialog's view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			// The progress dialog is indeterminate. Cancelling it cancels the task and removes the
			// dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new
			// fetch.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// The fields are filled each time the dialog is shown. An empty title falls back to
			// the no-title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each section, artist here and then album, year, statistics and description,
				// shows its heading, divider and text only when its string is non-empty, and hides
				// all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out. Scrolling earlier would be clamped to the old content height.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Opening the progress dialog starts the fetch. Live streams use RemoteTrackInfoTask,
			// assets use MetadataTask on an asset file descriptor, and anything else uses
			// StreamTrackInfoTask on the URI. With no item, the dialog removes itself.
			final AudioItem item = gettingTrackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URI matches lastBadHtml skips the network fetch and
					// shows empty statistics right away.
					if (isNotLastBadUri(item.uri))
					{
						gettingTrackInfoItem = item;

						final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(String badUri, final TrackInfo2 metadata)
							{
								showTrackInfo(item, metadata);
							}
						};

						final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				gettingTrackInfoItem = item;

				// Tag results replace the title only when non-empty, keep the item's description,
				// and clear the statistics text before showing the info dialog from the top.
				final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final TrackInfo tags)
					{
						final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				if (item.isAsset())
				{
					final MetadataTask assetTask = new MetadataTask(tagListener);
					trackInfoTask = assetTask;

					try
					{
						final String uri = item.uri;
						final String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
						// empty folder leaves the uri as it is.
						final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the info dialog is still shown, posted
						// with null metadata, so it shows only the item title and description.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, null);
								}
							});
						}

						return;
					}
				}

				final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, removal is posted, so it runs after this prepare call has
			// returned.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed when sharing is
		// hidden.
		if (shareMenuVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);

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

		// The refresh item is kept only for expandable lists. A progress request recorded before
		// the menu existed is started now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		// This entry always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Refresh saves the scroll position before expanding, so the rebuilt list reopens at the
		// same row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The repeat items are handled only when a list exists. Otherwise they fall through to the
		// base class.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
		{
			String text = "";

			// While the service has a current track, the share text is its now-playing text
			// (unless that is the no-track string), plus the item's URI for remote items.
			// Otherwise the local current item is described, and an empty result falls back to the
			// station name.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				final String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}

				final AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = describeItem(playlist.getCurrentItem());
			}

			final String shareText = text.length() == 0 ?
					getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
			final Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		// The shuffle items change the mode but report the selection as not handled, so the base
		// class also sees them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void setRepeatMode(final RepeatMode mode, final String toastText)
	{
		// The mode is applied to the service and the local list, then saved under REPEAT_MODE.
		// Passing null text, as the options menu does, shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final SharedPreferences settings = getSettingsPrefs();

		if (settings != null)
		{
			final SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null)
			{
				settingsEditor.putString("REPEAT_MODE", mode.name());
				settingsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void savePlaylist()
	{
		// Get a playlist manager
		final Intent serviceIntent =
		(
			new Intent
			(
				"com.norsatra.gambia.radio.Radio84427.PlaylistManager.action.SAVE",
				null,
				this,
				Radio84427_PlaylistManager.class
			)
		);
		serviceIntent.putExtra
		(
			"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
			"Radio84427_playlist.json"
		);
		// The manager saves whatever is in its static slot, so the list must be put there before
		// the service is started.
		Radio84427_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private boolean isPlayingThisPlaylist()
	{
		// "This playlist" means the same playlist as the service's, compared with isSamePlaylist
		// rather than by reference.
		return audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder)
		{
			// Get a reference to the binder
			final ServiceBinder binder = (ServiceBinder)serviceBinder;

			// Get a reference to the service
			audioService = (AudioService)binder.serviceReference.get();

			// Restore UI state
			serviceBound = true;
			// serviceBound is set before the UI refresh, so playTrack below sees the service as
			// bound and does not bind again.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Give the service a copy of the playlist
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this list. A service on the same list wins, and the
				// activity adopts the service's instance, so both share one current index and
				// state. A service on a different list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service's playlist is not loaded. Copy one from here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the service's copy of the same list
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0)
				{
					// Auto-play follows the same rule as refreshPlaylistView: play when stopped,
					// or when paused on another list. The launch request and the first-track flag
					// are consumed here.
					if (audioService.isStopped() || audioService.isPaused() &&
							!playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnReady = false;
				}
				else if (playFirstOnReady)
				{
					playTrack(0);
					playFirstOnReady = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	// Currently unused
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder)
		{
			// Get a reference to the binder
			final ServiceBinder binder = (ServiceBinder)serviceBinder;

			// Get a reference to the service
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			// The cache service is taken from the binder's reference, then told which data file to
			// use and asked to load the station's cache file.
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio84427_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Disconnection clears the bound flag and the playlist loader, but keeps the
			// audioCacheService reference.
			cacheServiceBound = false;
			playlistLoader = null;
		}

	};
}
