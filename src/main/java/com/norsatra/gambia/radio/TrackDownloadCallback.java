/*
 * Passes downloaded track info for one audio item on to Radio84427's showTrackInfo; on error
 * status -3 or -1 it keeps the unparsed text in lastBadHtml, and other errors are ignored.
 */
package com.norsatra.gambia.radio;

final class TrackDownloadCallback implements RemoteTrackInfoTask.DownloadCallback
{
	TrackDownloadCallback(Radio84427 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
	{
		this.outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadError(String badFormatString, int errorStatus)
	{
		if (errorStatus == -3 || errorStatus == -1)
		{
			this.outer.lastBadHtml = badFormatString;
		}
	}	
	
	final Radio84427 outer;
	final AudioItem item;
}
