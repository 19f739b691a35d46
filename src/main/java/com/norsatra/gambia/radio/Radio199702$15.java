/*
 * Download callback tied to one Radio199702 and one AudioItem: metadata opens the track info
 * dialog for that item, and error codes -3 and -1 store the contentType argument in
 * lastMetadataHtml.
 */
package com.norsatra.gambia.radio;

final class Radio199702$15 implements MetadataFetchTask.DownloadCallback {
    final Radio199702 radio;

    final AudioItem item;

    Radio199702$15(Radio199702 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String contentType, int httpResponseMessage) {
        // Any other code is ignored and leaves lastMetadataHtml unchanged.
        switch (httpResponseMessage) {
            case -3:
                radio.lastMetadataHtml = contentType;
                break;
            case -1:
                radio.lastMetadataHtml = contentType;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo) {
        radio.showTrackInfoDialog(item, trackInfo);
    }

}
