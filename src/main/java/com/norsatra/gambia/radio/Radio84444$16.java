/*
 * Callback that, once track details arrive, removes dialog 3, fills the activity's track-info
 * fields from the item and the details, sets up the popup and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84444$16 implements TrackInfoCallback {
    final Radio84444 activity;
    final AudioItem item;

    Radio84444$16(Radio84444 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.doStartAudio();
        activity.trackInfoTitle = item.title;
        // A null result still shows the popup, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The item never supplies this field, so it is always blank here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfoPopup();
        activity.showingTrackInfo = true;
        activity.doStopAudio();
        activity.showDialog(2);
    }
}
