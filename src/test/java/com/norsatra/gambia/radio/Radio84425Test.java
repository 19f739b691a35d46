package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio84425 as a user meets it: opened from the launcher, its list expanded by its playlist manager from the
 * stand-in server, played through AudioService. The station's arrays name the server http://localhost:8000; this
 * test's own server on 127.0.0.1 answers for it, as the JVM's HTTP proxy, so the arrays stay as they ship.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio84425Test {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] savedProxy = new String[PROXY.length];
    private volatile String streamsPls = pls(2);
    private volatile String statusPage = "<html><body>3,1,5,100,2,128,Morning Show, live</body></html>";
    private HttpServer server;
    private Device device;
    private AudioService service;
    private Activity launcher;
    private ActivityController<Radio84425> opened;
    private Radio84425 screen;

    /** The station's .pls as the stand-in server writes it, with n streams. */
    private static String pls(int n) {
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 1; i <= n; i++) {
            sb.append("File").append(i).append("=").append(Device.SERVER).append("84425/stream").append(i == 1 ? "" : "" + i)
                    .append("\nTitle").append(i).append("=Stream ").append(i).append("\nLength").append(i).append("=-1\n");
        }
        return sb.append("NumberOfEntries=").append(n).append("\nVersion=2\n").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/84425/streams.pls") ? streamsPls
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
        // The screen's receivers stay registered with the process-wide LocalBroadcastManager until it stops.
        if (opened != null) opened.pause().stop().destroy();
        device.shutDown();
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProxy[i]);
        }
        server.stop(0);
    }

    /** Picks the station in the launcher and waits until its list is expanded. */
    private void open() throws Exception {
        ListView stations = LauncherTest.stations(launcher);
        shadowOf(stations).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        opened = Robolectric.buildActivity(Radio84425.class, started).setup();
        screen = opened.get();
        device.waitFor("the expanded list", () -> count() == 3);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int count() {
        return rows().getAdapter() == null ? 0 : rows().getAdapter().getItemCount();
    }

    private View row(int position) {
        RecyclerView list = rows();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        device.run();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /** Picks an options-menu item as a tap does (the screen's own handling, without the menu's side effects). */
    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    /** Plays a row of the list and waits until the service plays it. */
    private void play(int position) throws Exception {
        row(position).performClick();
        device.waitFor("playing", () -> service.isPlaying() && shown(R.id.pause));
    }

    @Test
    public void theLauncherListsTheStationAndOpensIt() throws Exception {
        ListView stations = LauncherTest.stations(launcher);
        assertEquals("Radio 84425", ((TextView) stations.getAdapter().getView(0, null, stations)).getText().toString());
        open();
        assertEquals("Radio 84425", screen.getTitle().toString());
    }

    @Test
    public void listsTheStationsStreams() throws Exception {
        open();
        String[] titles = {"Stream 1", "Stream 2", "Radio 84425 live"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("The station's live stream", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void playPauseAndStopFollowTheService() throws Exception {
        open();
        play(1);
        assertEquals("Stream 2", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextPreviousRepeatAndShuffleWorkAndPersist() throws Exception {
        open();
        play(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Stream 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(row(0).isActivated() && !row(1).isActivated());

        SharedPreferences settings = screen.getSharedPreferences("com.norsatra.gambia.radio.AudioActivity", 0);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a row, picks "Track info" in its context menu and waits for the track-info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        android.widget.Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("Track info")) menu.clickOnItem(i);
        }
        device.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() throws Exception {
        open();
        Dialog info = trackInfo(2);
        assertEquals("Radio 84425 live\n\nMorning Show, live",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Listeners: 3 (unique: 2)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsTheTrackAlone() throws Exception {
        statusPage = null;
        open();
        Dialog info = trackInfo(2);
        assertEquals("Radio 84425 live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station's live stream", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        play(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Stream 2 " + Device.SERVER + "84425/stream2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        streamsPls = pls(3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        device.waitFor("the refreshed list", () -> count() == 4);
        assertEquals("Stream 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aFailedRefreshStopsTheProgressAndKeepsTheList() throws Exception {
        open();
        streamsPls = null;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.waitFor("the end of the refresh", () -> !menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, count());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
