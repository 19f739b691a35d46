/*
 * Drives AudioCacheService through onStartCommand against a local HTTP server that serves one
 * audio body and one HTML page. It then checks the service's cache items, the files on disk and
 * the local broadcasts it sends. AsyncTasks run inline, and settle() runs each service the cache
 * service starts, in turn on the test thread, so every job finishes before the assertions. The
 * tests cover a download, the already-cached case, refusing an HTML reply, delete, saving and
 * reloading the cache map, and a download recorded in the cache file selected when it began.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.norsatra.gambia.radio.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache jobs, started by intent as the screens start them, with the services they start run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key that the cache intents and broadcasts carry.
     */
    static final String EXTRA = "com.norsatra.gambia.radio.extra.";
    /**
     * Body served as audio/wav and compared byte for byte with the downloaded file.
     */
    static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt sixteen bytes of sound".getBytes();

    HttpServer server;
    String base;
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs every AsyncTask's background work on the calling thread, so a job's background part
        // is done when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and base is built from the bound port once
        // the server is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.wav", "audio/wav", WAV);
        // An HTML content type at a path ending in .wav checks that the service goes by the
        // reply's type, not by the file name.
        serve("/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Records every cache broadcast in arrival order, so last() can find the newest of each
        // kind.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction("com.norsatra.gambia.radio.AudioCache.broadcast." + a);
        }
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs only onCreate; jobs arrive through direct onStartCommand calls, not
        // through the controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void serve(String path, String type, byte[] body) {
        server.createContext(path, x -> {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
    }

    void start(String action, String uri) {
        Intent intent = new Intent("com.norsatra.gambia.radio.AudioCache.action." + action, null, app, AudioCacheService.class);
        // Every job goes in with start id 1 and its URI in FROM_URI, and settle() then runs it to
        // the end.
        service.onStartCommand(intent.putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        settle();
    }

    /** Runs each service started meanwhile on this thread and delivers the local broadcasts, until all is quiet. */
    void settle() {
        // Idling first delivers the broadcasts and posted work from the start call before the
        // started services are collected.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes the next recorded startService intent, runs that service's handler
        // directly, then idles the looper again, so services started by a handler are picked up in
        // later passes until none remain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            // Only these four service classes are run; any other started intent is taken off the
            // queue and dropped.
            if (name.equals(FileDownloader.class.getName())) Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            if (name.equals(AudioCacheLoader.class.getName())) Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            if (name.equals(AudioCacheSaver.class.getName())) Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            if (name.equals(AudioCacheUpdater.class.getName())) Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
        }
    }

    Intent last(String action) {
        // Searches from the end, so a repeated action yields its newest broadcast; if none exists,
        // the test fails.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) return broadcasts.get(i);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        String uri = base + "/track.wav";
        start("DOWNLOAD", uri);
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertArrayEquals(WAV, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aTrackAlreadyInTheCacheEndsTheDownloadNotification() {
        String uri = base + "/track.wav";
        start("DOWNLOAD", uri);
        // The second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE and leave the service
        // out of the foreground.
        start("DOWNLOAD", uri);
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String uri = base + "/page.wav";
        start("DOWNLOAD", uri);
        // The error text travels in the FILE extra, and no file may be left at the path the item
        // would use.
        assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.getCacheItem(uri).cached);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/track.wav";
        start("DOWNLOAD", uri);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        // DELETE takes the same FROM_URI extra, and DELETED reports the removed file's path in
        // TO_PATH.
        start("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).cached);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aSavedMapLoadsBack() {
        String uri = base + "/track.wav", queued = base + "/next.wav";
        start("DOWNLOAD", uri);
        // Progress 42 and a QUEUED item that was never downloaded show that the saved map keeps
        // more than finished downloads.
        service.setProgress2(uri, 42);
        service.setStatus(queued, CacheState.QUEUED);
        Intent save = new Intent("com.norsatra.gambia.radio.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        service.onStartCommand(save.putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 2);
        settle();
        String path = service.getFilePath(uri);
        // The service is destroyed and the static map entry for saved.dat is set to null, so that
        // what the new service holds is what was written to saved.dat.
        controller.destroy();
        AudioCacheService.putMap("saved.dat", null);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // selectFile starts the load, and LOADED carries the file name once settle() has run it.
        service.selectFile("saved.dat");
        settle();
        assertEquals("saved.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        assertEquals(42, item.progress);
        assertEquals(CacheState.QUEUED, service.getCacheItem(queued).state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/track.wav";
        service.selectFile("first.dat");
        settle();
        // There is no settle() between download and the second selectFile, so the job's completion
        // is handled after second.dat has become the selected file.
        service.download(uri, false, false, null);
        service.selectFile("second.dat");
        settle();
        // The finished download is absent from second.dat's map but recorded in first.dat, read
        // straight from the app's file storage.
        assertFalse(service.isTracked(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("first.dat"))) {
            CacheItem item = AudioCacheMap.read(in).getItem(uri);
            assertTrue(item.cached);
            assertTrue(new File(item.fileName).exists());
        }
    }
}
