/*
 * Static helpers for the app's display name and an ad slot; the ad slot is always 0.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;

public final class AppConfig {

    private AppConfig() {
    }

    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        // Ids of 0 or less, such as the -1 that Audio144577 starts with, skip the string resource
        // and use the application label instead.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAdSlot(Context context) {
        return 0;
    }
}
