/*
 * Handles track info arriving for an AudioItem. It removes dialog 3, fills the radio's info
 * fields, and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final class Radio84445$16 implements TrackInfoCallback
{
    final Radio84445 radio;
    final AudioItem item;

	Radio84445$16(Radio84445 radio, AudioItem item)
	{
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        radio.removeDialog(3);
        Radio84445.access$5200(radio);
        radio.infoTitle = item.title;
        
        // A null trackInfo still opens the dialog, with artist, album and genre set to empty
        // strings.
        if(trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoGenre = trackInfo.genre;
        } 
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        
        radio.infoComment = "";
        radio.infoDescription = item.description;
        Radio84445.access$5000(radio);
        // infoPending is set and access$5400 is called only after all the info fields are filled.
        radio.infoPending = true;
        Radio84445.access$5400(radio);
        radio.showDialog(2);
	}
}
