/*
 * Reads tags from an asset on a worker thread and always hands the listener a TrackInfo, an empty
 * one when the data source fails.
 */
package com.norsatra.gambia.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset: execute(AssetFileDescriptor). The descriptor is closed when read. */
public class MetadataTask extends TrackInfoTask {

    public MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // On a failed data source the retriever is released and an empty TrackInfo returned,
            // so the listener still gets a result.
            release(retriever);
            return new TrackInfo();
        } finally {
            // Runs after either outcome, so the descriptor is closed once by this task.
            try {
                afd.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        listener.onTrackInfo((TrackInfo) tags);
    }
}
