/*
 * Shows the track info dialog for an item without looked-up details: title and description come
 * from the item, and the other fields are blank.
 */
package com.norsatra.gambia.radio;

final class Radio84441$17 implements Runnable {
    final Radio84441 radio;
    final AudioItem item;
    Radio84441$17(Radio84441 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio84441.access$5200(radio);
        // Unlike the TrackInfo callback, this runs access$5400 before the fields are filled and
        // before showingTrackInfo is set.
        Radio84441.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio84441.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
