package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio199699Test {

    private StationScreen<Radio199699> station;

    @Before
    public void setUp() throws Exception {
        station = new StationScreen<>();
        // The first entry has a length: a file, whose tags the device reads.
        station.pages.put("/199699/streams.pls", StationScreen.pls("199699", 300, -1));
        DataSource file = DataSource.toDataSource(Device.SERVER + "199699/stream", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Kora Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Banjul Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** Opened from the launcher, it plays the file of its playlist, and TrackInfoLoadedListener shows the file's tags. */
    @Test
    public void playsItsFileAndShowsItsTags() throws Exception {
        station.open(Radio199699.class, "Radio 199699", 3);
        station.play(0);
        assertEquals("Stream 1", station.text(R.id.track_title));

        Dialog info = station.trackInfo(0);
        assertEquals("Stream 1", StationScreen.text(info, R.id.title_text));
        assertEquals("The Kora Band", StationScreen.text(info, R.id.artist_text));
        assertEquals("Banjul Nights", StationScreen.text(info, R.id.album_text));
        assertEquals("2019", StationScreen.text(info, R.id.year_text));
        assertNull(StationScreen.text(info, R.id.shoutcast_text));
    }
}
