/*
 * Stand-in for the stations' SHOUTcast-style stream servers, which can't be had here.
 *
 * Run with `java stubs/StreamServer.java [port]` (port 8000 by default; -Dmax=N sets the listener capacity).
 * Every station is served under its number NNNNN:
 *   /NNNNN/stream, /NNNNN/stream2  endless live stream (audio/wav, a generated tone, sent at real-time pace);
 *                                  each open connection counts as a listener until the client goes away
 *   /7.html                        status page: current,status,peak,max,unique,bitrate,title
 *   /NNNNN/streams.pls, .m3u       playlists listing the station's two streams
 *   /NNNNN/track.wav               a finite audio file (a few seconds of tone)
 * Anything else is 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamServer {
    static final int SAMPLE_RATE = 8000;            // 16-bit mono PCM
    static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    static final int BITRATE_KBPS = BYTES_PER_SECOND * 8 / 1000;
    static final int TRACK_SECONDS = 30;            // the "track" on air changes this often
    static final int FILE_SECONDS = 3;
    static final int MAX_LISTENERS = Integer.getInteger("max", 32);
    static final Pattern STATION_PATH =
            Pattern.compile("/(\\d+)/(stream|stream2|streams\\.pls|streams\\.m3u|track\\.wav)");

    static final long START = System.currentTimeMillis();
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    static final ConcurrentLinkedDeque<String> openStations = new ConcurrentLinkedDeque<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StreamServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StreamServer listening on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = STATION_PATH.matcher(path);
            if (path.equals("/7.html")) {
                // The status field is always 1 here; a SHOUTcast server reports 0 in that place
                // when no source is connected to it.
                send(ex, "text/html", ("<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS
                        + "," + uniqueAddresses.size() + "," + BITRATE_KBPS + "," + title()
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (!m.matches()) {
                send(ex, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8), 404);
            } else if (m.group(2).matches("stream2?")) {
                stream(ex, m.group(1), m.group(2).equals("stream2") ? 2 : 1);
            } else if (m.group(2).equals("streams.pls")) {
                send(ex, "audio/x-scpls", playlist(ex, m.group(1), true));
            } else if (m.group(2).equals("streams.m3u")) {
                send(ex, "audio/x-mpegurl", playlist(ex, m.group(1), false));
            } else {
                int samples = SAMPLE_RATE * FILE_SECONDS;
                byte[] file = new byte[44 + samples * 2];
                System.arraycopy(wavHeader(samples * 2), 0, file, 0, 44);
                tone(file, 44, samples, frequency(m.group(1), 1, 0), 0);
                send(ex, "audio/wav", file);
            }
        } finally {
            ex.close();
        }
    }

    /** The endless live stream: a WAV header claiming an unknown length, then tone at real-time pace. */
    static void stream(HttpExchange ex, String station, int streamNumber) {
        // Listeners beyond MAX_LISTENERS are still served and counted here, whereas a SHOUTcast
        // server turns new listeners away once its maximum is reached.
        int now = current.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        openStations.addLast(station);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Station " + station);
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            // This replies with an HTTP/1.1 200 in chunked form and sends WAV tone with no ICY
            // metadata, even when a client sends Icy-MetaData; a SHOUTcast v1 server answers with
            // an ICY 200 OK line and, when asked, puts title metadata into its MP3 or AAC stream
            // every icy-metaint bytes.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(0xFFFFFFFF - 36));
            int samplesPerChunk = SAMPLE_RATE / 10;
            byte[] chunk = new byte[samplesPerChunk * 2];
            long start = System.nanoTime();
            double phase = 0;
            for (long sent = 0; ; sent += samplesPerChunk) {
                phase = tone(chunk, 0, samplesPerChunk, frequency(station, streamNumber, trackNumber()), phase);
                out.write(chunk);
                out.flush();
                long due = start + sent * 1_000_000_000L / SAMPLE_RATE;
                long wait = (due - System.nanoTime()) / 1_000_000;
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away
        } finally {
            openStations.removeFirstOccurrence(station);
            current.decrementAndGet();
        }
    }

    static byte[] playlist(HttpExchange ex, String station, boolean pls) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
        StringBuilder sb = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        for (int i = 1; i <= 2; i++) {
            String url = "http://" + host + "/" + station + "/stream" + (i == 1 ? "" : "2");
            String title = "Station " + station + " (stream " + i + ")";
            if (pls) {
                sb.append("File").append(i).append('=').append(url).append('\n');
                sb.append("Title").append(i).append('=').append(title).append('\n');
                sb.append("Length").append(i).append("=-1\n");
            } else {
                sb.append("#EXTINF:-1,").append(title).append('\n').append(url).append('\n');
            }
        }
        if (pls) sb.append("NumberOfEntries=2\nVersion=2\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The title on air now: that of the most recently opened stream still open, empty when none is. */
    static String title() {
        String station = openStations.peekLast();
        return station == null ? "" : "Station " + station + ", Track " + trackNumber();
    }

    static long trackNumber() {
        return (System.currentTimeMillis() - START) / 1000 / TRACK_SECONDS + 1;
    }

    static double frequency(String station, int streamNumber, long track) {
        return (220 + Long.parseLong(station) % 12 * 20 + track % 4 * 55) * streamNumber;
    }

    /** Writes samples of a sine tone as 16-bit little-endian PCM; returns the phase to carry on with. */
    static double tone(byte[] buf, int offset, int samples, double hz, double phase) {
        for (int i = 0; i < samples; i++) {
            short s = (short) (Math.sin(phase) * 8000);
            buf[offset + 2 * i] = (byte) s;
            buf[offset + 2 * i + 1] = (byte) (s >> 8);
            phase += 2 * Math.PI * hz / SAMPLE_RATE;
        }
        return phase % (2 * Math.PI);
    }

    static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes + 36)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        send(ex, type, body, 200);
    }

    static void send(HttpExchange ex, String type, byte[] body, int code) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
