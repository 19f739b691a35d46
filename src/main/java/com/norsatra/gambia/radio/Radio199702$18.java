/*
 * Runnable that removes dialog 3 from a Radio199702 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio199702$18 implements Runnable {

    final Radio199702 radio;

    Radio199702$18(Radio199702 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // One dialog fewer is showing, as in Radio199702$16 and $17.
        radio.decrementDialogsShowing();

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
