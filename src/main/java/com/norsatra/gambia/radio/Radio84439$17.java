/*
 * Shows the metadata dialog for one audio item using only its title and description, with artist,
 * album, year and the Shoutcast field blanked; the show timer starts before the fields are filled.
 */
package com.norsatra.gambia.radio;

final class Radio84439$17 implements Runnable {
    public final void run() {
        radio.removeDialog(3);
        radio.removeStartTrackInfoRunnable();
        radio.startShowMetadataDialogTimer();
        radio.trackTitle = item.title;
             radio.trackArtist = "";
             radio.trackAlbum = "";
             radio.trackYear = "";
             radio.trackShoutcast = "";
             radio.trackDescription = item.description;
             radio.removeStopTrackInfoRunnable();
             radio.showingTrackInfo = true;
             radio.showDialog(2);
    }
    private final Radio84439 radio;
    private final AudioItem item;
    Radio84439$17(Radio84439 r, AudioItem item) {
        super();
        this.radio = r;
        this.item = item;
    }
}
