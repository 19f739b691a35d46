/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84425$18 implements Runnable {
	private final Radio84425 radio;
	Radio84425$18(final Radio84425 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
}
