/*
 * Callback that fills the radio's track-info fields and opens dialog 2. It takes the name and
 * description from the AudioItem and the artist, title and album from the result.
 */
package com.norsatra.gambia.radio;

final class RadioTrackInfoCallback implements TrackInfoTask.Listener {
    final Radio84430 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio84430 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and resetTrackInfo clears older values before the new ones
        // are set.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.infoName = this.item.title;
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoTitle = trackInfo.title;
            this.radio.infoAlbum = trackInfo.album;
        } else {
            this.radio.infoAlbum = "";
            this.radio.infoTitle = "";
            this.radio.infoArtist = "";
        }
        this.radio.infoGenre = "";
        this.radio.infoDescription = this.item.description;
        // The views are refreshed before showingTrackInfo is set and the dialog is prepared and
        // shown.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
