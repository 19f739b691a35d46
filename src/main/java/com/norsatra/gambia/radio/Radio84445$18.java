/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84445$18 implements Runnable
{
    final Radio84445 radio;

	Radio84445$18(Radio84445 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
