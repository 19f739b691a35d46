/*
 * Forwards a downloaded track-info result for the captured AudioItem to Radio95846.access$3100; on
 * error only codes -3 and -1 have an effect, storing the message in lastTrackInfoHtml.
 */
package com.norsatra.gambia.radio;

final class Radio95846$15 implements Radio95846_RemoteTrackInfoTask.DownloadCallback {
    final Radio95846 this$0;
    final AudioItem item;

    Radio95846$15(Radio95846 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
     Radio95846.access$3100(this$0, item, trackInfo);
    }
    
    @Override
    public final void onError(String message, int code)
    {
     if ((code == -3) || (code == -1))
     {
      this$0.lastTrackInfoHtml = message;
      return;
     }
    }
}
