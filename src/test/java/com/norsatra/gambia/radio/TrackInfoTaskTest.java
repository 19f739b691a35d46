/*
 * Tests RemoteTrackInfoTask and StreamTrackInfoTask by running each task and checking which
 * Listener method is called and with what values. A local HttpServer serves /7.html from the
 * pageStatus and page fields. AsyncTask work goes to a paused executor, so run() first drains the
 * background work and then idles the main looper, where the results are delivered. The everything
 * Listener records all four callbacks. The statusOnly Listener overrides one, which shows where
 * the inherited methods route tag results and failures.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The track-info tasks as the station screens run them: execute, then the Listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * volatile because the test thread writes these and the server's handler thread reads them for
     * each request.
     */
    private volatile int pageStatus;
    private volatile String page;
    /**
     * Holds the queued background work until runAll, so a test can cancel a task before its work
     * runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Each callback appends one entry here, so a test checks both which methods ran and in what
     * order.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo2 info;
    private TrackInfo tags;

    /** Records every call, as a screen that overrides all four methods. */
    private final TrackInfoTask.Listener everything = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String badUri, TrackInfo2 result) {
            calls.add("info " + badUri);
            info = result;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            calls.add("tags");
            tags = result;
        }

        @Override
        public void onTrackInfoFailed(String uri, int code) {
            calls.add("failed " + uri + " " + code);
        }

        @Override
        public void onTrackInfoCancelled() {
            calls.add("cancelled");
        }
    };

    /** A screen that only shows status info, as most stations do. */
    private final TrackInfoTask.Listener statusOnly = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String badUri, TrackInfo2 result) {
            calls.add("info " + badUri);
            info = result;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Must be set before any task executes; otherwise execute would not queue its work on
        // background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system choose a free port; streamUri reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        background.shutdown();
    }

    private String streamUri() {
        // The server has only the /7.html context, so the parsed results show the task derives its
        // status page from this uri's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;mp3";
    }

    private void run(TrackInfoTask task, Object param) {
        task.execute(param);
        // The order matters: runAll runs the background work, which posts the result; idle then
        // delivers it to the Listener on the main thread.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(int status, String text) {
        pageStatus = status;
        page = text;
    }

    @Test
    public void statusPageIsReadIntoNumbersAndTitle() {
        // The header is skipped, the first six fields are numbers, and everything after the sixth
        // comma, commas included, is the song title.
        serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Part 2, Live</body></html>");
        run(new RemoteTrackInfoTask(everything), streamUri());

        assertEquals(Arrays.asList("info null"), calls);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2, Live", info.getSongTitle());
    }

    @Test
    public void pageNotInFormFailsWithTheStreamUri() {
        String uri = streamUri();
        serve(200, "ICY 200 OK\r\nicy-name: Radio\r\n");
        run(new RemoteTrackInfoTask(everything), uri);
        serve(200, "<html><body>12,1,forty,100,9,128,Song</body></html>");
        run(new RemoteTrackInfoTask(everything), uri);
        serve(200, "<html><body>Server is down</body></html>");
        run(new RemoteTrackInfoTask(everything), uri);
        serve(404, "<html><body>Not found</body></html>");
        run(new RemoteTrackInfoTask(everything), uri);
        // Failure codes as traced here: the ICY text with no HTML gives -1, the non-numeric
        // "forty" and the page with no fields give -3, and the 404 reply gives -2.
        assertEquals(Arrays.asList("failed " + uri + " -1", "failed " + uri + " -3", "failed " + uri + " -3",
                "failed " + uri + " -2"), calls);

        // A screen without a failure method gets the stream uri with the empty info, to mark it and show the dialog.
        calls.clear();
        run(new RemoteTrackInfoTask(statusOnly), uri);
        assertEquals(Arrays.asList("info " + uri), calls);
        // The info is the shared TrackInfo2.empty() object itself, not an equal copy.
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void cancelledTaskCallsOnlyTheCancelMethod() {
        serve(200, "<html><body>1,1,1,1,1,1,Song</body></html>");
        TrackInfoTask task = new RemoteTrackInfoTask(everything);
        task.execute(streamUri());
        // Cancelled before its background work runs, so only onTrackInfoCancelled is called, and
        // nothing is reported as a result or a failure.
        task.cancel(true);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("cancelled"), calls);
    }

    @Test
    public void tagTaskGivesTagsOrTheEmptyStatusInfo() {
        // Metadata is keyed by the plain path string that the task is executed with.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        run(new StreamTrackInfoTask(everything), "/music/a.mp3");
        assertEquals(Arrays.asList("tags"), calls);
        assertEquals("Song", tags.title);
        assertEquals("Band", tags.artist);
        // A tag that was never added comes back as null.
        assertNull(tags.album);

        calls.clear();
        run(new StreamTrackInfoTask(statusOnly), "/music/a.mp3");
        // Without a tags method, the result arrives as onTrackInfo with a null uri and the empty
        // status info, so the dialog still shows.
        assertEquals(Arrays.asList("info null"), calls);
        assertSame(TrackInfo2.empty(), info);
    }
}
