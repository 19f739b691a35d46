package com.norsatra.gambia.radio;

final class RadioTrackRunnable implements Runnable {
    final Radio84430 radio;
    final AudioItem item;

    RadioTrackRunnable(Radio84430 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * This fallback runs without track info. It clears every metadata field except the item's name
     * and description before showing dialog 2.
     */
    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio84430.access$5200(this.radio);
        Radio84430.access$5400(this.radio);
        this.radio.infoName = this.item.name;
        this.radio.infoAlbum = "";
        this.radio.infoTitle = "";
        this.radio.infoArtist = "";
        this.radio.infoGenre = "";
        this.radio.infoDescription = this.item.description;
        Radio84430.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
