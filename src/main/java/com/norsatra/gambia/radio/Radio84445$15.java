/*
 * Forwards a finished metadata fetch for one AudioItem to Radio84445. It stores the error message
 * only for query ids -1 and -3 and ignores all other ids.
 */
package com.norsatra.gambia.radio;

final class Radio84445$15 implements MetadataFetchTask.LoadListener
{
    final Radio84445 radio;
    final AudioItem item;

	Radio84445$15(Radio84445 radio, AudioItem item)
	{
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
        Radio84445.access$3100(radio, item, trackInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int queryId)
	{
		switch (queryId)
		{
			case -1:
			case -3:
				radio.errorMessage = errorMessage;
				return;
		}
	}
}
