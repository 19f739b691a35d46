/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast text cleared. The steps match the null-info path in Radio84428$16.
 */
package com.norsatra.gambia.radio;

final class Radio84428$17 implements Runnable
{
    final Radio84428 radio;
    final AudioItem item;

    Radio84428$17(Radio84428 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The reset happens before the fields are assigned, so no values from an earlier item
        // remain.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
