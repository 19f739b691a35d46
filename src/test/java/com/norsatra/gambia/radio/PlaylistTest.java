/*
 * Robolectric tests of Playlist and AudioItem. Playlists are built through PlaylistExpander and
 * round-tripped through PlaylistFile save and load in the app's private files. Expansion of .pls
 * and .m3u entries is checked against a local HttpServer, and next and previous are checked under
 * the repeat and shuffle modes. An AudioItem is also sent through a Parcel. The helpers playlist
 * and uris build a plain asset playlist and read its URIs back, so two playlists can be compared
 * in order with one array assertion.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size asset tracks named track0.mp3, track1.mp3 and so on. The title and description
     * arrays are empty, so only the file names and the "asset" type are given.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "One")
                .expand(files, new String[0], new String[0], types).build();
    }

    /**
     * Reads getItemUri for every index from 0 to size-1, so assertArrayEquals compares both the
     * items and their order.
     */
    private static String[] uris(Playlist p) {
        String[] out = new String[p.size()];
        for (int i = 0; i < out.length; i++) out[i] = p.getItemUri(i);
        return out;
    }

    @Test
    public void savedAndLoadedBackKeepsItemsOrderRepeatModeAndTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "One").expand(
                new String[] {"http://h/live", "a.mp3", "http://h/b.mp3"}, new String[] {"Live", "A", "B"},
                new String[] {"d0", "d1", "d2"}, new String[] {"stream", "asset", "file"}).build();
        // The artist is set after build, not through expand, to check that fields added later are
        // saved too.
        p.getItem(2).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The current index and both modes are changed from their starting values so the load has
        // something to restore.
        p.setCurrentIndex(1);
        // PlaylistFile(p) takes the snapshot, including a positive timestamp, that the loaded file
        // must reproduce exactly.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(p);
        saved.save(context, "Radio1_playlist.json");

        // A fresh PlaylistFile is loaded by name, so nothing is carried over from the saved
        // instance.
        Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
        loaded.load(context, "Radio1_playlist.json");
        Playlist q = loaded.toPlaylist(context);
        assertFalse(loaded.hasFailed());
        assertEquals(saved.timestamp, loaded.timestamp);
        assertTrue(saved.timestamp > 0);
        assertArrayEquals(uris(p), uris(q));
        assertEquals("B", q.getItem(2).title);
        assertEquals("Artist", q.getItem(2).artist);
        assertTrue(q.getItem(0).type.isLiveStream());
        assertTrue(q.getItem(1).isAsset());
        assertTrue(q.getItem(2).isDownloadable());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(1, q.getCurrentIndex());
        // isSamePlaylist must hold between the original and the reloaded copy, not just between
        // identical objects.
        assertTrue(q.isSamePlaylist(p));
        assertEquals("Radio1/radio_playlist_1", q.folder);
    }

    @Test
    public void loadingAMissingOrCorruptFileFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException; fail() is reached only if load returns
            // normally.
            new Playlist.PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A file that exists but is not JSON does not throw: load returns and hasFailed reports
        // the failure.
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "bad.json");
        assertTrue(file.hasFailed());
    }

    @Test
    public void expandingPutsThePlsAndM3uEntriesInPlaceOfThePlaylistTracks() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Both .pls entries have Length -1, and only the first has a Title line.
        serve(server, "/s.pls", "[playlist]\nFile1=http://h/s1\nTitle1=S1\nLength1=-1\nFile2=http://h/s2\n"
                + "Length2=-1\nNumberOfEntries=2\n");
        // The #EXTINF line gives the title "Song" and length 120 to the URL after it; the last URL
        // has no #EXTINF.
        serve(server, "/f.m3u", "#EXTM3U\n#EXTINF:120,Song\nhttp://h/song.mp3\nhttp://h/s3\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "One");
            // A new expander is pending before expand has run.
            assertTrue(expander.isPending());
            // Both "playlist" and "PLAYLIST" are expanded, so the type is matched regardless of
            // case.
            Playlist p = expander.expand(new String[] {"a.mp3", base + "/s.pls", base + "/f.m3u"},
                    new String[] {"A", "Station", "Mix"}, new String[] {"", "", ""},
                    new String[] {"asset", "playlist", "PLAYLIST"}).build();
            // Worked trace: a.mp3 stays first, s.pls is replaced by s1 and s2, and f.m3u by
            // song.mp3 and s3, giving five items in place order.
            assertArrayEquals(new String[] {"a.mp3", "http://h/s1", "http://h/s2", "http://h/song.mp3", "http://h/s3"},
                    uris(p));
            assertEquals("S1", p.getItem(1).title);
            // s2 has no Title2, so it takes the title "Station" of the playlist entry it came
            // from.
            assertEquals("Station", p.getItem(2).title);
            assertTrue(p.getItem(2).type.isLiveStream());
            assertEquals("Song", p.getItem(3).title);
            // The #EXTINF length of 120 makes song.mp3 downloadable, while Length -1 and a bare
            // m3u URL make live streams.
            assertTrue(p.getItem(3).isDownloadable());
            assertTrue(p.getItem(4).type.isLiveStream());

            // A playlist URL that answers 404 makes build return null rather than a partial
            // playlist.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("x", "x");
            assertNull(missing.expand(new String[] {base + "/none.pls"}, new String[0], new String[0],
                    new String[] {"playlist"}).build());
            // Cancelling before expand also makes build return null and leaves size at 0.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "x");
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {base + "/s.pls"}, new String[0], new String[0],
                    new String[] {"playlist"}).build());
            assertEquals(0, cancelled.size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Each context answers 200 with the body's exact length; ex.close ends the exchange so the
     * client sees a complete response.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, ex -> {
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
    }

    @Test
    public void nextAndPreviousHonourRepeatMode() {
        // With repeat off, previous on the first track stays at 0, and an automatic next from the
        // last track ends play with index -1.
        Playlist p = playlist(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous goes from 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK keeps index 2 on an automatic advance, but a manual next still moves on from 1
        // to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndPreviousGoesBack() {
        // Five tracks starting at 3: each of the four automatic nexts must give an index not yet
        // played, because HashSet.add returns false on a duplicate.
        Playlist p = playlist(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int last = 3;
        for (int i = 0; i < 4; i++) {
            p.next(Playlist.AdvanceReason.AUTOMATIC);
            assertTrue(played.add(p.getCurrentIndex()));
            // previous must return to the track played just before, not step back one index.
            p.previous();
            assertEquals(last, p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.AUTOMATIC);
            last = p.getCurrentIndex();
        }
        assertEquals(5, played.size());
        // All five tracks are played and repeat is off, so the next advance ends play with -1.
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The artist is left null to check that a null field comes back as null.
        AudioItem item = new AudioItem("http://h/b.mp3", "B", "d", AudioItem.TrackType.FILE);
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position is rewound to 0; without this, readParcelable would start after the
        // written data.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals("http://h/b.mp3", back.uri);
        assertEquals("B", back.title);
        assertEquals("d", back.description);
        assertNull(back.artist);
        assertEquals("Album", back.album);
        assertEquals("1999", back.year);
        assertEquals(AudioItem.TrackType.FILE, back.type);
        assertTrue(AudioItem.areSame(item, back));
    }
}
