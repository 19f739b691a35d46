/*
 * Shows the outcome of a track info lookup for one audio item. It removes dialog 3 and clears the
 * pending request, then takes the title and description from the item. Artist, album and details
 * come from the result when there is one. It then refreshes the views, marks the info available
 * and shows dialog 2.
 */
package com.norsatra.gambia.radio;

final
class ItemTrackInfoCallback implements TrackInfoCallback {

  final Radio84436 radio;
  final AudioItem item;

  ItemTrackInfoCallback(Radio84436 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {

    radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();

    //  Display the track info, if it has been downloaded.
    this.radio.trackTitle = this.item.title;

    // A null result means nothing was downloaded. The three fields are blanked so values from a
    // previously shown track do not stay on screen.
    if (result != null) {

      this.radio.trackArtist = result.artist;
      this.radio.trackAlbum = result.album;
      this.radio.trackDetails = result.details;

    } else {

      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackDetails = "";

    }

    this.radio.trackExtra = "";
    this.radio.trackDescription = this.item.description;

    this.radio.updateTrackInfoViews();

    this.radio.trackInfoAvailable = true;

    this.radio.prepareTrackInfoDialog();

    this.radio.showDialog(2);

  }
}
