/*
 * Passes loaded metadata and the item to showTrackInfo, and keeps returned HTML only for status
 * codes -3 and -1.
 */
package com.norsatra.gambia.radio;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Radio95844 outer;
	final AudioItem item;

	TrackInfoLoadListener(Radio95844 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	@Override
	public final void onStatus(String html, int code) {
		// Any other code leaves lastBadHtml as it was.
		if (code != -3 && code != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}
}
