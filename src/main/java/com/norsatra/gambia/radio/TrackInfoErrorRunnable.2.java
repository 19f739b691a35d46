/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the toast's Context.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final
class TrackInfoErrorRunnable implements Runnable {

  final Radio84436 radio;

  TrackInfoErrorRunnable(Radio84436 radio) {

    this.radio = radio;

  }

  @Override
  public final void run() {

    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();

  }

}
