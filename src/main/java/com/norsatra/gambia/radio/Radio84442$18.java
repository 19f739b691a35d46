/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84442$18 implements Runnable {
	final Radio84442 outer;

	Radio84442$18(Radio84442 paramStreamOnDemand) {
		this.outer = paramStreamOnDemand;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
