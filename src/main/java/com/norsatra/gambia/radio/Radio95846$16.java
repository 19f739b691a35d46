/*
 * Fills the owning Radio95846's track fields from a TrackInfo and the captured AudioItem, then
 * removes dialog 3 and shows dialog 2, setting showingTrackInfo first.
 */
package com.norsatra.gambia.radio;

final class Radio95846$16 implements TrackInfoCallback {
    final Radio95846 this$0;
    final AudioItem item;

    Radio95846$16(Radio95846 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }
    
	 @Override
	 public final void onResult(TrackInfo trackInfo)
	 {
	  this$0.removeDialog(3);
	  Radio95846.access$5200(this$0);
	  this$0.trackTitle = item.title;
	  // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
	  // track.
	  if (trackInfo != null)
	  {
	   this$0.trackArtist = trackInfo.artist;
	   this$0.trackAlbum = trackInfo.album;
	   this$0.trackYear = trackInfo.year;
	  }
	  else
	  {
	   this$0.trackArtist = "";
	   this$0.trackAlbum = "";
	   this$0.trackYear = "";
	  }
	  this$0.trackShoutcast = "";
	  this$0.trackDescription = item.description;
	  Radio95846.access$5000(this$0);
	  this$0.showingTrackInfo = true;
	  Radio95846.access$5400(this$0);
	  this$0.showDialog(2);
	 }
}
