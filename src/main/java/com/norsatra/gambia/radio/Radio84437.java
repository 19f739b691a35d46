/*
 * Runs a radio playlist screen: it builds a playlist from resource arrays or gets one from
 * Radio84437_PlaylistManager, lists it in a RecyclerView, and drives playback through a bound
 * AudioService. User actions become intents to AudioService, SetRingtoneService, AudioCacheService
 * or the playlist manager. Their results come back as local broadcasts, which inner receivers turn
 * into UI updates. The service may end up holding the same Playlist instance as the playlist
 * field. onStart binds and registers, and onStop saves, unbinds and unregisters, so the two must
 * stay paired. Pending fields carry context-menu actions across permission prompts and track-info
 * lookups across dialog recreation.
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

import com.norsatra.gambia.radio.CacheItem.CacheState;
import com.norsatra.gambia.radio.Playlist.AdvanceReason;
import com.norsatra.gambia.radio.Playlist.PlaylistExpander;
import com.norsatra.gambia.radio.Playlist.ShuffleMode;
import com.norsatra.gambia.radio.Playlist.PlaylistSource;
import com.norsatra.gambia.radio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, list-item and context-menu listener, so every button, row tap and
 * row context action comes back into the handlers below. Playback state is never kept only here:
 * controls, title and time are refreshed from audioService whenever it plays this playlist.
 */
public class Radio84437 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
				AudioListAdapter.ContextMenuListener
{
    /**
     * Created in onCreate and used without null checks in several handlers (playTrack, prev/next,
     * broadcast receivers), so the layout must provide R.id.recycler before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaylistState can read the first fully visible row and
     * refreshPlaylistView can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetained;
	/**
	 * The activity's view of the playlist. After binding it may be replaced by the service's own
	 * instance when both describe the same playlist, so shuffle, repeat and current-index changes
	 * made here can affect the service directly.
	 */
	private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist comes from the manager service (load, or expand on failure) and is saved on stop
     * and reloaded on restart. When false, it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by either refreshPlaylistView or onServiceConnected, whichever sees both a playlist
     * and a service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
	/**
	 * -1 until onCreate fills it from StationNames.getDefaultIndex. It is used only to build the
	 * fallback "listening to" share text.
	 */
	int stationIndex = -1;

    /**
     * True while the track-info dialog (id 2) is up. It is saved in the instance state so the
     * dialog contents and scroll offset survive recreation, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * Scroll offset of the description area, captured in onSaveInstanceState and reapplied when
     * the info dialog is prepared. It is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity restarts the lookup in onPrepareDialog. It is cleared on
     * success, failure, cancel and destroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup failed for a reason other than 3. isNewContent
     * compares against it, so a second request for the same stream shows empty info instead of
     * fetching again. It is volatile because it can be written by callback code and read from the
     * handler.
     */
    volatile String lastBadHtml;

    /**
     * Context-menu request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * step. -1 means nothing is pending, and every path that abandons or completes the action
     * resets both pending fields to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position paired with pendingPermissionRequest. Despite the name it holds a position,
     * not a type, and it is later passed to setAsRingtone as the position.
     */
    private int pendingPermissionType = -1;
    
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starts as a translucent white and is overwritten by applyToolbarColors once a theme or
     * swatch colour is known.
     */
    private int controlColor = 0xDFFFFFFF;	// tint of the player controls and their text
    private int toolbarColor;				// background of the music controls
    /**
     * Accent derived from the toolbar theme, falling back to controlColor.
     */
    private int toolbarAccent = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested stops onStart and playTrack
     * from issuing a second bindService while one is still in flight. Both are cleared together in
     * onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Obtained from the binder in onServiceConnected. It is nulled only in onDestroy, so after
     * onStop it still points at the last service even though the binding is gone.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance of this activity; the static block sets it to true
     * when the class loads.
     */
    private static boolean playerEnabled;
    private Listeners cacheBinding;
    /**
     * Background reconciliation of cache state; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches that gate both which context-menu entries appear and whether their handlers
     * act. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	
    /**
     * shareEnabled gates the context-menu share entry; shareVisible gates the options-menu share
     * action.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Current blink phase. Each tick shows the time when the flag is true and hides it when false,
     * then flips the flag, so one full on/off cycle takes two ticks.
     */
    private boolean timeBlinkOn = false;
    private BlinkController blinker;
    /**
     * Created when the activity is constructed, so its runnables run on the main thread. Lookup
     * callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Static checker asked by isParentReachable with the "material" key.
     */
    private static ParentReachability compatChecker = new ParentReachability();
    /**
     * Display rotation captured at the end of onCreate; -1 until then or if no display is
     * available.
     */
    private int displayRotation = -1;

    static {
        Radio84437.playerEnabled = true;
    }

    public Radio84437() {
    	// Switches the time between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps
    	// the space, so the controls do not shift while paused.
    	blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int visibility;
                    TextView view;
                    // Both branches use the same view and differ only in the visibility chosen
                    // from the flag. The flag is flipped after the change, so the next tick
                    // chooses the opposite.
                    if (timeBlinkOn) {
                        view = timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = timeCurrentView;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    }


    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need Settings.System.canWrite. The context-menu ringtone actions check this before
     * asking for storage access.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * Resolves a cache file name to a full path through the bound cache service. It returns false
     * when the service is not bound or the name is null or empty, which CacheSyncTask treats the
     * same as a missing file.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the share text for one item. With no title the text is just the uri. With a title,
     * any non-empty album, artist and year go in brackets, in that order and comma separated.
     * Remote items get " " plus the uri appended. Example: title "Song", album "A", artist "",
     * year "1999" gives "Song (A, 1999)". The result is always wrapped in the listening_to format,
     * and a null item gives that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() <= 0)) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // hasAlbum is an int flag (0 or 1) while the others are booleans; only the
                // non-zero test matters.
                int hasAlbum = album == null || album.length() <= 0 ? 0 : 1;
                boolean hasArtist = artist == null || artist.length() <= 0 ? false : true;
                boolean hasYear = year == null || year.length() <= 0 ? false : true;
                // The bracket is opened only when at least one of the three parts is present. The
                // nested branches then place commas only between parts that are really there.
                if (hasAlbum != 0 || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum != 0) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For a remote item the uri follows the title. When the title is empty no
                // separating space is added; this can only happen after trimming rules change,
                // since this branch requires a non-empty title.
                if (audioItem.isRemote()) {
                    text = title.length() > 0 ? title + " " : title;
                    text += audioItem.uri;
                }
                else {
                    text = title;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Records the action, then checks the storage permission (0 is PERMISSION_GRANTED). If it is
     * missing, it either explains first or asks straight away, and the answer arrives in
     * onRequestPermissionsResult under the same request code, with the pending fields still set.
     * If it is already granted, it performs the action at once and clears the pending fields.
     */
    private void ensureStoragePermissionAndSet(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one. showPermissionDialog
                        // attaches this listener to both buttons, so the switch on which tells OK
                        // from Cancel. Only OK goes on to request the permission; every other
                        // outcome drops the pending action.
                        switch(which) {
                            case -1: {
                                // Uses the stored field rather than the method argument because
                                // this runs later, from the dialog.
                                ActivityCompat.requestPermissions(Radio84437.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio84437.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio84437.this.pendingPermissionRequest = -1;
                                Radio84437.this.pendingPermissionType = -1;
                                return;
                            }
                            case -2: {
                                Radio84437.this.pendingPermissionRequest = -1;
                                Radio84437.this.pendingPermissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio84437.this.pendingPermissionRequest = -1;
                        Radio84437.this.pendingPermissionType = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4. The type values are the
        // ones getRingtoneTypeName accepts; code 3 is never passed through as type 3.
        switch(requestCode) {
            case 1: {
                this.setAsRingtone(position, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(position, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(position, 4);
                break;
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Asks the manager service to read the saved playlist file. maxAgeMillis is passed through as
     * the limit on how old the saved file may be. The outcome comes back to
     * PlaylistManagerReceiver: PLAYLIST_LOADED adopts the result and PLAYLIST_NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.LOAD", null, this, Radio84437_PlaylistManager.class);
        loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84437_playlist.json");
        loadIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Final step of a lookup. The task references are dropped at once so a later onPrepareDialog
     * will not restart the lookup. The dialog work is posted to the main-thread handler because
     * callers may be on another thread. The progress dialog is removed before the info fields are
     * filled and dialog 2 is shown, and onPrepareDialog then copies the fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if(handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio84437.this.removeDialog(3);
                    String trackShoutcast = "";
                    // TrackInfo2.empty() is compared by identity. Callers pass that exact object
                    // when there is nothing to show, and only the item title is used in that case.
                    if(info == null || info == TrackInfo2.empty()) {
                        Radio84437.this.trackInfoTitle = item.title;
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        String desc = info.getSongTitle();
                        if(desc.length() > 0) {
                            // Puts a blank line between the item's title and the stream's current
                            // song. Example: "Station" and "Song" give "Station", two line
                            // separators, then "Song".
                            Radio84437.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else {
                            Radio84437.this.trackInfoTitle = item.title;
                        }
                        // Builds five lines from the stream metadata: online or offline (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackShoutcast = Radio84437.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Radio84437.this.getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep + Radio84437.this.getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(info.peakListeners)}) + sep + Radio84437.this.getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(info.maxListeners)}) + sep + Radio84437.this.getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(info.bitrate)});
                    }

                    Radio84437.this.trackInfoShoutcast = trackShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every lookup shown through this method.
                    Radio84437.this.trackInfoArtist = "";
                    Radio84437.this.trackInfoAlbum = "";
                    Radio84437.this.trackInfoYear = "";
                    Radio84437.this.trackInfoDescription = item.description;
                    // A new lookup starts the description scrolled to the top, unlike a restored
                    // dialog.
                    Radio84437.this.trackInfoScrollY = 0;
                    Radio84437.this.showingTrackInfo = true;
                    Radio84437.this.showDialog(2);
                    Radio84437.this.isNewContent(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode in three places: the activity's playlist, the service's playlist
     * (possibly the same object), and the "PLAYLIST_MODE" preference that getPlaylistMode reads
     * first. commit() writes synchronously, so an immediate getPlaylistMode sees the new value.
     * The toast appears only for a non-empty message; the options-menu callers pass null.
     */
    private void setPlaylistMode(ShuffleMode order, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its own setRepeatMode
     * call rather than by writing its playlist. The mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Used when write-settings access is missing. OK opens the system screen for this package with
     * request code 50, and onActivityResult picks up the result and continues to the storage step
     * with the same pending action. Any other answer clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch(which) {
                    case -1: {
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                        Radio84437.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio84437.this.pendingPermissionRequest = -1;
                        Radio84437.this.pendingPermissionType = -1;
                        return;
                    }
                    case -2: {
                        Radio84437.this.pendingPermissionRequest = -1;
                        Radio84437.this.pendingPermissionType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio84437.this.pendingPermissionRequest = -1;
                Radio84437.this.pendingPermissionType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The method does nothing unless both the service and the new playlist exist. A service
        // with no playlist still receives newPlaylist through the setPlaylist call below.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Called before comparing playlists; the comparisons rely on whatever
                // Playlist.ensureLoaded prepares.
                Playlist.ensureLoaded();
                // When the service already holds the activity's current playlist, no index
                // carry-over is needed and only the playback state is copied. Otherwise a playlist
                // that is not the same one is left alone, and the method returns before
                // setPlaylist.
                if(!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by uri. Example: the service is at
                    // index 4 playing uri X, and a refreshed list has X at 5; indexOf finds 5 and
                    // playback continues on X.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one past the end is not applied, and the new playlist
                    // keeps its own current index.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // Every call site here sets playerType to 3 after handing over a playlist.
            this.audioService.playerType = 3;
        }
    }

    /**
     * Needs mounted external storage and a playlist. An invalid position or null item gives an
     * error toast, and live streams are refused. For ringtone type 1, isGsmPhone must also be
     * true; notification and alarm types skip that check. The item, folder and type go to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selected = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(position)) {
                    selected = this.playlist.getItem(position);
                }

                if(selected == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if(selected.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    }
                    else if((this.isGsmPhone()) || (ringtoneType != 1)) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", selected);
                        setRingtoneIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException. For example, 3
     * throws here, which is why request code 3 is mapped to type 4 before reaching setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch(ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                if(ringtoneType != 4) {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }

                resId = R.string.alarm_sound;
                break;
            }
        }

        return this.getString(resId);
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means "take the toolbar theme's text colour". If the theme attribute resolves
     * to 0, controlColor keeps its previous value (initially the translucent white). The accent is
     * recomputed from the theme with controlColor as fallback. Play, pause and stop icons are
     * tinted with SRC_IN, so only their shapes take the colour, and the title and time text get
     * the same colour.
     */
    private void applyToolbarColors(int color) {
        int resId = 0;
        if(color == -1) {
            resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.controlColor = color;
            }
        }
        else {
            this.controlColor = color;
        }

        this.toolbarAccent = this.controlColor;
        resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            this.toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.controlColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true for any phone type other than PHONE_TYPE_NONE (0), and also when no
        // TelephonyManager is available. Only a device that reports no phone radio gets false,
        // which blocks the ringtone action.
        return tm == null || tm.getPhoneType() != 0 ? true : false;
    }

    /**
     * Finds and caches the time view on first use. The cached reference is also used by the
     * blinker and progressUpdater.
     */
    private void setCurrentTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the activity playlist to the position, then hands the whole playlist to the service
     * and sends a play intent carrying the index. The item comes from the adapter, so nothing
     * happens before refreshPlaylistView has installed one. trackTitleView is nulled so that
     * updateUiFromService, which sets the title only when that reference is null, shows the new
     * track. If not yet bound, it binds with the play intent and onServiceConnected refreshes the
     * UI.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateUiFromService();
            }
        }
    }
    
    /**
     * Records the text in statusText before showing it, so the saved state and the stopped-state
     * checks see it even if the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds an empty-track seed playlist (path, automatic source, stored shuffle mode, repeat
     * off, owner class) and parks it in the manager's static slot. It then starts the EXPAND
     * action with the resource array ids, and the manager saves the file afterwards. The result
     * arrives as PLAYLIST_EXPANDED. updateRefreshMenu shows progress on the refresh item, or
     * defers it until the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio84437_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio84437/radio_playlist_432172_432666_84437";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio84437_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84437_track_files);
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84437_track_titles);
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84437_track_descriptions);
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84437_track_types);
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84437_playlist.json");
        expandIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, so scroll position and
     * listeners persist. It scrolls to the row saved in "listIndex". Then, if the service is
     * bound, it handles auto-play: a launch-requested track is tried once and forgotten, and
     * autoPlayFirst starts row 0. Both are consumed here only when the service exists; otherwise
     * onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
		AudioListAdapter adapter;
    	if(this.recyclerView == null) {
    		return;
    	}
    	
    	if(this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio84437);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            boolean playingPlaylist;
            if(this.autoPlayTrack >= 0) {
                playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or when
                // it is paused on a different playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if(!this.autoPlayFirst) {
                // autoPlayFirst is already false in this branch, so returning early skips nothing
                // that matters.
                return;
            }
            else {
                playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }

    }

    /**
     * A named preferences file is used instead of getPreferences, which is private to this
     * activity class. That makes the shuffle and repeat keys live in the file named here, while
     * "listIndex" and the other state keys live in the activity's own preferences.
     */
    private SharedPreferences getPlaylistPrefs() {
        return this.getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; ShuffleMode.valueOf throws if the stored text is not a constant
     * name. Without a stored value it falls back to the activity's playlist, then to the service,
     * then to SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode order = null;
        SharedPreferences prefs = this.getPlaylistPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(stored != null) {
            order = ShuffleMode.valueOf(stored);
        }
        if(order == null) {
            if(this.playlist != null) {
                order = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                order = this.audioService.getShuffleMode();
            }
            else {
                order = ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, which the layout manager
     * reports as -1), plus the playlist's playback state and current index. It runs from onPause
     * and before a refresh, so refreshPlaylistView can scroll back after a reload.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int viewIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(viewIndex == -1) {
                viewIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by the broadcast receiver, the control buttons and updateUiFromService. It is
     * false while unbound or when the service is on a different playlist, so this screen then
     * ignores service state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? true : false;
    }

    /**
     * The blinker may stop during the hidden phase, so visibility is forced back to VISIBLE.
     * Nothing happens if the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, if one exists in the layout, and the time text.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.norsatra.gambia.radio.Radio84437.PlaylistManager.action.SAVE", null, this, Radio84437_PlaylistManager.class);
        saveIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84437_playlist.json");
        Radio84437_PlaylistManager.setPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded at once to show progress. Otherwise
     * progressWhenReady is set so onCreateOptionsMenu expands it once the menu is built. The flag
     * is saved with the instance state.
     */
    private void updateRefreshMenu() {
        boolean startProgressNow = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressNow = false;
        }

        this.progressWhenReady = startProgressNow;
    }

    private void hideRefreshMenu() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With no current track only the time is
     * reset. Otherwise the title is refreshed only when the title view reference was dropped, the
     * time is shown (a position of -1 shows 0:00), and if playing, progressUpdater is rescheduled
     * for one second later. The old callback is removed first so two polling loops never run at
     * once. Controls always follow isPlaying.
     */
    private void updateUiFromService() {
        if(this.audioService != null) {
            if(this.isPlayingCurrentPlaylist()) {
                int currentPosition = 0;
                if(!this.audioService.hasCurrentTrack()) {
                    this.setCurrentTimeText("0:00");
                }
                else {
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    currentPosition = this.audioService.getPosition();
                    if(currentPosition != -1) {
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        this.setCurrentTimeText("0:00");
                    }

                    if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }

                this.setPlayingControls(this.audioService.isPlaying());
            }
        }
    }
    
    /**
     * Returns false for a null uri or the uri recorded as the last failed live stream.
     * onPrepareDialog then shows empty info for that stream instead of starting another remote
     * lookup.
     */
    private boolean isNewContent(String content) {
        boolean isNewContent = true;
        if(content == null) {
            isNewContent = false;
        } else if(content.equals(this.lastBadHtml)) {
            isNewContent = false;
        }
        return isNewContent;
    }
    
    /**
     * Shows pause only when playing and the service is on this playlist; in every other case it
     * shows play. Example: the service is playing a different activity's playlist, so this screen
     * still offers play. The stop button is not touched here.
     */
    private void setPlayingControls(boolean isPlaying) {
        boolean showStop = false;
        if(isPlaying && this.isPlayingCurrentPlaylist()) {
            showStop = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showStop) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showStop) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener handles both buttons (it switches on which), and a separate listener
     * handles back-press or outside-touch cancellation.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer attached, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes the action in its group id and the row in its item id, and
     * onContextItemSelected decodes the two. Track info is offered only for a real item. The
     * ringtone entry also needs isGsmPhone, matching the check in setAsRingtone. Invalid positions
     * produce no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selected = playlist.getItem(position);
        if (selected != null) {
            contextMenu.setHeaderTitle(selected.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled && this.isGsmPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio84437_activity_title);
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
        // Candidate parent activity class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access was
        // granted and an action is pending, the storage-permission step runs next; if not, the
        // pending action is dropped. Other codes go straight to the superclass.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.ensureStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons act through intents to the service, so they do nothing until the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands over this playlist and its current index (0 without a playlist), so
            // pressing play on this screen takes the service over from any other playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not on this playlist, prev and next only move the local cursor
            // and redraw the list, so the highlighted row changes without starting playback.
            if (!isPlayingCurrentPlaylist()) {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        } else if (id == R.id.next) {
            if (!isPlayingCurrentPlaylist()) {
                if(playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always lands on one
            // of the two modes.
            if(getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // current mode is read as OFF, so the first press selects ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch(repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 means the item was
        // not created by that menu.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Ringtone, notification and alarm go through the write-settings check first, then the
            // storage-permission step, each time with the same request code and position.
            case 1: {
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermissionAndSet(1, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermissionAndSet(2, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermissionAndSet(3, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the selected row's text. If that text were empty, the station name is used
            // instead.
            case 4: {
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null) {
                            String nowPlaying = this.buildNowPlayingText(selected);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, new Object[] {StationNames.getName(this, this.stationIndex)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog. onPrepareDialog picks the right
            // lookup task for the item's type.
            case 6: {
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if(infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download-then-play. A PLAY intent for the row is wrapped in a PendingIntent together
            // with a second PendingIntent that reloads the saved playlist, and the cache download
            // fires it when done. RequestCodes.next gives each PendingIntent its own request code,
            // because with flag 0 an equal intent under the same code returns the existing
            // PendingIntent with its old extras. Live streams and non-downloadable items are
            // skipped.
            case 11: {
                if(this.playlist != null) {
                    AudioItem current = this.playlist.getItem(position);
                    if(current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        PendingIntent autoPlayIntent = null;
                        Playlist currentPlaylist = this.playlist;
                        String title = current.title;
                        Intent startIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84437_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio84437_PlaylistManager.createLoadIntent(this, "Radio84437_playlist.json");
                        startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, requestId, startIntent, 0);
                        if(autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise an
                            // intent starts the service with the same uri, auto-play flag and
                            // PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(current.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", current.uri);
                                cacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(cacheIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a plain download without auto-play, either directly or via a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(downloadItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if(cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the row is the service's current track on this playlist; any
            // other row is ignored.
            case 16: {
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            // Resets a track's saved progress to 0. For the playing row the service position is
            // also reset. For other rows only the cache record changes, and that needs the bound
            // cache service. The list redraws only when something changed.
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if(deleteItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Order matters. The controls stub is inflated before buttons are looked up, the recycler
     * exists before any playlist is shown, and saved state is read before choosing how to get the
     * playlist. With a manager load already running, no new load starts and the receiver
     * registered in onStart gets the result.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio84437_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id defined in the inflated layout instead of replacing it with the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        // A restored pending lookup changes the load's maximum age from one day to 0.
        boolean useLongDelay = false;
        Intent intent = null;
        if(bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
            if(this.pendingItem != null) {
                useLongDelay = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title text before the service is bound, so the header is not blank
            // after rotation.
            if(this.statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // Skips starting a second load while the manager is already loading for this activity; a
        // broadcast will deliver that result.
        if(!Radio84437_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84437_track_types, R.array.Radio84437_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. The day limit is used for a normal start, and 0 when the
                // track-info dialog or a lookup is being restored.
                long maxAge = !this.showingTrackInfo && !useLongDelay ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio84437/radio_playlist_432172_432666_84437";
                expander = expander.addTracks(this, R.array.Radio84437_track_files, R.array.Radio84437_track_titles, R.array.Radio84437_track_descriptions, R.array.Radio84437_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start with a load already running, the flags are recomputed because there
            // is no saved state to restore them from.
            if(bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84437_track_types, R.array.Radio84437_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio84437_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getDefaultDisplay is called on the window manager without a null check; only the
        // returned display is checked.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's text colour until a swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. Both are managed dialogs, so
     * onPrepareDialog fills or starts them each time they are shown, including after recreation.
     * Closing dialog 2 either way clears showingTrackInfo. Cancelling dialog 3 cancels the task
     * and removes the dialog so the next show rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog infoDialog = null;
        switch(id) {
            case 2: {
            	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio84437.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio84437.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio84437.this.infoTask != null) {
                            Radio84437.this.infoTask.cancel(true);
                            Radio84437.this.infoTask = null;
                            Radio84437.this.pendingItem = null;
                            Radio84437.this.removeDialog(3);
                        }
                    }
                });

                infoDialog = progress;
                break;
            }
            default: {
                infoDialog = super.onCreateDialog(id);
                break;
            }
        }

        return infoDialog;
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar. The refresh item is kept only when
     * the playlist can be refreshed, and any progress requested before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(2);
                if(share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running lookup; cancel(true) also prevents onPostExecute from running for
        // that task.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch(item.getItemId()) {
            // Reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            // Prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the uri for remote items. Without a current service track it uses the
            // playlist's current item. It falls back to the station name. Example: service text
            // "Song" on a remote item gives the listening_to text for "Song", a space, then the
            // uri.
            case R.id.share: {
                String text = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] {title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] {StationNames.getName(this, this.stationIndex)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            // The mode is changed here, yet isHandled stays false, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                	Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }

        if(!isHandled) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }

            return true;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers both leaving the screen and rotation, since onPause comes before
        // either.
        this.savePlaylistState();
        this.configRetained = false;
    }

    /**
     * Dialog 3 starts the lookup chosen by item type. Live streams use RemoteTrackInfoTask unless
     * the uri failed before. Assets use MetadataTask on a file descriptor. Other items use
     * StreamTrackInfoTask. Dialog 2 copies the stored fields into the views. A shown progress
     * dialog with no pending item is dismissed on the next handler turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id != 2) {
            if(id != 3) {
                return;
            }

            final AudioItem item = this.pendingItem;
            if(item != null) {
                Radio84437TrackInfoCallback taskCallback;
                if(item.type.isLiveStream()) {
                    if(this.isNewContent(item.uri)) {
                        this.pendingItem = item;
                        taskCallback = new Radio84437TrackInfoCallback(item);
                        this.infoTask = new RemoteTrackInfoTask(taskCallback);
                        this.infoTask.execute(new String[] {item.uri});
                    }
                    else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    taskCallback = new Radio84437TrackInfoCallback(item);
                    if(item.isAsset()) {
                        this.infoTask = new MetadataTask(taskCallback);

                        // Assets are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
                        // the uri as is.
                        String assetPath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        try {
                            this.infoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio84437.this.removeDialog(3);
                                        Radio84437.this.showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        this.infoTask = new StreamTrackInfoTask(taskCallback);
                        this.infoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if(this.handler != null) {
                // Posted rather than removed here, so the removal happens after this prepare call
                // has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio84437.this.removeDialog(3);
                    }
                });
            }
        }
        else if(this.showingTrackInfo && this.trackInfoView != null) {
			// The title falls back to a "no title" string. Each section below (artist, album,
			// year, stream stats, description) is shown with its heading and divider only when it
			// has text, and otherwise all three views are GONE.
			TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        	if(titleText != null) {
        		if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            		titleText.setText(this.trackInfoTitle);
        		}
        		else {
            		titleText.setText(this.getString(R.string.track_has_no_title));
        		}
        	}
        	
        	View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        	View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        	TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        	if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            	if(artistHeading != null) {
            		artistHeading.setVisibility(View.VISIBLE);
            	}
            	
            	if(artistLine != null) {
            		artistLine.setVisibility(View.VISIBLE);
            	}
            	
            	if(artistText != null) {
            		artistText.setText(this.trackInfoArtist);
            		artistText.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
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
        	
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        	if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            	if(albumHeading != null) {
            		albumHeading.setVisibility(View.VISIBLE);
            	}
            	
            	if(albumLine != null) {
            		albumLine.setVisibility(View.VISIBLE);
            	}
            	
            	if(albumText != null) {
            		albumText.setText(this.trackInfoAlbum);
            		albumText.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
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
        	
        	View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        	View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        	TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        	if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            	if(yearHeading != null) {
            		yearHeading.setVisibility(View.VISIBLE);
            	}
            	
            	if(yearLine != null) {
            		yearLine.setVisibility(View.VISIBLE);
            	}
            	
            	if(yearText != null) {
            		yearText.setText(this.trackInfoYear);
            		yearText.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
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
        	
        	View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        	View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        	TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        	if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            	if(shoutcastHeading != null) {
            		shoutcastHeading.setVisibility(View.VISIBLE);
            	}
            	
            	if(shoutcastLine != null) {
            		shoutcastLine.setVisibility(View.VISIBLE);
            	}
            	
            	if(shoutcastText != null) {
            		shoutcastText.setText(this.trackInfoShoutcast);
            		shoutcastText.setVisibility(View.VISIBLE);
            	}
        	}
        	else {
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
        	
        	View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        	View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        	TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        	if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            	if(descriptionHeading != null) {
            		descriptionHeading.setVisibility(View.VISIBLE);
            	}
            	
            	if(descriptionLine != null) {
            		descriptionLine.setVisibility(View.VISIBLE);
            	}
            	
            	if(descriptionText != null) {
            		descriptionText.setText(this.trackInfoDescription);
            		descriptionText.setVisibility(View.VISIBLE);
            		
                    final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        // Posted so the scroll is applied after the text has been laid out;
                        // scrolling before layout has no content height to move within.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, Radio84437.this.trackInfoScrollY);
                            }
                        });
                    }
            	}
        	}
        	else {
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = -1;
        int position = -1;
        // A grant (result 0, PERMISSION_GRANTED) performs the pending action with the stored
        // position; request 3 again maps to type 4. A denial, an empty result or an unrelated code
        // leaves the action undone. In every case the pending fields are cleared afterwards.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPermissionType;
                    type = 1;
                    this.setAsRingtone(position, type);
                }

                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPermissionType;
                    type = 2;
                    this.setAsRingtone(position, type);
                }

                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPermissionType;
                    type = 4;
                    this.setAsRingtone(position, type);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are refreshed when the activity comes back. EXPANDED re-expands,
     * SAVED reloads with a one-day maximum age, and other statuses leave the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio84437_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED){
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back in onCreate. The description scroll offset is saved only
        // while the info dialog is showing, and otherwise keeps its last value.
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds with a START action only when neither bound nor already binding. Each receiver is
     * registered only if its field is null; onStop unregisters and nulls them, so a start/stop
     * cycle never registers one twice. updateUiFromService runs at once using any service
     * reference kept from before, and runs again on connect.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            // LocalBroadcastManager matches filters like the system does, so senders must use the
            // DEFAULT category or no category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves on every stop for manager-backed playlists unless a save is already running.
        if(this.playlistExpandable && !Radio84437_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds only when actually connected. Both flags reset so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops the polling loop on whichever view it was posted to.
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Dropping these references makes the next updateUiFromService refetch the title view and
        // text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        LinearLayout controls;
        // -1 means no swatch colour, so the controls' background stays unchanged. A titleColor of
        // -1 likewise leads applyToolbarColors to the theme colour.
        if(color != -1) {
            this.toolbarColor = color;
            controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * On connect, the service reference is taken from the binder, the UI is refreshed, and
     * blinking resumes if paused on this playlist. Then the playlists are reconciled: an empty
     * service gets this playlist, while a matching one replaces the activity's instance with the
     * service's so both share one object. Any other playlist is left alone. Auto-play requests are
     * consumed last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio84437.this.audioService = ((AudioService)((ServiceBinder) binder).serviceReference.get());
            Radio84437.this.serviceBound = true;
            Radio84437.this.updateUiFromService();
            if(Radio84437.this.audioService != null && Radio84437.this.isPlayingCurrentPlaylist()) {
                if(Radio84437.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio84437.this.startBlinking();
                }
            }

            if(Radio84437.this.playlist != null && Radio84437.this.audioService != null) {
                Playlist servicePlaylist = Radio84437.this.audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio84437.this.audioService.setPlaylist(Radio84437.this.playlist);
                    Radio84437.this.audioService.playerType = 3;
                    Radio84437.this.audioService.setAutoPlay(false);
                }
                else if(Radio84437.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio84437.this.playlist = servicePlaylist;
                    Radio84437.this.audioService.playerType = 3;
                    Radio84437.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)Radio84437.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if(Radio84437.this.autoPlayTrack >= 0) {
                    // Same precedence as in refreshPlaylistView: play when the service is stopped,
                    // or when it is paused on another playlist.
                    if(Radio84437.this.audioService.isStopped() || Radio84437.this.audioService.isPaused()
                            && !Radio84437.this.playlist.isSamePlaylist(Radio84437.this.audioService.getPlaylist())) {
                        Radio84437.this.playTrack(Radio84437.this.autoPlayTrack);
                    }
                    Radio84437.this.autoPlayTrack = -1;
                    Radio84437.this.autoPlayFirst = false;
                }
                else if(Radio84437.this.autoPlayFirst) {
                    // autoPlayFirst starts row 0 even if the service is already playing, unlike
                    // the autoPlayTrack branch above.
                    Radio84437.this.playTrack(0);
                    Radio84437.this.autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio84437.this.serviceBound = false;
        }
    };
    
    /**
     * Polls the service position once a second while playing. The loop is posted on the seek bar
     * when one exists, otherwise on the time view. It reschedules only while isPlaying is true, so
     * a pause or stop ends it, and updateUiFromService starts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio84437.this.audioService != null) {
                int currentPosition;
                if(Radio84437.this.seekBar == null) {
                    currentPosition = Radio84437.this.audioService.getPosition();
                    if(currentPosition != -1) {
                        Radio84437.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio84437.this.setCurrentTimeText("0:00");
                    }

                    if(Radio84437.this.audioService.isPlaying()) {
                        Radio84437.this.timeCurrentView.postDelayed(Radio84437.this.progressUpdater, 1000);
                    }
                }
                else {
                    currentPosition = Radio84437.this.audioService.getPosition();
                    if(currentPosition != -1) {
                        Radio84437.this.seekBar.setProgress(currentPosition);
                        Radio84437.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio84437.this.seekBar.setProgress(currentPosition);
                        Radio84437.this.setCurrentTimeText("0:00");
                    }

                    if(Radio84437.this.audioService.isPlaying()) {
                        Radio84437.this.seekBar.postDelayed(Radio84437.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * On connect, the cache file is selected and then a load of this activity's cache data is
     * requested, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio84437.this.audioCacheService = ((AudioCacheService)((ServiceBinder) binder).serviceReference.get());
            Radio84437.this.audioCacheBound = true;
            Radio84437.this.audioCacheService.selectFile("audio_cache.dat");
            Radio84437.this.audioCacheService.requestLoad("Radio84437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio84437.this.audioCacheBound = false;
            // Clears the binding record along with the flag.
            Radio84437.this.cacheBinding = null;
        }
    };
    
    /**
     * Its onReceive takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so events from another
     * screen's playback leave this UI untouched. The STATE extra must name an
     * AudioService.PlaybackState constant for valueOf to succeed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio84437.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");
                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause control and zeroes progress
                    // before any position arrives.
                    case Preparing: {
                        if(Radio84437.this.audioService != null) {
                            Radio84437.this.setTrackTitle(Radio84437.this.audioService.getNowPlayingText());
                        }

                        Radio84437.this.setPlayingControls(true);
                        Radio84437.this.stopBlinking();
                        if(Radio84437.this.seekBar != null) {
                            Radio84437.this.seekBar.setProgress(0);
                        }

                        Radio84437.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped: {
                        Radio84437.this.resetProgress();
                        Radio84437.this.setPlayingControls(false);
                        Radio84437.this.stopBlinking();
                        if(Radio84437.this.statusText != null
                                && !Radio84437.this.statusText.equals(Radio84437.this.getString(R.string.no_track))) {
                            Radio84437.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio84437.this.updateUiFromService();
                        Radio84437.this.setPlayingControls(true);
                        Radio84437.this.stopBlinking();
                        break;
                    }
                    // Paused switches to the play control and blinks the time.
                    case Paused: {
                        Radio84437.this.setPlayingControls(false);
                        Radio84437.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list, so per-row state indicators follow
                // playback.
                RecyclerView.Adapter adapter = Radio84437.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A missing position extra counts as 0.
            if("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                if(Radio84437.this.seekBar != null) {
                    Radio84437.this.seekBar.setProgress(seekPosition);
                }

                Radio84437.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
            // service is stopped and the title is not the placeholder, so late updates do not
            // bring back a stopped track's name.
            if("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio84437.this.audioService != null && Radio84437.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio84437.this.statusText != null
                            && !Radio84437.this.statusText.equals(Radio84437.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Radio84437.this.getString(R.string.no_track);
                }

                Radio84437.this.setTrackTitle(nowPlaying);
                return;
            }

            // The first test is implied by the second, so only ERROR reaches the body.
            // TRACK_CHANGED is registered but produces no change here.
            if(!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio84437.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receives lookup results for one item.
     */
    class Radio84437TrackInfoCallback implements TrackInfoTask.Listener {
        private AudioItem item;

        Radio84437TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoFailed(String uri, final int reason) {
            // A missing handler means the failure is dropped without removing the dialog.
            if(Radio84437.this.handler == null) return;
            
            Radio84437.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio84437.this.removeDialog(3);
                    // Reason 3 still shows the dialog with basic item info. Any other reason
                    // records the uri as the last failed stream and shows a toast: "not available"
                    // for reason 1, a timeout message otherwise. Either way the task and pending
                    // item are dropped.
                    if(reason == 3) {
                        Radio84437.this.showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        Radio84437.this.lastBadHtml = item.uri;
                        if(reason == 1) {
                            Toast.makeText(Radio84437.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(Radio84437.this, R.string.timed_out_trying_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    }

                    Radio84437.this.infoTask = null;
                    Radio84437.this.pendingItem = null;
                }
            });
        }

        @Override
        public void onTrackInfo(String badUri, TrackInfo2 result) {
            // showTrackInfo does the dialog work on the handler, so only the toast is shown here
            // directly.
            Toast.makeText(Radio84437.this, R.string.got_track_info, Toast.LENGTH_LONG).show();
            Radio84437.this.showTrackInfo(item, result);
        }
    }
    
    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist, reapplying
     * repeat OFF and the stored shuffle mode. NOT_LOADED falls back to expandPlaylist. ERROR with
     * ERROR_EXPANDING stops the refresh progress, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            Playlist loaded;
            String action = intent.getAction();
            boolean serviceMatchesNew = false;
            if("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so it compares the service with
                // the old playlist. This decides whether the service is switched to the new
                // instance after the view is refreshed.
                if(Radio84437.this.audioService != null
                        && (Radio84437.this.audioService.getPlaylist() == null || Radio84437.this.audioService.getPlaylist().isSamePlaylist(Radio84437.this.playlist))) {
                    serviceMatchesNew = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistOrder = Radio84437.this.getPlaylistMode();
                loaded = Radio84437_PlaylistManager.getPlaylist();
                if(loaded != null) {
                    Radio84437.this.playlist = loaded;
                    Radio84437.this.playlist.repeatMode = repeatMode;
                    Radio84437.this.playlist.shuffleMode = playlistOrder;
                    Radio84437.this.syncServicePlaylist(Radio84437.this.playlist);
                    Radio84437.this.refreshPlaylistView();
                    // A loaded playlist is saved again right away, which writes back the repeat
                    // and shuffle values just applied.
                    Radio84437.this.savePlaylist();
                    if(serviceMatchesNew) {
                        Radio84437.this.audioService.setPlaylist(Radio84437.this.playlist);
                        Radio84437.this.audioService.playerType = 3;
                    }

                    Radio84437.this.updateUiFromService();
                    // Restores the paused blink, since the reload may have happened while playback
                    // was paused.
                    if(Radio84437.this.audioService != null && Radio84437.this.isPlayingCurrentPlaylist()
                            && Radio84437.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio84437.this.startBlinking();
                    }
                }
            }
            else if("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio84437.this.expandPlaylist();
            }
            else if("com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED. No save follows here because the expand request asked
                // the manager to save after expanding.
                if(Radio84437.this.audioService != null
                        && (Radio84437.this.audioService.getPlaylist() == null || Radio84437.this.audioService.getPlaylist().isSamePlaylist(Radio84437.this.playlist))) {
                    serviceMatchesNew = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistOrder = Radio84437.this.getPlaylistMode();
                loaded = Radio84437_PlaylistManager.getPlaylist();
                if(loaded != null) {
                    Radio84437.this.playlist = loaded;
                    Radio84437.this.playlist.repeatMode = repeatMode;
                    Radio84437.this.playlist.shuffleMode = playlistOrder;
                    Radio84437.this.syncServicePlaylist(Radio84437.this.playlist);
                    Radio84437.this.refreshPlaylistView();
                    if(serviceMatchesNew) {
                        Radio84437.this.audioService.setPlaylist(Radio84437.this.playlist);
                        Radio84437.this.audioService.playerType = 3;
                    }
                }

                Radio84437.this.hideRefreshMenu();
            }
            else if(!"com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.norsatra.gambia.radio.Radio84437.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");
                if(error != null) {
                    status = PlaylistStatus.valueOf(error);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio84437.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Brings cache records in line with disk and playback in the background. The activity field
     * must be set before execute. A record marked cached whose file is missing, or with caching
     * off, is unmarked. DOWNLOADED becomes cached if its file exists and NONE if not. QUEUED items
     * are re-queued when auto-download is on. Stale PLAYING or STREAMING marks become STOPPED, and
     * the current track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio84437 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if(this.activity.playlist == null || this.activity.audioCacheService == null) {
                if(this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }

                changed = false;
            }
            else {
                changed = false;
                boolean keepFiles = CachePolicy.isEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
                String url;
                CacheItem item;
                int i;
                if(this.activity.audioService != null) {
                    boolean serviceMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current track. The playback checks below also require serviceMatches, so no
                    // row is marked as playing in that case.
                    AudioItem current = serviceMatches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each item, so cancelling the task in onStop
                    // ends the loop early.
                    for(i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if(playlistItem == null) {
                            continue;
                        }

                        url = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameAs(current);
                        if(this.activity.audioCacheService.isTracked(url)) {
                            item = this.activity.audioCacheService.getCacheItem(url);
                            if(item.cached) {
                                // With CachePolicy disabled, verified is false, so every cached
                                // record is unmarked whether or not its file exists.
                                boolean verified = keepFiles && this.activity.cachedFileExists(item.fileName);
                                if(!verified) {
                                    this.activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if(item.state == CacheState.DOWNLOADED) {
                                boolean verified = keepFiles && this.activity.cachedFileExists(item.fileName);
                                if(verified) {
                                    this.activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheState state = item.state;
                            if(downloadQueued && state == CacheState.QUEUED) {
                                if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                }
                            }
                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!serviceMatches || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if(serviceMatches && isCurrent) {
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if(this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run; playback marks and the download
                    // queue are left as they are.
                    int count = this.activity.playlist.size();
                    for(i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if(playlistItem == null) {
                            continue;
                        }

                        url = playlistItem.uri;
                        if(this.activity.audioCacheService.isTracked(url)) {
                            item = this.activity.audioCacheService.getCacheItem(url);
                            if(item.cached) {
                                boolean verified = keepFiles && this.activity.cachedFileExists(item.fileName);
                                if(!verified) {
                                    this.activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if(item.state == CacheState.DOWNLOADED) {
                                boolean verified = keepFiles && this.activity.cachedFileExists(item.fileName);
                                if(verified) {
                                    this.activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            Boolean retBoolean = new Boolean(changed);
            return retBoolean;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only when a record changed and the task was not cancelled; a cancelled task
            // leaves the list as it is.
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Listens for the ringtone service's success and error broadcasts; its onReceive takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action) && "com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
