/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84433$18 implements Runnable {
    final Radio84433 radio84433;

    Radio84433$18(Radio84433 radio) {
        radio84433 = radio;
    }

    @Override
    public final void run() {
        radio84433.removeDialog(3);
        Toast.makeText(radio84433, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
