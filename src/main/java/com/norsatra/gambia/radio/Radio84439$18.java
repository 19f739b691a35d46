/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84439$18 implements Runnable {
    public final void run() {
    radio.removeDialog(3);
    Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
    }
    private final Radio84439 radio;
    Radio84439$18(Radio84439 r) {
        super();
        this.radio = r;
    }
}
