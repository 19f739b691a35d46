package com.norsatra.gambia.radio;

/**
 * Passes loaded info to the owner. On failure, only codes -3 and -1 record the URL; other codes
 * are not recorded; every failure shows the item's own info.
 */
final class Radio84446$15 implements TrackInfoTask.Listener {
	final Radio84446 owner;
 final AudioItem item;
 Radio84446$15(Radio84446 _owner, AudioItem _item) {
  super();
  owner = _owner;
  item = _item;
 }
 @Override
 public final void onTrackInfo(String badUri, TrackInfo2 trackInfo) {
  owner.showTrackInfo(item, trackInfo);
 }
 @Override
 public final void onTrackInfoFailed(String url, int code) {
  switch (code) {
   case -3:
   case -1:
    owner.lastFailedUrl = url;
    break;
  }
  owner.showTrackInfo(item, TrackInfo2.empty());
 }
}
