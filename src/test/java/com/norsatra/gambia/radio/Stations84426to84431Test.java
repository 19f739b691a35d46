package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * The screens Radio84426, Radio84427, Radio84428, Radio84429 and Radio84431, each opened from the launcher as a
 * user opens it, its list expanded by its playlist manager from the stand-in server, and a stream played through
 * AudioService. As in Radio84425Test, this test's server on 127.0.0.1 answers for http://localhost:8000 as the
 * JVM's HTTP proxy, so the stations' arrays stay as they ship.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations84426to84431Test {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] savedProxy = new String[PROXY.length];
    private HttpServer server;
    private Device device;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /NNNNN/streams.pls lists the station's two streams, as the stand-in server does.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String station = Device.SERVER + path[1];
            byte[] bytes = ("[playlist]\nFile1=" + station + "/stream\nTitle1=Stream 1\nLength1=-1\nFile2=" + station
                    + "/stream2\nTitle2=Stream 2\nLength2=-1\nNumberOfEntries=2\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.length == 3 && path[2].equals("streams.pls") ? 200 : 404, bytes.length);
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
    }

    @After
    public void tearDown() {
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProxy[i]);
        }
        server.stop(0);
    }

    /** Picks the station by its title in the launcher, waits for its expanded list and plays the list's second stream. */
    private void opensFromTheLauncherAndPlaysAStream(Class<? extends Activity> station) throws Exception {
        String number = station.getSimpleName().substring(5);
        Activity launcher = LauncherTest.launch();
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes)).indexOf(station.getName());
        assertEquals("Radio " + number, ((TextView) stations.getAdapter().getView(position, null, stations)).getText().toString());
        shadowOf(stations).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(station, started).setup().get();
        assertEquals("Radio " + number, screen.getTitle().toString());

        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        device.waitFor("the expanded list", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Stream 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        device.waitFor("playing", () -> service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(Device.SERVER + number + "/stream2", service.getCurrentItem().uri);
        assertEquals("Stream 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);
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
