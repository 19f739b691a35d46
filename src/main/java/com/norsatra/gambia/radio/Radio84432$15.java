/*
 * Track-info listener bound to a Radio84432 and the AudioItem being looked up. It passes the
 * fetched TrackInfo2, or an empty one on failure, to showTrackInfo, so the display updates either
 * way.
 */
package com.norsatra.gambia.radio;

// inner class to access members of the enclosing instance
final class Radio84432$15 implements TrackInfoTask.Listener
{
	final Radio84432 outer;
	final AudioItem item;

	Radio84432$15(Radio84432 radio, AudioItem audioItem)
    {
    	outer = radio;
    	item = audioItem;
    }
    @Override
    public final void onTrackInfo(String badUri, TrackInfo2 trackInfoResult)
    {
    	outer.showTrackInfo(item, trackInfoResult);
    }
    @Override
    public final void onTrackInfoFailed(String html, int errorCode)
    {
        switch (errorCode)
        {
            // For these two codes, the failing HTML is kept in lastBadHtml; other codes leave it
            // unchanged.
            case -3:
            case -1:
            	outer.lastBadHtml = html;
            	break;
        }
        outer.showTrackInfo(item, TrackInfo2.empty());
    }
}
