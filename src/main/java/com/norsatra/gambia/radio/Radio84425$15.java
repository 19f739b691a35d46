/*
 * Download callback for one item: on success it passes the track info to showTrackInfo; only error
 * codes -1 and -3 keep the error HTML in lastBadHtml.
 */
package com.norsatra.gambia.radio;

final class Radio84425$15 implements RemoteTrackInfoTask.DownloadCallback {
	private final Radio84425 radio;
	private final AudioItem item;
	Radio84425$15(final Radio84425 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	} 
	@Override
	public final void onError(String errorHTML, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			radio.lastBadHtml = errorHTML;
			break;
		}
	}
}
