package com.fenviren.teloletbuspariwisata;

/**
 * The listener that deals with results of downloads.
 */
final class Audio144578StreamInfoCallback implements LoadMetadataTask.Callback {
    final Audio144578 this$0;
    final AudioItem val$a;

    Audio144578StreamInfoCallback(Audio144578 audio144578, AudioItem audioItem) {
        this$0 = audio144578;
        val$a = audioItem;
    }

    @Override
    public final void onItemLoaded(StreamMetadata itemResult) {
        Audio144578.showStreamInfo(this$0, val$a, itemResult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch(i) {
        case LoadMetadataTask.BAD_RESULT: 
        case LoadMetadataTask.BAD_PAGE: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
