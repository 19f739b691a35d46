/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

final class Radio95846$18 implements Runnable {
    final Radio95846 this$0;

    Radio95846$18(Radio95846 radio) {
        this$0 = radio;
    }
    
    @Override
    public final void run()
    {
     this$0.removeDialog(3);
     Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
