/*
 * Fills the Radio84429 track-info fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast, then refreshes the view, marks track info as showing and swaps one dialog for
 * another.
 */
package com.norsatra.gambia.radio;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio84429 radio;
    final AudioItem item;


    ShowTrackInfoRunnable(final Radio84429 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here the dialog is reset before the fields are filled, whereas TrackInfoReadyCallback
        // resets it after refreshing.
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
