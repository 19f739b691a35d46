/*
 * Closes the loading dialog, fills the track info fields from the item plus the returned artist,
 * album and year, then shows the track info dialog.
 */
package com.norsatra.gambia.radio;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio95844 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Radio95844 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3); // loading dialog
		outer.hideLoadingState();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, matching the fallback runnable's output.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2); // track info dialog
	}
}
