/*
 * Runnable that opens dialog 2 for an AudioItem when no track info is available. It follows the
 * same steps as RadioTrackInfoCallback, but the artist, title, album and genre are always blank.
 */
package com.norsatra.gambia.radio;

final class RadioTrackRunnable implements Runnable {
    final Radio84430 radio;
    final AudioItem item;

    RadioTrackRunnable(Radio84430 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.infoName = this.item.title;
        this.radio.infoAlbum = "";
        this.radio.infoTitle = "";
        this.radio.infoArtist = "";
        this.radio.infoGenre = "";
        this.radio.infoDescription = this.item.description;
        // The fields are set before the views are updated, and the views before the dialog is
        // prepared and shown, so dialog 2 shows current values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
