/*
 * Forwards one item's metadata result to showStreamInfo with the outer activity.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144581StreamInfoCallback implements LoadMetadataTask.Callback {

    final Audio144581 outer;
    final AudioItem item;

    Audio144581StreamInfoCallback(Audio144581 outer1, AudioItem audioitem) {
        outer = outer1;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(StreamMetadata result) {
        Audio144581.showStreamInfo(outer, item, result);
    }

    @Override
    public final void onLoadError(String url, int error) {
        // BAD_RESULT and BAD_PAGE store the URL in lastBadStatusUrl; the default branch leaves the
        // earlier value in place.
        switch (error) {
            case LoadMetadataTask.BAD_RESULT:
            case LoadMetadataTask.BAD_PAGE: {
                outer.lastBadStatusUrl = url;
                break;
            }
            default:
                break;
        }
    }
}
