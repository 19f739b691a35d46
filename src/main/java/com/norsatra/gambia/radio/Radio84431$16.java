/*
 * When track info arrives, removes dialog 3, fills the activity's track fields from the item and
 * the info, sets trackInfoReady and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84431$16 implements TrackInfoCallback {

    final Radio84431 radio;
    final AudioItem item;

    Radio84431$16(Radio84431 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio84431.access$5200(radio);
        radio.itemTitle = item.title;
        // A null result still shows the dialog; artist, album and genre are set to blank rather
        // than left over from an earlier track.
        if(trackinfo != null) {
            radio.artist = trackinfo.artist;
            radio.album = trackinfo.album;
            radio.genre = trackinfo.genre;
        } else {
            radio.artist = "";
            radio.album = "";
            radio.genre = "";
        }
        radio.comment = "";
        radio.itemUrl = item.url;
        Radio84431.access$5000(radio);
        radio.trackInfoReady = true;
        Radio84431.access$5400(radio);
        radio.showDialog(2);
    }
}
