/*
 * Runs a radio station list screen. It builds a Playlist straight from resource arrays, or gets
 * one from the Radio84446_PlaylistManager service, which loads, expands and saves it as
 * "Radio84446_playlist.json". It shows the list in a RecyclerView and binds to AudioService to
 * play, pause, stop and step through tracks. Local broadcast receivers are registered in onStart
 * and removed in onStop; they keep the play/pause buttons, elapsed time and title line in step
 * with the service. A self-reposting Runnable ticks the clock once a second while playing. Context
 * menu entries can set a track as a ringtone, notification or alarm sound after permission
 * prompts, share it, or show a track info dialog filled by background tasks.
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

public class Radio84446
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private TrackCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog scrolls back to it after
     * layout. A new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the five sections that onPrepareDialog(2) renders. They survive
     * recreation through the instance-state bundle. fillTrackInfo sets artist, album and year to
     * "", so the dialog hides those three sections for any result it fills.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved
     * under "GettingTrackInfo", and onCreate treats a restored value like an open info dialog.
     * onPrepareDialog(3) reads it to start the fetch. A cancel, a finished result or onDestroy
     * clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose info lookup is recorded as failed. Volatile, so a write from another thread is
     * seen by the UI thread. When a live stream's URI equals it, onPrepareDialog skips the remote
     * fetch and shows empty info. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays describe a list the playlist manager has to expand. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both the service and a playlist exist. Each path that
     * consumes it clears it, so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found. It is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Listeners cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through StationNames.getDefaultIndex. Its name feeds the
     * fallback share text when no track text is available.
     */
    int defaultStationId = -1;
    /**
     * This field and the next remember a sound request that is waiting on a permission. This one
     * holds the sound code 1, 2 or 3 (ringtone, notification, alarm); the next holds the playlist
     * position. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colour until applyThemeColors, which onCreate calls, replaces it with the
     * theme's values.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBindRequested stops onStart or
     * playTrack from calling bindService again while a bind is still pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the creation of the matching context menu entries and the handling of
     * their selection. Only share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; when true, it pins the action to
     * the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the next tick shows the time view when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn = false;
    /**
     * Built on the thread that creates the activity, its main thread. Task callbacks post dialog
     * changes through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through its serviceReference. The lookup can yield
            // null, so later steps check audioService before use.
            Radio84446.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio84446.this.serviceBound = true;
            // Refreshes title, time and buttons straight away; the playlist reconciliation below
            // may then hand the service a list.
            Radio84446.this.updatePlaybackUi();
            if (Radio84446.this.audioService != null && Radio84446.this.isPlayingPlaylist()
                    && Radio84446.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio84446.this.startBlinking();
            }
            // Reconciles the two lists. If the service holds a non-empty list with the same
            // identity, the activity adopts the service's instance, keeping its current index and
            // state. If the service holds none or an empty one, it gets the activity's list. A
            // different non-empty service list is left alone.
            if (Radio84446.this.playlist != null && Radio84446.this.audioService != null) {
                Playlist servicePlaylist = Radio84446.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio84446.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio84446.this.playlist = servicePlaylist;
                        // Every path in this activity that hands the service a list sets this same
                        // player type value and turns autoplay off.
                        Radio84446.this.audioService.playerType = 3;
                        Radio84446.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio84446.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio84446.this.audioService.setPlaylist(Radio84446.this.playlist);
                    Radio84446.this.audioService.playerType = 3;
                    Radio84446.this.audioService.setAutoPlay(false);
                }
                // The requested track plays only when the service is stopped, or paused on a
                // different list, so a session already running on this list is not interrupted.
                // Both autoplay requests are cleared either way, and the early return skips the
                // play-first step.
                if (Radio84446.this.autoPlayTrack >= 0) {
                    if (Radio84446.this.audioService.isStopped() || (Radio84446.this.audioService.isPaused()
                            && !Radio84446.this.playlist.isSamePlaylist(Radio84446.this.audioService.getPlaylist()))) {
                        Radio84446.this.playTrack(Radio84446.this.autoPlayTrack);
                    }
                    Radio84446.this.autoPlayTrack = -1;
                    Radio84446.this.autoPlayFirst = false;
                    return;
                }
                if (Radio84446.this.autoPlayFirst) {
                    Radio84446.this.playTrack(0);
                    Radio84446.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            Radio84446.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before the load request, so the load reads
            // "Radio84446_cache.dat" into the "audio_cache.dat" selection.
            Radio84446.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio84446.this.cacheServiceBound = true;
            Radio84446.this.audioCacheService.selectFile("audio_cache.dat");
            Radio84446.this.audioCacheService.requestLoad("Radio84446_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio84446.this.cacheServiceBound = false;
            // Drops the cache status listener together with the service that fed it.
            Radio84446.this.cacheStatusListener = null;
        }
    };
    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Visibility is set from the current phase and then the phase flips, so successive
            // ticks alternate visible and invisible; stopBlinking forces the view back to visible.
            if (Radio84446.this.currentTimeView != null) {
                if (Radio84446.this.blinkOn) {
                    Radio84446.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio84446.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio84446.this.blinkOn = !Radio84446.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service for its position, updates the seek bar (when present) and the time text,
     * and reposts itself one second later only while the service reports playing. The chain
     * therefore ends by itself on pause or stop. updatePlaybackUi restarts it, and onStop removes
     * it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio84446.this.audioService != null) {
                if (Radio84446.this.seekBar != null) {
                    int pos = Radio84446.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads 0:00. The
                    // same logic without a seek bar follows below, posting on the time view
                    // instead.
                    if (pos != -1) {
                        Radio84446.this.seekBar.setProgress(pos);
                        Radio84446.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio84446.this.seekBar.setProgress(pos);
                        Radio84446.this.setTimeText("0:00");
                    }
                    if (Radio84446.this.audioService.isPlaying()) {
                        Radio84446.this.seekBar.postDelayed(Radio84446.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int pos = Radio84446.this.audioService.getPosition();
                if (pos != -1) {
                    Radio84446.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Radio84446.this.setTimeText("0:00");
                }
                if (Radio84446.this.audioService.isPlaying()) {
                    Radio84446.this.currentTimeView.postDelayed(Radio84446.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share/status line for an item. The title is followed by whichever of artist,
     * album and year are non-empty, in parentheses and comma separated. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; only an album "Al" gives "Song
     * (Al)"; only a year gives "Song (1999)". A remote item appends a space and its URI. With no
     * title, the URI alone is used. The text is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Inside this branch the title is non-empty, so a remote item always gets the
                // separating space before its URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Takes a sound code (1 ringtone, 2 notification, 3 alarm) and a list position, and records
     * both as pending. Without storage write permission it either explains first in a confirm
     * dialog or asks at once, using the sound code as the request code so that
     * onRequestPermissionsResult can finish the job. With permission it sets the sound right away
     * and clears the pending pair.
     */
    private void requestSetSound(int ringtoneType, int ringtonePosition) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRingtoneType = ringtonePosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the dialog's negative button and -1 its positive one. Only the
                        // positive button goes on to the system permission prompt; anything else
                        // drops the pending request.
                        switch (which) {
                            case -2:
                                Radio84446.this.pendingRequestCode = -1;
                                Radio84446.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio84446.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio84446.this.pendingRequestCode);
                                break;
                            default:
                                Radio84446.this.pendingRequestCode = -1;
                                Radio84446.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio84446.this.pendingRequestCode = -1;
                        Radio84446.this.pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps the sound code to the ringtone type that setRingtone and getTypeLabel take: 1
            // stays 1, 2 stays 2, and the alarm code 3 becomes 4. Other codes do nothing but still
            // clear the pending pair.
            switch (ringtoneType) {
                default:
                    break;
                case 1:
                    setRingtone(ringtonePosition, 1);
                    break;
                case 2:
                    setRingtone(ringtonePosition, 2);
                    break;
                case 3:
                    setRingtone(ringtonePosition, 4);
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing how old the file may be in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second case triggers an expansion.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.LOAD", null, this,
                Radio84446_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84446_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers a fetched result. The task and pending item are cleared at once, so a later save or
     * recreation will not restart the fetch. The dialog work is posted to the UI handler: the
     * progress dialog is discarded, the fields are filled, the scroll is reset to the top, and
     * dialog 2 is shown, whose onPrepareDialog renders the fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio84446.this.removeDialog(3);
                    Radio84446.this.fillTrackInfo(item, info);
                    Radio84446.this.trackInfoScrollY = 0;
                    Radio84446.this.showingTrackInfo = true;
                    Radio84446.this.showDialog(2);
                    Radio84446.this.isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /** The track-info helpers' hooks: forget the finished request, as showTrackInfo does first. */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /** A new result opens scrolled to the top; onPrepareDialog fills the views. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** onPrepareDialog(2) renders the dialog, so there is nothing to prepare here. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list (the two may be the
     * same object). It stores the mode name under "PLAYLIST_MODE" with a synchronous commit, then
     * toasts the message if there is one. The options menu passes null, so its changes are silent;
     * the shuffle indicator passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the activity's list
     * gets the field directly, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from a fetched result. TrackInfo2.empty() is compared by reference,
     * so only that exact instance counts as no data.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            // The stream section lists online/offline status, current and unique listeners, peak,
            // maximum and bitrate, each on its own line separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the service is playing this activity's
        // playlist. Exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the file at the path reported by the cache service exists on disk.
     */
    private boolean hasCachedFile(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * A null URL counts as not different, so a live stream with no URI goes straight to empty info
     * instead of a remote fetch.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Records the pending sound request and asks the user, in a confirm dialog, to grant
     * permission to modify system settings. Accepting opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50. onActivityResult checks the permission again
     * and resumes through requestSetSound; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtonePosition) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtonePosition;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button (-1) breaks out of the switch into the settings launch
                // below; every other button clears the pending request and returns.
                switch (which) {
                    default:
                        Radio84446.this.pendingRequestCode = -1;
                        Radio84446.this.pendingRingtoneType = -1;
                        return;
                    case -2:
                        Radio84446.this.pendingRequestCode = -1;
                        Radio84446.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                Radio84446.this.startActivityForResult(intent, 50);
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio84446.this.pendingRequestCode = -1;
                Radio84446.this.pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list that is not equal to the new one, it continues
        // only if both have the same identity; otherwise nothing changes. The new list's current
        // index is then aligned with what the service is playing. Finally the service's playback
        // state is copied and the service is given the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the service's own current index when it still points at the service's
                    // current item. Otherwise it searches the new list for that item, first by
                    // item and then by URI. For example, if the service plays item X and the new
                    // list holds X at index 6, index 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is created once and retargeted, so rapid
     * messages replace each other.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the accent is taken from the toolbar theme's text colour; if no
     * toolbar theme is set, the previous accent is kept. The secondary colour is the theme's
     * accent, falling back to the accent. Play, pause and stop icons are tinted with SRC_IN, which
     * keeps their shape and replaces their colour; the title and time text take the accent too.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.secondaryColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position with an
     * item, the item not a live stream, and, for ringtones (type 1), a phone radio. Each failure
     * shows a long toast naming the problem. On success SetRingtoneService does the work, and its
     * outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getTypeLabel accepts only 1, 2 and 4, which are the values the callers
                        // pass.
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the activity list's current index even when the adapter has no item there. Playback
     * starts only when the adapter has an item at the index and the service exists: the service
     * gets the list and then a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, because it sets the title only when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE. The play intent doubles as the bind intent, and the
                // connection callback refreshes the UI once bound.
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate can redisplay it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelRes = R.string.ringtone;
                    break;
                case 2:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    private static String getEventName() {
        // Lower-casing "Radio" yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion. A playlist with the usual path, source, shuffle and repeat
     * settings but no tracks added here is registered as the manager's current list, and the
     * manager gets the resource array ids to expand from and an instruction to save afterwards.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84446_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84446/radio_playlist_432172_432666_84446";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio84446_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84446_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84446_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84446_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84446_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84446_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list. It
     * scrolls back to the row saved under "listIndex" by savePlaybackState. Then it runs the
     * pending autoplay with the same stopped-or-paused-elsewhere rule as the service connection.
     * With neither request pending it returns before touching autoPlayFirst.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio84446));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either kind of autoplay attempt, so play-first is consumed even if
            // nothing actually played.
            this.autoPlayFirst = false;
        }
    }

    /**
     * The player preferences file is shared under this fixed name and is separate from the
     * activity's own getPreferences(MODE_PRIVATE) file.
     */
    private SharedPreferences getPlayerPrefs() {
        // Uses a fixed shared file rather than getPreferences, so the shuffle and repeat modes are
        // kept apart from this activity's scroll and track state.
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the activity list's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves, into the activity's private preferences, the first fully visible row (-1 when none,
     * stored as 0), the list's playback state name and its current index. Runs on pause and before
     * a manual refresh. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is playing or holding a list with the same identity as this
        // activity's list. All service broadcasts and the prev/next routing depend on it.
        return (this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Blinking can stop in the hidden phase, so the time view is forced visible afterwards.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate system-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone being present. Otherwise phone type 0
     * (PHONE_TYPE_NONE) means no phone, which blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressPending so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clears the pending flag even without a menu item, so a later menu creation does not
        // start a stale animation.
        this.progressPending = false;
    }

    /**
     * Acts only while the service holds this activity's list. With a current track it shows the
     * position and, if playing, restarts the one-second updater. Removing the updater first keeps
     * exactly one chain running. The play/pause buttons always follow the service's playing state.
     */
    private void updatePlaybackUi() {
        if ((this.audioService != null) && (isPlayingPlaylist())) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Registers the activity's list as the manager's current playlist and then asks the manager to
     * save it to the JSON file; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84446.PlaylistManager.action.SAVE", null, this,
                Radio84446_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84446_playlist.json");
        Radio84446_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item, and ringtone additionally needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84446_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the system write-settings screen. If the grant is now present and
     * a request is pending, the sound flow resumes with its storage check; otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                    requestSetSound(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays from its current index. Pause and stop go
     * straight to the service. Prev and next control the service only when it plays this list;
     * otherwise they move the activity's own selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int pos = 0;
                    if (this.playlist != null) {
                        pos = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step. No playlist counts as OFF.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }

                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 means no
        // position and goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            // Track info shows the progress dialog; its onPrepareDialog starts the fetch for
            // pendingItem.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem current = this.playlist.getItem(pos);
                    if (current != null) {
                        current.type.isLiveStream();
                        this.pendingItem = current;
                        showDialog(3);
                    }
                }
                return true;
            }
            boolean matchesCurrent;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound entries first need the system-settings write grant (API 23 and
                        // later), then storage permission inside requestSetSound.
                        if (canWriteSettings()) {
                            requestSetSound(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // Falls back to a default text naming the default station when the
                                // built text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultStationId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Download and then play. A PLAY intent for AudioService carries the index, player
                // type, playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved list. That intent is itself wrapped as a PendingIntent that the cache
                // service fires after downloading. Fresh request codes keep the two PendingIntents
                // from matching existing ones.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84446_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio84446_PlaylistManager.createLoadIntent(this, "Radio84446_playlist.json");
                            playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingService = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingService != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingService);
                                } else {
                                    Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", pendingService);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queues a download without autoplay, directly or through a DOWNLOAD intent. Live
                // streams and non-downloadable items are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current item of the list the service
                // is playing.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        matchesCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                        if (matchesCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        matchesCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                        if (matchesCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                // Resetting the progress of the service's current row also rewinds the service.
                // Any other row only has its cached progress cleared, which needs a bound cache
                // service. The rows are redrawn only if something was reset.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean reset = false;
                        matchesCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                        if (matchesCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getItemUri(pos), 0);
                            }
                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(pos), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // recycler gets its layout manager before refreshPlaylistView may scroll it.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84446_activity_title);
        boolean savedShowingTrackInfo = false;
        View musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            ((ViewStub) musicControlsStub).setLayoutResource(R.layout.radio_controls);
            ((ViewStub) musicControlsStub).setInflatedId(View.NO_ID);
            View musicControlsView = ((ViewStub) musicControlsStub).inflate();
            if (musicControlsView == null) {
                ((ViewStub) musicControlsStub).setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Marks the recycler's size as fixed, so adapter changes do not force it to re-measure
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultStationId == -1) {
            this.defaultStationId = StationNames.getDefaultIndex(this);
        }
        // Restores dialog, status and menu state. A restored pending item counts as an open info
        // dialog for the load decision below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is not busy, an expandable list is loaded from the saved file (one day
        // maximum age, or 0 when dialog state was restored). A fixed list is built here from the
        // resource arrays and shown at once. If the manager is busy, only the flags are recomputed
        // on a fresh start, and the animation resumes when an expansion is running.
        if (!Radio84446_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio84446_track_types, R.array.Radio84446_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = 86400000L;
                if ((savedShowingTrackInfo) || (this.showingTrackInfo)) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistService(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio84446/radio_playlist_432172_432666_84446";
                expander = expander.addTracks(this,
                        R.array.Radio84446_track_files,
                        R.array.Radio84446_track_titles,
                        R.array.Radio84446_track_descriptions,
                        R.array.Radio84446_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio84446_track_types, R.array.Radio84446_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio84446_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is the music stream, so the volume keys control playback volume.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2's inflated view is kept in trackInfoView for onPrepareDialog and for the scroll
        // save; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
        // spinner.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                int titleRes = R.string.track_info_dialog_title;
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(titleRes).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio84446.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio84446.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch. removeDialog then discards the
                        // dialog, so the next request builds it afresh.
                        if (Radio84446.this.trackInfoTask != null) {
                            Radio84446.this.trackInfoTask.cancel(true);
                            Radio84446.this.trackInfoTask = null;
                            Radio84446.this.pendingItem = null;
                            Radio84446.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Action value 2 shows share in the toolbar at all times.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item for the animation helpers, or removes the item
        // when no refresh is needed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the fetch so it cannot post to this activity after it is gone, and drops the
        // service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Saves the scroll and playback state first, then re-expands the list from resources.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, and appends the current item's URI when it is remote. Without a current
            // track in the service it falls back to the activity list's current item. If the text
            // is still empty it uses the default station name.
            case R.id.share:
                text = "";
                if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultStationId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");

                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
        }
        if (handled) {
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state on every pause, so onCreate or
        // refreshPlaylistView can scroll back after recreation.
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo* fields. Each section is GONE when its text is
        // null or empty, so no empty headings are shown.
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                String title;
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View infoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View infoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text is laid out;
                        // scrolling before layout would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio84446.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch info for the pending item. A live stream uses a remote lookup,
            // unless its URL matches the last failure, in which case empty info is shown at once.
            // Other items use a metadata read for bundled assets or a stream lookup otherwise.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Radio84446$15 listener = new Radio84446$15(this, audioItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    Radio84446$16 listener = new Radio84446$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String path = audioItem.uri;

                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio84446$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio84446$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound code from requestSetSound. Result 0 is PERMISSION_GRANTED,
        // and an empty result array counts as denied. The alarm code 3 becomes type 4. The pending
        // pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's last status decides: EXPANDED re-runs the expansion,
        // SAVED reloads with a one-day limit, and other states do nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84446_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        state.putString("LastBad7Html", this.lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds with a START intent unless bound or already binding. Each local receiver is
        // registered only when its field is null; onStop nulls the fields, so a repeated start
        // does not register twice. updatePlaybackUi does nothing until there is a service
        // reference that holds this list.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intent = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");

            intent.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intent.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intent.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intent);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intent = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");

            intent.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intent);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intent = new IntentFilter("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intent.addAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intent);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding.
        if ((this.playlistExpandable) && (!Radio84446_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds and clears both bind flags, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Stops the progress chain on whichever view it may be posted on.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Drops the title and seek bar views so they are looked up again after restart; a null
        // title view also makes updatePlaybackUi reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentSwatch) {
        // -1 means no swatch, so the controls keep their background; the accent is applied either
        // way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service takes the new list if it has none or holds the same identity as the old
            // activity list; this is checked before the replacement. The new list gets repeat OFF
            // and the previous shuffle mode, read before the replacement. It is then synced with
            // the service, shown, saved and handed over, and the UI is refreshed, blinking if the
            // service is paused on it.
            if ("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reuseInService = false;
                if ((Radio84446.this.audioService != null)
                        && ((Radio84446.this.audioService.getPlaylist() == null) || (Radio84446.this.audioService.getPlaylist().isSamePlaylist(Radio84446.this.playlist)))) {
                    reuseInService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84446.this.getPlaylistMode();
                Playlist playlist = Radio84446_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio84446.this.playlist = playlist;
                    Radio84446.this.playlist.repeatMode = repeatMode;
                    Radio84446.this.playlist.shuffleMode = shuffleMode;
                    Radio84446.this.syncWithServicePlaylist(Radio84446.this.playlist);
                    Radio84446.this.refreshPlaylistView();
                    Radio84446.this.savePlaylist();
                    if (reuseInService) {
                        Radio84446.this.audioService.setPlaylist(Radio84446.this.playlist);
                        Radio84446.this.audioService.playerType = 3;
                    }
                    Radio84446.this.updatePlaybackUi();
                    if ((Radio84446.this.audioService != null) && (Radio84446.this.isPlayingPlaylist())
                            && (Radio84446.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Radio84446.this.startBlinking();
                    }
                }
            } else if ("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expansion.
                Radio84446.this.expandPlaylist();
            } else if ("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the save step, because the expansion request
                // already asks the manager to save; the refresh animation stops even if no list is
                // available.
                boolean reuseInService = false;
                if ((Radio84446.this.audioService != null)
                        && ((Radio84446.this.audioService.getPlaylist() == null) || (Radio84446.this.audioService.getPlaylist().isSamePlaylist(Radio84446.this.playlist)))) {
                    reuseInService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84446.this.getPlaylistMode();
                Playlist playlist = Radio84446_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio84446.this.playlist = playlist;
                    Radio84446.this.playlist.repeatMode = repeatMode;
                    Radio84446.this.playlist.shuffleMode = shuffleMode;
                    Radio84446.this.syncWithServicePlaylist(Radio84446.this.playlist);
                    Radio84446.this.refreshPlaylistView();
                    if (reuseInService) {
                        Radio84446.this.audioService.setPlaylist(Radio84446.this.playlist);
                        Radio84446.this.audioService.playerType = 3;
                    }
                }
                Radio84446.this.stopRefreshAnimation();
            } else if ("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.norsatra.gambia.radio.Radio84446.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws for a status name it does not know. Only a failed
                        // expansion needs the refresh animation stopped.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio84446.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's list, so another
            // screen's playback does not change these controls.
            if (!Radio84446.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the progress.
                // Stopped resets progress, shows play and blanks the title unless it is the
                // no_track text. Playing restarts the clock through updatePlaybackUi. Paused
                // starts the blink. After any state change the list rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio84446.this.audioService != null) {
                            Radio84446.this.setTrackTitle(Radio84446.this.audioService.getNowPlayingText());
                        }
                        Radio84446.this.updatePlayPauseButtons(true);
                        Radio84446.this.stopBlinking();
                        if (Radio84446.this.seekBar != null) {
                            Radio84446.this.seekBar.setProgress(0);
                        }
                        Radio84446.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio84446.this.resetProgress();
                        Radio84446.this.updatePlayPauseButtons(false);
                        Radio84446.this.stopBlinking();
                        if (Radio84446.this.statusText != null
                                && !Radio84446.this.statusText.equals(Radio84446.this.getString(R.string.no_track))) {
                            Radio84446.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio84446.this.updatePlaybackUi();
                        Radio84446.this.updatePlayPauseButtons(true);
                        Radio84446.this.stopBlinking();
                        break;
                    case Paused:
                        Radio84446.this.updatePlayPauseButtons(false);
                        Radio84446.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio84446.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio84446.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    Radio84446.this.seekBar.setProgress(position);
                    Radio84446.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    Radio84446.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. Non-empty text arriving while the service
                // is stopped is blanked, unless the status currently shows no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((Radio84446.this.audioService != null) && (Radio84446.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Radio84446.this.statusText != null)
                            && (!Radio84446.this.statusText.equals(Radio84446.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = Radio84446.this.getString(R.string.no_track);
                }
                Radio84446.this.setTrackTitle(text);
            } else if ("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title line.
                    String message = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio84446.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every list item with the
     * files on disk and the service's playback. It returns whether any record changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute, because
     * doInBackground reads it directly.
     */
    final class TrackCacheTask
            extends AsyncTask<Object, Void, Boolean> {
        Radio84446 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePolicy.isEnabled();
                boolean autoCleanup = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so the comparison below always has a non-null argument.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop's cancel(true)
                    // ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A record marked cached loses the flag when caching is disabled
                                // or its file is gone. A DOWNLOADED record without the flag gains
                                // it if the file exists, or drops to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When CachePolicy.isAutoDownloadEnabled() is true, QUEUED
                                // downloadable non-live items are queued again. A record left
                                // PLAYING or STREAMING that is not the service's current item
                                // becomes STOPPED.
                                if (autoCleanup && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record alone.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file reconciliation runs.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean found) {
            // Redraws only when the pass finished uncancelled and changed something.
            if ((!isCancelled()) && (found.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
