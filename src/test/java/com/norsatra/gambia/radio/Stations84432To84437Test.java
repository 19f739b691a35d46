package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stations 84432, 84433, 84435, 84436 and 84437, each opened from the launcher: its list is expanded by its playlist
 * manager from the stand-in server (answered by this test's server as the JVM's HTTP proxy, as in Radio84425Test)
 * and a stream of it plays through AudioService. Their other jobs take Radio84425's path and are tested there, except
 * Radio84432's track info, which goes through its own callback classes Radio84432$15..$18.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations84432To84437Test {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] savedProxy = new String[PROXY.length];
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>3,1,5,100,2,128,Morning Show</body></html>";
    private HttpServer server;
    private Device device;
    private AudioService service;
    private Activity launcher;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String station = path.substring(1, path.indexOf('/', 1) < 0 ? 1 : path.indexOf('/', 1));
            String body = path.endsWith("/streams.pls")
                    ? "[playlist]\nFile1=" + Device.SERVER + station + "/stream\nTitle1=Stream 1\nLength1=-1\n"
                        + "File2=" + Device.SERVER + station + "/stream2\nTitle2=Stream 2\nLength2=-1\nNumberOfEntries=2\n"
                    : path.equals("/7.html") && statusPageRequests.incrementAndGet() > 0 ? statusPage : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        for (int i = 0; i < PROXY.length; i++) savedProxy[i] = System.getProperty(PROXY[i]);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");

        device = new Device();
        service = device.audioService();
        launcher = LauncherTest.launch();
    }

    @After
    public void tearDown() {
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProxy[i]);
        }
        server.stop(0);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = rows();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the station's row in the launcher and waits for its expanded list. */
    private void open(Class<? extends Activity> station, String number) throws Exception {
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!((TextView) stations.getAdapter().getView(position, null, stations)).getText().toString()
                .equals("Radio " + number)) position++;
        shadowOf(stations).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(station, started).setup().get();
        assertEquals("Radio " + number, screen.getTitle().toString());
        device.waitFor("the expanded list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        assertEquals("Radio " + number + " live", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    /** Opens the station and plays its second stream. */
    private void opensAndPlays(Class<? extends Activity> station, String number) throws Exception {
        open(station, number);
        row(1).performClick();
        device.waitFor("playing", () -> service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(Device.SERVER + number + "/stream2", service.getCurrentItem().uri);
        assertEquals("Stream 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(row(1).isActivated());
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

    /** Asks for the track info of the station's live stream and returns the info dialog. */
    private Dialog trackInfo() throws Exception {
        row(2).performLongClick();
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
        }
        device.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void radio84432ShowsTheServersStatusAsTrackInfo() throws Exception {
        open(Radio84432.class, "84432");
        Dialog info = trackInfo();
        assertEquals("Radio 84432 live\n\nMorning Show", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void radio84432ShowsTheItemAloneAndAsksNoMoreWhenTheStatusPageIsBad() throws Exception {
        statusPage = "<html>no status here</html>";
        open(Radio84432.class, "84432");
        Dialog info = trackInfo();
        assertEquals("Radio 84432 live", text(info, R.id.title_text));
        assertEquals(1, statusPageRequests.get());
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Radio 84432 live", text(trackInfo(), R.id.title_text));
        assertEquals(1, statusPageRequests.get());
    }
}
