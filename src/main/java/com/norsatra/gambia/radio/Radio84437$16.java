/*
 * Fills Radio84437's track-info fields for one audio item, then removes dialog 3 and shows dialog
 * 2. The title and description come from the item, and artist, album and year come from trackInfo.
 */
package com.norsatra.gambia.radio;

final class Radio84437$16
implements TrackInfoCallback {
	final Radio84437 radio;
	final AudioItem item;
	
	Radio84437$16(final Radio84437 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoText();
		
		radio.showingTrackInfo = true;
		// All fields are set before the dialog is prepared.
		radio.prepareTrackInfoDialog();
		radio.showDialog (2);
	}
}
