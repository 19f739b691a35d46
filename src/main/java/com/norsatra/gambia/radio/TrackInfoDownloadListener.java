/*
 * Forwards fetched metadata and its item to radio.showTrackInfo. On error codes -3 and -1 it keeps
 * the returned HTML in radio.lastBadHtml.
 */
package com.norsatra.gambia.radio;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadCallback {

    final Radio84429 radio;
    final AudioItem item;


    TrackInfoDownloadListener(final Radio84429 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(final String html, final int error) {
        // Any other error code leaves lastBadHtml unchanged and does nothing else.
        switch (error) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }
}
