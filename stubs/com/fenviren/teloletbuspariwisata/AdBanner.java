/*
 * Stand-in for the ad service, which is not rebuilt here: the screens call it where a banner
 * would load; it shows no ad and sends nothing.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBanner {

    private AdBanner() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void resetTimer() {
    }
}
