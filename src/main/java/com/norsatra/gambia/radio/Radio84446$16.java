/*
 * Shows loaded track info for an item: it resets the owner's fields, copies artist, album and year
 * (empty when trackInfo is null), then shows dialog 2 after removing dialog 3.
 */
package com.norsatra.gambia.radio;

final class Radio84446$16 implements TrackInfoTask.Listener {
	final Radio84446 owner;
 final AudioItem item;
 Radio84446$16(Radio84446 _owner, AudioItem _item) {
  super();
  owner = _owner;
  item = _item;
 }
 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
  // Dialog 3 is removed before resetTrackInfo clears the old values.
  owner.removeDialog(3);
  owner.resetTrackInfo();
  owner.trackInfoTitle = item.title;
  if (trackInfo != null) {
   owner.trackInfoArtist = trackInfo.artist;
   owner.trackInfoAlbum = trackInfo.album;
   owner.trackInfoYear = trackInfo.year;
  }
  else {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
  }
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  owner.updateTrackInfoViews();
  owner.showingTrackInfo = true;
  owner.prepareTrackInfoDialog();
  owner.showDialog(2);
 }
}
