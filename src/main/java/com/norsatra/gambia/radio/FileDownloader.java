/*
 * Downloads one URL per queued intent to a file or directory on a worker thread and reports each
 * stage through local broadcasts. onHandleIntent validates the extras, downloadFile holds a Wi-Fi
 * lock while HttpDownloader fetches the data, and ProgressListener relays byte counts. A cancel
 * intent arrives through onStartCommand, which runs apart from the worker and shares the current
 * URI, timestamp and cancel flag with it. Every broadcast copies the caller's extras, so receivers
 * get their own data back along with the status.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Volatile because the worker writes these fields while onStartCommand reads them to decide
     * whether a cancel request matches the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Kept as a field so a cancel or onDestroy can flag the transfer currently in progress.
     */
    ProgressListener listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as matching any cancel
        // request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // With no source or target there is nothing to fetch, so only an error broadcast is sent.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, this.getString(com.norsatra.gambia.radio.R.string.error_invalid_parameters), intent);
        }
        else {
            final File f = downloadFile(fromUri, toPath, acceptHeader, unacceptable, overwrite, intent);

            // Cancellation is checked first, so a download stopped midway is reported as cancelled
            // even when a File came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            }
            else if (f != null) {
                sendDownloaded(fromUri, f.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the target file on success, or the existing file untouched when overwriting is off;
     * returns null after any IOException, which is reported as an error broadcast.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        if (uri == null || toPath == null) return null;

        File f = new File(toPath);
        // A directory target gets a file name derived from the URL, and the download goes to that
        // file inside the directory.
        if (f.isDirectory()) {
            String fname = URLUtil.guessFileName(uri, null, null);
            if (fname == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, fname);
        }

        // The existing file is returned without any network access, and onHandleIntent then
        // reports it as downloaded.
        if (!overwriteExisting && f.exists()) return f;

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            sendDownloading(uri, f.getAbsolutePath(), originalIntent);

            // The intent is copied so progress broadcasts carry the caller's extras.
            listener = new ProgressListener(uri, new Intent(originalIntent));
            ProgressListener progressListener = listener;
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection uc = HttpDownloader.connect(uri, acceptHeader, null, 30000, 60000);
            // When no connection is returned, f is still returned and reported as downloaded
            // without any data having been written.
            if (uc != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below and is broadcast as an error with this message.
                if (unacceptableMimeTypes != null && HttpDownloader.isContentTypeInList(uc, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.download(uc, f, progressListener);
            }

            return f;
        }
        catch(IOException ex) {
            ex.printStackTrace();
            sendError(uri, ex.getMessage(), originalIntent);
        }
        finally {
            // Runs on success and failure alike, so the lock never outlives the download attempt.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Announces the start of a transfer with the resolved absolute target path.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle b = originalIntent.getExtras();
            downloadingIntent.putExtras(b);
        }
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle b = originalIntent.getExtras();
            downloadedIntent.putExtras(b);
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent for each progress callback with bytes received so far and the total that setTotalBytes
     * last recorded.
     */
    private void sendProgress(String fromUri, long progress, long contentLength, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle b = originalIntent.getExtras();
            progressIntent.putExtras(b);
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, contentLength);

        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * The message is the exception text or a string resource, and it goes under
     * EXTRA_ERROR_MESSAGE.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle b = originalIntent.getExtras();
            errorIntent.putExtras(b);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle b = originalIntent.getExtras();
            // Extras are copied only when present.
            if (b != null) cancelledIntent.putExtras(b);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs outside the worker thread, so a cancel can reach a download that
        // onHandleIntent is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long cancelTs = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // A cancel is ignored only when both timestamps are set and the cancel is older;
                // for example a running download stamped 500 ignores a cancel stamped 400 but
                // honours 600 or 0.
                boolean cancelTimestampOK = !(cancelTs != 0 && timestamp != 0 && cancelTs < timestamp);
                // A cancel without a URI stops whatever is running; otherwise the URI must match
                // the current one exactly, and an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelTimestampOK)) {
                    cancelled = true;
                    if (listener != null) {
                        // Setting the listener flag makes its next onProgress return true, which
                        // stops the transfer.
                        listener.cancelled = true;
                    }
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, still goes to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the listener so a transfer still running stops at its next
        // progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     *  Broadcasts the download progress and tells the downloader when the download was cancelled.
     */
    private final class ProgressListener implements HttpDownloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Written from onStartCommand or onDestroy and read on the worker at each progress
         * callback.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.intent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // After cancellation no further progress broadcasts are sent.
            if (!cancelled) {
                sendProgress(fromUri, bytesReceived, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5 percent of the total size but never below 2097152; 104857600 bytes
            // gives 5242880, while 10485760 bytes or an unset total of 0 gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Start the service with this action to cancel; EXTRA_FROM_URI and EXTRA_TIMESTAMP narrow
     * which download it applies to.
     */
    public final static String ACTION_CANCEL = "com.norsatra.gambia.radio.FileDownloader.action.CANCEL";

    /**
     * Each status is broadcast only through LocalBroadcastManager, with category DEFAULT.
     */
    public final static String BCAST_DOWNLOADING = "com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADING";
    public final static String BCAST_PROGRESS = "com.norsatra.gambia.radio.FileDownloader.broadcast.PROGRESS";
    public final static String BCAST_DOWNLOADED = "com.norsatra.gambia.radio.FileDownloader.broadcast.DOWNLOADED";
    public final static String BCAST_ERROR = "com.norsatra.gambia.radio.FileDownloader.broadcast.ERROR";
    public final static String BCAST_CANCELLED = "com.norsatra.gambia.radio.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras that are echoed back in broadcasts, plus the status extras added by the send
     * methods.
     */
    public final static String EXTRA_FROM_URI = "com.norsatra.gambia.radio.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.norsatra.gambia.radio.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.norsatra.gambia.radio.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norsatra.gambia.radio.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.norsatra.gambia.radio.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = "com.norsatra.gambia.radio.extra.ERROR_MESSAGE";
    public final static String EXTRA_PROGRESS_BYTES = "com.norsatra.gambia.radio.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.norsatra.gambia.radio.extra.TOTAL_BYTES";
    public final static String EXTRA_TIMESTAMP = "com.norsatra.gambia.radio.extra.TIMESTAMP";
}
