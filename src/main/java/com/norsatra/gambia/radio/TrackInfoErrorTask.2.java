/*
 * Runnable that removes the radio's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Radio84435 radio;

    TrackInfoErrorTask(Radio84435 owner)
    {
        radio = owner;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
