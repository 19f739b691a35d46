/*
 * Opens the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast left as empty strings.
 */
package com.norsatra.gambia.radio;

final class Radio84433$17 implements Runnable {
    final Radio84433 radio84433;
    final AudioItem item;

    Radio84433$17(Radio84433 radio, AudioItem item) {
        radio84433 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio84433.removeDialog(3);
        Radio84433.access$5200(radio84433);
        // Here access$5400 runs before the fields are set, whereas the Radio84433$16 callback
        // calls it after access$5000.
        Radio84433.access$5400(radio84433);
        radio84433.trackInfoTitle = item.title;
        radio84433.trackInfoArtist = "";
        radio84433.trackInfoAlbum = "";
        radio84433.trackInfoYear = "";
        radio84433.trackInfoShoutcast = "";
        radio84433.trackInfoDescription = item.description;
        Radio84433.access$5000(radio84433);
        radio84433.showingTrackInfo = true;
        radio84433.showDialog(2);
    }
}
