/*
 * Fills the radio's track-info fields for one item once its track info has loaded, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item. Artist, album
 * and year come from info, or are set to empty when info is null. The shoutcast text is cleared in
 * both cases.
 */
package com.norsatra.gambia.radio;

final class Radio84428$16 implements TrackInfoCallback
{
    final Radio84428 radio;
    final AudioItem item;

    Radio84428$16(Radio84428 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
            radio.trackInfoShoutcast = "";
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoDescription = item.description;
        // The fields are all set before the views are refreshed and the dialog is prepared, so
        // both show the new values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
