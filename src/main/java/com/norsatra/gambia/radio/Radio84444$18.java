/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio84444$18 implements Runnable {
    final Radio84444 activity;

    Radio84444$18(Radio84444 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
