/*
 * Callback for a remote track info download for one audio item; it passes the result, or certain
 * error strings, to the radio object.
 */
package com.norsatra.gambia.radio;

final class Radio84441$15 implements RemoteTrackInfoTask.DownloadCallback {
    final Radio84441 radio;
    final AudioItem item;
    Radio84441$15(Radio84441 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onError(String errStr, int errCode) {
        // Only error codes -3 and -1 keep the error string, in radio.lastBadHtml; every other code
        // is ignored.
        if (errCode == -3 || errCode == -1) {
            radio.lastBadHtml = errStr;
        }
    }
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        // Hands the item and the downloaded info to Radio84441.access$3100.
        Radio84441.access$3100(radio, item, trackInfo);
    }
}
