/*
 * Receives the result of a metadata fetch for one audio item: success hands the track info to
 * radio.showTrackInfo, and error types -3 and -1 store the error text in radio.lastBadHtml.
 */
package com.norsatra.gambia.radio;

final class Radio84428$15 implements MetadataFetchTask.DownloadCallback
{
    final Radio84428 radio;
    final AudioItem item;

    Radio84428$15(Radio84428 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String text, int type)
    {
        // Other error types are ignored.
        switch (type)
        {
        case -3:
        case -1:
            radio.lastBadHtml = text;
            break;
        }
    }
}
