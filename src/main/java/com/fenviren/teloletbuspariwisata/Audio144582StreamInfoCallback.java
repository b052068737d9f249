/*
 * Sends one item's metadata result to showStreamInfo with the activity it holds.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144582StreamInfoCallback implements LoadMetadataTask.Callback {

    final Audio144582 audio;
    final AudioItem item;


    @Override
    public final void onItemLoaded(StreamMetadata itemresult) {
        Audio144582.showStreamInfo(audio, item, itemresult);
    }

    @Override
    public final void onLoadError(String url, int cause) {
        // Other causes leave lastBadStatusUrl as it was.
        if (cause == LoadMetadataTask.BAD_RESULT || cause == LoadMetadataTask.BAD_PAGE)
            audio.lastBadStatusUrl = url;
    }

    Audio144582StreamInfoCallback(Audio144582 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }
}
