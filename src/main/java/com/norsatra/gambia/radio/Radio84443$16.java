/*
 * Fills the activity's track-info fields from a lookup result and opens the info dialog. It
 * removes dialog 3 and clears the old state. It then copies title and description from the item
 * and artist, album and year from the result, refreshes the views and shows dialog 2.
 */
package com.norsatra.gambia.radio;

/** Shows the looked-up track info to the user */
final class Radio84443$16 implements TrackInfoCallback {

    private final AudioItem item;
    private final Radio84443 ms;

    Radio84443$16(Radio84443 ms, AudioItem item) {
        this.ms = ms;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
        this.ms.removeDialog(3);
        Radio84443.clearTrackInfoState(this.ms);
        this.ms.trackInfoTitle = this.item.title;
        if (info != null) {
            this.ms.trackInfoArtist = info.artist;
            this.ms.trackInfoAlbum = info.album;
            this.ms.trackInfoYear = info.year;
        } else {
            // A null result leaves artist, album and year as empty strings rather than null.
            this.ms.trackInfoArtist =
                    this.ms.trackInfoAlbum =
                            this.ms.trackInfoYear = "";
        }
        this.ms.trackInfoShoutcast = "";
        this.ms.trackInfoDescription = this.item.description;
        Radio84443.updateTrackInfoViews(this.ms);
        this.ms.showingTrackInfo = true;
        Radio84443.prepareTrackInfoDialog(this.ms);
        this.ms.showDialog(2);
    }
}
