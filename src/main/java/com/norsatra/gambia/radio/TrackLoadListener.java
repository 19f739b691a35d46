/*
 * Load listener that passes received track info, together with its item, to the radio. On an error
 * it stores the failing URL in lastBadHtml only for status -3 or -1, and ignores every other
 * status.
 */
package com.norsatra.gambia.radio;

final class TrackLoadListener implements UrlLoader.LoadListener
{
    final Radio84435 radio;
    final AudioItem item;

    TrackLoadListener(Radio84435 owner, AudioItem item)
    {
        radio = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
        radio.onItemWithTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int status)
    {
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
