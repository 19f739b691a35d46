/*
 * Shows a station's playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents through
 * startService. Radio199702_PlaylistManager loads, expands and saves the playlist in the
 * background and answers with local broadcasts; PlaylistManagerReceiver turns each answer into a
 * new playlist field, merges it into the service and redraws the list. onStart binds the service
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service-driven UI updates only arrive between those two calls. Long-press menus on each track
 * open a track info dialog fed by background metadata tasks, set the track as a ringtone,
 * notification or alarm sound after two permission steps, share it, or run cache download actions.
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
 * Acts as the listener for three sources. Clicks on the player controls go to onClick, taps on
 * list rows go to onItemClick, and long-press menus go to onCreateItemContextMenu.
 * refreshPlaylistView passes this activity to the adapter for all three roles.
 */
public class Radio199702 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * These are group ids for the track context menu. onContextItemSelected switches on
     * getGroupId, while the item id carries the track position. The first three also serve as the
     * request codes for the storage permission, which lets onRequestPermissionsResult tell which
     * sound type the user asked for.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;

    private static boolean mShowingArt = true;
    /**
     * This helper is static, so every instance of this activity shares it. isParentReachable
     * passes it the "material" key.
     */
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    /**
     * Holds the primary swatch color from onToolbarSwatchReady. It is applied only when that color
     * is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved in the instance state and restored in onCreate. It is also compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so most callers check it for null before sending the service anything.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled on each track, so the cancel
     * takes effect partway through a sync.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. setTrackInfo builds them,
     * onPrepareDialog reads them, and they are written to and read from the instance state bundle
     * so the open dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the info for this item is being fetched behind progress dialog 3. It is saved
     * as the "GettingTrackInfo" parcelable, and onCreate treats a restored value as a fetch to
     * resume.
     */
    AudioItem pendingTrackItem;
    /**
     * Points at the running metadata task so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    // Written from a background thread
    volatile String lastMetadataHtml;
    /**
     * True when the track resources can be expanded by the playlist manager. When true, onCreate
     * loads the saved JSON file instead of building the list in memory, onStop saves the list, and
     * onRestart reloads it or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * When set, this asks for track 0 to be played once both the playlist and the service are
     * available. It is cleared after the request is used, in onServiceConnected or in
     * refreshPlaylistView.
     */
    private boolean playFirstTrackPending;
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the Refresh action item from the options menu. It is null when the menu has not been
     * created yet or the action was removed. showRefreshProgress uses that null to defer the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it. It survives recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the Refresh action. It is true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen. It is cleared by the dialog's OK
     * button or a cancel. It decides whether onPrepareDialog fills the views and whether the
     * scroll offset is saved.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Listeners cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station index has been chosen yet. onCreate replaces it with the default from
     * StationNames, and the share code uses it to name the station when there is no track text.
     */
    int themeIndex = -1;
    /**
     * These two hold the sound type and track position while a permission request or the system
     * settings screen is open. -1 in either means nothing is pending. Every path that ends the
     * request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts at this literal and is replaced by applyThemeColor. The play, pause and stop tints
     * and the title and time text colors read it.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;
    /**
     * audioServiceBound is set only by onServiceConnected. audioServiceBinding is raised before
     * each bindService call so onStart does not bind a second time while a connection is still on
     * its way. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected checks
     * them again before acting. With these initial values, only the share entry and the info entry
     * appear.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flips on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The Handler is created without a Looper argument while the activity is being built, so it
     * posts to the main thread. The metadata callbacks route their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Holds the track asked for by the "AutoPlayTrack" intent extra. It is used at most once and
     * reset to -1 either when the service connects or in refreshPlaylistView, whichever runs with
     * both a playlist and a service available.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The bound flag is set before the UI refresh below, because refreshPlayerUi and
            // isPlayingPlaylist depend on audioService being set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            isTimeShown();
            refreshPlayerUi();
            // On reconnecting to a service that is paused on this playlist, the time display
            // starts blinking so the paused state is visible at once.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds the same playlist, the activity adopts the
                    // service's instance, and so does the adapter, so the list shows the service's
                    // current index and state. If the service holds a different, non-empty
                    // playlist, nothing is handed over, and isPlayingPlaylist stays false, which
                    // keeps the controls in their idle state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist; take over the service's copy
                        playlist = servicePlaylist;
                        // isCacheStateTracked always returns false, so auto-play is switched off
                        // on the service here and in the else branch below.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheStateTracked());
                        isCacheStateTracked();
                        final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet; give ours to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheStateTracked());
                }
                isCacheStateTracked();
                // The requested track plays only if the service is stopped, or paused on a
                // different playlist. For example, if the service is paused on this same playlist,
                // the request is dropped and the user's pause is kept. The return skips the
                // first-track branch, whose flag has just been cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                    return;
                }
                // Unlike refreshPlaylistView, this path plays track 0 without checking what the
                // service is doing.
                if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, this keeps a reference to the cache service, selects its data file and asks it
     * to load this activity's own cache file. On disconnect, it clears the bound flag and
     * cacheConnection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio199702_cache.dat");
            isCacheStateTracked();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnection = null;
            isCacheStateTracked();
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the view alternates on
            // every call. The null check matters because setTimeText finds the time view lazily.
            // stopBlinking makes the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The updater posts itself again every 1000 ms only while the service reports that it is
     * playing, so the chain ends by itself after a pause or stop. refreshPlayerUi removes any
     * pending copy before posting a new one, and onStop removes it from both views it can be
     * posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Has the seekbar been removed from the layout for this theme?
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the time reads "0:00"
                    // and the seek bar gets the raw value.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater is posted on the seek bar when the layout has one, and on
                        // the time view otherwise. For that reason onStop removes it from both.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Only update the time counter
                isTimeShown();
                // Same steps as the seek bar branch, but only the time text is updated.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text to share for a playlist track.
     *
     * @param audioItem The track to describe
     * @return The "listening to" text for the track
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // The result is the text for the listening_to string resource. A null item formats it with
        // an empty string.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // Any artist, album and year that are present are added in brackets, separated by
                // commas. For example, title "Song", artist "A", no album and year "1999" gives
                // "Song (A, 1999)". Album alone with year gives "Song (B, 1999)". With none of the
                // three, the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;
                // A remote item also gets a space and its uri appended, so the shared text carries
                // the stream address.
                if (audioItem.isRemote()) {
                    // Append the stream URL for sharing purposes
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // With no title, the uri alone is used, with no artist details. An empty uri
                // leaves the result empty.
                String stream = audioItem.uri;
                if (stream != null && stream.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * The type and position are stored first, because the rationale dialog and the system
     * permission prompt both answer asynchronously. The type is passed as the request code, and
     * onRequestPermissionsResult reads it back to choose the sound type. With the permission
     * already granted, the MENU_ constant is mapped to the matching RingtoneManager type and the
     * pending values are cleared.
     */
    private void applyRingtoneWithPermission(int type, int position) {
        // Save these in case the permission has to be requested first
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, an explanation dialog comes first. OK asks
            // for the permission, while Cancel, back or tapping outside clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio199702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale, the permission is requested directly, and the result is handled
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // We already have the permission to write
        switch (type) {
            // Group ids that are not listed do nothing, but they still clear the pending values
            // below.
            case MENU_RINGTONE:
                setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_NOTIFICATION:
                setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_ALARM:
                setTrackAs(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // No longer needed
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved "Radio199702_playlist.json" file,
     * passing the maximum age as an extra. The reply comes as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist. onCreate passes 0
     * instead of 24 hours while the info dialog is open or a fetch is being resumed.
     */
    private void loadPlaylist(final long maxKeepAgeMilliSecs) {
        final Intent intent = new Intent("com.norsatra.gambia.radio.Radio199702.PlaylistManager.action.LOAD", null, this,
                Radio199702_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199702_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxKeepAgeMilliSecs);
        startService(intent);
    }

    /**
     * Clears the task and the pending item at once, so a state saved from here on will not restart
     * the fetch. The dialog work is posted to uiHandler so it runs on the main thread whichever
     * thread the metadata listener calls from. The progress dialog 3 is removed before the fields
     * are filled and dialog 2 is shown with its scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode is applied to both the activity's playlist and the service's playlist, which can be
     * separate objects. It is stored under PLAYLIST_MODE so getShuffleMode and later playlists
     * start with it. commit writes synchronously, and an empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String temporaryMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (temporaryMessage != null && temporaryMessage.length() > 0) {
            showMessage(temporaryMessage);
        }
    }

    /**
     * The service is told through its setter rather than through its playlist field. The mode is
     * stored under REPEAT_MODE. PlaylistManagerReceiver sets a newly loaded playlist back to
     * getDefaultRepeatMode, which is OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String temporaryMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (temporaryMessage != null && temporaryMessage.length() > 0) {
            showMessage(temporaryMessage);
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        final String shoutcastText;
        // The comparison with TrackInfo2.empty() is a reference comparison, so only that exact
        // instance counts as "no info". When there is info, a non-empty song title is added under
        // the item title after two line separators. The trackInfoShoutcast text becomes five
        // lines: status, current and unique listeners, peak, maximum and bitrate.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String crLf = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + crLf + crLf + trackInfo.getSongTitle()
                    : audioItem.title;
            // A non-zero status counts as online and zero as offline. Each count is boxed to fill
            // the matching format string.
            shoutcastText = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + crLf
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + crLf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + crLf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + crLf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for any item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the `which` value. The cancel
     * listener covers the back key and taps outside the dialog, which press neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Play/pause buttons only show the playing state if we're playing something from this playlist
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible afterwards. For example, if the service is
        // playing a different playlist, this screen still shows Play.
        playing = playing && isPlayingPlaylist();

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

    private static boolean isArtworkShown() {
        return false;
    }

    /**
     * Returns false when there is no cache service or the name is null or empty. Otherwise it
     * resolves the name through the cache service's file path and checks that the file exists on
     * disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // True if the metadata source differs from the last one seen
    private boolean isNewHtml(String html) {
        // lastMetadataHtml is written from a background thread and read here on the main thread.
        // It holds the string the remote listener last received, and a null argument counts as not
        // new. For example, after the listener stores "X", an item whose uri is "X" makes
        // onPrepareDialog skip the remote query and show empty info.
        return html != null && !html.equals(lastMetadataHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * From Android 6 on, changing system sounds needs the user to allow WRITE_SETTINGS in a system
     * screen. This opens that screen for this package with request code 50. onActivityResult
     * checks canWriteSettings again and resumes with the stored pending values, which then go
     * through the storage permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track and playback state where the playlists match.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens. If the service has no playlist,
        // the new one is handed to it directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's playlist is not equal to the activity's but is the same
                // playlist as the new one, the service's position is carried over. If it is not
                // the same playlist, the method returns without handing anything over, so the
                // service keeps playing its own list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the new list is searched for that item, first
                    // by item and then by uri. For example, if the service index is -1 and the
                    // playing item's uri sits at row 4 of the new list, the new index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so the list row
                // indicators match what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text on screen instead of
     * queueing several toasts.
     */
    private void showMessage(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isTimeShown() {
        return true;
    }

    /**
     * A color of -1 means the color comes from the text color of the toolbar theme. If there is no
     * toolbar theme, themeColor keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        // The secondary color falls back to the main theme color and is replaced by the accent
        // color when a toolbar theme exists.
        secondaryThemeColor = this.themeColor;
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackAs(final int position, final int type) {
        // Make sure storage is ready
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in this order: storage mounted, a playlist, a valid item, not a live
            // stream, and a phone radio for ringtones. Each failure shows its own long toast, and
            // the sound type in the message comes from getRingtoneTypeName.
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices without a phone radio.
                        // Notification and alarm sounds still go through.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work with the item, the playlist folder
                            // and the RingtoneManager type. It reports back with the RINGTONE_SET
                            // or ERROR broadcasts.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    /**
     * The index is set on the activity's playlist before the playlist is handed to the service, so
     * the service sees the chosen position. Nothing is sent unless the adapter has an item at that
     * position and the service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi fetch the title from the
            // service again. refreshPlayerUi only sets the title when this view is null.
            trackTitleView = null;

            // Make sure the service is bound to this activity
            if (!audioServiceBound) {
                // If the service is not bound yet, it is bound with the same play intent.
                // onServiceConnected then refreshes the UI, so the refresh below is skipped.
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * The text is recorded even when the view is missing, so it still reaches the saved state and
     * the no_track checks.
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
     * Always false, so each setAutoPlay call that passes this value switches auto-play off.
     */
    private static boolean isCacheStateTracked() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps only the three RingtoneManager types; any other value throws IllegalArgumentException.
     * setTrackAs, the only caller, receives one of the three from its callers.
     */
    private String getRingtoneTypeName(final int type) {
        final int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // PlaylistManager builds and expands the playlist, then replies via broadcast
        final Intent intent = new Intent("com.norsatra.gambia.radio.Radio199702.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio199702_PlaylistManager.class);
        // The manager receives a playlist shell holding the path, source, shuffle mode and owner
        // class, along with the ids of the four resource arrays. It fills the shell, saves it
        // because SAVE_AFTER_EXPANDING is set, and broadcasts PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio199702/radio_playlist_432172_432666_199702";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat is always OFF here, whatever REPEAT_MODE says in the stored preferences.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell is placed in the manager's static slot before the intent is sent.
        Radio199702_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio199702_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio199702_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio199702_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio199702_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199702_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // hides it.
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click, item and menu listener and
        // with this screen's row layout. Later calls only swap the playlist into the existing
        // adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio199702));
        } else {
            final AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restore the scroll position from the saved preferences
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the first fully visible row that savePlayerState wrote under "listIndex", or
        // row 0 if none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if the service isn't already playing something else
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as "stopped, or paused on another
                // playlist". For example, a service paused on this same playlist is not restarted,
                // while a stopped service always is.
                if (audioService.isStopped() || (audioService.isPaused()) && !playlistsSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                final boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !playlistsSame) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes.
     * getPreferences(MODE_PRIVATE), used for the list position, is a separate file for this
     * activity only.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // The stored name must match a ShuffleMode constant; valueOf throws
        // IllegalArgumentException otherwise.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // With nothing stored, the fallbacks in order are the activity's playlist, then the
        // service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, such as for an empty list, is
            // stored as row 0. The playback state and current track are written only when a
            // playlist exists, and nothing is saved before the layout manager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the activity both have playlists and they are the same
     * playlist. This gates the play and pause display, the prev and next routing and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Making the view visible again matters because a blink can stop while the time is hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6 there is no runtime WRITE_SETTINGS check, so this counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a phone type of NONE counts as
     * having none.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is stored in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once the Refresh item exists.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // The menu isn't ready yet; start the progress once it is
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Finds the seek bar lazily, because onStop drops the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. It also does nothing while
     * audioService is null, which is the case in onStart before the first connection.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only fetched when the cached view is null, which happens after
                // playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing before posting keeps a single updater chain. Without the removal, each
                // refresh would start another one-second loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.norsatra.gambia.radio.Radio199702.PlaylistManager.action.SAVE", null, this,
                Radio199702_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio199702_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the SAVE intent
        // is sent.
        Radio199702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Handle when the indicated item on the list is clicked.
     *
     * @param position Zero-based position of the item in the list
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a track.
     *
     * @param menu    The context menu to fill
     * @param trackId The position of the track in the list
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        // Each entry uses the action as its group and the track position as its item id. The info
        // entry is offered only when the item exists. The ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            final AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(MENU_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio199702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the user granted the
        // setting, the stored request continues to the storage permission. Otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls.
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        switch (viewId) {
            // Play hands the playlist to the service and starts the current track, or track 0 when
            // there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local selection moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The toggle reads getShuffleMode, so the stored preference decides the current state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycle through the repeat modes
                Playlist.RepeatMode state = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist, the state is treated as OFF, so the first tap selects ONE_TRACK.
                switch (state) {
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
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu. An id of -1 is
        // passed on to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // This only records the item and shows progress dialog 3. onPrepareDialog for dialog 3
            // picks the fetch method and starts the task.
            case MENU_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Setting a sound needs two permissions in order: the WRITE_SETTINGS screen first,
            // then the storage permission inside applyRingtoneWithPermission.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(MENU_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                    }
                }
                return true;

            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(MENU_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(MENU_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM, trackIndex);
                    }
                }
                return true;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                // Fall back to sharing the station's name
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds a PendingIntent that plays this track on AudioService once the download
            // finishes. It carries the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved playlist. It goes straight to the cache service
            // when connected, and otherwise in a DOWNLOAD intent with AUTOPLAY.
            case 11: // Download, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents do not match and replace each other.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio199702_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio199702_PlaylistManager.createLoadIntent(this,
                                "Radio199702_playlist.json");
                        playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // A connected cache service queues the download directly. Otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the cache service. Live streams and items that cannot be
            // downloaded are ignored.
            case 12: // Download only
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs a connected cache service; without one, the choice is consumed with
            // no effect.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15: // Play
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the track is the current one in the playlist the
            // service is playing. Otherwise the choice is consumed with no effect.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // For the current track, the service's position is reset and its cached progress set
            // to 0. For other tracks, only the cached progress is reset, and only when the cache
            // service is connected. The list is redrawn only if something changed.
            case 18: // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // A connected cache service deletes the file directly. Otherwise a DELETE intent
            // starts the cache service with the track's uri.
            case 19: // Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this broadcast manager in onStart, so it has to exist
        // before the first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio199702_activity_title);
        // Inflate the player controls into the stub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub. Passing NO_ID to setInflatedId leaves the
        // inflated root with the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here. onClick also handles
        // ids from the rest of the layout.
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

        // Set up the playlist display
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed to exist in audio_main. Every later use of playlistView
        // depends on it being set here.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean restartTask;
        // restartTask becomes true when the info dialog was open or a fetch was interrupted.
        // Either case makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            restartTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restartTask;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restartTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartTask = false;
        }

        // The intent may ask for a specific track to be played
        final Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, which means no track is requested.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load (or create) the playlist
        playFirstTrackPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from the saved
        // JSON file. A non-expandable playlist is built in memory from the four resource arrays
        // and shown at once.
        if (!Radio199702_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio199702_track_types, R.array.Radio199702_track_files);
            if (playlistExpandable) {
                refreshNeeded = true; // Make sure the Refresh action is displayed
                // While track info is shown, only load what's saved
                loadPlaylist(!showingTrackInfo && !restartTask ? 86400000L : 0L); // 24 hours
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio199702/radio_playlist_432172_432666_199702";
                final Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio199702_track_files,
                        R.array.Radio199702_track_titles,
                        R.array.Radio199702_track_descriptions,
                        R.array.Radio199702_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // Don't restart the loading if it's already in progress
            if (savedInstanceState == null) {
                // A load is already running, so it is not restarted. The flags are worked out
                // again only on a fresh start, because otherwise the bundle has already restored
                // them.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio199702_track_types, R.array.Radio199702_track_files);
            }
            if (Radio199702_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme the view elements
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up its children. OK and cancel both clear showingTrackInfo.
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog cancels the running task, clears the pending item and
            // removes the dialog, so the next showDialog(3) builds a new one.
            case 3: // Getting Track Info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced to show as an action with its icon. When showShareAction is false, the
        // item is removed.
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The Refresh item is kept only when refreshNeeded. A spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task here means a late metadata result cannot show a dialog for an activity
     * that is being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle the options menu.
     *
     * @param item The selected menu item
     * @return {@code true} if the menu item selection was handled, {@code false}
     * otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is wrapped in listening_to unless it is empty or
                // equals no_track. A remote item also gets its uri appended after a space, so the
                // uri alone can be shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // Append the stream URL for sharing purposes
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the current playlist item is formatted by
                    // getNowPlayingText instead.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // If there is still no text, the station name for themeIndex is shared.
                if (nowPlaying.length() == 0) {
                    // Fall back to sharing the station's name
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and the player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether the field has text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is posted so it is applied after layout, when the
                            // content height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetch method depends on the item. A live stream with a new uri is queried
                // remotely, and a repeat uri gets empty info at once. An asset is read through
                // MetadataTask, and anything else goes to StreamTrackInfoTask.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Only query the stream metadata if it's from a new source
                        if (isNewHtml(pendingItem.uri)) {
                            // Only the remote listener stores the html it receives, which is the
                            // value isNewHtml compares against next time.
                            pendingTrackItem = pendingItem;
                            final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(String html, TrackInfo2 trackInfo) {
                                    lastMetadataHtml = html;
                                    showTrackInfoDialog(pendingItem, trackInfo);
                                }
                            };
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                            break;
                        }
                        showTrackInfoDialog(pendingItem, TrackInfo2.empty());
                        break;
                    }
                    pendingTrackItem = pendingItem;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String html, TrackInfo2 trackInfo) {
                            showTrackInfoDialog(pendingItem, trackInfo);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            final String name = pendingItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The asset path is built from the playlist folder. For example,
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3", while an empty or
                            // missing folder gives "a.mp3".
                            final String filename = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending item is dropped and
                            // empty info is shown, posted so it runs after this call returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            // Be sure we don't reprocess this
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Try to get the track's metadata
                    final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{pendingItem.uri});
                } else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes are the MENU_ group ids passed by applyRingtoneWithPermission. An
        // empty grantResults array means the request was interrupted and is treated like a denial.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // No longer needed
        pendingRingtoneType = -1;
        // The pending values are cleared whether or not the permission was granted.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the manager's status says EXPANDED, the playlist is expanded again. If it says SAVED,
        // the saved file is reloaded with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus playlistManagerStatus = Radio199702_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so onCreate can restart it after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            // The service is bound with the START action. The binding flag keeps a second onStart
            // from binding again before the connection arrives.
            audioServiceBinding = true;
            final Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Listen for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // All three receivers listen with CATEGORY_DEFAULT through the local broadcast
            // manager, and onStop unregisters each of them.
            final IntentFilter audioServiceFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listen for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Listen for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Get the player's current state as quickly as we can
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Radio199702_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again. audioService keeps its
        // reference until onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The updater may be posted on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes the next refresh look them up and fetch the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Called when the toolbar colors have been extracted from the header graphic.
     *
     * @param primaryColor   The swatch color for the controls background, or -1
     * @param secondaryColor The color to use for the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the background unchanged. The secondary color always goes
        // to applyThemeColor, where -1 means the toolbar theme's text color is used.
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives notifications from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Picks up broadcasts sent by {@link Radio199702_PlaylistManager} and updates
     * the playlist shown and played.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service accepts the new list is decided against the old playlist,
                // before the field is replaced. Moving this after the assignment would compare the
                // service with the new list instead.
                final boolean playerAcceptsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always gets the default repeat mode, OFF, and the shuffle mode
                // from getShuffleMode.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio199702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    // The merged playlist is saved again, so the file holds the current index and
                    // state.
                    savePlaylist();
                    if (playerAcceptsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isArtworkShown();
                    isTimeShown();
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheStateTracked();
                }
            } else if ("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load, so the playlist is built from the resources
                // instead.
                expandPlaylist();
            } else if ("com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except for the save: the manager has
                // already saved the list because SAVE_AFTER_EXPANDING was set. The refresh spinner
                // is hidden even when no playlist arrived.
                final boolean playerAcceptsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio199702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (playerAcceptsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheStateTracked();
                }
                hideRefreshProgress();
            } else if (!"com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norsatra.gambia.radio.Radio199702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                final String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStateTracked();
        }
    }

    /**
     * Receives notifications about the audio being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen only reflects its own
            // playback.
            if (!isPlayingPlaylist()) {
                // We're not playing this playlist now; ignore the broadcast
                return;
            }

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops the blink and resets the progress.
                    // Stopped resets everything and blanks the title unless it already reads
                    // no_track. Playing refreshes the whole player. Paused shows Play and starts
                    // the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isArtworkShown();
                        isTimeShown();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Update the indicators for every item in the list
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every row is redrawn, because each row shows its own play or pause indicator.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current track's seek position
                if (seekBar != null) {
                    // The position from the broadcast updates the seek bar when there is one, and
                    // the time text in both cases.
                    final int currentTime = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(formatTime(currentTime));
                } else {
                    isTimeShown();
                    final int currentTime = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(currentTime));
                }
            } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. When the service has stopped and a title is
                // already shown, the text is blanked instead of replaced.
                isNowPlayingShown();
                String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stream stopped, e.g. because the connection was lost
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist track in line with the cached
     * files and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this field, so it has to be
         * set before execute.
         */
        Radio199702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshView = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, every cached entry is unpinned and every DOWNLOADED entry
                // is reset to NONE, because those checks pass only when caching is enabled and the
                // file exists.
                final boolean cachingEnabled = CachePolicy.isEnabled();
                final boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as the current
                    // one, and isCurrentPlaylist being false already keeps the current-track
                    // branch below from running.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every track, so the cancel in onStop stops it
                    // partway through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            // We have a cache entry for the track
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone is unpinned. A downloaded but
                            // unpinned entry is pinned if its file exists and reset to NONE if
                            // not.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The cached file is gone; unpin it
                                    activity.audioCacheService.setCached(uri, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when auto-download is on and the item
                            // can be downloaded. A PLAYING or STREAMING entry that is not the
                            // current track is set to STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Start a queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshView = true;
                            }
                        }
                        // The current track's entry is marked STREAMING or PLAYING while the
                        // service plays, and PAUSED while it is paused. Other service states leave
                        // it unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Current track; mark whether it's playing, streaming or paused
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshView = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    // No current track to take care of
                    final int count = activity.playlist.size();
                    // Without a service, only the pinned flag is checked against the files.
                    // Entries that need no change are skipped with continue, so refreshView is set
                    // only when something was written.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                // The cached file is gone; unpin it
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshView = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(refreshView);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean refreshView = (Boolean) result;
            // The list is redrawn only when some entry changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled() && refreshView && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
