/*
 * Runnable that fills Radio84427's track info fields from the item alone, blanking artist, album,
 * year and shoutcast text, then refreshes the views and dialog and shows dialog 2 after removing
 * dialog 3.
 */
package com.norsatra.gambia.radio;

/**
* Shows the track info dialog with only the item's own title and description.
*/
final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback(Radio84427 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.updateTrackInfoDialog();
		outer.showDialog(2);
	}

	final Radio84427 outer;
	final AudioItem item;
}
