/*
 * Reads a local or http(s) track's tags off the main thread with MediaMetadataRetriever and hands
 * them to the listener. A RuntimeException from either data source yields an empty TrackInfo, so
 * this task never calls onTrackInfoFailed.
 */
package com.norsatra.gambia.radio;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file or a remote file: execute(String uri), a path or an http(s) URL. */
public class StreamTrackInfoTask extends TrackInfoTask {

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // readTags releases the retriever itself, so this branch frees it when the failure
            // came before or inside readTags.
            release(retriever);
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        listener.onTrackInfo((TrackInfo) tags);
    }
}
