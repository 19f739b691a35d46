/*
 * Drives AudioService through its PLAY, PAUSE and STOP intents with Robolectric's MediaPlayer
 * shadow, which plays each registered URI for a set duration. It checks the STATE_CHANGED sequence
 * and the other local broadcasts the service sends. The tests cover a play, pause, resume and stop
 * cycle with its foreground notification, and tracks advancing on completion until the list ends.
 * They also cover a play with no index, a URI that fails to open, and a play for a playlist its
 * manager must load first.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.norsatra.gambia.radio.extra.";
    private static final String BROADCAST = "com.norsatra.gambia.radio.broadcast.";
    /**
     * The screen class that the notification must open.
     */
    private static final String OWNER = "com.norsatra.gambia.radio.Radio84425";

    /**
     * Every broadcast in arrival order; states() and last() read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** A station's playlist of live streams, each registered with the player as the device would play it. */
    private static Playlist playlist(String id, int durationMs, String... uris) {
        // Every track is typed stream and titled by its index, so the now-playing text for index 1
        // is "Track 1".
        String[] titles = new String[uris.length], types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "stream";
            // MediaInfo gives the shadow player each stream's duration and a preparation delay of
            // 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        // No descriptions are given, and ownerClassName names the screen the notification opens.
        Playlist p = new Playlist.PlaylistExpander(id, "Station").expand(uris, titles, new String[0], types).build();
        p.ownerClassName = OWNER;
        return p;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // The index and player type 3 are added only for an index of 0 or more; -1 sends the bare
        // action.
        if (trackIndex >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 3);
        // startCommand delivers the intent to onStartCommand, and idling the main looper lets the
        // shadow player's preparation and the broadcasts run.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> out = new ArrayList<String>();
        for (Intent i : broadcasts) {
            if (i.getAction().equals(BROADCAST + "STATE_CHANGED")) out.add(i.getStringExtra(EXTRA + "STATE"));
        }
        return out;
    }

    private Intent last(String action) {
        // Returns the newest broadcast of the action, or null when none was sent.
        Intent out = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(BROADCAST + action)) out = i;
        }
        return out;
    }

    @Test
    public void playsPausesAndStopsInTheForegroundOfTheOwningScreen() {
        Playlist p = playlist("Radio84425/radio_playlist_a", 600000, "http://127.0.0.1/a", "http://127.0.0.1/b");
        service.setPlaylist(p);
        service.playerType = 3;

        send(service.getPlayAction(), 1);
        // One PLAY yields two states: Preparing, then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(1, p.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.hasCurrentTrack());

        // The foreground notification's content intent must open the owning screen with
        // fromNotification set.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent opened = shadowOf(content).getSavedIntent();
        assertEquals(OWNER, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // Two seconds of looper time advance the shadow player's position, and PAUSE must keep it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", states().get(2));
        assertTrue(service.getPosition() >= 2000);

        // PLAY on the paused track resumes it where it was.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states().get(3));
        assertTrue(service.getPosition() >= 2000);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // After STOP, the position reads -1 and the service has left the foreground and stopped
        // itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endedTracksAdvanceByThePlaylistUntilItsEnd() {
        Playlist p = playlist("Radio84425/radio_playlist_b", 1000, "http://127.0.0.1/c", "http://127.0.0.1/d");
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);

        // With 1000 ms tracks, 1100 ms of looper time passes the first track's end, so the service
        // prepares and plays index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, p.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // Repeat OFF: the last track ends and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Index 4 is the fifth state, after the two Preparing and Playing pairs.
        assertEquals("Stopped", states().get(4));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayWithNoTrackChosenStartsAtTheFirst() {
        Playlist p = playlist("Radio84425/radio_playlist_e", 600000, "http://127.0.0.1/g", "http://127.0.0.1/h");
        service.setPlaylist(p);
        // -1 sends no index, and the play starts at index 0.
        send(service.getPlayAction(), -1);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        Playlist p = playlist("Radio84425/radio_playlist_c", 1000, "http://127.0.0.1/gone");
        // addException makes setDataSource throw this IOException for the URI, so no Preparing
        // state is broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone"), new IOException("gone"));
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);

        assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Only Stopped is broadcast, together with an ERROR that carries a message.
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHasLoadedIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Radio84425_PlaylistManager.createLoadIntent(app, "Radio84425_playlist.json");
        // The PLAY names a playlist id the service does not hold and carries the manager's load
        // intent for it, wrapped as a PendingIntent.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Radio84425/radio_playlist_d")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // The service fires that load intent and stays stopped until a playlist arrives.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing the loaded playlist with the requested id to the static onPlaylistLoaded lets
        // the deferred play of index 1 go ahead.
        AudioService.onPlaylistLoaded(playlist("Radio84425/radio_playlist_d", 600000, "http://127.0.0.1/e", "http://127.0.0.1/f"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Track 1", service.getNowPlayingText());
    }
}
