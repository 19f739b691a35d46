/*
 * Track-info result handler for one item: it removes dialog 3, resets and refills the radio's
 * track-info fields, refreshes the now-playing views, then shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84425$16 implements TrackInfoCallback {
	private final Radio84425 radio;
	private final AudioItem item;
	Radio84425$16(final Radio84425 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// Title and description always come from the item; a null result leaves artist, album and
		// year empty.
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
		radio.updateNowPlayingViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	} 
}
