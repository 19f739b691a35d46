/*
 * Shows dialog 2 for an AudioItem with no track info. Artist, album, genre and comment are
 * blanked, and only the title and description come from the item.
 */
package com.norsatra.gambia.radio;

final class Radio84445$17 implements Runnable
{
    final Radio84445 radio;
    final AudioItem item;

	Radio84445$17(Radio84445 radio, AudioItem item)
	{
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
        Radio84445.access$5200(radio);
        // Unlike the TrackInfoCallback variant, this calls access$5400 before the info fields are
        // filled.
        Radio84445.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoComment = "";
        radio.infoDescription = item.description;
        Radio84445.access$5000(radio);
        radio.infoPending = true;
        radio.showDialog(2);
	}
}
