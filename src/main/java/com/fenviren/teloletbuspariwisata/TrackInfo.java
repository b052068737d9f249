package com.fenviren.teloletbuspariwisata;

import android.media.MediaMetadataRetriever;

// A track's tags.
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    // reads the tags of the retriever's data source ("" where a tag is missing)
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
