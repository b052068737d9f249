/*
 * Relays stream metadata results for Audio144575. A result goes to Audio144575.showStreamInfo
 * together with the item. A failure only records the URL in lastBadStatusUrl, and only for
 * BAD_RESULT or BAD_PAGE.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144575StreamInfoCallback implements LoadMetadataTask.Callback {
    final Audio144575 audio;
    final AudioItem item;

    Audio144575StreamInfoCallback(Audio144575 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(StreamMetadata result) {
        Audio144575.showStreamInfo(audio, item, result);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // only these error codes keep the received page
        if (code != LoadMetadataTask.BAD_RESULT && code != LoadMetadataTask.BAD_PAGE) {
            return;
        }
        audio.lastBadStatusUrl = url;
    }
}
