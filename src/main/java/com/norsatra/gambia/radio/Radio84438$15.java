package com.norsatra.gambia.radio;

final class Radio84438$15 implements MetadataFetchTask.LoadListener
{
    final Radio84438 radio;
    final AudioItem item;
    
    Radio84438$15(final Radio84438 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
		Radio84438.access$3100(this.radio, this.item, trackInfo);
	}
    
    /**
     * Only codes -3 and -1 store the message on radio. All other codes are ignored.
     */
    @Override
    public final void onError(final String message, final int code) {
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
