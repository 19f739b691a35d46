/*
 * Callback for a remote track-info download: on success it passes the item and the result to
 * showTrackInfo, and on error codes -3 and -1 it stores the returned HTML in lastBadHtml, ignoring
 * other codes.
 */
package com.norsatra.gambia.radio;

final class Radio84442$15 implements RemoteTrackInfoTask.DownloadCallback {
	final Radio84442 outer;
	final AudioItem item;

	Radio84442$15(Radio84442 paramStreamOnDemand, AudioItem paramAudioItem) {
		this.outer = paramStreamOnDemand;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloadError(String html, int remoteError) {
		switch (remoteError) {
		case -3:
		case -1:
			this.outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onDownloaded(RemoteTrackInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}
}
