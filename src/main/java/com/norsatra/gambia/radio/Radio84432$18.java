package com.norsatra.gambia.radio;

import android.widget.Toast;

// inner class to access members of the enclosing instance
final class Radio84432$18 implements Runnable
{
	final Radio84432 outer;
    Radio84432$18(Radio84432 radio)
    {
    	outer = radio;
    }
    @Override
    public final void run()
    {
        // On failure only dialog 3 is removed; no info dialog follows, just a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
