/*
 * Runnable that closes the getting-info dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask(Radio199699 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3: getting info
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    		
	}
	
	final Radio199699 radio;
}
