/*
 * Fills the radio's track fields for one audio item when media-store info arrives, then opens the
 * metadata dialog. Dialog 3 and the pending start and stop track-info runnables are removed first
 * so they do not also act on this item.
 */
package com.norsatra.gambia.radio;

final class Radio84439$16 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfoFromMediaStore) {
        radio.removeDialog(3);
             radio.removeStartTrackInfoRunnable();
             radio.trackTitle = item.title;
             // Title and description always come from the item; artist, album and year come from
             // the media-store info, or are blanked when it is null.
             if (trackInfoFromMediaStore != null) {
                 radio.trackArtist = trackInfoFromMediaStore.artist;
                 radio.trackAlbum = trackInfoFromMediaStore.album;
                 radio.trackYear = trackInfoFromMediaStore.year;
             } else {
                 radio.trackArtist = "";
                 radio.trackAlbum = "";
                 radio.trackYear = "";
             }
             radio.trackShoutcast = "";
             radio.trackDescription = item.description;
             radio.removeStopTrackInfoRunnable();
             radio.showingTrackInfo = true;
             radio.startShowMetadataDialogTimer();
             radio.showDialog(2);
    }
    private final Radio84439 radio;
    private final AudioItem item;
    Radio84439$16(Radio84439 r, AudioItem totitem) {
        super();
        this.radio = r;
        this.item = totitem;
    }
}
