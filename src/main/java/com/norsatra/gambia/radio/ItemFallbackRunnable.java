/*
 * Shows track info built only from the audio item. It removes dialog 3 and clears the pending
 * request, then sets the item's title and description and blanks artist, album, details and extra.
 * Finally it refreshes the views, marks the info available and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final
class ItemFallbackRunnable implements Runnable {

  final Radio84436 radio;
  final AudioItem item;

  ItemFallbackRunnable(Radio84436 radio, AudioItem item) {

    this.radio = radio;
    this.item = item;

  }

  @Override
  public final void run() {

    this.radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();

    //  Display only the item's own details.
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackDetails = "";
    this.radio.trackExtra = "";
    this.radio.trackDescription = this.item.description;

    this.radio.updateTrackInfoViews();

    this.radio.trackInfoAvailable = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);

  }

}
