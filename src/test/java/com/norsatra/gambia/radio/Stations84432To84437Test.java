package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stations 84432, 84433, 84435, 84436 and 84437 (issue 11), each opened from the launcher and playing one of its
 * streams. Their other jobs take Radio84425's path and are tested there, except Radio84432's track info, which goes
 * through its own callback classes Radio84432$15..$18.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations84432To84437Test {

    private String statusPage = "<html><body>3,1,5,100,2,128,Morning Show</body></html>";
    private StationScreen<?> opened;

    @After
    public void tearDown() {
        if (opened != null) opened.close();
    }

    /** Picks the station in the launcher and waits until its list holds the .pls's two streams and its own. */
    private <T extends Activity> StationScreen<T> open(Class<T> screen, String number) throws Exception {
        StationScreen<T> station = new StationScreen<>();
        opened = station;
        station.pages.put("/" + number + "/streams.pls", StationScreen.pls(number, -1, -1));
        station.pages.put("/7.html", statusPage);
        station.open(screen, "Radio " + number, 3);
        assertEquals(screen.getName(), station.screen.getIntent().getComponent().getClassName());
        assertEquals("Radio " + number, station.screen.getTitle().toString());
        return station;
    }

    /** Opens the station and plays its second stream from the list. */
    private void opensAndPlays(Class<? extends Activity> screen, String number) throws Exception {
        StationScreen<?> station = open(screen, number);
        station.play(1);
        assertEquals(Device.SERVER + number + "/stream2", station.service.getCurrentItem().uri);
        assertEquals("Stream 2", station.text(R.id.track_title));
        assertTrue(station.row(1).isActivated());
    }

    @Test
    public void radio84432OpensAndPlays() throws Exception {
        opensAndPlays(Radio84432.class, "84432");
    }

    @Test
    public void radio84433OpensAndPlays() throws Exception {
        opensAndPlays(Radio84433.class, "84433");
    }

    @Test
    public void radio84435OpensAndPlays() throws Exception {
        opensAndPlays(Radio84435.class, "84435");
    }

    @Test
    public void radio84436OpensAndPlays() throws Exception {
        opensAndPlays(Radio84436.class, "84436");
    }

    @Test
    public void radio84437OpensAndPlays() throws Exception {
        opensAndPlays(Radio84437.class, "84437");
    }

    /** Radio84432$15 hands the status page to the screen. */
    @Test
    public void radio84432ShowsTheServersStatusAsTrackInfo() throws Exception {
        Dialog info = open(Radio84432.class, "84432").trackInfo(2);
        assertEquals("Radio 84432 live\n\nMorning Show", StationScreen.text(info, R.id.title_text));
        String status = StationScreen.text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
    }

    /** A page that is no status page: Radio84432$15 shows the track alone and marks the stream, not asked again. */
    @Test
    public void radio84432ShowsTheTrackAloneAndAsksABadStatusPageOnce() throws Exception {
        statusPage = "<html>no status here</html>";
        StationScreen<Radio84432> station = open(Radio84432.class, "84432");
        for (int lookUp = 0; lookUp < 2; lookUp++) {
            Dialog info = station.trackInfo(2);
            assertEquals("Radio 84432 live", StationScreen.text(info, R.id.title_text));
            assertNull(StationScreen.text(info, R.id.shoutcast_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(1, Collections.frequency(station.requests, "/7.html"));
    }
}
