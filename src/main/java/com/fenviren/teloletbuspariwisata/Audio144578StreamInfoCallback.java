/*
 * Routes the result of one item's metadata load back to its activity. A success goes straight to
 * showStreamInfo with the activity and item this callback was built with.
 */
package com.fenviren.teloletbuspariwisata;

/**
 * The listener that deals with results of downloads.
 */
final class Audio144578StreamInfoCallback implements LoadMetadataTask.Callback {
    final Audio144578 activity;
    final AudioItem item;

    Audio144578StreamInfoCallback(Audio144578 audio144578, AudioItem audioItem) {
        activity = audio144578;
        item = audioItem;
    }

    @Override
    public final void onItemLoaded(StreamMetadata itemResult) {
        Audio144578.showStreamInfo(activity, item, itemResult);
    }

    @Override
    public final void onLoadError(String url, int cause) {
        // Only BAD_RESULT and BAD_PAGE store the URL in lastBadStatusUrl; any other cause leaves
        // the earlier value in place.
        switch(cause) {
        case LoadMetadataTask.BAD_RESULT: 
        case LoadMetadataTask.BAD_PAGE: 
            activity.lastBadStatusUrl = url;
            break;
        }
    }
}
