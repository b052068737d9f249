/*
 * Holds one stream's status: six public counters and a title that is never null.
 */
package com.fenviren.teloletbuspariwisata;

// A live stream's SHOUTcast status (its 7.html page).
public class StreamMetadata {

    /**
     * Status 0, so the shared empty instance reads as offline.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int status;              // 0 = offline
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String streamTitle;

    /**
     * The test's page body "12,1,40,100,9,128,Band - Song" yields 12 current and 9 unique
     * listeners, which fits this parameter order.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    // the one "no metadata" instance, compared by identity
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
