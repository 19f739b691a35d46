package com.norsatra.gambia.radio;

final class AudioItemListener implements RemoteTrackInfoTask.DownloadCallback
{
	AudioItemListener(Radio199699 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(TrackInfo2 trackInfo)
	{
		radio.AudioItemListener_onSuccess(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Keep the response only for these error codes
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	
	final Radio199699 radio;
	final AudioItem item;
}
