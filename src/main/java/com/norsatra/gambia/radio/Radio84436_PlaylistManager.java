/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in the status field and
 * in shared preferences, so the static helpers can read progress through readStatus without a
 * service instance. The static currentPlaylist is set after a successful load or expansion, and
 * EXPAND and SAVE work from it, so they have nothing to act on until a load has succeeded. Results
 * go out as local broadcasts, and CANCEL is acted on in onStartCommand rather than in the serial
 * queue.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields let onStartCommand and onDestroy on the main thread see the store, expander
 * and flags that the worker thread is using.
 */
public class Radio84436_PlaylistManager extends IntentService {

	private volatile Playlist.PlaylistFile playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	private volatile boolean cancelled = false;

	/**
	 * Static, so it outlives each service instance; successful LOAD and EXPAND requests replace
	 * it.
	 */
	private static Playlist currentPlaylist = null;

	public Radio84436_PlaylistManager() {
		super("Radio84436_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit. The one-day default in
	 * onHandleIntent applies only when this extra is missing.
	 */
	static Intent createLoadIntent(final Context ctx,
			final String playlistFilename) {
		final Intent intent = new Intent(
				"com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.LOAD",
				null, ctx, Radio84436_PlaylistManager.class);
		intent.putExtra(
				"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
				playlistFilename);
		intent.putExtra(
				"com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null unless the file loads, is not cancelled and passes the age check. A failure
	 * leaves STALE, NOT_FOUND or ERROR_LOADING, while a cancelled load keeps its status so
	 * onHandleIntent can mark it.
	 */
	private Playlist loadPlaylist(final String playlistFilename,
			final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		// Kept in the field so onDestroy or a CANCEL can set its cancelReason while load runs.
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null) {
			try {
				/*
				 * - while loading, no playlist is returned when: 1. it could
				 * not be found 2. loading was cancelled 3. it is too old 4.
				 * loading failed due to an IOException
				 */
				final long startTimeMillisecs = System.currentTimeMillis();

				playlistStore.load(this, playlistFilename);

				if (!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
					// Age counts from when loading began: a start of 1,000,000 and a timestamp of
					// 900,000 give 100,000 ms, which passes the 86,400,000 default. A timestamp
					// after the start gives a negative age, which fails unless maxAgeMillisecs is
					// 0 or below.
					final long ageMillisecs = startTimeMillisecs
							- playlistStore.timestamp;

					if (maxAgeMillisecs <= 0L
							|| (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						// loading OK
						loadedPlaylist = playlistStore.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent checks for cancellation
						// and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					// Reached only for failures other than cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context
				.getSharedPreferences(
						"com.norsatra.gambia.radio.Radio84436.PlaylistManager",
						0);

		if (preferences != null && preferences.contains("STATUS")) {
			final String name = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}

	public static String getKeyPrefix() {
		return "com.norsatra.gambia.radio.Radio84436.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException from save ends in ERROR_SAVING plus
	 * an error broadcast instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistFilename) {
		boolean done = false;

		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			try {
				setStatus(PlaylistStatus.SAVING);

				playlistStore = new Playlist.PlaylistFile(playlist);

				if (playlistStore == null) {
					return;
				}

				playlistStore.save(this, playlistFilename);

				// Reached only if save returned without throwing, so SAVED and its broadcast
				// follow a completed write.
				setStatus(PlaylistStatus.SAVED);

				// broadcast playlist saved message
				{
					final Intent broadcastIntent = new Intent();

					broadcastIntent
							.setAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
							playlistFilename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				done = true;
			} catch (final IOException ioex) {
				ioex.printStackTrace();
			}
		}

		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// save status to shared prefs
		final SharedPreferences preferences = getSharedPreferences(
				"com.norsatra.gambia.radio.Radio84436.PlaylistManager", 0);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers set the failing status first. The filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(final String playlistFilename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.norsatra.gambia.radio.PlaylistManager.extra.STATUS",
				status.name());

		if (playlistFilename != null) {
			broadcastIntent.putExtra(
					"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read shared preferences, so they report the last status written, which can come from
	 * an earlier run of the service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save recorded as SAVING is left to finish. Otherwise a running load or save gets its
		// cancelReason set, and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Written first so status readers see the request as active. The outcomes below
				// replace it.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent
						.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");

				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty name fails with ERROR_LOADING before the file store is touched.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(playlistFilename,
						maxAgeMillisecs);

				// Checked after loading, so a CANCEL that arrived mid-load wins even when a
				// playlist came back. In that case currentPlaylist keeps its old value and no
				// PLAYLIST_LOADED is sent.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (null != loadedPlaylist) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast so a receiver calling getCurrentPlaylist gets
						// this playlist.
						currentPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(
								"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
								playlistFilename);

						broadcastIntent.putExtra(
								"com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// broadcast PLAYLIST_NOT_LOADED
					{
						// Carries the status loadPlaylist left, so receivers can tell STALE from
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(
								"com.norsatra.gambia.radio.PlaylistManager.extra.STATUS",
								status.name());

						broadcastIntent.putExtra(
								"com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME",
								playlistFilename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the playlist from the last successful load or expansion. If there is
				// none, the outer else reports ERROR_EXPANDING with no id.
				final Playlist currentPlaylist = getCurrentPlaylist();

				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Each extra names a string-array resource, and 0 is used when the extra is
					// absent.
					final int filesResId = intent.getIntExtra(
							"com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					final String playlistFilename = intent
							.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");

					// Saving needs the flag set and a filename other than the empty string.
					final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent
							.getBooleanExtra(
									"com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					// A CANCEL seen before expansion starts skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						// set up resources
						final Resources appResources = getResources();

						if (null != appResources) {
							// Kept in the field so a CANCEL or onDestroy on the main thread can
							// cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);

							if (null != playlistExpander) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;

								files = appResources
										.getStringArray(filesResId);

								titles = appResources
										.getStringArray(titlesResId);

								descriptions = appResources
										.getStringArray(descriptionsResId);

								trackTypes = appResources
										.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's arrays, expand
								// receives the four resource arrays, and build produces the new
								// Playlist.
								playlistExpander.files = currentPlaylist.files;
								playlistExpander.titles = currentPlaylist.titles;
								playlistExpander.descriptions = currentPlaylist.descriptions;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;

								expandedPlaylist = playlistExpander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so an expansion cancelled mid-run
					// is reported as CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the result before the broadcast. Replacing the static
						// playlist makes later SAVE and EXPAND requests start from it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist) {
							// broadcast PLAYLIST_EXPANDED message
							{
								final Intent broadcastIntent = new Intent();

								broadcastIntent
										.setAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								Radio84436_PlaylistManager.currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(
										"com.norsatra.gambia.radio.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}

						// Runs on the same worker thread right away and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist checks the playlist and filename itself, so a SAVE with no current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				final String playlistFilename = intent
						.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if ("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while earlier work is still running. The CANCEL intent is still queued
			// by super, and onHandleIntent ignores it.
			if ("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
