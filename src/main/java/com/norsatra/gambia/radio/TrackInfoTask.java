/*
 * Runs a metadata lookup on an AsyncTask and reports to a Listener. Subclasses supply
 * doInBackground and onPostExecute; this base reports cancellation and offers readTags and release
 * for retriever-based lookups. The Listener's defaults chain: the tag and failure defaults both
 * forward to onTrackInfo(String, TrackInfo2) with the empty info, so a screen that overrides only
 * the status callback still hears of every result.
 */
package com.norsatra.gambia.radio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info tasks. execute() takes a String uri or an AssetFileDescriptor, and the result
 * reaches the Listener on the main thread: exactly one of its methods is called per run.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The screens' callback. Each method has a default, so a screen implements only what it uses. */
    public interface Listener {
        /** A status page was read (badUri null), or no status info is shown (info is TrackInfo2.empty()). */
        default void onTrackInfo(String badUri, TrackInfo2 info) {
        }

        /** A file's tags were read; never null. A screen that shows no tags gets the empty status info. */
        default void onTrackInfo(TrackInfo tags) {
            onTrackInfo(null, TrackInfo2.empty());
        }

        /**
         * The status page of the stream at uri could not be used: -1 the response is not a status page,
         * -3 its text is not in the expected form, -2 it could not be fetched.
         */
        default void onTrackInfoFailed(String uri, int code) {
            // The failing uri travels as badUri, so a status-only screen can tell a failure from a
            // result by badUri being non-null.
            onTrackInfo(uri, TrackInfo2.empty());
        }

        /** The task was cancelled before it delivered. */
        default void onTrackInfoCancelled() {
        }
    }

    protected final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask runs this on the main thread in place of onPostExecute once cancel has been
        // called.
        listener.onTrackInfoCancelled();
    }

    /** Reads the tags from a retriever whose data source is set, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo tags = new TrackInfo();
        // extractMetadata returns null for a key the source does not carry, which is why TrackInfo
        // fields may be null.
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        release(retriever);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
