package com.fenviren.teloletbuspariwisata;

import java.io.Serializable;

/**
 * One entry of the audio cache map, keyed by the track's URI.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean downloaded;
    public String fileName;
    public CacheState state = CacheState.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }
}
