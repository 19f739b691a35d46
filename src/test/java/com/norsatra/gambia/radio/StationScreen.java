/*
 * Harness for station screen tests. It starts a local HttpServer and points the JVM's HTTP proxy
 * properties at it, so the app's requests to station URLs are answered from the pages map and
 * logged in requests. open serves a station's .pls, picks the station in the launcher, starts the
 * screen with the launcher's intent and waits through Device until the list is expanded. The other
 * methods read rows, click views and menu items, and open dialogs. The constructor saves the old
 * proxy settings before overriding them, and close must run after each test to stop the screen and
 * device, restore the settings and stop the server.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A station screen as a user meets it (station guide 4): opened from the launcher, its list expanded by its
 * playlist manager, played through AudioService. The test's server on 127.0.0.1 answers as the JVM's HTTP proxy
 * for the stand-in server http://localhost:8000 that the station's arrays name; it serves the paths in pages.
 */
final class StationScreen {

    /**
     * These system properties are overridden while a screen is open and restored in close.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    /** A status page of the stream server (/7.html) in the form that the track-info tasks read. */
    static final String STATUS_PAGE = "<html><body>3,1,5,100,2,128,Morning Show, live</body></html>";

    /** Path to body of the stand-in server's pages; other paths are not found. */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Device device = new Device();
    final AudioService service;
    Activity launcher;
    Activity screen;

    /**
     * Holds each PROXY property's value from before the override; null means it was unset.
     */
    private final String[] savedProxy = new String[PROXY.length];
    private final HttpServer server;
    private ActivityController<? extends Activity> opened;

    StationScreen() throws Exception {
        // Port 0 lets the OS pick a free port, which is then written into http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" receives every path, so any URL the app requests through the
        // proxy lands here.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = pages.get(path);
            // An unknown path gets 404. A length of -1 tells HttpServer to send no body, so an
            // empty page is sent as 200 without a body.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response stream ends the exchange; without it the client would wait for
            // more data.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Saved before the override so close can restore each value or clear it.
        for (int i = 0; i < PROXY.length; i++) savedProxy[i] = System.getProperty(PROXY[i]);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The JDK's default nonProxyHosts bypasses localhost, so it is emptied to send localhost
        // requests through this proxy too.
        System.setProperty("http.nonProxyHosts", "");
        service = device.audioService();
    }

    /** The station's number, as its class, arrays and stand-in server's paths name it. */
    static String number(Class<? extends Activity> station) {
        // Drops the "Radio" prefix, so Radio84425 gives "84425".
        return station.getSimpleName().substring("Radio".length());
    }

    /**
     * The station's .pls as the stand-in server writes it: entry i is its stream (stream, stream2, ...) titled
     * "Stream i", with the given length (-1 for a live stream, seconds for a file).
     */
    static String pls(String station, int... lengths) {
        // Worked trace: pls("84425", -1, -1) gives File1 ending in 84425/stream and File2 ending
        // in 84425/stream2, titled Stream 1 and Stream 2 with Length -1, then NumberOfEntries=2
        // and Version=2.
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 1; i <= lengths.length; i++) {
            // The first entry's file has no number suffix; later entries append their index.
            sb.append("File").append(i).append("=").append(Device.SERVER).append(station).append("/stream").append(i == 1 ? "" : "" + i)
                    .append("\nTitle").append(i).append("=Stream ").append(i).append("\nLength").append(i).append("=").append(lengths[i - 1]).append("\n");
        }
        return sb.append("NumberOfEntries=").append(lengths.length).append("\nVersion=2\n").toString();
    }

    /**
     * Stops the screen and the services it started (LocalBroadcastManager and the managers' current playlist are
     * static: a screen left running keeps its receivers and reacts to the next test's broadcasts), and restores
     * the JVM's proxy.
     */
    void close() {
        // Runs the screen through pause, stop and destroy in lifecycle order before the device is
        // shut down.
        if (opened != null) opened.pause().stop().destroy();
        device.shutDown();
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProxy[i]);
        }
        server.stop(0);
    }

    /**
     * Serves the station's .pls with entries of the given lengths (see pls), picks the station in the launcher, whose
     * row shows its title, and waits until the started screen lists the .pls's entries and then its own live stream.
     */
    Activity open(Class<? extends Activity> station, int... lengths) throws Exception {
        String number = number(station);
        // The .pls is served before the launcher starts, so the screen's first expansion already
        // finds it.
        pages.put("/" + number + "/streams.pls", pls(number, lengths));
        launcher = LauncherTest.launch();
        // The launcher position is the station's index in R.array.station_classes. A class not
        // listed gives -1, and the title check below then fails.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes)).indexOf(station.getName());
        assertEquals("Radio " + number, launcherTitle(position));
        shadowOf(LauncherTest.stations(launcher)).performItemClick(position);
        // The launcher's click only records the intent; the screen is built from that intent so it
        // gets the same extras as a real start.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), started.getComponent().getClassName());
        opened = Robolectric.buildActivity(station, started).setup();
        screen = opened.get();
        // One row per .pls entry plus the station's own stream, for example three rows for two
        // lengths.
        device.waitFor("the expanded list", () -> count() == lengths.length + 1);
        assertEquals("Radio " + number, screen.getTitle().toString());
        assertEquals("Radio " + number + " live", title(lengths.length));
        return screen;
    }

    /** The station title that the launcher's list shows at a position. */
    String launcherTitle(int position) {
        ListView stations = LauncherTest.stations(launcher);
        return ((TextView) stations.getAdapter().getView(position, null, stations)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The rows of the screen's list (none until its playlist is expanded). */
    int count() {
        // The adapter is null until the playlist is expanded, which counts as zero rows.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /**
     * The list is measured and laid out at 480 by 800 so view holders are bound. Without layout,
     * findViewHolderForAdapterPosition returns null, and a row outside that area still has none.
     */
    View row(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The title that a row of the list shows. */
    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // After the click, device.run is called before returning, as menu(int) does.
        device.run();
    }

    /** The toolbar's menu, with the real items. */
    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /** Picks an options-menu item as a tap does (the screen's own handling, without the menu's side effects). */
    void menu(int id) throws Exception {
        // clickMenuItem goes to the activity's item handling without opening the menu.
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    /** Plays a row of the list and waits until the service plays it and the screen shows it. */
    void play(int position) throws Exception {
        row(position).performClick();
        device.waitFor("playing", () -> service.isPlaying() && shown(R.id.pause));
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    void askTrackInfo(int position) {
        row(position).performLongClick();
        // The context menu is shown as a framework AlertDialog. Its list item labelled "Track
        // info" is clicked, and if there is none, nothing is clicked.
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
        }
    }

    /** Asks for a row's track info and waits until the info dialog shows. */
    Dialog trackInfo(int position) throws Exception {
        askTrackInfo(position);
        // Waits for a support-library AlertDialog, which tells the info dialog apart from the
        // framework dialog of the context menu.
        device.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Checks that a track-info dialog shows the title (with the song on the status page) and the server's status. */
    static void assertShowsTheStatus(Dialog info, String title) {
        assertEquals(title, text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // The status text is the assertion message, so a failure shows what the dialog actually
        // displayed.
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null rather than its stale text, so callers can tell a hidden field
        // from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
