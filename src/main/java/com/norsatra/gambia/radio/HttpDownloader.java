/*
 * Static HTTP helpers used in sequence: connect() opens a connection and rejects error statuses,
 * isContentTypeInList() checks the media type, and download() streams the body into a file while a
 * listener follows the byte count and may stop it. download() always disconnects, and it removes
 * the file unless the whole body was written.
 */
package com.norsatra.gambia.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file.
 */
public final class HttpDownloader {

    /**
     * Told the size before the body is read and the count after each buffer; onProgress returns true to stop.
     */
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);
        boolean onProgress(long bytesReceived);
        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * Opens the connection and reads the response status; an HTTP error status throws.
     */
    public static HttpURLConnection connect(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
        uc.setConnectTimeout(connectTimeoutMs);
        uc.setReadTimeout(readTimeoutMs);
        if (accept != null) uc.setRequestProperty("Accept", accept);
        if (userAgent != null) uc.setRequestProperty("User-Agent", userAgent);
        // getResponseCode() sends the request, so the timeouts and headers must all be set before
        // it.
        int code = uc.getResponseCode();
        if (code >= 400) {
            // The caller never receives this connection, so it is released here before throwing.
            uc.disconnect();
            throw new IOException("HTTP " + code + " " + uc.getResponseMessage());
        }
        return uc;
    }

    /**
     * True when the response's media type, without its parameters, is one of the given types.
     */
    public static boolean isContentTypeInList(HttpURLConnection uc, Collection<String> types) {
        String type = uc.getContentType();
        if (type == null) return false;
        int i = type.indexOf(';');
        // Example: "audio/mpeg; charset=UTF-8" is cut to "audio/mpeg", which matches a listed
        // "AUDIO/MPEG" because case is ignored.
        if (i >= 0) type = type.substring(0, i);
        type = type.trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Writes the body to the file; a failed or stopped download leaves no file behind.
     */
    public static void download(HttpURLConnection uc, File f, DownloadListener listener) throws IOException {
        boolean complete = false;
        try {
            // getContentLength() gives -1 when the length is unknown, which is reported as 0.
            listener.setTotalBytes(Math.max(uc.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long received = 0;
            try (InputStream in = uc.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                int n = 0;
                while (n >= 0) {
                    int filled = 0;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) filled += n;
                    out.write(buffer, 0, filled);
                    received += filled;
                    // Returning here skips setting complete, so the finally block deletes the
                    // partial file after the streams are closed.
                    if (listener.onProgress(received)) return;
                }
            }
            complete = true;
        } finally {
            uc.disconnect();
            if (!complete) f.delete();
        }
    }
}
