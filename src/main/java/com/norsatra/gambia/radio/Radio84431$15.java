/*
 * Callback that hands a downloaded TrackInfo2 and its AudioItem back to a Radio84431 through
 * access$3100, and keeps some error messages on the activity.
 */
package com.norsatra.gambia.radio;

final class Radio84431$15 implements RemoteTrackInfoTask.DownloadCallback {

    final Radio84431 radio;
    final AudioItem item;

    Radio84431$15(Radio84431 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        Radio84431.access$3100(radio, item, trackinfo2);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two error codes are remembered
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // For any other code, errorMessage is left as it was.
        radio.errorMessage = message;
    }
}
