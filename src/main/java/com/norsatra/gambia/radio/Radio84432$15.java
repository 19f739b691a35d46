package com.norsatra.gambia.radio;

// inner class to access members of the enclosing instance
final class Radio84432$15 implements TrackInfoFetcher.LoadListener
{
	final Radio84432 outer;
	final AudioItem item;

	Radio84432$15(Radio84432 radio, AudioItem audioItem)
    {
    	outer = radio;
    	item = audioItem;
    }
    @Override
    public final void onLoaded(TrackInfoResult trackInfoResult)
    {
    	// Passes along the item captured when this listener was created, not whatever item is
    	// current at callback time.
    	outer.handleTrackInfoResult(item, trackInfoResult);
    }
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the HTML; every other code is ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
            	outer.lastBadHtml = html;
            	break;
        }
    }
}
