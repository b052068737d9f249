package com.fenviren.teloletbuspariwisata;

import android.app.Activity;

// Device-specific ways to set a wallpaper: none are known here, so the gallery takes its own
// paths (WallpaperManager, or the "Set as" chooser).
public class WallpaperFallback {
    public static boolean isSupported() {
        return true;
    }

    public static boolean canHandle() {
        return false;
    }

    public static void handle(Activity activity) {
    }
}
