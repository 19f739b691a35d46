package com.norsatra.gambia.radio;

/**
 * Shows the item's own title and description with every other track-info field empty, using the
 * same sequence as the loaded-info listener but without fetched data.
 */
final class Radio84446$17 implements Runnable {
	final Radio84446 owner;
 final AudioItem item;
 Radio84446$17(Radio84446 _owner, AudioItem _item) {
  super();
  owner = _owner;
  item = _item;
 }
 @Override
 public final void run() {
  owner.removeDialog(3);
  owner.resetTrackInfo();
  owner.trackInfoTitle = item.title;
  owner.trackInfoArtist = "";
  owner.trackInfoAlbum = "";
  owner.trackInfoYear = "";
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  owner.updateTrackInfoViews();
  owner.showingTrackInfo = true;
  owner.prepareTrackInfoDialog();
  owner.showDialog(2);
 }
}
