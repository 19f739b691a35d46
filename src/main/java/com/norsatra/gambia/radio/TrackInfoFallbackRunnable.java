/*
 * Shows track info built from the audio item alone: artist, album, year and shoutcast are blanked,
 * title and description come from the item, and the track info dialog opens.
 */
package com.norsatra.gambia.radio;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio95844 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio95844 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3); // loading dialog
		outer.hideLoadingState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2); // track info dialog
	}
}
