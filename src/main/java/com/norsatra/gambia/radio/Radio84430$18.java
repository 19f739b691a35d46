package com.norsatra.gambia.radio;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
final class RadioToastRunnable implements Runnable {
    final Radio84430 radio;

    RadioToastRunnable(Radio84430 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
