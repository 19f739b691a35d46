/*
 * Runnable that shows the track-info dialog without fetched details: title and description come
 * from the item, and every other field is blank.
 */
package com.norsatra.gambia.radio;

final class Radio84444$17 implements Runnable {
    final Radio84444 activity;
    final AudioItem item;

    Radio84444$17(Radio84444 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.doStartAudio();
        // Audio is stopped straight after starting here, before the fields are filled, while the
        // details callback stops it only after setting up the popup.
        activity.doStopAudio();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfoPopup();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
