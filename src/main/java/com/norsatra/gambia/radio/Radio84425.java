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

public class Radio84425 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Intent extra holding the playlist index to start playing once both the playlist and the
     * service are ready; onCreate reads it with a default of -1, which means no auto-play.
     */
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    // Constants
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Keys in this activity's own preferences (getPreferences, not the named settings file).
     * savePlaybackState writes all three, and setupPlaylistAdapter reads AUDIO_LIST_INDEX back to
     * restore the list's scroll position.
     */
    private static final String AUDIO_PLAYER_STATE = "playerState";
    private static final String AUDIO_CURRENT_TRACK = "currentTrack";
    private static final String AUDIO_LIST_INDEX = "listIndex";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PLEASE_WAIT_DIALOG_ID = 3;

    // Setting preferences
    private SharedPreferences getSettingsPreferences()
    {
        // Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // getPreferences(MODE_PRIVATE), which stores the scroll index and playback state.
        return getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the saved PLAYLIST_MODE preference, then the
     * activity's playlist, then the service, then SEQUENTIAL. A stored string that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // First try the explicit playlist mode
        SharedPreferences prefs = getSettingsPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // With nothing saved, the mode of a playlist already in memory wins over the service, so a
        // freshly built playlist copies the mode of the one it replaces.
        if (playlistMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    // Add things to the context menu when showing a popup
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String sTitle = item.title;

                // The track's own title becomes the menu header, and the track-info entry appears
                // only when the row has an item.
                menu.setHeaderTitle(sTitle);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, because setRingtoneOfType refuses type 1 on
            // devices without a phone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Build the now-playing text
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null) {
            String nowPlayingTitle = item.title;

            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean bHasAlbum = album != null && album.length() > 0;
                boolean bHasArtist = artist != null && artist.length() > 0;
                boolean bHasYear = year != null && year.length() > 0;

                boolean bHasExtra = bHasAlbum || bHasArtist || bHasYear;

                // The parentheses are added only if at least one extra field is non-empty, so a
                // bare title never ends in "()".
                if (bHasExtra) {
                    nowPlayingTitle += " (";

                    if (bHasAlbum) {
                        nowPlayingTitle += album;

                        if (bHasArtist) {
                            nowPlayingTitle += ", " + artist;
                        }

                        if (bHasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (bHasArtist) {
                        nowPlayingTitle += artist;

                        if (bHasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (bHasYear)
                        nowPlayingTitle += year;

                    nowPlayingTitle += ")";
                }

                // Remote items get their URI appended after a space, so the shared text carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0)
                        nowPlayingTitle += " ";

                    nowPlayingTitle += item.uri;
                }

                nowPlaying = nowPlayingTitle;
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    // Receivers and broadcast manager
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager audioServiceManager;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    // Members
    private boolean playlistExpandable;
    private int autoPlayTrack = -1; // track index to be played once the playlist is ready
    /**
     * Request to start at track 0 once the service and playlist meet. onCreate always resets it to
     * false, and it is cleared after the first check in onServiceConnected or
     * setupPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Per-screen switches. onCreateOptionsMenu reads showShareAction, and onCreateItemContextMenu
     * and onContextItemSelected read the four enabled flags.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Running track-info fetch. onDestroy and the please-wait dialog's cancel listener cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * re-shows the wait dialog and onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Index into StationNames used for the fallback share text; onCreate replaces -1 with the
     * default index.
     */
    int stationIndex = -1;
    /**
     * Last text put in the title view. It is kept even when the view is missing, so it can be
     * saved and restored, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * needRefreshAction keeps the refresh item in the options menu. showRefreshProgress remembers
     * a progress request made before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean showRefreshProgress;
    private boolean retainingInstance;
    /**
     * Ringtone request carried across the settings screen and the permission dialog: the menu
     * group (1, 2 or 3) and the row position. The value -1 means nothing is pending, and every
     * exit path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The activity's playlist. It can be a separate object from the service's playlist even when
     * isSamePlaylist says they represent the same list, and onServiceConnected adopts the
     * service's object in that case.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private Listeners audioCacheRef;
    /**
     * Cache reconciliation task; onStop cancels it and sets the field to null.
     */
    private CacheSyncTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Tint for the player icons and texts; it keeps this initial value only when
     * applyToolbarColors finds no toolbar theme.
     */
    private int tintColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested is set when
     * bindService is called, so a second bind is not issued before the connection arrives. onStop
     * resets both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Phase of the paused-time blink; the blinker runnable flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * One reused Toast, so quick taps on shuffle or repeat replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Set the color of the player interface when a new color becomes ready
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
                tintColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme)
                );
        } else {
            tintColor = color;
        }

        secondaryColor = tintColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarTheme),
                tintColor
            );

        // Reset the colors of the player icons...
        ImageView playptr;

        // SRC_IN keeps each icon's shape from its alpha channel and replaces its colors with the
        // tint. Missing views are skipped, so layouts without some controls still work.
        playptr = (ImageView)findViewById(R.id.play);

        if (playptr != null)
            playptr.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        playptr = (ImageView)findViewById(R.id.pause);

        if (playptr != null)
            playptr.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textptr = (TextView)findViewById(R.id.track_title);

        if (textptr != null)
            textptr.setTextColor(tintColor);

        textptr = (TextView)findViewById(R.id.time_current);

        if (textptr != null)
            textptr.setTextColor(tintColor);

        ImageView stopptr = (ImageView)findViewById(R.id.stop);

        if (stopptr != null)
            stopptr.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Show the refresh progress on the refresh menu item, or remember to do so once it exists
    private void showRefreshAction()
    {
        boolean showAction = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showAction = false;
        }

        showRefreshProgress = showAction;
    }

    /**
     * Collapses the progress on the refresh item and clears the deferred request, so a later menu
     * rebuild does not show progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        showRefreshProgress = false;
    }

    // Set the ringtone if permission has been granted...
    private void setRingtoneOfType(int position, int type)
    {
        String sdcardState = Environment.getExternalStorageState();

        // The external storage check comes first, because getRingtoneTypeName is needed for its
        // message; an unknown type would throw here.
        if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // An out-of-range position gives a null item, which leads to the
                // could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Show the description of a track or selection
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";

                    removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);

                    // Without usable info only the title is set, and the shoutcast text stays "",
                    // so onPrepareDialog hides that section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        String miscText = item.title;

                        // The song title follows two line separators; for example, item "Station"
                        // and song "X" give "Station", a blank line, then "X".
                        if (info.getSongTitle().length() > 0)
                            miscText += newline + newline + info.getSongTitle();

                        trackInfoTitle = miscText;

                        // A non-zero status reads as online and zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        if (info.status != 0)
                            miscText = getString(R.string.metadata_status_online);
                        else
                            miscText = getString(R.string.metadata_status_offline);

                        miscText += newline;

                        miscText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        miscText += newline;
                        miscText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        miscText += newline;
                        miscText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        miscText += newline;
                        miscText += getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = miscText;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so the dialog hides those three sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a restored dialog reuses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields above into the
                    // inflated view.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        // The user clicked on the play button of an item popup
        playTrackAt(position);

        // Analytics hooks; their results are not used
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Save each value of the toggle switch for the indicators...
    private void setPlaylistMode(Playlist.ShuffleMode playlistOrder, String modeTitle)
    {
        if (playlist != null)
            playlist.shuffleMode = playlistOrder;

        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playingPlaylist != null)
            playingPlaylist.shuffleMode = playlistOrder;

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (modeTitle != null && modeTitle.length() > 0)
            showToast(modeTitle);
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is updated, and the name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeTitle)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeTitle != null && modeTitle.length() > 0)
            showToast(modeTitle);
    }

    // Return the name of the specified ringtone type...
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    // Start or stop playing
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The explicit component is the service's own class, so the intent reaches the
                    // bound instance; player type 3 is the value this class uses throughout.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    // Analytics hooks; their results are not used
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.prev:
                // When the service is playing this playlist it steps the track itself. Otherwise
                // only the highlighted row moves, and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so one tap always returns to
                // sequential order.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
        }
    }

    // Notify the user of changes in repeat-mode and shuffle-mode
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is playing this screen's playlist. Service broadcasts, button
     * states and service-side previous and next all depend on it, so another playlist playing
     * elsewhere does not change this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Runs when the bind completes. It takes the service from the binder's reference, refreshes
     * the controls, restarts the blink when paused, and reconciles playlists: an empty service
     * playlist receives this one without auto-play, and a matching one is adopted so both share a
     * single object. A pending auto-play track then plays only if the service is stopped, or
     * paused on another playlist, so playback that is running is never interrupted.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            // A paused service shows the blinking time as soon as the screen reconnects, instead
            // of waiting for the next STATE_CHANGED.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it takes this playlist; setAutoPlay(false)
                // keeps it from starting on its own.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean bSamePlaylist = playlist.isSamePlaylist(currentPlaylist);

                    if (bSamePlaylist) {
                        // Adopting the service's instance makes the current index and state live
                        // in one object, and the adapter is rebound to it so highlighted rows
                        // follow playback.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // The auto-play index is cleared whether or not it played, so rebinding later
                    // does not restart it.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService field keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    // Update the UI after the audio service has been bound
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                String currentTime = "0:00";

                if (seekPosition != -1)
                    currentTime = TimeFormatter.format(seekPosition);

                setCurrentTimeText(currentTime);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                String currentTime = "0:00";

                setCurrentTimeText(currentTime);
            }

            boolean playerIsPlaying = audioService.isPlaying();

            updatePlayPauseButtons(playerIsPlaying);
        }
    }

    /**
     * Records the text before touching the view, so statusText is correct even when the layout has
     * no title view.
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
     * Polls the service position about once per second. It reschedules itself only while the
     * service is playing, so the chain ends on pause or stop. It drives the seek bar when one is
     * cached and otherwise only the time text; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String currentTime = TimeFormatter.format(seekPosition);

                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        String currentTime = TimeFormatter.format(seekPosition);

                        setCurrentTimeText(currentTime);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * On connect, the cache service first gets the file to use and then a load request, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile(Radio84425.AUDIO_CACHE_FILENAME);

            // Load from the correct file
            audioCacheService.requestLoad("Radio84425_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and audioCacheRef are cleared here.
            cacheServiceBound = false;
            audioCacheRef = null;
        }
    };

    /**
     * Sets the local index first so the row highlights even if playback cannot start. Play needs
     * an adapter item and a service; the service gets this playlist with auto-play off and a play
     * intent carrying the position. trackTitleView is set to null so the next refresh re-reads the
     * title. If the service is not bound, the same intent is used to bind, and the UI refresh then
     * comes from onServiceConnected.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced false unless the service is
     * playing this playlist, so music from another playlist still shows play here. Buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (!playing || !isPlayingPlaylist())
            playing = false;

        // Decide whether to show the play or the pause button...
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the time view once and caches it; onStop keeps this cache and only drops the title
     * view and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Blinks the current time while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // Set up the playlist adapter and the initial selection (if any)
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84425);

            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences auxPrefs = getPreferences(MODE_PRIVATE);

        if (auxPrefs != null) {
            int scrollIndex = auxPrefs.getInt(AUDIO_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if (playlist != null && audioService != null) {
            boolean bIsSamePlaylist = false;

            // An explicit auto-play track takes priority over autoPlayPending. Both are cleared
            // after the check, so a request is attempted at most once.
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();

                bIsSamePlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !bIsSamePlaylist)) {
                    // Load the selected track
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean bSamePlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist)) {
                    // Start on the first track
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Decodes the item: its id is the row position and its group is the action code. Every case
     * that breaks out of the switch also returns true, so only the default group and an id of -1
     * reach the superclass. Ringtone groups 1 to 3 go straight to the storage-permission step when
     * settings can be written, and otherwise first to the write-settings screen, whose result
     * onActivityResult picks up.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        Intent shareIntent = null;
        boolean logEvent = false;

        switch (group) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }

                    return true;
                }

                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }

                    return true;
                }

                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }

                    return true;
                }

                break;

            // Only remembers the item and shows the please-wait dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);

                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();

                        pendingItem = trackInfoItem;
                        showDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                    }
                }

                return true;

            case 4: // share
                if (shareEnabled) {
                    String advertisement = "";
                    int msgId = 0;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            advertisement = buildNowPlayingText(selectedItem);

                            // When the built text is empty, the station name from StationNames is
                            // used instead.
                            if (advertisement.length() == 0)
                                advertisement = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        } else
                            msgId = R.string.error_could_not_get_selected_item;
                    } else
                        msgId = R.string.error_no_playlist;

                    if (msgId != 0)
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    else {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, advertisement);
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;

            // Downloads the track and plays it afterwards. The PendingIntent starts AudioService
            // with the play action, track index, player type, playlist id, manager action prefix
            // and a nested PendingIntent that reloads the saved playlist file. Each PendingIntent
            // gets its own RequestCodes value, because PendingIntents that differ only in extras
            // would otherwise be treated as the same one. A bound cache service receives it
            // directly; otherwise a DOWNLOAD intent carries it.
            case 11: // play after downloading
                if (playlist != null) {
                    AudioItem autoPlayItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams qualify; others fall
                    // through and still return true.
                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String itemTitle = autoPlayItem.title;
                        Intent autoPlayIntent = new Intent("com.norsatra.gambia.radio.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_ID", playlist.id);

                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio84425_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.TITLE", itemTitle);

                        Intent loadIntent = Radio84425_PlaylistManager.createLoadIntent(this, "Radio84425_playlist.json");

                        autoPlayIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0));

                        PendingIntent afterDownloadingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (afterDownloadingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(autoPlayItem.uri, false, true, afterDownloadingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", autoPlayItem.uri);
                                downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY_INTENT", afterDownloadingIntent);

                                startService(downloadIntent);
                            }

                            logEvent = true;
                            break;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;

            // Queues the download without auto-play, through the bound cache service or a DOWNLOAD
            // intent to the cache service.
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(downloadItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.norsatra.gambia.radio.extra.AUTOPLAY", false);

                        startService(downloadIntent);

                        return true;
                    }
                }

                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);

                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }

                break;
            }

            case 14:
            case 15: { // play
                playTrackAt(position);
                logEvent = true;

                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on any other row does nothing.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                break;
            }

            case 17: // stop
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }

                break;

            // Clears saved progress for a row. For the service's current track, the service
            // position is also reset; for other rows only the cache progress is zeroed, which
            // needs the cache service. The list is redrawn so progress indicators update.
            case 18: { // clear cache state
                if (audioService != null && playlist != null) {
                    boolean bChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);

                        bChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        bChanged = true;
                    }

                    if (bChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);

                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }

                        Intent deleteFileIntent = new Intent("com.norsatra.gambia.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        deleteFileIntent.putExtra("com.norsatra.gambia.radio.extra.FROM_URI", deleteItem.uri);
                        startService(deleteFileIntent);

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            // Analytics hooks; their results are not used
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    // See if app is allowed to write its settings without permission...
    private boolean canWriteSettings()
    {
        boolean bCanWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCanWrite = Settings.System.canWrite(this);
        }

        return bCanWrite;
    }

    // Request the user to give this app permission to
    // rewrite ringtones...
    private void requestSettingsPermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            permissionIntent.setData(Uri.parse("package:com.norsatra.gambia.radio"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    // Ask for storage permission, then set the ringtone of the requested kind
    private void requestRingtonePermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)  {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still holds the menu group here, so
                                    // the request code matches the direct path below.
                                    ActivityCompat.requestPermissions(Radio84425.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }  else {
            switch (type) {
                case 1:
                    setRingtoneOfType(position, 1);
                    break;

                case 2:
                    setRingtoneOfType(position, 2);
                    break;

                case 3:
                    setRingtoneOfType(position, 4);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same listener handles both buttons, and the caller tells them apart by the button
     * constant it receives.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener actionListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(message).
            setPositiveButton(android.R.string.ok, actionListener).
            setNegativeButton(android.R.string.cancel, actionListener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    // See if this device can make phone calls
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean bHasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return bHasTelephony;
    }

    /**
     * Inflates the player controls into their stub, wires the buttons, prepares the list, restores
     * saved state and reads the auto-play extra. It then chooses the playlist source: wait for a
     * busy manager, ask the manager to load, or build a static playlist from resources at once.
     * Finally it sets the volume stream, ads, display rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean bShowingInfo = false;

        super.onCreate(savedInstanceState);

        audioServiceManager = LocalBroadcastManager.getInstance(this);

        // Set up the main view...
        setToolbarTitle(R.string.Radio84425_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();

            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list has a fixed size, so item changes do not trigger a re-layout of the
        // RecyclerView itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // Restore the saved state...
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            bShowingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                bShowingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is made and the playlist
        // arrives through the manager's broadcast. The expandable flags are recomputed only on a
        // fresh start, because a restored state already holds them.
        if (Radio84425_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                    needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio84425_track_types,
                        R.array.Radio84425_track_files
                    );
            }

            if (Radio84425_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Manager-backed playlists are loaded from the saved file if it is at most a day old
            // (1000 × 60 × 60 × 24 = 86,400,000 ms); PLAYLIST_NOT_LOADED then triggers expansion.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio84425_track_types,
                R.array.Radio84425_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 1000L * 60 * 60 * 24;

                // Reload right away when track info is being shown
                if (showingTrackInfo || bShowingInfo)
                    maxAgeMillis = 0;

                // Load the current playlist...
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Static playlist: built synchronously from the file, title, description and type
                // arrays, with the saved shuffle mode and repeat off. The adapter is set up at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio84425/radio_playlist_432172_432666_84425";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio84425_track_files,
                    R.array.Radio84425_track_titles,
                    R.array.Radio84425_track_descriptions,
                    R.array.Radio84425_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                setupPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        String prefix = "Radio";
        String lc_prefix = prefix.toLowerCase();
        String event = lc_prefix + "_event";

        return event;
    }

    // Save the scrolling position
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences auxPrefs = getPreferences(MODE_PRIVATE);

        if (auxPrefs != null) {
            SharedPreferences.Editor editor = auxPrefs.edit();

            if (editor != null) {
                editor.putInt(AUDIO_LIST_INDEX, listIndex);

                if (playlist != null) {
                    editor.putString(AUDIO_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(AUDIO_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager owns it and is not already saving or
        // expanding, so two saves are not started at once.
        boolean shouldSave = playlistExpandable && !Radio84425_PlaylistManager.isSavingOrExpanding(this);

        // Save the current playlist if the tracks
        // are externally managed...
        if (shouldSave)
            savePlaylist();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding resets both bind flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);

            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            audioServiceManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            audioServiceManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            audioServiceManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Queued progress updates are removed from both views that may hold them. The cached title
        // view and seek bar are dropped so they are looked up again after a restart.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds with a START action intent. bindRequested is set first, so a repeated onStart before
     * the connection arrives does not bind twice. It then registers the service, ringtone and
     * playlist-manager receivers. The final refreshPlaybackUi does nothing until audioService is
     * set by the connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service early so that the player UI can be prepared.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent activityIntent = new Intent("com.norsatra.gambia.radio.audio.action.START", null, this, AudioService.class);

            activityIntent.putExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 3);

            bindService(activityIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service on the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsatra.gambia.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                audioServiceManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.norsatra.gambia.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                audioServiceManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                audioServiceManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Runs on the main thread through LocalBroadcastManager. Every broadcast is ignored unless the
     * service is playing this playlist. STATE_CHANGED maps the state name to an enum, where an
     * unknown name makes valueOf throw, and then updates the buttons, time, title and blink before
     * redrawing the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only respond if the playlist currently playing
            // is the one being presented by this view...
            if (!isPlayingPlaylist())
                return;

            if ("com.norsatra.gambia.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.norsatra.gambia.radio.extra.STATE");

                intent.getIntExtra("com.norsatra.gambia.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        // While preparing, the pause button already shows and the time resets to
                        // "0:00", with the blink stopped so the time stays visible.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, the title is blanked unless it is null or already the no_track
                        // text.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts the blinking time; Playing stops the
                    // blink in its own branch.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                            progressBlinker.start();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.norsatra.gambia.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0, which formats as the start time.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    String currentTime = TimeFormatter.format(currentPosition);

                    setCurrentTimeText(currentTime);
                }
                else {
                    int currentPosition = intent.getIntExtra("com.norsatra.gambia.radio.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(currentPosition);

                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.norsatra.gambia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.norsatra.gambia.radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service has stopped and the title is not already null or no_track, so late
                // metadata does not bring back a finished track's title.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && !(statusText == null || statusText.equals(getString(R.string.no_track))))
                        displayText = "";
                }
                else
                    displayText = getString(R.string.no_track);

                setTrackTitle(displayText);
            }
            else if (!"com.norsatra.gambia.radio.broadcast.TRACK_CHANGED".equals(action)
                && "com.norsatra.gambia.radio.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.norsatra.gambia.radio.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
            }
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norsatra.gambia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norsatra.gambia.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat off and the saved shuffle mode, sync it with the service and rebind the adapter.
     * LOADED also saves it and refreshes the controls. NOT_LOADED asks for an expansion from the
     * resources. An ERROR of ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one; a service without a playlist counts as the
                // same.
                boolean bIsSamePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    bIsSamePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist currentPlaylist = Radio84425_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    savePlaylist();

                    // bIsSamePlaylist can only be true when audioService was non-null above.
                    if (bIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bSamePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    bSamePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio84425_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (bSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the manager had no playlist, so the refresh
                // spinner never stays on.
                hideRefreshAction();
            }
            else if ("com.norsatra.gambia.radio.Radio84425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.norsatra.gambia.radio.PlaylistManager.extra.STATUS");

                if (text != null) {
                    // The STATUS extra is turned into a PlaylistStatus by name, and an unknown
                    // name throws.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(text);

                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carry the current track and state of the service's playlist over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new one; an equal playlist skips the index search.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    // A different playlist returns at once, so the service keeps playing its own
                    // playlist and is not given this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int streamIndex = servicePlaylist.getCurrentIndex();

                    if (streamIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(streamIndex), audioService.getCurrentItem())) {
                        AudioItem streamItem = audioService.getCurrentItem();

                        if (streamItem != null) {
                            streamIndex = newPlaylist.indexOf(streamItem);

                            if (streamIndex == -1)
                                streamIndex = newPlaylist.indexOfUri(streamItem.uri);
                        }
                        else
                            streamIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(streamIndex))
                        newPlaylist.setCurrentIndex(streamIndex);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is published through the manager's static current playlist before the SAVE
     * intent starts, because the manager writes that object to the file.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.SAVE", null,
            this,
            Radio84425_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84425_playlist.json");

        Radio84425_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the path, source, modes and owner,
     * then passes the resource array ids to fill it. The manager saves after expanding and replies
     * with PLAYLIST_EXPANDED. Refresh progress is shown until that reply or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Radio84425_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio84425/radio_playlist_432172_432666_84425";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio84425_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84425_track_files);
        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84425_track_titles);
        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84425_track_descriptions);
        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84425_track_types);
        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84425_playlist.json");
        expandPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved file if it is no older than maxAge milliseconds. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent("com.norsatra.gambia.radio.Radio84425.PlaylistManager.action.LOAD", null,
            this,
            Radio84425_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.FILENAME", "Radio84425_playlist.json");
        loadPlaylistIntent.putExtra("com.norsatra.gambia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadPlaylistIntent);
    }

    // True when the named file exists in the audio cache
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files and playback off the UI thread. For each tracked item, a
     * cached flag without a file (or with caching off) is cleared. A DOWNLOADED record becomes
     * cached if its file exists and is reset to NONE otherwise. Queued items are enqueued when
     * auto-download is on. A stale PLAYING or STREAMING row becomes STOPPED. The loop stops early
     * once the task is cancelled, and it returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio84425 radio;

        @Override
        protected final Object doInBackground(Object... args)
        {
            boolean bNotifyChange = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean enabled = CachePolicy.isEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean bIsSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Tracks of another playlist are compared with an empty item, and bIsSameTrack
                    // is only acted on together with bIsSamePlaylist.
                    AudioItem streamItem = bIsSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = radio.playlist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);

                        if (playlistItem != null) {
                            String file = playlistItem.uri;
                            boolean bIsSameTrack = playlistItem.isSameAs(streamItem);

                            if (radio.audioCacheService.isTracked(file)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(file);

                                if (ci.cached) {
                                    if (!(enabled && radio.isCachedFileAvailable(ci.fileName))) {
                                        radio.audioCacheService.setCached(file, false);
                                        bNotifyChange = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && radio.isCachedFileAvailable(ci.fileName))
                                        radio.audioCacheService.setCached(file, true);
                                    else
                                        radio.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);

                                    bNotifyChange = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        radio.audioCacheService.enqueueDownload(playlistItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!bIsSamePlaylist || !bIsSameTrack)) {
                                    radio.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    bNotifyChange = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and left unchanged when the
                            // service is neither.
                            if (bIsSamePlaylist && bIsSameTrack) {
                                CacheItem.CacheState playState;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!radio.audioService.isPaused())
                                        continue;

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                radio.audioCacheService.setStatus(file, playState);
                                bNotifyChange = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked
                    int numTracks = radio.playlist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);

                        if (playlistItem != null) {
                            String file = playlistItem.uri;

                            if (radio.audioCacheService.isTracked(file)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(file);

                                // Same file checks as above, without any playback status updates.
                                if (ci.cached) {
                                    if (enabled && radio.isCachedFileAvailable(ci.fileName))
                                        continue;

                                    radio.audioCacheService.setCached(file, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (enabled && radio.isCachedFileAvailable(ci.fileName))
                                        radio.audioCacheService.setCached(file, true);
                                    else
                                        radio.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }

                                bNotifyChange = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService audioCache = radio.audioCacheService;
            }

            Boolean notifyChange = Boolean.valueOf(bNotifyChange);

            return notifyChange;
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean notifyChange = (Boolean)resultObj;

            // A cancelled task never touches the list, even if its background work had already
            // found changes.
            if (!isCancelled() && notifyChange) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Request code 50 comes from the write-settings screen. Permission is re-checked with
     * canWriteSettings instead of the result code; when granted and a request is pending, the flow
     * continues to the storage-permission step, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
            }
            else {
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestRingtonePermission, and group 3
     * becomes alarm code 4. An empty grantResults array sets nothing. The pending pair is cleared
     * after every outcome, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingPermissionTrack, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingPermissionTrack, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingPermissionTrack, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the fetch in progress, the last failed URI and the dialog contents. The dialog's
     * scroll offset is read live from its scroll view only while the dialog is showing; otherwise
     * the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For a manager-backed playlist, a restart checks the manager's last status: EXPANDED expands
     * again, and SAVED reloads a file up to a day old (86,400,000 ms). Any other status leaves the
     * current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload the playlist if the tracks
        // are externally managed...

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio84425_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    // Remember that the instance is retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item shows in the toolbar if there is room. The refresh item is kept only when
     * needRefreshAction is set and is otherwise removed, with refreshMenuItem set to null. A
     * progress request deferred by showRefreshAction is applied once the item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * A real toolbar color (not -1) becomes the background of the music controls. The second color
     * then tints the controls, with -1 falling back to the theme's colors inside
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor)
    {
        if (color != -1) {
            LinearLayout layout;

            toolbarColor = color;

            layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * Cases that leave handled false pass on to the superclass: the shuffle items always do, and
     * the repeat items do when there is no playlist. Refresh saves the scroll and playback state
     * before asking the manager for a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh: {
                // Save the playback state...
                savePlaybackState();

                expandPlaylist();

                // Analytics hooks; their results are not used
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Share prefers the service's now-playing text, unless it is the no_track text, and
            // appends the URI of a remote current item. Without a current track in the service,
            // the text is built from the playlist's current item, and an empty result falls back
            // to the station name.
            case R.id.share:

                String advertisement = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        advertisement = getString(R.string.listening_to, trackTitle);

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (advertisement.length() > 0)
                            advertisement += " ";

                        advertisement += nowPlayingItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();

                        if (trackIndex != -1) {
                            AudioItem nowPlayingItem = playlist.getCurrentItem();

                            advertisement = buildNowPlayingText(nowPlayingItem);
                        }
                    }
                }

                if (advertisement.length() == 0)
                    advertisement = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, advertisement);

                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentReachability helper with the "material" style key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * URI of the last live stream whose info fetch failed with code -1 or -3. It is restored from
     * and saved to the instance state.
     */
    private volatile String lastBadHtml;

    /**
     * True for a non-null URI other than the last failed one. A live stream that just failed with
     * those codes therefore shows only its title next time, without another fetch.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newBadHtml = html != null && !html.equals(lastBadHtml);

        return newBadHtml;
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String name = getString(R.string.Radio84425_activity_title);

        return name;
    }

    /**
     * The info dialog inflates trackInfoView and keeps it, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK or cancel clears showingTrackInfo. The
     * please-wait dialog is indeterminate, and its cancel listener cancels the running task and
     * removes the dialog, so a later request creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

            case TRACK_INFO_PLEASE_WAIT_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String trackInfo = getString(R.string.getting_track_info);

                progressDialog.setMessage(trackInfo);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     * For the info dialog, each section appears only when its text is non-empty. For the
     * please-wait dialog, this is where the fetch for pendingItem starts, and a missing item
     * removes the dialog through a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (title_text != null) {
                        String text;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = getString(R.string.track_has_no_title);

                        title_text.setText(text);
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null)
                            artist_heading.setVisibility(View.VISIBLE);

                        if (artist_line != null)
                            artist_line.setVisibility(View.VISIBLE);

                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null)
                            artist_heading.setVisibility(View.GONE);

                        if (artist_line != null)
                            artist_line.setVisibility(View.GONE);

                        if (artist_text != null)
                            artist_text.setVisibility(View.GONE);
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null)
                            album_heading.setVisibility(View.VISIBLE);

                        if (album_line != null)
                            album_line.setVisibility(View.VISIBLE);

                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null)
                            album_heading.setVisibility(View.GONE);

                        if (album_line != null)
                            album_line.setVisibility(View.GONE);

                        if (album_text != null)
                            album_text.setVisibility(View.GONE);
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null)
                            year_heading.setVisibility(View.VISIBLE);

                        if (year_line != null)
                            year_line.setVisibility(View.VISIBLE);

                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null)
                            year_heading.setVisibility(View.GONE);

                        if (year_line != null)
                            year_line.setVisibility(View.GONE);

                        if (year_text != null)
                            year_text.setVisibility(View.GONE);
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null)
                            shoutcast_heading.setVisibility(View.VISIBLE);

                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.VISIBLE);

                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null)
                            shoutcast_heading.setVisibility(View.GONE);

                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.GONE);

                        if (shoutcast_text != null)
                            shoutcast_text.setVisibility(View.GONE);
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null)
                            description_heading.setVisibility(View.VISIBLE);

                        if (description_line != null)
                            description_line.setVisibility(View.VISIBLE);

                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, because the text has
                            // not been laid out yet when onPrepareDialog runs.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
                        if (description_heading != null)
                            description_heading.setVisibility(View.GONE);

                        if (description_line != null)
                            description_line.setVisibility(View.GONE);

                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case TRACK_INFO_PLEASE_WAIT_DIALOG_ID: {
                final AudioItem savedItem = pendingItem;

                if (savedItem != null) {
                    // Live streams fetch their metadata with RemoteTrackInfoTask unless this URI
                    // last failed. A failure with code -1 or -3 records the URI and still shows
                    // the title-only dialog.
                    if (savedItem.type.isLiveStream()) {
                        // The metadata comes from the stream itself
                        if (isNewBadHtml(savedItem.uri)) {
                            pendingItem = savedItem;

                            TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(String badUri, TrackInfo2 info)
                                {
                                    showTrackInfo(savedItem, info);
                                }

                                @Override
                                public void onTrackInfoFailed(String badHtml, int code)
                                {
                                    if (code == -1 || code == -3) lastBadHtml = badHtml;
                                    showTrackInfo(savedItem, TrackInfo2.empty());
                                }

                                @Override
                                public void onTrackInfoCancelled()
                                {
                                    if (handler != null) {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                                                currentTask = null;
                                                pendingItem = null;
                                            }
                                        });
                                    }
                                }
                            };

                            RemoteTrackInfoTask metadataFetchTask = new RemoteTrackInfoTask(l);
                            currentTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] {savedItem.uri});
                            return;
                        }

                        showTrackInfo(savedItem, TrackInfo2.empty());
                        return;
                    }

                    // Other items use MetadataTask on an asset file descriptor when they are
                    // assets, and StreamTrackInfoTask on the URI otherwise; both report through
                    // the listener below.
                    pendingItem = savedItem;

                    TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String badUri, TrackInfo2 info) {
                            showTrackInfo(savedItem, info);
                        }

                        @Override
                        public void onTrackInfoFailed(String badHtml, int code) {
                        }

                        @Override
                        public void onTrackInfoCancelled() {
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                                        currentTask = null;
                                        pendingItem = null;
                                    }
                                });
                        }
                    };

                    if (savedItem.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(l);
                        currentTask = assetInfoTask;

                        try {
                            String track_file = savedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetRef;

                            // With no playlist folder the asset path is the track file; otherwise
                            // the folder is prefixed, for example "music" and "a.mp3" give
                            // "music/a.mp3".
                            if (folder == null || "".equals(folder))
                                assetRef = track_file;
                            else
                                assetRef = folder + "/" + track_file;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then drops the request and removes the wait
                            // dialog.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetRef)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                                    }
                                });

                            return;
                        }
                    }

                    StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(l);
                    currentTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {savedItem.uri});
                    return;
                }

                // No pending item means there is nothing to fetch, so removing the wait dialog is
                // posted to run after this prepare call returns.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PLEASE_WAIT_DIALOG_ID);
                        }
                    });

                break;
            }
        }
    }

    /**
     * Content view of the track-info dialog; it stays null until onCreateDialog first builds that
     * dialog, and onSaveInstanceState and onPrepareDialog check for null.
     */
    private View trackInfoView;
}
