/*
 * Shows a station playlist as a list with play, pause and stop controls, binds to AudioService to
 * play it and mirrors playback into the buttons, time text and list. The playlist is built from
 * resource arrays or loaded and expanded by Radio84436_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist for the service. AudioServiceReceiver and
 * positionUpdater keep the UI current only while the service plays this playlist. Context-menu
 * actions set ringtones after permission checks, share text, drive the audio cache and open a
 * track-info dialog fed by background tasks. Binding and receivers live from onStart to onStop.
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
import android.content.res.AssetManager;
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

public class Radio84436 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable delegates to it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Last swatch other than -1 from onToolbarSwatchReady; it becomes the background of the music
     * controls layout.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is absent; it is saved
     * across recreation and compared with the no_track string to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Every use checks it for null, and the download and delete actions
     * fall back to starting AudioCacheService with an intent when it is absent.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache state against files on disk; onStop cancels it and drops
     * the reference, and onPostExecute skips its redraw once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog and reused by
     * onPrepareDialog to fill the sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog renders them, and they
     * round-trip through the saved instance state so the dialog shows the same text after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", and on restore its presence can make onCreate ask for a playlist load
     * with a max age of 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live-stream uri by isNotLastBad; an equal uri makes onPrepareDialog show
     * empty info without starting a remote fetch. Being volatile, a write on one thread is visible
     * to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests, together with autoPlayTrack, which comes from the launching
     * intent's "AutoPlayTrack" extra with -1 meaning none. Whichever of the service connection or
     * refreshPlaylistView finds both playlist and service first consumes and clears them.
     */
    private boolean autoPlayFirst;
    private boolean changingConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog only fills dialog 2
     * while it is set, and onCreate uses it to pick a zero max age when reloading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Listeners cacheListeners;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station index for the share fallback text; -1 until onCreate asks StationNames for the
     * default.
     */
    int stationId = -1;
    /**
     * Ringtone request carried across permission prompts and the settings screen; -1 means none.
     * The type holds the context-menu group (1, 2 or 3), not the ringtone type, which setRingtone
     * and onRequestPermissionsResult map to 1, 2 or 4.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons, title and time, and the base accentColor is derived from; both
     * hold this default until applyToolbarColor runs at the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
     * is called so onStart and playTrack do not issue a second bind while one is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification and alarm context-menu entries and their handlers; with
     * these defaults only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the paused-time blink; flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the fetch error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. On connect it refreshes the controls, merges playlists
     * with the service and then runs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result is checked for null below
            // before the service is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist makes the time text blink, as it does after a
            // Paused broadcast.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist == null || audioService == null) {
                return;
            }

            // Three outcomes: a non-empty service playlist that is the same as ours replaces our
            // instance so both share one index and state, and the adapter switches to it; an empty
            // or absent one is replaced by ours; a different non-empty playlist is left playing
            // untouched.
            Playlist pl = audioService.getPlaylist();
            if(pl != null && pl.size() != 0) {
                if(playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // Auto-play starts only when the service is stopped, or paused on another playlist,
            // since && binds tighter than ||. Example: autoPlayTrack 2 with the service paused on
            // this playlist plays nothing. The request is cleared either way, and so is
            // autoPlayFirst.
            if(autoPlayTrack >= 0) {
                if(audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService is set to null in onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it selects one cache file and then
     * requests a load of another; on disconnect it also drops cacheListeners.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCache.selectFile("audio_cache.dat");
            audioCache.requestLoad("Radio84436_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListeners = null;
        }
    };
    // Toggles the visibility of the time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // Each tick applies the current phase and then flips it, so the time text
                // alternates between shown and hidden at whatever rate BlinkController runs this.
                currentTimeView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing, showing 0:00 for a position of -1.
     * It posts on the seek bar when one is cached, else on the time view, which is why onStop
     * removes it from both.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService audioService = Radio84436.this.audioService;
            if(audioService == null) {
                return;
            }

            if(Radio84436.this.seekBar != null) {
                int position = audioService.getPosition();
                if(position != -1) {
                    Radio84436.this.seekBar.setProgress(position);
                    Radio84436.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio84436.this.seekBar.setProgress(position);
                    Radio84436.this.setTimeText("0:00");
                }

                // The next tick is scheduled only while playing; a paused or stopped service ends
                // the loop until refreshPlaybackUi posts it again.
                if(audioService.isPlaying()) {
                    Radio84436.this.seekBar.postDelayed(this, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if(position != -1) {
                    Radio84436.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio84436.this.setTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    Radio84436.this.currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item. Example: title "Song", album "A", artist "B", no year
     * gives "Song (A, B)"; no album, artist "B", year "1999" gives "Song (B, 1999)"; only a year
     * gives "Song (1999)". Remote items append their uri after a space; without a title the uri
     * alone is used. The text is then formatted into the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasArtist) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if(audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then needs write access to external storage. Without it, a rationale
     * dialog or the system prompt follows, using the group number as the permission request code
     * so onRequestPermissionsResult can map it back; the pending fields stay set for that. With
     * access, the group maps to a ringtone type at once and the pending fields are cleared.
     */
    private void setRingtone(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneTrack = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permissionCheck != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the negative button shares this
                        // listener and falls to the default branch, abandoning the request.
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio84436.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Group to ringtone type: 1 gives 1, 2 gives 2, 3 gives 4, matching
            // getRingtoneTypeName; any other group sets nothing.
            switch(requestCode) {
                case 1: {
                    setRingtoneForTrack(trackIndex, 1);
                    break;
                }
                case 2: {
                    setRingtoneForTrack(trackIndex, 2);
                    break;
                }
                case 3: {
                    setRingtoneForTrack(trackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * max-age extra; callers use 86400000 (one day) or 0. The result arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.LOAD", null, this, Radio84436_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84436_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch at once, so a save from here on no longer records one, then posts
     * the dialog swap to handler: remove progress dialog 3, fill the fields, show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                Radio84436.this.removeDialog(3);
                String shoutcast;
                // info is compared by identity with TrackInfo2.empty(); that value or null leaves
                // only the item title and an empty listener section.
                if(info != null && info != TrackInfo2.empty()) {
                    String tp = System.getProperty("line.separator");
                    if(info.getSongTitle().length() > 0) {
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song title.
                        trackInfoTitle = item.title + tp + tp + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Five lines: online or offline depending on a non-zero status, current and
                    // unique listeners, peak, maximum and bitrate, joined by the platform line
                    // separator.
                    shoutcast = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)).append(tp)
                            .append(getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(tp)
                            .append(getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(info.peakListeners))).append(tp)
                            .append(getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(info.maxListeners))).append(tp)
                            .append(getString(R.string.metadata_bitrate,
                                    Integer.valueOf(info.bitrate))).toString();
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked on this path, so onPrepareDialog hides those
                // sections for every result shown through showTrackInfo.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Radio84436.this.showDialog(2);
                Radio84436.this.isNotLastBad(item.uri);
            }
        });
    }

    /**
     * Writes the mode to both the local and the service playlist, which are separate objects
     * unless the connection merged them, and stores it under PLAYLIST_MODE, which getShuffleMode
     * reads first. A null or empty notification applies the change without a toast, as the options
     * menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode
     * rather than a playlist field; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Positive and negative buttons share one listener, so callers branch on the which value; the
     * cancel listener covers the dialog being cancelled rather than answered.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when playing is true and the service
     * plays this activity's playlist.
     */
    private void updateControls(boolean playing) {
        boolean showPlaying = playing && isPlayingThisPlaylist();

        // Buttons are looked up on first need and cached; a lookup that finds nothing is retried
        // on the next call.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for an unbound cache or a null or empty name; otherwise the cache service resolves the
     * name to a path and the file system decides.
     */
    private boolean cachedFileExists(String filename) {
        return audioCache != null && filename != null && filename.length() > 0
                && new File(audioCache.getFilePath(filename)).exists();
    }

    /**
     * True only for a non-null value different from lastBadHtml, so a null uri never starts a
     * live-stream fetch.
     */
    private boolean isNotLastBad(String html) {
        if(html == null || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Used when the app may not write system settings. Stores the request, explains, and on OK
     * opens the system screen for this package with request code 50; onActivityResult resumes
     * setRingtone if the permission was granted there, otherwise clears the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; a service without a
        // playlist simply receives the new one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Reached only when the service playlist differs from the playlist field, which
                // both callers have just set to newPlaylist. A different playlist identity returns
                // early and keeps the service's own playlist; the same one gets its position
                // recovered below.
                if(!servicePlaylist.isEqualTo((Object) playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item matches the current item;
                    // otherwise the current item is searched in the new list, then by uri.
                    // Example: the current item moved to the third row gives index 2; an item not
                    // found gives -1 and the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state whether or not an index
                // was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Handed to the service from here, with player type 3, so later play intents act on
            // the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused with new text, so successive messages update a single
     * toast; null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if(msg == null || msg.length() <= 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast == null) {
            return;
        } else {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * -1 means derive the tint from the toolbar theme's text color; when the theme attribute is
     * absent themeColor keeps its previous value. The accent is derived from the tint through the
     * same theme. SRC_IN tinting keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each failed check ends with its own long toast: storage not mounted, no playlist, bad index
     * or null item, a live stream, or a ringtone request on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        if(!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The time view is looked up lazily and cached; when it cannot be found the call does nothing.
     */
    private void setTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, so the selection changes even when nothing plays. The item
     * comes from the adapter, so the list must be set up. Without an item or a service it stops;
     * otherwise the service gets this playlist and a play intent for the index. Nulling
     * trackTitleView makes refreshPlaybackUi fetch the now-playing text again, since it only sets
     * the title when that field is null. When unbound, a bind starts and the connection callback
     * refreshes instead.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;

        if(!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, 1);
            return;
        }

        refreshPlaybackUi();
    }

    /**
     * statusText is recorded even when no view is found, so it can still be saved and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the mapped types 1, 2 and 4; any other value throws IllegalArgumentException,
     * so callers pass the type after mapping, not the menu group.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch(ringtoneType) {
            case 1: {
                typeName = R.string.ringtone;
                break;
            }
            case 2: {
                typeName = R.string.notification_sound;
                break;
            }
            case 4: {
                typeName = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeName);
    }

    /**
     * Lowercases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist carrying this path, the automatic source, the current
     * shuffle mode, repeat OFF and the owner class, then asks it to fill that playlist from the
     * four resource arrays and save it to the JSON file. The seed is stored through a static
     * setter before the service starts. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84436_PlaylistManager.class);
        Playlist.PlaylistExpander expanding = new Playlist.PlaylistExpander(this);
        expanding.path = "Radio84436/radio_playlist_432172_432666_84436";
        expanding.source = Playlist.PlaylistSource.AUTOMATIC;
        expanding.shuffleMode = getShuffleMode();
        expanding.repeatMode = Playlist.RepeatMode.OFF;
        expanding.ownerClassName = this.getClass().getName();
        Radio84436_PlaylistManager.setCurrentPlaylist(expanding.build());

        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84436_track_files);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84436_track_titles);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84436_track_descriptions);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84436_track_types);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84436_playlist.json");
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * stored by savePlaybackPosition, 0 if none. Auto-play follows the same rule as the service
     * connection: play only when the service is stopped or paused on another playlist. Both
     * requests are cleared once a service and playlist exist, whether or not a track started.
     */
    private void refreshPlaylistView() {
        if(recycler == null) {
            return;
        }

        if(recycler.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84436);
            recycler.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist == null || audioService == null) {
            return;
        }

        if(autoPlayTrack >= 0) {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !same) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if(!autoPlayFirst) {
                return;
            }

            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !same) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    /**
     * Shared file for shuffle and repeat modes, separate from getPreferences(MODE_PRIVATE), which
     * is keyed to this activity and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if(storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if(shuffleMode != null) {
            return shuffleMode;
        } else if(playlist != null) {
            return playlist.shuffleMode;
        } else if(audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. Runs from onPause and before a
     * refresh so refreshPlaylistView can scroll back.
     */
    private void savePlaybackPosition() {
        if(layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", listIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Gate for most UI updates: the receivers and controls react to the service only when its
     * playlist is the same as this one, which a null service or null playlist never is.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs both the blinker and the time view; forcing the view visible keeps a stop during the
     * hidden phase from leaving the time blank.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeEnabled = true;
        if(Build.VERSION.SDK_INT >= 23) {
            writeEnabled = Settings.System.canWrite(this);
        }

        return writeEnabled;
    }

    /**
     * Only a phone type of 0 counts as no telephony; a missing TelephonyManager counts as having
     * it. The result hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == 0) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
     * defers the start to onCreateOptionsMenu. Either way the flag ends up saying whether a start
     * is still owed.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        MenuItem item = refreshItem;
        if(item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            startAnimation = false;
        }

        startProgressWhenReady = startAnimation;
    }

    /**
     * Used on Stopped; the seek bar is re-found because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred start, so a later menu creation
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        MenuItem item = refreshItem;
        if(item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is present and on this playlist. With a current track it
     * shows the position, or 0:00 for -1, and when playing reposts positionUpdater one second out
     * after removing any copy pending on the time view. The title is set only when trackTitleView
     * is null, that is after playTrack or onStop cleared it.
     */
    private void refreshPlaybackUi() {
        if(audioService == null) {
            return;
        } else if(!isPlayingThisPlaylist()) {
            return;
        } else {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time;
                if(position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }

                setTimeText(time);
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through a static setter rather than the intent, set just
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norsatra.gambia.radio.Radio84436.PlaylistManager.action.SAVE", null, this, Radio84436_PlaylistManager.class);
        intent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84436_playlist.json");
        Radio84436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative adapter positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group is the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
     * notification sound, 3 alarm, 4 share. An invalid index adds nothing; a null item gets the
     * generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        Playlist p = playlist;
        if(p != null) {
            if(playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(ringtoneAllowed) {
                    if(hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if(notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84436_activity_title);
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
        // The parent class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. With the permission now granted, setRingtone
     * resumes the stored request and moves on to its storage check; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    setRingtone(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback buttons send action intents to the service class; prev and next, when the service
     * is not on this playlist, only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            // Play hands the local playlist to the service and starts its current index, or 0
            // without a playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if(playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if(id == R.id.prev) {
            if(!isPlayingThisPlaylist()) {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if(id == R.id.next) {
            if(!isPlayingThisPlaylist()) {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if(id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, each with a
            // toast.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF starting from the local playlist's
            // mode, or from OFF without a playlist, and each step toasts its new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group the action; an id of -1, and any group not
     * handled below, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog starts the
        // fetch.
        if(group == 6) {
            if(playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if(selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch(group) {
            case 1: {
                if(!ringtoneAllowed) {
                    break;
                }

                // Writing system settings is checked first and storage second, inside setRingtone;
                // either prompt keeps the request pending until its answer arrives.
                if(this.canWriteSettings()) {
                    setRingtone(group, trackIndex);
                } else {
                    this.requestWriteSettings(group, trackIndex);
                }
                return true;
            }
            case 2: {
                if(!notificationAllowed) {
                    break;
                }

                if(this.canWriteSettings()) {
                    setRingtone(group, trackIndex);
                } else {
                    this.requestWriteSettings(group, trackIndex);
                }
                return true;
            }
            case 3: {
                if(!alarmAllowed) {
                    break;
                }

                if(this.canWriteSettings()) {
                    setRingtone(group, trackIndex);
                } else {
                    this.requestWriteSettings(group, trackIndex);
                }
                return true;
            }
            // Share sends a plain-text SEND intent built by describeNowPlaying, falling back to
            // the station name when the line is empty; failures toast and fall through to the
            // final return.
            case 4: {
                if(shareAllowed) {
                    intent = null;
                    int res;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if(selectedItem != null) {
                            String line = describeNowPlaying(selectedItem);
                            if(line.length() == 0) {
                                line = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", line);
                        } else {
                            res = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        res = R.string.error_no_playlist;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch(group) {
                    // Downloads the track and plays it when done. The play intent carries the
                    // index, player type, playlist id, manager key prefix, optional title and a
                    // PendingIntent that reloads the playlist; each PendingIntent takes a fresh
                    // request code from RequestCodes.next(). A bound cache gets the download
                    // directly; otherwise AudioCacheService is started with DOWNLOAD and AUTOPLAY
                    // extras.
                    case 11: {
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                                if(pl != null) {
                                    playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio84436_PlaylistManager.getKeyPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio84436_PlaylistManager.createLoadIntent(this, "Radio84436_playlist.json");
                                playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                if(audioCache != null) {
                                    audioCache.download(selectedItem.uri, false, true, service);
                                } else {
                                    intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    }
                    // Queues a download without playing, with the same bound-or-intent fallback;
                    // this group and the previous one refuse live streams and items that are not
                    // downloadable.
                    case 12: {
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if(audioCache != null) {
                                    audioCache.enqueueDownload(selectedItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancel needs a bound cache; without one the group breaks out.
                    case 13: {
                        if(playlist != null && audioCache != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if(selectedItem != null) {
                                audioCache.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15: {
                        this.playTrack(trackIndex);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is on.
                    case 16: {
                        if(audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if(audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }
                    // For the current track of the playing playlist the service position resets
                    // along with the cached progress; for any other track only the cached
                    // progress, and only with a bound cache. The list is redrawn so rows reflect
                    // it.
                    case 18: {
                        if(audioService != null && playlist != null) {
                            boolean changed = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if(audioCache != null) {
                                    audioCache.setProgress2(playlist.getItemUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if(audioCache != null) {
                                audioCache.setProgress2(playlist.getItemUri(trackIndex), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Delete goes to the bound cache, or to AudioCacheService with a DELETE
                    // intent.
                    case 19: {
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if(selectedItem != null) {
                                if(audioCache != null) {
                                    audioCache.deleteCachedFile(selectedItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }

        // Any break above lands here, so the event counts as consumed even when no action ran.
        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the recycler and its
     * layout manager exist before refreshPlaylistView can run in the non-expandable branch below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84436_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id its own layout gives it rather than taking
            // one from the stub; if inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the recycler's own size, so it can skip
        // re-measuring itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a non-null "GettingTrackInfo" item marks an
        // info fetch that was pending when the activity went away.
        if(savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of one day, or 0 when a track-info dialog is pending or showing, and a plain
        // playlist is built here from the four resource arrays and shown at once. When the manager
        // is busy, nothing is started; the flags are recomputed only on a fresh start and the
        // refresh animation resumes while it is expanding.
        if(!Radio84436_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84436_track_types, R.array.Radio84436_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84436/radio_playlist_432172_432666_84436";
                expander = expander.addTracks(this, R.array.Radio84436_track_files, R.array.Radio84436_track_titles, R.array.Radio84436_track_descriptions, R.array.Radio84436_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84436_track_types, R.array.Radio84436_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio84436_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is requested so the volume keys act on that stream while this activity is in
        // front.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its content view in trackInfoView for onPrepareDialog;
     * OK or cancel ends showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel aborts the fetch and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                String gettingTrackInfo = this.getString(R.string.getting_track_info);
                progress.setMessage(gettingTrackInfo);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the bar with its icon when shareInMenu is set, else removed; refresh is
     * kept only when needRefreshAction, and a start deferred by startRefreshAnimation runs now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if(shareInMenu) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
            }

            if(item != null) {
                item.setShowAsAction(2);
            }

            if(item != null) {
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the already edited menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        TrackInfoTask task = trackInfoTask;
        if(task != null) {
            task.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false and so also reach the superclass; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(id) {
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first so the rebuilt list can scroll back to it.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Share text precedence: the service's now-playing text, unless empty or equal to
            // no_track, plus the uri of a remote current item; otherwise describeNowPlaying for
            // the playlist's current item; otherwise the station name. Example: now-playing "Song"
            // on a remote item gives the listening_to text for "Song", a space and the uri.
            case R.id.share: {
                String description = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeNowPlaying(playlist.getCurrentItem());
                }

                if(description.length() == 0) {
                    description = getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if(!handled ) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        changingConfig = false;
    }

    /**
     * Dialog 3 starts a fetch chosen by item type: a live stream uses RemoteTrackInfoTask unless
     * its uri equals lastBadHtml, in which case empty info is shown at once; an asset is read by
     * MetadataTask from an AssetFileDescriptor; anything else uses StreamTrackInfoTask. Each task
     * reports to showTrackInfo. Dialog removal is posted rather than done inline, since this runs
     * while the dialog is being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id != 2) {
            if(id == 3) {
                final AudioItem item = trackInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if(isNotLastBad(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(String badUri, TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            String[] urls = {item.uri};
                            task.execute(urls);
                        } else {
                            TrackInfo2 empty = TrackInfo2.empty();
                            showTrackInfo(item, empty);
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String badUri, TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if(item.isAsset()) {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;

                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null) {
                                    // The playlist folder prefixes the asset path: folder "music"
                                    // and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                                    // opens the uri as is.
                                    boolean empty = "".equals(folder);
                                    if(!empty) {
                                        name = folder + "/" + name;
                                    }
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(name);
                                AssetFileDescriptor[] afds = {afd};
                                task.execute(afds);
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            String[] urls = {item.uri};
                            task.execute(urls);
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        } else if(showingTrackInfo) {
            // Each section has a heading, a divider and a text. A section is shown only when its
            // string is non-empty and is otherwise hidden with GONE.
            if(trackInfoView != null) {
                // An empty title falls back to track_has_no_title instead of being hidden like the
                // other sections.
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean visible = false;
                if(trackInfoArtist != null) {
                    if(trackInfoArtist.length() > 0) {
                        visible = true;
                    }
                }

                if(visible) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                visible = false;
                if(trackInfoAlbum != null) {
                    if(trackInfoAlbum.length() > 0) {
                        visible = true;
                    }
                }

                if(visible) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                visible = false;
                if(trackInfoYear != null) {
                    if(trackInfoYear.length() > 0) {
                        visible = true;
                    }
                }

                if(visible) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                visible = false;
                if(trackInfoShoutcast != null) {
                    if(trackInfoShoutcast.length() > 0) {
                        visible = true;
                    }
                }

                if(visible) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                visible = false;
                if(trackInfoDescription != null) {
                    if(trackInfoDescription.length() > 0) {
                        visible = true;
                    }
                }

                if(visible) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the dialog content has been
                        // laid out, restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group from setRingtone, mapped to ringtone types 1, 2
     * and 4 as there; a grant is a first result of 0. The pending request is cleared for every
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    track = pendingRingtoneTrack;
                    setRingtoneForTrack(track, 1);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    track = pendingRingtoneTrack;
                    setRingtoneForTrack(track, 2);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    track = pendingRingtoneTrack;
                    setRingtoneForTrack(track, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: a status of EXPANDED re-expands it,
     * SAVED reloads it with a one-day max age, and any other status leaves it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Radio84436_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The info item is written only while a fetch is pending,
     * and the scroll offset only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        if(trackInfoItem != null) {
            AudioItem item = trackInfoItem;
            toSave.putParcelable("GettingTrackInfo", item);
        }

        toSave.putString("LastBad7Html", lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless already bound or a bind is pending, registers the three
     * receivers if absent, then refreshes the controls from any service already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, 1);
            }
        }

        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds, unregisters the receivers, removes positionUpdater from
     * both views it may be posted on, clears the cached title and seek bar views so they are
     * re-found, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio84436_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls background; the text color goes to applyToolbarColor,
     * where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if(swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are adopted with
     * repeat OFF and the current shuffle mode, synced with the service and shown; a failed load
     * triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resettingAudio = false;
            String action = intent.getAction();

            if("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service is re-pointed afterwards
                // only if it had no playlist or the same one as the old field.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resettingAudio = true;
                }

                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so without a stored mode it falls back to the
                // old playlist's shuffle mode.
                Playlist.ShuffleMode savedShuffle = Radio84436.this.getShuffleMode();
                Playlist current = Radio84436_PlaylistManager.getCurrentPlaylist();
                if(current != null) {
                    playlist = current;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again straight away.
                    Radio84436.this.savePlaylist();
                    if(resettingAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resettingAudio = true;
                }

                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = Radio84436.this.getShuffleMode();
                Playlist current = Radio84436_PlaylistManager.getCurrentPlaylist();
                if(current != null) {
                    playlist = current;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(resettingAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation ends whether or not the manager had a playlist ready.
                Radio84436.this.stopRefreshAnimation();
            } else if("com.norsatra.gambia.radio.Radio84436.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING changes anything,
                // ending the refresh animation.
                String statusName = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio84436.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the service only while it plays this playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException. Preparing shows
                // the new title, the pause button and 0:00; Stopped resets the time and blanks the
                // title unless it already reads no_track; Playing restarts the position loop;
                // Paused starts the blink.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so rows can reflect it.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or null text becomes no_track; non-empty text arriving while the service
                // is stopped and the title is something other than no_track is blanked. Example:
                // "Song" after a stop with title "Song" leaves an empty title.
                String displayText = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if(displayText != null && displayText.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }

                setTrackTitle(displayText);
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Radio84436 activity;

        /**
         * Runs only with a playlist and a bound cache. For each tracked item it reconciles the
         * cached flag with disk: a flagged item whose file is gone, or with caching disabled, is
         * unflagged; a DOWNLOADED but unflagged item is flagged if the file exists, else reset to
         * NONE. With a service it also handles queued downloads, stale playing rows and the
         * current item below. The loop checks isCancelled on each step.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCache != null) {
                boolean storageAvailable = CachePolicy.isEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(activity.audioCache.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(itemUrl);
                                if(cacheItem.cached) {
                                    if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCache.setCached(itemUrl, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setCached(itemUrl, true);
                                    } else {
                                        activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item goes back to the download queue only when
                                // auto-download is on and the item is downloadable and not a live
                                // stream.
                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.enqueueDownload(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state is written from the service; a service
                            // neither playing nor paused leaves the row as it is here.
                            if(playingThisPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUrl = item.uri;
                            if(activity.audioCache.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(itemUrl);
                                if(cacheItem.cached) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCache.setCached(itemUrl, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setCached(itemUrl, true);
                                    } else {
                                        activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cache = activity.audioCache;
            }

            // The changed flag is boxed for onPostExecute; with no cache or playlist it stays
            // false.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if(!isCancelled() && modified && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
