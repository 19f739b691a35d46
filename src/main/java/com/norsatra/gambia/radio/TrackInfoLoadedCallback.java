/*
 * Callback that merges fetched artist, album and year with the item's own title and description
 * into Radio84427's track info fields, then runs the refresh sequence: remove dialog 3, reset,
 * update views, mark as showing, update the dialog and show dialog 2.
 */
package com.norsatra.gambia.radio;

/**
* Called when the track info has been fetched; fills in and shows the track info dialog.
*/
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Radio84427 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();

	    this.outer.trackInfoTitle = this.item.title;

	    // A null trackInfo still shows the dialog, with artist, album and year set to empty
	    // strings instead of null.
	    if (trackInfo != null)
	    {
	    	this.outer.trackInfoArtist = trackInfo.artist;
	    	this.outer.trackInfoAlbum = trackInfo.album;
	    	this.outer.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	    	this.outer.trackInfoArtist = "";
	    	this.outer.trackInfoAlbum = "";
	    	this.outer.trackInfoYear = "";
	    }

	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription = this.item.description;
	    
	    outer.updateTrackInfoViews();
	    outer.showingTrackInfo = true;
	    
	    outer.updateTrackInfoDialog();
	    
	    outer.showDialog(2);
	}

	final Radio84427 outer;
	final AudioItem item;
}
