/*
 * Runnable that removes dialog 3 from Radio84427 and shows a long toast saying track info could
 * not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	UnableToGetTrackInfoRunnable(Radio84427 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
	    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio84427 outer;
}
