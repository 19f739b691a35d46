/*
 * Fills the radio screen's track-info fields from a fetched TrackInfo and the item's own title and
 * description, then replaces the getting-info dialog with the track-info dialog.
 */
package com.norsatra.gambia.radio;

final class TrackInfoLoadedListener implements TrackInfoTask.Listener
{
	TrackInfoLoadedListener(Radio199699 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3: getting info, dialog 2: track info
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Fields and views are updated before the dialog is prepared and shown, so it opens with
		// the new values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
	final Radio199699 radio;
	final AudioItem item;
}
