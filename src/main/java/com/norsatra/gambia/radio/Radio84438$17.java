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
    
    /**
     * Used when no track info is available. It clears every track field to an empty string and
     * still marks trackInfoReady, so dialog 2 shows just the item title and date.
     */
    @Override
    public final void run() {
		//noinspection deprecation
		this.radio.removeDialog(3);
		Radio84438.access$5200(this.radio);
		Radio84438.access$5400(this.radio);
		this.radio.itemTitle = this.item.title;
		this.radio.trackTitle = "";
		this.radio.trackDescription = "";
		this.radio.trackAlbum = "";
		this.radio.trackComment = "";
		this.radio.itemDate = this.item.date;
		Radio84438.access$5000(this.radio);
		this.radio.trackInfoReady = true;
		//noinspection deprecation
		this.radio.showDialog(2);
	}
}
