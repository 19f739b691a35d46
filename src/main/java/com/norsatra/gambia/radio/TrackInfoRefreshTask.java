/*
 * Runnable that replaces the getting-info dialog with the track-info dialog, filling in only the
 * item's title and description and leaving the artist, album, year and shoutcast fields blank.
 */
package com.norsatra.gambia.radio;

final class TrackInfoRefreshTask implements Runnable
{
	TrackInfoRefreshTask(Radio199699 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3: getting info, dialog 2: track info
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
	final Radio199699 radio;
	final AudioItem item;
}
