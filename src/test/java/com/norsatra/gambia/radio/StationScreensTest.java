/*
 * Robolectric tests that drive each station screen through the StationScreen helper: open it, read
 * a row title, play a stream, then check the service's current uri, the title view, the activated
 * row and the shuffle and repeat indicators. A second group puts status pages into station.pages
 * before opening a screen, then looks up the track info of row 2 and checks the dialog's text
 * views and how often /7.html was asked for. Each test gets its own StationScreen, made in setUp
 * and closed in tearDown, and every helper below works through that one instance.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import java.util.Collections;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each station screen opened from the launcher, its list expanded by its playlist manager from the stand-in server,
 * a stream played through AudioService (StationScreen) and its shuffle and repeat indicators switched; then the
 * screens whose own code takes another path for track info: Radio84432's and Radio84446's callback classes
 * ($15..$18), Radio84441's message when a status page can't be had, and the helpers that Radio84430, Radio84438
 * and Radio199699 run their track info through.
 * Radio84425 (all its jobs, which the other screens share) is tested in Radio84425Test; Radio84430, Radio84438 and
 * Radio199699 open and play in the tests of their own helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    /**
     * Shared by the private helpers and every test, so it must be set before any of them runs;
     * setUp makes a new one for each test.
     */
    private StationScreen station;

    @Before
    public void setUp() throws Exception {
        station = new StationScreen();
    }

    @After
    public void tearDown() {
        // Closed after every test, whether it passed or failed, because the next test builds a new
        // StationScreen rather than reusing this one.
        station.close();
    }

    /** Opens the station from the launcher and plays the second stream of its list. */
    private void opensAndPlays(Class<? extends Activity> screen) throws Exception {
        // Most tests pass -1, -1; only the Radio199699 test passes another value, 300, as the
        // second argument.
        station.open(screen, -1, -1);
        // Rows count from zero, so row 1 is the second entry of the expanded list, "Stream 2".
        assertEquals("Stream 2", station.title(1));
        station.play(1);
        // The expected uri joins Device.SERVER, the screen's number and /stream2, so a screen that
        // played another station's path or its first stream fails here.
        assertEquals(Device.SERVER + StationScreen.number(screen) + "/stream2", station.service.getCurrentItem().uri);
        assertEquals("Stream 2", station.text(R.id.track_title));
        // The playing row must be marked activated as well as named in the title view.
        assertTrue(station.row(1).isActivated());
        indicatorsSwitchShuffleOffAgainAndCycleRepeat();
    }

    /** The shuffle indicator switches shuffle on and off; the repeat one goes one track, all tracks, off. */
    private void indicatorsSwitchShuffleOffAgainAndCycleRepeat() throws Exception {
        station.click(R.id.indicator_shuffle);
        // Two clicks on shuffle must land back on SEQUENTIAL, so the indicator toggles rather than
        // cycling through more modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, station.service.getShuffleMode());
        station.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, station.service.getShuffleMode());
        station.click(R.id.indicator_repeat);
        // The repeat mode must start OFF: the first click gives one track (not asserted), the
        // second ALL_TRACKS, and the third back to OFF; any other start shifts every assertion
        // here.
        station.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, station.service.getPlaylist().repeatMode);
        station.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, station.service.getPlaylist().repeatMode);
    }

    /**
     * Each screen has its own test, so a failing screen is named in the report and the others
     * still run.
     */
    @Test
    public void radio84426OpensAndPlays() throws Exception {
        opensAndPlays(Radio84426.class);
    }

    @Test
    public void radio84427OpensAndPlays() throws Exception {
        opensAndPlays(Radio84427.class);
    }

    @Test
    public void radio84428OpensAndPlays() throws Exception {
        opensAndPlays(Radio84428.class);
    }

    @Test
    public void radio84429OpensAndPlays() throws Exception {
        opensAndPlays(Radio84429.class);
    }

    @Test
    public void radio84431OpensAndPlays() throws Exception {
        opensAndPlays(Radio84431.class);
    }

    @Test
    public void radio84432OpensAndPlays() throws Exception {
        opensAndPlays(Radio84432.class);
    }

    @Test
    public void radio84433OpensAndPlays() throws Exception {
        opensAndPlays(Radio84433.class);
    }

    @Test
    public void radio84435OpensAndPlays() throws Exception {
        opensAndPlays(Radio84435.class);
    }

    @Test
    public void radio84436OpensAndPlays() throws Exception {
        opensAndPlays(Radio84436.class);
    }

    @Test
    public void radio84437OpensAndPlays() throws Exception {
        opensAndPlays(Radio84437.class);
    }

    @Test
    public void radio84439OpensAndPlays() throws Exception {
        opensAndPlays(Radio84439.class);
    }

    @Test
    public void radio84441OpensAndPlays() throws Exception {
        opensAndPlays(Radio84441.class);
    }

    @Test
    public void radio84442OpensAndPlays() throws Exception {
        opensAndPlays(Radio84442.class);
    }

    @Test
    public void radio84443OpensAndPlays() throws Exception {
        opensAndPlays(Radio84443.class);
    }

    @Test
    public void radio84444OpensAndPlays() throws Exception {
        opensAndPlays(Radio84444.class);
    }

    @Test
    public void radio84445OpensAndPlays() throws Exception {
        opensAndPlays(Radio84445.class);
    }

    @Test
    public void radio84446OpensAndPlays() throws Exception {
        opensAndPlays(Radio84446.class);
    }

    @Test
    public void radio95844OpensAndPlays() throws Exception {
        opensAndPlays(Radio95844.class);
    }

    @Test
    public void radio95846OpensAndPlays() throws Exception {
        opensAndPlays(Radio95846.class);
    }

    @Test
    public void radio199698OpensAndPlays() throws Exception {
        opensAndPlays(Radio199698.class);
    }

    @Test
    public void radio199702OpensAndPlays() throws Exception {
        opensAndPlays(Radio199702.class);
    }

    /**
     * Looks up the track info of the station's live stream twice: each time the dialog shows the track without a
     * status, and the server's page, which is no status page, is asked for once.
     */
    private void showsTheTrackAloneAndAsksABadStatusPageOnce(String number) throws Exception {
        // Two passes: the second lookup must still show the dialog, and the count checked after
        // the loop proves it did so without asking the server again.
        for (int lookUp = 0; lookUp < 2; lookUp++) {
            // Row 2 is the live stream entry, whose title each screen builds as "Radio <number>
            // live".
            Dialog info = station.trackInfo(2);
            assertEquals("Radio " + number + " live", StationScreen.text(info, R.id.title_text));
            // No status text, because the page could not be read as seven comma-separated fields.
            assertNull(StationScreen.text(info, R.id.shoutcast_text));
            assertEquals("The station's live stream", StationScreen.text(info, R.id.description_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Exactly one request over both lookups: the first marks the stream, so the second skips
        // the server.
        assertEquals(1, Collections.frequency(station.requests, "/7.html"));
    }

    /** Radio84432$15 hands the status page to the screen. */
    @Test
    public void radio84432ShowsTheServersStatusAsTrackInfo() throws Exception {
        // Seven fields in the body: current, status, peak, max, unique, bitrate, then the title
        // "Morning Show", which the dialog shows after the track title and a blank line.
        station.pages.put("/7.html", "<html><body>3,1,5,100,2,128,Morning Show</body></html>");
        station.open(Radio84432.class, -1, -1);
        StationScreen.assertShowsTheStatus(station.trackInfo(2), "Radio 84432 live\n\nMorning Show");
    }

    /** A page that is no status page: Radio84432$15 shows the track alone and marks the stream, not asked again. */
    @Test
    public void radio84432ShowsTheTrackAloneAndAsksABadStatusPageOnce() throws Exception {
        // No comma-separated fields at all, so the screen cannot read any status from this page.
        station.pages.put("/7.html", "<html>no status here</html>");
        station.open(Radio84432.class, -1, -1);
        showsTheTrackAloneAndAsksABadStatusPageOnce("84432");
    }

    /** Radio84441: a stream whose status page can't be had gives a message, and the next ask shows the item alone. */
    @Test
    public void radio84441TrackInfoWithoutAStatusPage() throws Exception {
        station.open(Radio84441.class, -1, -1);
        // No page is put for this test, so the status request fails. askTrackInfo is used instead
        // of trackInfo, since no dialog is expected to open this time.
        station.askTrackInfo(2);
        station.device.waitFor("the message", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        // On failure only the toast appears; no AlertDialog may open for this ask.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Dialog info = station.trackInfo(2);
        assertEquals("Radio 84441 live", StationScreen.text(info, R.id.title_text));
        // The second ask shows the item and adds no request, so the failure is remembered for this
        // stream.
        assertEquals(1, Collections.frequency(station.requests, "/7.html"));
    }

    /** Radio84446's callbacks (Radio84446$15..$18) show the stream server's status. */
    @Test
    public void radio84446ShowsTheStreamServersStatus() throws Exception {
        station.pages.put("/7.html", StationScreen.STATUS_PAGE);
        station.open(Radio84446.class, -1, -1);
        // STATUS_PAGE's title comes out as "Morning Show, live", so a title that contains a comma
        // stays whole.
        StationScreen.assertShowsTheStatus(station.trackInfo(2), "Radio 84446 live\n\nMorning Show, live");
    }

    @Test
    public void radio84446MarksAPageNotInFormAndStillShowsTheItem() throws Exception {
        station.pages.put("/7.html", "<html><body>no status here</body></html>");
        Activity screen = station.open(Radio84446.class, -1, -1);
        Dialog info = station.trackInfo(2);
        assertEquals("Radio 84446 live", StationScreen.text(info, R.id.title_text));
        // Here the status view is checked as hidden (GONE), not as holding no text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The marked uri is the live stream at row 2, the 84446/stream path, not the status page's
        // uri.
        assertEquals(Device.SERVER + "84446/stream", ((Radio84446) screen).lastFailedUrl);
    }

    /** Radio84430 plays its live stream, and RadioTrackLoadListener shows the stream server's status. */
    @Test
    public void radio84430PlaysItsStreamAndShowsTheStatusOfItsServer() throws Exception {
        station.pages.put("/7.html", StationScreen.STATUS_PAGE);
        station.open(Radio84430.class, -1, -1);
        station.play(2);
        assertEquals("Radio 84430 live", station.text(R.id.track_title));
        assertTrue(station.row(2).isActivated());
        indicatorsSwitchShuffleOffAgainAndCycleRepeat();

        Dialog info = station.trackInfo(2);
        StationScreen.assertShowsTheStatus(info, "Radio 84430 live\n\nMorning Show, live");
        // The description view keeps the stream's own text alongside the server's status.
        assertEquals("The station's live stream", StationScreen.text(info, R.id.description_text));
    }

    /**
     * Radio84438 plays its live stream. Its server's page is no status page: Radio84438$15 shows the track without a
     * status and remembers the stream, so the next look-up does not ask the server again.
     */
    @Test
    public void radio84438PlaysItsStreamAndAsksAnUnusableStatusPageOnce() throws Exception {
        // An HTML page without the comma fields; it counts as unusable like any other page not in
        // that form.
        station.pages.put("/7.html", "<html>The server is busy</html>");
        station.open(Radio84438.class, -1, -1);
        station.play(2);
        assertEquals("Radio 84438 live", station.text(R.id.track_title));
        indicatorsSwitchShuffleOffAgainAndCycleRepeat();
        showsTheTrackAloneAndAsksABadStatusPageOnce("84438");
    }

    /** Radio199699 plays the file of its playlist, and TrackInfoLoadedListener shows the file's tags. */
    @Test
    public void radio199699PlaysItsFileAndShowsItsTags() throws Exception {
        // The tags are keyed by this uri with an empty header map; they are found only if the
        // retriever is given this same source.
        DataSource file = DataSource.toDataSource(Device.SERVER + "199699/stream", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Kora Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Banjul Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The first entry has a length: a file, whose tags the device reads.
        station.open(Radio199699.class, 300, -1);
        // Row 0 is the file entry opened with a length of 300, unlike the live rows.
        station.play(0);
        assertEquals("Stream 1", station.text(R.id.track_title));
        indicatorsSwitchShuffleOffAgainAndCycleRepeat();

        Dialog info = station.trackInfo(0);
        assertEquals("Stream 1", StationScreen.text(info, R.id.title_text));
        assertEquals("The Kora Band", StationScreen.text(info, R.id.artist_text));
        assertEquals("Banjul Nights", StationScreen.text(info, R.id.album_text));
        assertEquals("2019", StationScreen.text(info, R.id.year_text));
        // A file's tags replace the server status, so no status text is shown.
        assertNull(StationScreen.text(info, R.id.shoutcast_text));
    }
}
