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
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The station screens of issue 13, each opened from the launcher and playing one of its streams, and Radio84446's
 * own track-info classes. As in Radio84425Test, this test's server on 127.0.0.1 answers as the JVM's HTTP proxy for
 * the stand-in server that the stations' arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] savedProxy = new String[PROXY.length];
    private volatile String statusPage = "<html><body>3,1,5,100,2,128,Morning Show, live</body></html>";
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
            String body = path.endsWith("/streams.pls") ? "[playlist]\nFile1=" + Device.SERVER + station
                    + "/stream\nTitle1=Stream 1\nLength1=-1\nFile2=" + Device.SERVER + station
                    + "/stream2\nTitle2=Stream 2\nLength2=-1\nNumberOfEntries=2\nVersion=2\n"
                    : path.equals("/7.html") ? statusPage : null;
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

    /** Picks the station in the launcher by its title and waits until its list is expanded. */
    private void open(Class<? extends Activity> station) throws Exception {
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes))
                .indexOf(station.getName());
        String number = station.getSimpleName().substring(5);
        assertEquals("Radio " + number,
                ((TextView) stations.getAdapter().getView(position, null, stations)).getText().toString());
        shadowOf(stations).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(station, started).setup().get();
        device.waitFor("the expanded list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        assertEquals("Radio " + number + " live", title(2));
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        rows().measure(0, 0);
        rows().layout(0, 0, 480, 800);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Opens the station and plays its second stream from the list. */
    private void opensAndPlays(Class<? extends Activity> station) throws Exception {
        open(station);
        row(1).performClick();
        device.waitFor("playing", () -> service.isPlaying()
                && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(Device.SERVER + station.getSimpleName().substring(5) + "/stream2", service.getCurrentItem().uri);
        assertEquals("Stream 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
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

    /** Asks Radio84446 for the live stream's track info (its callbacks are the classes of Radio84446$15..$18). */
    private Dialog trackInfo84446() throws Exception {
        open(Radio84446.class);
        row(2).performLongClick();
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
        }
        device.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void radio84446ShowsTheStreamServersStatus() throws Exception {
        Dialog info = trackInfo84446();
        assertEquals("Radio 84446 live\n\nMorning Show, live",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void radio84446MarksAPageNotInFormAndStillShowsTheItem() throws Exception {
        statusPage = "<html><body>no status here</body></html>";
        Dialog info = trackInfo84446();
        assertEquals("Radio 84446 live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(Device.SERVER + "84446/stream", ((Radio84446) screen).lastFailedUrl);
    }
}
