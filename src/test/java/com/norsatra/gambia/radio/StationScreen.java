package com.norsatra.gambia.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A station screen as a user meets it (station guide 4): opened from the launcher, its list expanded by its
 * playlist manager, played through AudioService. The test's server on 127.0.0.1 answers as the JVM's HTTP proxy
 * for the stand-in server http://localhost:8000 that the station's arrays name; it serves the paths in pages.
 */
final class StationScreen<T extends Activity> {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    /** Path to body of the stand-in server's pages; other paths are not found. */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Device device = new Device();
    final AudioService service;
    T screen;

    private final String[] savedProxy = new String[PROXY.length];
    private final HttpServer server;

    StationScreen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = pages.get(path);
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
        service = device.audioService();
    }

    /**
     * The station's .pls as the stand-in server writes it: entry i is its stream (stream, stream2, ...) titled
     * "Stream i", with the given length (-1 for a live stream, seconds for a file).
     */
    static String pls(String station, int... lengths) {
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 1; i <= lengths.length; i++) {
            sb.append("File").append(i).append("=").append(Device.SERVER).append(station).append("/stream").append(i == 1 ? "" : "" + i)
                    .append("\nTitle").append(i).append("=Stream ").append(i).append("\nLength").append(i).append("=").append(lengths[i - 1]).append("\n");
        }
        return sb.append("NumberOfEntries=").append(lengths.length).append("\nVersion=2\n").toString();
    }

    void close() {
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProxy[i]);
        }
        server.stop(0);
    }

    /** Picks the station in the launcher by its title and waits until its list has the given number of rows. */
    T open(Class<T> station, String title, int rows) throws Exception {
        Activity launcher = LauncherTest.launch();
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(stations).performItemClick(Arrays.asList(launcher.getResources().getStringArray(R.array.station_titles)).indexOf(title));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(station, started).setup().get();
        device.waitFor("the expanded list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
        return screen;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Plays a row of the list and waits until the service plays it and the screen shows it. */
    void play(int position) throws Exception {
        row(position).performClick();
        device.waitFor("playing", () -> service.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    /** Long-presses a row, picks "Track info" and waits until the info dialog shows. */
    Dialog trackInfo(int position) throws Exception {
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
        }
        device.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
