/*
 * Fills the outer activity's track-info fields and then shows the info dialog; when info is null,
 * artist, album and year become empty strings. The title and description always come from the
 * item, and the Shoutcast field is always cleared.
 */
package com.norsatra.gambia.radio;

final class Radio84442$16 implements TrackInfoCallback {
	final Radio84442 outer;
	final AudioItem item;

	Radio84442$16(Radio84442 paramStreamOnDemand, AudioItem paramAudioItem) {
		this.outer = paramStreamOnDemand;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.stopLoadingCoverArt();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showCoverArt();
		this.outer.showingTrackInfo = true;
		this.outer.createTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
