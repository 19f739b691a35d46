/*
 * Same dialog swap as the track-info handler but with no lookup result: artist, album, year and
 * shoutcast are blanked, leaving only the item's title and description.
 */
package com.norsatra.gambia.radio;

final class Radio84425$17 implements Runnable {
	private final Radio84425 radio;
	private final AudioItem item;
	Radio84425$17(final Radio84425 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlayingViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
