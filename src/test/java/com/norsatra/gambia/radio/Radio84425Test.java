/*
 * Robolectric UI tests of the Radio84425 station screen, driven through the StationScreen helper.
 * Each test opens the station from the launcher with a .pls of two live entries. It then acts on
 * the list rows, the transport buttons, the toolbar menu and the dialogs, and checks AudioService,
 * saved preferences, toasts and started intents. setUp builds a fresh StationScreen with the
 * server status page present, and tearDown closes it so no screen, receiver or proxy setting
 * carries over into the next test.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio84425 as a user meets it, one test a job: opened from the launcher, its list expanded by its playlist
 * manager from the stand-in server, played through AudioService (StationScreen).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio84425Test {

    private StationScreen station;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        station = new StationScreen();
        // Serves the status page at /7.html, which the track-info dialog reads. Tests that need it
        // missing remove it before open.
        station.pages.put("/7.html", StationScreen.STATUS_PAGE);
        service = station.service;
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** Picks the station in the launcher and waits until its list holds the .pls's two streams and its own. */
    private Activity open() throws Exception {
        // The lengths -1, -1 give two live streams, so the opened list holds three rows: the two
        // .pls entries and the station's own stream.
        return station.open(Radio84425.class, -1, -1);
    }

    @Test
    public void theLauncherListsTheStationAndOpensIt() throws Exception {
        Activity screen = open();
        assertEquals("Radio 84425", station.launcherTitle(0));
        assertEquals("Radio 84425", screen.getTitle().toString());
    }

    @Test
    public void listsTheStationsStreams() throws Exception {
        open();
        // Rows 0 and 1 come from the .pls in file order, and the station's own live stream is
        // appended after them.
        String[] titles = {"Stream 1", "Stream 2", "Radio 84425 live"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], station.title(i));
        }
        assertEquals("The station's live stream", ((TextView) station.row(2).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void playPauseAndStopFollowTheService() throws Exception {
        open();
        // play returns only once the service plays and the pause button shows, so the assertions
        // below see the settled state.
        station.play(1);
        assertEquals("Stream 2", station.text(R.id.track_title));
        assertFalse(station.shown(R.id.play));
        assertTrue(station.row(1).isActivated());

        // Advancing the main looper by 3.5 seconds moves the elapsed time to 0:03, so partial
        // seconds are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", station.text(R.id.time_current));

        station.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(station.shown(R.id.play) && !station.shown(R.id.pause));

        station.click(R.id.play);
        assertTrue(service.isPlaying() && station.shown(R.id.pause));

        // Stop, unlike pause, resets the elapsed time to 0:00.
        station.click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(station.shown(R.id.play) && !station.shown(R.id.pause));
        assertEquals("0:00", station.text(R.id.time_current));
    }

    @Test
    public void nextPreviousRepeatAndShuffleWorkAndPersist() throws Exception {
        Activity screen = open();
        station.play(0);
        station.click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Stream 2", station.text(R.id.track_title));
        station.click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(station.row(0).isActivated() && !station.row(1).isActivated());

        // Both modes are stored as enum names in the preferences file named after AudioActivity,
        // under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences settings = screen.getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", 0);
        station.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        station.menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        station.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));

        // Starting from ALL_TRACKS, the repeat indicator cycles to OFF and then to ONE_TRACK, and
        // each tap shows a toast naming the new mode.
        station.click(R.id.indicator_repeat);
        assertEquals("OFF", settings.getString("REPEAT_MODE", null));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        station.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and each tap updates both
        // the preference and the service.
        station.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        station.click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() throws Exception {
        open();
        // The dialog title is the row title plus the song text from the status page, after a blank
        // line.
        StationScreen.assertShowsTheStatus(station.trackInfo(2), "Radio 84425 live\n\nMorning Show, live");
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsTheTrackAlone() throws Exception {
        // Without /7.html the server answers 404, so the dialog hides the status view and shows
        // the track's description instead.
        station.pages.remove("/7.html");
        open();
        Dialog info = station.trackInfo(2);
        assertEquals("Radio 84425 live", StationScreen.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station's live stream", StationScreen.text(info, R.id.description_text));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        Activity screen = open();
        station.play(1);
        station.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to" followed by the title and the stream URL, which is
        // built as in StationScreen.pls: entry 2 ends in stream2.
        assertEquals("Listening to Stream 2 " + Device.SERVER + "84425/stream2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity screen = open();
        // Three entries replace the two, so a successful refresh gives four rows, with "Stream 3"
        // at position 2.
        station.pages.put("/84425/streams.pls", StationScreen.pls("84425", -1, -1, -1));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded as the progress indicator while the list
        // is fetched again, and collapses when the refresh ends.
        assertTrue(station.menu().findItem(R.id.refresh).isActionViewExpanded());
        station.device.waitFor("the refreshed list", () -> station.count() == 4);
        assertEquals("Stream 3", station.title(2));
        assertFalse(station.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aFailedRefreshStopsTheProgressAndKeepsTheList() throws Exception {
        Activity screen = open();
        // Removing the .pls makes the refresh fetch get a 404. The progress must still end, and
        // the three rows already listed must stay.
        station.pages.remove("/84425/streams.pls");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        station.device.waitFor("the end of the refresh", () -> !station.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, station.count());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Activity screen = open();
        // Up starts MainActivity and finishes the station screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
