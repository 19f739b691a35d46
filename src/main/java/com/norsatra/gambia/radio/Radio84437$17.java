package com.norsatra.gambia.radio;

final class Radio84437$17 implements Runnable {
	final Radio84437 radio;
	final AudioItem item;
	
	Radio84437$17(final Radio84437 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's own title and description. As on the callback path,
		// prepareTrackInfoDialog runs after the fields are filled.
		radio.removeDialog (3);
		radio.resetTrackInfoState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoText();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog (2);
	}
}
