/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84443$18 implements Runnable {

    final Radio84443 ms;

    Radio84443$18(Radio84443 ms) {
        this.ms = ms;
    }

    @Override public void run() {
        this.ms.removeDialog(3);
        Toast.makeText(this.ms, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
