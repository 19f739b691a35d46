/*
 * Listener that shows track info for one audio item on a Radio84438 screen, and shows
 * TrackInfo2.empty() when the lookup fails.
 */
package com.norsatra.gambia.radio;

final class Radio84438$15 implements TrackInfoTask.Listener
{
    final Radio84438 radio;
    final AudioItem item;
    
    Radio84438$15(final Radio84438 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(final String badUri, final TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}
    
    @Override
    public final void onTrackInfoFailed(final String message, final int code) {
		this.radio.showTrackInfo(this.item, TrackInfo2.empty());
		// Only codes -3 and -1 store the failure message in errorMessage; other codes only show
		// the empty info.
		switch (code) {
			case -3:
			case -1: {
				this.radio.errorMessage = message;
				break;
			}
			default: {
			}
		}
	}
}
