package com.fenviren.teloletbuspariwisata;

// Called on the UI thread with a track's tags; info is null when they could not be read.
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
