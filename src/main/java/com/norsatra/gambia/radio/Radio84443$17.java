/*
 * Opens the track-info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings. Otherwise it follows the same steps as the lookup callback,
 * but with no looked-up result.
 */
package com.norsatra.gambia.radio;

final class Radio84443$17 implements Runnable {

    private final AudioItem item;
    final Radio84443 ms;

    Radio84443$17(Radio84443 ms, AudioItem item) {
        this.ms = ms;
        this.item = item;
    }

    /** Shows the track info dialog with only the item's title and description */
    @Override
    public void run() {
        this.ms.removeDialog(3);
        Radio84443.clearTrackInfoState(this.ms);
        this.ms.trackInfoTitle = this.item.title;
        this.ms.trackInfoArtist = "";
        this.ms.trackInfoAlbum = "";
        this.ms.trackInfoYear = "";
        this.ms.trackInfoShoutcast = "";
        this.ms.trackInfoDescription = this.item.description;
        Radio84443.updateTrackInfoViews(this.ms);
        this.ms.showingTrackInfo = true;
        Radio84443.prepareTrackInfoDialog(this.ms);
        this.ms.showDialog(2);
    }
}
