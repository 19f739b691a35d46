/*
 * Track-info listener that removes dialog 3, fills the Radio84432 track-info fields from the
 * result and the bound AudioItem, then shows dialog 2.
 */
package com.norsatra.gambia.radio;

// inner class to access members of the enclosing instance
final class Radio84432$16 implements TrackInfoTask.Listener
{
	final Radio84432 outer;
	final AudioItem item;

	Radio84432$16(Radio84432 radio, AudioItem audioItem)
    {
    	outer = radio;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null result blanks the artist, album and year; the title and description always come
        // from the item.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before updateTrackInfoViews and prepareTrackInfoDialog, so both see
        // the new values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
