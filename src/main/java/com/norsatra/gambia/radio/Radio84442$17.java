/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast empty. Here the dialog is created before the fields are set, which is the
 * reverse of the TrackInfoCallback path.
 */
package com.norsatra.gambia.radio;

final class Radio84442$17 implements Runnable {
	final Radio84442 outer;
	final AudioItem item;

	Radio84442$17(Radio84442 paramStreamOnDemand, AudioItem paramAudioItem) {
		this.outer = paramStreamOnDemand;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopLoadingCoverArt();
		this.outer.createTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showCoverArt();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
