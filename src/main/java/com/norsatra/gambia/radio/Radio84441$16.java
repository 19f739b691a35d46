/*
 * Fills the radio's track info fields from an audio item and its looked-up TrackInfo, then shows
 * dialog 2 in place of dialog 3.
 */
package com.norsatra.gambia.radio;

final class Radio84441$16 implements TrackInfoCallback {
    final Radio84441 radio;
    final AudioItem item;
    Radio84441$16(Radio84441 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and access$5200 runs before any field is set.
        radio.removeDialog(3);
        Radio84441.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item; artist, album and year come from
        // trackInfo, and are blank when it is null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // access$5000 runs after every field is set; access$5400 runs after showingTrackInfo
        // becomes true, just before dialog 2 is shown.
        Radio84441.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio84441.access$5400(radio);
        radio.showDialog(2);
    }
}
