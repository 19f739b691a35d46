/*
 * Shows the captured item's title and description with blank artist, album, year and shoutcast
 * fields; unlike the TrackInfo callback, access$5400 runs here before the fields are set.
 */
package com.norsatra.gambia.radio;

final class Radio95846$17 implements Runnable {
    final Radio95846 this$0;
    final AudioItem item;

    Radio95846$17(Radio95846 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
     this$0.removeDialog(3);
     Radio95846.access$5200(this$0);
     Radio95846.access$5400(this$0);
     this$0.trackTitle = item.title;
     this$0.trackArtist = "";
     this$0.trackAlbum = "";
     this$0.trackYear = "";
     this$0.trackShoutcast = "";
     this$0.trackDescription = item.description;
     Radio95846.access$5000(this$0);
     this$0.showingTrackInfo = true;
     this$0.showDialog(2);
    }
}
