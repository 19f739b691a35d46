/*
 * Receives the result of a remote track-info download for one AudioItem and hands a successful
 * result, with that item, to the Radio84433 instance through access$3100.
 */
package com.norsatra.gambia.radio;

final class Radio84433$15 implements RemoteTrackInfoTask.DownloadCallback {
    final Radio84433 radio84433;
    final AudioItem item;

    Radio84433$15(Radio84433 radio, AudioItem item) {
        radio84433 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        Radio84433.access$3100(radio84433, item, trackInfo);
    }

    @Override
    public final void onDownloadFailed(String badHtml, int tagType) {
        // Only these error codes keep the response
        if (tagType == -3 || tagType == -1) {
            radio84433.lastBadHtml = badHtml;
        }
    }
}
