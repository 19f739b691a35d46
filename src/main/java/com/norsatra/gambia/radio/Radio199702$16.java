/*
 * Track-info callback that removes dialog 3 from a Radio199702 and shows dialog 2, filling the
 * activity's trackInfo fields from the given TrackInfo and from the AudioItem it was built with.
 */
package com.norsatra.gambia.radio;

final class Radio199702$16 implements TrackInfoCallback {

    final Radio199702 radio;

    final AudioItem item;

    Radio199702$16(Radio199702 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // The decrement for the removed dialog is paired with the increment just before
        // showDialog(2), so the showing count stays balanced.
        radio.removeDialog(3);
        radio.decrementDialogsShowing();
        radio.trackInfoTitle = this.item.title;

        // A null track blanks artist, album and year instead of keeping the previous track's
        // values.
        if(track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.setTrackInfoFlags();
        radio.showingTrackInfo = true;
        radio.incrementDialogsShowing();
        radio.showDialog(2);
    }
}
