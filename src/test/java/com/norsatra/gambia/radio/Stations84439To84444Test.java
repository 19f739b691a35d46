package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Adapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens Radio84439, Radio84441, Radio84442, Radio84443 and Radio84444 (issue 12), each opened from the
 * launcher, its list expanded by its playlist manager from the stand-in server, and a stream played through
 * AudioService; and Radio84441's own handling of a status page it cannot get.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations84439To84444Test {

    private static <T extends Activity> void opensFromTheLauncherAndPlaysAStream(Class<T> station) throws Exception {
        String number = station.getSimpleName().substring(5);
        StationScreen<T> s = new StationScreen<>();
        try {
            s.pages.put("/" + number + "/streams.pls", StationScreen.pls(number, -1, -1));
            s.open(station, "Radio " + number, 3);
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
    public void radio84439() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84439.class);
    }

    @Test
    public void radio84441() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84441.class);
    }

    @Test
    public void radio84442() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84442.class);
    }

    @Test
    public void radio84443() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84443.class);
    }

    @Test
    public void radio84444() throws Exception {
        opensFromTheLauncherAndPlaysAStream(Radio84444.class);
    }

    /** Radio84441: a stream whose status page can't be had gives a message, and the next ask shows the item alone. */
    @Test
    public void radio84441TrackInfoWithoutAStatusPage() throws Exception {
        StationScreen<Radio84441> s = new StationScreen<>();
        try {
            s.pages.put("/84441/streams.pls", StationScreen.pls("84441", -1, -1));
            s.open(Radio84441.class, "Radio 84441", 3);
            s.row(2).performLongClick();
            ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
            Adapter items = menu.getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
            }
            s.device.waitFor("the message", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

            Dialog info = s.trackInfo(2);
            assertEquals("Radio 84441 live", StationScreen.text(info, R.id.title_text));
            assertEquals(1, s.requests.stream().filter("/7.html"::equals).count());
        } finally {
            s.close();
        }
    }
}
