/*
 * Receives the result of a track-info lookup for one audio item and passes it to the radio screen,
 * using empty track info when the lookup fails.
 */
package com.norsatra.gambia.radio;

final class AudioItemListener implements TrackInfoTask.Listener
{
	AudioItemListener(Radio199699 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String badUri, TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackInfoFailed(String html, int errorCode)
	{
		radio.showTrackInfo(item, TrackInfo2.empty());
		// Keep the response only for these error codes
		switch (errorCode)
		{
		case -3:
		case -1:
			// Any other error code leaves lastBadHtml unchanged.
			radio.lastBadHtml = html;
			break;
		}
	}
	
	final Radio199699 radio;
	final AudioItem item;
}
