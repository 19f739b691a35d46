/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84431$18
        implements Runnable {

    final Radio84431 radio;

    Radio84431$18(Radio84431 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
