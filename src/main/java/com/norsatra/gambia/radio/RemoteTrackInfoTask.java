/*
 * Fetches the status page from the stream's own host and port, takes the text inside its body and
 * parses it into a TrackInfo2, turning every failure into a negative Integer code. doInBackground
 * stores the stream URI in streamUri before anything else, and onPostExecute reads it back to
 * report a failure, so both must run in that order on the same instance. The result travels as a
 * plain Object, and onPostExecute tells success from failure by its type.
 */
package com.norsatra.gambia.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream's server: execute(String streamUri). The page is
 * scheme://host:port/7.html of the stream, and the text in its body is
 * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas).
 */
public class RemoteTrackInfoTask extends TrackInfoTask {
    /** A response came, but it is not a status page (no body). */
    private static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    private static final int NOT_FETCHED = -2;
    /** The page's text is not in the seven-field form. */
    private static final int BAD_STATUS_TEXT = -3;

    /**
     * The reluctant .*? with DOTALL takes everything up to the first </body>, across line breaks
     * and in any letter case of the tags.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private String streamUri;

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Kept in a field only so that onPostExecute can name the stream when it reports a
        // failure.
        streamUri = (String) params[0];
        String page;
        try {
            page = fetch(streamUri);
        } catch (IOException | RuntimeException e) {
            // A malformed URI, a refused connection, a timeout and a non-200 reply all end here,
            // since fetch turns a bad status into an IOException; the int is boxed to Integer
            // because the method returns Object.
            return NOT_FETCHED;
        }

        Matcher body = BODY.matcher(page);
        if (!body.find())
            return NOT_A_STATUS_PAGE;

        // The limit of 7 keeps commas in the title: "3,1,5,100,2,128,Song, Live" gives fields[6] =
        // "Song, Live", and the array never holds more than seven entries.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7)
            return BAD_STATUS_TEXT;
        try {
            // Each numeric field is trimmed before parsing, so " 3" is read as 3; a field that is
            // not an integer gives BAD_STATUS_TEXT.
            return new TrackInfo2(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return BAD_STATUS_TEXT;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2)
            listener.onTrackInfo(null, (TrackInfo2) result);
        else
            listener.onTrackInfoFailed(streamUri, (Integer) result);
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    /** Fetches the 7.html page of the server that serves streamUri. */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
        // Only the path is replaced: the stream's own path and query are dropped.
        URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server answers a browser with the page, and any other client with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so a long page stops once 64 KiB is collected,
            // and the last read can add up to 4096 bytes more.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including a non-200 reply or a failed read.
            connection.disconnect();
        }
    }
}
