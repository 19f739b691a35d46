/*
 * Listener for a track-info request about one AudioItem. On success it passes the info to
 * radio.showTrackInfo; on failure it shows empty info instead.
 */
package com.norsatra.gambia.radio;

final class RadioTrackLoadListener implements TrackInfoTask.Listener {
    final Radio84430 radio;
    final AudioItem item;

    RadioTrackLoadListener(Radio84430 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(String badUri, TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onTrackInfoFailed(String error, int statusCode) {
        this.radio.showTrackInfo(this.item, TrackInfo2.empty());
        // Only status codes -3 and -1 store the error text on radio.trackInfoError; any other code
        // shows the empty info and nothing more.
        switch (statusCode) {
            case -3:
            case -1:
                this.radio.trackInfoError = error;
                return;
            default:
                return;
        }
    }
}
