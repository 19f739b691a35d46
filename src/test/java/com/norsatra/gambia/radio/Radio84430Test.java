package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio84430Test {

    private StationScreen<Radio84430> station;

    @Before
    public void setUp() throws Exception {
        station = new StationScreen<>();
        station.pages.put("/84430/streams.pls", StationScreen.pls("84430", -1, -1));
        station.pages.put("/7.html", "<html><body>3,1,5,100,2,128,Morning Show, live</body></html>");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** Opened from the launcher, it plays its live stream, and RadioTrackLoadListener shows the stream server's status. */
    @Test
    public void playsItsStreamAndShowsTheStatusOfItsServer() throws Exception {
        station.open(Radio84430.class, "Radio 84430", 3);
        station.play(2);
        assertEquals("Radio 84430 live", station.text(R.id.track_title));
        assertTrue(station.row(2).isActivated());

        Dialog info = station.trackInfo(2);
        assertEquals("Radio 84430 live\n\nMorning Show, live", StationScreen.text(info, R.id.title_text));
        String status = StationScreen.text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
        assertEquals("The station's live stream", StationScreen.text(info, R.id.description_text));
    }
}
