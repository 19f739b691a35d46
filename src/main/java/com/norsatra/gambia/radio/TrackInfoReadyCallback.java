/*
 * Shows track info once it is ready. Title and description come from the AudioItem, and artist,
 * album and year come from the TrackInfo, with empty strings when it is null. Shoutcast is always
 * blanked.
 */
package com.norsatra.gambia.radio;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Radio84429 radio;
    final AudioItem item;


    TrackInfoReadyCallback(final Radio84429 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, showing only the item's title and description.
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
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        // The reset comes after the fields are filled and the flag is set, just before the dialog
        // is shown.
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }
}
