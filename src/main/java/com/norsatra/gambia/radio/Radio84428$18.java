/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84428$18 implements Runnable
{
	final Radio84428 radio;

	Radio84428$18(Radio84428 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
