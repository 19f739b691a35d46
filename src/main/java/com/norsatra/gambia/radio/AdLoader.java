/*
 * Ad hooks that the screens call; load and refresh both return at once and add nothing to the
 * given layout.
 */
package com.norsatra.gambia.radio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the banner area
 * (R.id.contentAdLayout) empty.
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout bannerArea) {
    }

    public static void refresh() {
    }
}
