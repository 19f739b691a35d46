package com.norsatra.gambia.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class Radio84446$18 implements Runnable {
	final Radio84446 owner;
 Radio84446$18(Radio84446 _owner) {
  super();
  owner = _owner;
 }
 @Override
 public final void run() {
  owner.removeDialog(3);
  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
