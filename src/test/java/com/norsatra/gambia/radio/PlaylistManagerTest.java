/*
 * Runs Radio84425_PlaylistManager's intent handler directly on the test thread. It checks the
 * single local broadcast each intent produces, the current playlist left in static state and the
 * status the manager stores. The tests cover SAVE then LOAD giving the same playlist, and EXPAND
 * replacing a playlist-file entry with the streams a local server lists. They also cover LOAD of a
 * file that holds no playlist, and LOAD and EXPAND after CANCEL.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Radio84425's manager stands for all 25: they run LOAD, EXPAND, SAVE and CANCEL the same way. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts carry the station manager's own prefix, while extras use the shared
     * PlaylistManager prefix.
     */
    private static final String PREFIX = "com.norsatra.gambia.radio.Radio84425.PlaylistManager.";
    private static final String EXTRA = "com.norsatra.gambia.radio.PlaylistManager.extra.";
    private static final String FILE = "Radio84425_playlist.json";

    /** The station's four track arrays, as the screen's EXPAND intent names them by resource id. */
    private static String[][] arrays;

    /**
     * A manager whose getStringArray returns arrays[id - 1], so resource ids 1 to 4 in an EXPAND
     * intent select the test's own arrays instead of the app's resources.
     */
    public static class Manager extends Radio84425_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // A new Resources over the same assets, metrics and configuration, in which only
            // getStringArray is replaced.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<Manager> controller;
    private Manager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(Manager.class).create();
        manager = controller.get();
        // The current playlist is static, so it is cleared before each test to keep the tests
        // independent.
        Radio84425_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent handle(Intent intent) {
        // Clearing first makes the one-broadcast check cover only this intent.
        broadcasts.clear();
        // onHandleIntent runs on the test thread, and idling the main looper then delivers the
        // broadcast.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void loadAfterSaveGivesTheSavedPlaylist() {
        // Two entries, a stream and an asset, with no descriptions.
        Playlist saved = new Playlist.PlaylistExpander("Radio84425/radio_playlist_1", "Station").expand(
                new String[] {"http://127.0.0.1/live", "a.mp3"}, new String[] {"Live", "A"}, new String[0],
                new String[] {"stream", "asset"}).build();
        Radio84425_PlaylistManager.setCurrentPlaylist(saved);
        Intent done = handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", done.getAction());

        // Clearing the current playlist ensures that what LOAD yields comes from the saved file.
        Radio84425_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Radio84425_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Radio84425/radio_playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist p = Radio84425_PlaylistManager.getCurrentPlaylist();
        assertTrue(p.isSamePlaylist(saved));
        assertEquals(2, p.size());
        assertEquals("a.mp3", p.getItemUri(1));
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio84425_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandReplacesAPlaylistFileByItsStreams() throws Exception {
        // Port 0 picks a free port, and base is read from the bound address before the server
        // starts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/streams.pls", ex -> {
            // A PLS body with two File entries and one Title, so the second stream has no title of
            // its own.
            byte[] body = ("[playlist]\nFile1=" + base + "/stream\nTitle1=Live one\nFile2=" + base + "/stream2\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The rows are files, titles, descriptions and track types; the first entry is typed
            // playlist and points at the PLS, and the second is a plain asset.
            arrays = new String[][] {{base + "/streams.pls", "a.mp3"}, {"Station", "A"}, {"", ""}, {"playlist", "asset"}};
            Radio84425_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio84425/radio_playlist_1", "Station"));
            Intent expanded = handle(new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4));
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            Playlist p = Radio84425_PlaylistManager.getCurrentPlaylist();
            // The playlist entry becomes its two streams, so two source entries give three items,
            // with the asset moved to index 2.
            assertEquals(3, p.size());
            assertEquals(base + "/stream", p.getItemUri(0));
            // Title1 from the PLS replaces the "Station" title that the array gave the first
            // entry.
            assertEquals("Live one", p.getItem(0).title);
            assertEquals(base + "/stream2", p.getItemUri(1));
            assertEquals("a.mp3", p.getItemUri(2));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsReportedAsALoadError() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, the file LOAD will read.
        try (OutputStream out = manager.openFileOutput(FILE, 0)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        Intent notLoaded = handle(Radio84425_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        // The failure shows both in the broadcast's STATUS extra and in the status read back from
        // storage.
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio84425_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aLoadOrExpandAfterCancelIsReportedCancelledOnce() {
        // CANCEL arrives through startCommand, while the LOAD and EXPAND that follow are handled
        // directly with onHandleIntent.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        Intent error = handle(Radio84425_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load leaves no current playlist, yet still names the file in FILENAME.
        assertNull(Radio84425_PlaylistManager.getCurrentPlaylist());
        assertNotNull(error.getStringExtra(EXTRA + "FILENAME"));

        Radio84425_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio84425/radio_playlist_1", "Station"));
        // This EXPAND carries no array ids and is still answered with CANCELLED_EXPANDING, which
        // is also stored as the manager's status.
        error = handle(new Intent(PREFIX + "action.EXPAND"));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio84425_PlaylistManager.readStatus(manager));
    }
}
