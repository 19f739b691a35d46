/*
 * Fills the Radio84438 track fields for one audio item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84438$16 implements TrackInfoTask.Listener
{
    final Radio84438 radio;
    final AudioItem item;
    
    Radio84438$16(final Radio84438 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		//noinspection deprecation
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.itemTitle = this.item.title;
		// A null result still shows the dialog, with title, description and album set to empty
		// strings.
		if (trackInfo != null) {
			this.radio.trackTitle = trackInfo.title;
			this.radio.trackDescription = trackInfo.description;
			this.radio.trackAlbum = trackInfo.album;
		} else {
            this.radio.trackAlbum = "";
            this.radio.trackDescription = "";
            this.radio.trackTitle = "";
		}
        this.radio.trackComment = "";
        this.radio.itemDate = this.item.description;
		this.radio.updateTrackInfoViews();
        // Views are updated before the ready flag is set and the dialog is prepared and shown.
        this.radio.trackInfoReady = true;
		this.radio.prepareTrackInfoDialog();
		//noinspection deprecation
		this.radio.showDialog(2);
	}
}
