/*
 * Callback that, when track info arrives, removes dialog 3, stops fetching, and fills the radio's
 * track-info fields from the item and the received info. It then refreshes the radio, notifies its
 * listener and shows dialog 2. A null trackInfo leaves artist, album and year empty. The shoutcast
 * field is always cleared, and the title and description always come from the item.
 */
package com.norsatra.gambia.radio;

final class TrackInfoReceiver implements TrackInfoCallback
{
    final Radio84435 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio84435 owner, AudioItem item)
    {
        radio = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.stopFetchingTrackInfo();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.onItemChanged();

        radio.showingTrackInfo = true;
        radio.notifyListener();

        radio.showDialog(2);
    }
}
