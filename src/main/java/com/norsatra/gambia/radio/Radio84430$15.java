package com.norsatra.gambia.radio;

final class RadioTrackLoadListener implements TrackInfoDownloader.DownloadCallback {
    final Radio84430 radio;
    final AudioItem item;

    RadioTrackLoadListener(Radio84430 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void onDownloaded(TrackInfo2 trackInfo) {
        Radio84430.access$3100(this.radio, this.item, trackInfo);
    }

    @Override
    public void onFailure(String error, int statusCode) {
        // Only codes -3 and -1 store the message in trackInfoError. Any other failure code is
        // ignored.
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
