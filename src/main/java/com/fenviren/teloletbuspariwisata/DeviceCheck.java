package com.fenviren.teloletbuspariwisata;

// Read from static initializers, so it takes no Context.
public class DeviceCheck {
    private static final boolean lowEnd = Runtime.getRuntime().maxMemory() < 32L * 1024 * 1024;

    // A heap below 32 MB: too small to handle full-size photos as wallpaper.
    public static boolean isLowEnd() {
        return lowEnd;
    }
}
