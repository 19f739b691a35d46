package com.norsatra.gambia.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Radio199702$18 implements Runnable {

    final Radio199702 radio;

    Radio199702$18(Radio199702 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // The dialogs-showing count is not changed here.
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
