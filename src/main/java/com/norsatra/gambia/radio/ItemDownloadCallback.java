/*
 * Passes a finished metadata download for one audio item to the radio's onTrackDownloaded; on a
 * failure with code -1 or -3 it stores the message in the radio's trackInfoError field.
 */
package com.norsatra.gambia.radio;

final
class ItemDownloadCallback implements MetadataFetchTask.DownloadCallback {

  private final Radio84436 radio;
  private final AudioItem item;

  ItemDownloadCallback(Radio84436 radio, AudioItem item) {

    this.radio = radio;
    this.item = item;

  }

  @Override
  public final void onDownloaded(TrackInfo2 result) {

    this.radio.onTrackDownloaded(this.item, result);

  }

  @Override
  public final void onFailed(final String message, final int errorCode) {

    switch (errorCode) {

      // Any other error code is dropped, leaving trackInfoError as it was.
      case -1:
      case -3:

        radio.trackInfoError = message;

        break;

      default: // do nothing

    }

  }

}
