/*
 * Passes metadata fetch results for one audio item back to Radio84437, showing the track info when
 * loading succeeds.
 */
package com.norsatra.gambia.radio;

final class Radio84437$15
implements MetadataFetchTask.LoadListener {
	final Radio84437 radio;
	final AudioItem item;
	
	Radio84437$15(final Radio84437 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onLoadError(final String html, final int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
