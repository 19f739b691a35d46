/*
 * Runnable that replaces dialog 3 with the track-info dialog 2 for the bound AudioItem, showing
 * only its title and description and leaving artist, album, year and shoutcast empty. These are
 * the same steps as the null-result case in Radio84432$16.
 */
package com.norsatra.gambia.radio;

// inner class to access members of the enclosing instance
final class Radio84432$17 implements Runnable
{
	final Radio84432 outer;
	final AudioItem item;

	Radio84432$17(Radio84432 radio, AudioItem audioItem)
    {
    	outer = radio;
    	item = audioItem;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
