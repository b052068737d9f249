package com.fenviren.teloletbuspariwisata;

/**
 * The audio cache service as the screens hold it (implemented by AudioCacheService).
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
