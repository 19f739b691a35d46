/*
 * Receives one audio item's track-info download: a success goes to the radio's showTrackInfo,
 * while a failure keeps the returned HTML in lastBadHtml only for reasons -3 and -1.
 */
package com.norsatra.gambia.radio;

final class Radio84439$15 implements TrackInfoDownloader.DownloadCallback {
    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }
    @Override
    public final void onFailed(String shoutcastHtml, int reason) {
        switch (reason) {
         case -3:
         case -1:
             radio.lastBadHtml = shoutcastHtml;
             break;
    }
    }

    private final Radio84439 radio;
    private final AudioItem item;
    Radio84439$15(Radio84439 r, AudioItem item) {
        super();
        this.radio = r;
        this.item = item;
    }
}
