/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio199702 and shows only the AudioItem's title
 * and description, with artist, album, year and shoutcast blanked.
 */
package com.norsatra.gambia.radio;

final class Radio199702$17 implements Runnable {
    final Radio199702 radio;
    final AudioItem item;

    Radio199702$17(Radio199702 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // The decrement and increment cancel out, so the swap leaves the showing-dialog count
        // unchanged.
        radio.decrementDialogsShowing();
        radio.incrementDialogsShowing();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.setTrackInfoFlags();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
