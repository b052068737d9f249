/*
 * Hands one item's metadata result to showStreamInfo on the activity it was built with.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144580StreamInfoCallback implements LoadMetadataTask.Callback {
    final Audio144580 audio;
    final AudioItem item;

    Audio144580StreamInfoCallback(Audio144580 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(StreamMetadata result) {
        Audio144580.showStreamInfo(this.audio, this.item, result);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only these two codes record the URL; any other code leaves lastBadStatusUrl unchanged.
        if (errorCode == LoadMetadataTask.BAD_RESULT || errorCode == LoadMetadataTask.BAD_PAGE) {
            this.audio.lastBadStatusUrl = url;
        }
    }
}
