/*
 * Shows the Radio84438 track dialog for one audio item with every track field blank, taking only
 * the item title and description.
 */
package com.norsatra.gambia.radio;

final class Radio84438$17 implements Runnable
{
    final Radio84438 radio;
    final AudioItem item;
    
    Radio84438$17(final Radio84438 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void run() {
		//noinspection deprecation
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.itemTitle = this.item.title;
		this.radio.trackTitle = "";
		this.radio.trackDescription = "";
		this.radio.trackAlbum = "";
		this.radio.trackComment = "";
		this.radio.itemDate = this.item.description;
		this.radio.updateTrackInfoViews();
		// Follows the same order as the TrackInfo listener: update views, set ready, prepare, then
		// show dialog 2.
		this.radio.trackInfoReady = true;
		this.radio.prepareTrackInfoDialog();
		//noinspection deprecation
		this.radio.showDialog(2);
	}
}
