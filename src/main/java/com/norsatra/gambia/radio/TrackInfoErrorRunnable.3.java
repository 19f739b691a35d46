/*
 * Closes the loading dialog and shows a long toast saying track info could not be retrieved.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio95844 outer;

	TrackInfoErrorRunnable(Radio95844 radio) {
		outer = radio;
	}
	@Override
	public final void run() {
		outer.removeDialog(3); // loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
