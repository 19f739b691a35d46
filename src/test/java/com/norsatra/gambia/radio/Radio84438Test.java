package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio84438Test {

    private StationScreen<Radio84438> station;

    @Before
    public void setUp() throws Exception {
        station = new StationScreen<>();
        station.pages.put("/84438/streams.pls", StationScreen.pls("84438", -1, -1));
        station.pages.put("/7.html", "<html>The server is busy</html>");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /**
     * Opened from the launcher, it plays its live stream. Its server's page is no status page: Radio84438$15 shows the
     * track without a status and remembers the stream, so the next look-up does not ask the server again.
     */
    @Test
    public void playsItsStreamAndAsksAnUnusableStatusPageOnce() throws Exception {
        station.open(Radio84438.class, "Radio 84438", 3);
        station.play(2);
        assertEquals("Radio 84438 live", station.text(R.id.track_title));

        for (int lookUp = 0; lookUp < 2; lookUp++) {
            Dialog info = station.trackInfo(2);
            assertEquals("Radio 84438 live", StationScreen.text(info, R.id.title_text));
            assertNull(StationScreen.text(info, R.id.shoutcast_text));
            assertEquals("The station's live stream", StationScreen.text(info, R.id.description_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(1, Collections.frequency(station.requests, "/7.html"));
    }
}
