/*
 * Removes dialog 3 on Radio84437 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84437$18 implements Runnable {
	final Radio84437 radio;
	
	Radio84437$18(final Radio84437 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog (3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
