package com.norsatra.gambia.radio;

/** What a track-info helper does with a file's tags: fill the activity's fields and show the info dialog. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
