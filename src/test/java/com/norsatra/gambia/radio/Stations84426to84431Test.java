package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens Radio84426, Radio84427, Radio84428, Radio84429 and Radio84431 (issue 10), each opened from the
 * launcher, its list expanded by its playlist manager from the stand-in server, and a stream played through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations84426to84431Test {

    private static <T extends Activity> void opensFromTheLauncherAndPlaysAStream(Class<T> station) throws Exception {
        String number = station.getSimpleName().substring(5);
        StationScreen<T> s = new StationScreen<>();
        try {
            s.pages.put("/" + number + "/streams.pls", StationScreen.pls(number, -1, -1));
            s.open(station, "Radio " + number, 3);
            assertEquals(station.getName(), s.screen.getIntent().getComponent().getClassName());
            assertEquals("Radio " + number, s.screen.getTitle().toString());
            assertEquals("Stream 2", ((TextView) s.row(1).findViewById(R.id.row_title)).getText().toString());

            s.play(1);
            assertEquals(Device.SERVER + number + "/stream2", s.service.getCurrentItem().uri);
            assertEquals("Stream 2", s.text(R.id.track_title));
        } finally {
            s.close();
        }
    }

    @Test
    public void radio84426() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84426.class);
    }

    @Test
    public void radio84427() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84427.class);
    }

    @Test
    public void radio84428() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84428.class);
    }

    @Test
    public void radio84429() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84429.class);
    }

    @Test
    public void radio84431() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84431.class);
    }
}
