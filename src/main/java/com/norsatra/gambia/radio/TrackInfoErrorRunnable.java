/*
 * Removes a dialog and shows a long toast saying track info could not be retrieved; both calls
 * need the UI thread.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio84429 radio;


    TrackInfoErrorRunnable(final Radio84429 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
