/*
 * Starts the given intent from the given activity, adding nothing.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.Activity;
import android.content.Intent;

public class Navigator {
    public static void navigate(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
