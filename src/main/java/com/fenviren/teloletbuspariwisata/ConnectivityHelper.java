package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache rules for the audio cache. Holds the application context, set by
 * AudioCacheService when it is created.
 */
public final class ConnectivityHelper {
    static Context appContext;

    private ConnectivityHelper() {
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Cached files lie in the app's own files folder, so they can always be played.
     */
    public static boolean canPlayCachedFiles() {
        return true;
    }

    /**
     * Queued downloads start whenever a network is connected.
     */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
