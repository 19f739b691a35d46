/*
 * Runnable that updates the activity as Radio84431$16 does but without track info: artist, album,
 * genre and comment are blanked, then dialog 2 is shown.
 */
package com.norsatra.gambia.radio;

final class Radio84431$17
        implements Runnable {

    final Radio84431 radio;
    final AudioItem item;

    Radio84431$17(Radio84431 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio84431.access$5200(radio);
        // Here access$5400 runs before the fields are filled, whereas Radio84431$16 calls it after
        // access$5000.
        Radio84431.access$5400(radio);
        radio.itemTitle = item.title;
        radio.artist = "";
        radio.album = "";
        radio.genre = "";
        radio.comment = "";
        radio.itemUrl = item.url;
        Radio84431.access$5000(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
