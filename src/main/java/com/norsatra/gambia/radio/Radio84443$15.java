package com.norsatra.gambia.radio;

/** Callback of the track info download */
final class Radio84443$15 implements TrackInfoDownloader.DownloadCallback {

    private final AudioItem item;
    final Radio84443 ms;

    Radio84443$15(Radio84443 ms, AudioItem item) {
        this.ms = ms;
        this.item = item;
    }

    @Override public final void onLoaded(TrackInfo2 info) {
        Radio84443.showTrackInfo(ms, item, info);
    }

    /**
     * Other error codes leave lastBadHtml unchanged.
     */
    @Override public final void onError(String html, int downloadErrorCode) {
        // Keep the downloaded page only for these error codes
        switch (downloadErrorCode) {
            case -3:
            case -1:
                this.ms.lastBadHtml = html;
                break;
        }
    }
}
