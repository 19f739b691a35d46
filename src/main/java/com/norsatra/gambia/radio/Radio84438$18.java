/*
 * Removes dialog 3 from the Radio84438 screen and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84438$18 implements Runnable
{
    final Radio84438 radio;
    
    Radio84438$18(final Radio84438 radio) {
		super();
		this.radio = radio;
	}
    
    @Override
    public final void run() {
		//noinspection deprecation
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
