/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84441$18 implements Runnable {
    final Radio84441 radio;
    Radio84441$18(Radio84441 radio) {
        super();
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
