/*
 * Listener that passes a loaded result to the activity together with the item it was created for,
 * and keeps an error message on the activity only for certain codes.
 */
package com.norsatra.gambia.radio;

final class Radio84444$15 implements AudioItemLoader.Listener {
    final Radio84444 activity;
    final AudioItem item;

    Radio84444$15(Radio84444 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioItemResult result) {
        activity.onAudioItemLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep their message
        if (code != -3 && code != -1) {
            // Any other code leaves the activity's last error message as it was.
            return;
        }
        activity.lastErrorMessage = message;
    }
}
