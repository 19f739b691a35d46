/*
 * Picks the string resource for a screen's name, preferring the activity's own label and falling
 * back to the application's.
 */
package com.norsatra.gambia.radio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The name a station screen shares when it has no now-playing text: the screen's label, else the app's name. */
public class StationNames {

    /** The string resource of the screen's name (its manifest label, or the app's). */
    public static int getDefaultIndex(Context context) {
        int label = 0;
        if (context instanceof Activity) {
            try {
                label = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
            } catch (PackageManager.NameNotFoundException e) {
                // not a declared activity: the app's name
            }
        }
        // A labelRes of 0 means the activity declares no label of its own, and any non-Activity
        // context never looks for one.
        return label != 0 ? label : context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
