/*
 * Fills the Radio84433 track-info fields from a lookup result for one AudioItem, then dismisses
 * dialog 3 and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84433$16 implements TrackInfoCallback {
    final Radio84433 radio84433;
    final AudioItem item;

    Radio84433$16(Radio84433 radio, AudioItem item) {
        radio84433 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio84433.removeDialog(3);
        Radio84433.access$5200(radio84433);
        radio84433.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            radio84433.trackInfoArtist = trackInfo.artist;
            radio84433.trackInfoAlbum = trackInfo.album;
            radio84433.trackInfoYear = trackInfo.year;
        }
        else {
            radio84433.trackInfoArtist = "";
            radio84433.trackInfoAlbum = "";
            radio84433.trackInfoYear = "";
        }
        radio84433.trackInfoShoutcast = "";
        radio84433.trackInfoDescription = item.description;
        Radio84433.access$5000(radio84433);
        radio84433.showingTrackInfo = true;
        Radio84433.access$5400(radio84433);
        radio84433.showDialog(2);
    }
}
