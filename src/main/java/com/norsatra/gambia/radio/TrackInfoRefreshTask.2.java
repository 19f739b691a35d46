/*
 * Runnable that shows track info built only from the item, like TrackInfoReceiver's null case. It
 * removes dialog 3, stops fetching, and sets the title and description from the item with artist,
 * album, year and shoutcast empty. It then refreshes the radio, notifies its listener and shows
 * dialog 2.
 */
package com.norsatra.gambia.radio;

final class TrackInfoRefreshTask implements Runnable
{
    final Radio84435 radio;
    final AudioItem item;

    TrackInfoRefreshTask(Radio84435 owner, AudioItem item)
    {
        radio = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopFetchingTrackInfo();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.onItemChanged();

        radio.showingTrackInfo = true;
        radio.notifyListener();

        radio.showDialog(2);
    }
}
