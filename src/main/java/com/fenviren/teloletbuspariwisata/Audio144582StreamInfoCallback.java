package com.fenviren.teloletbuspariwisata;

final class Audio144582StreamInfoCallback implements LoadMetadataTask.Callback {

    final Audio144582 audio;
    final AudioItem item;


    @Override
    public final void onItemLoaded(StreamMetadata itemresult) {
        Audio144582.showStreamInfo(audio, item, itemresult);
    }

    @Override
    public final void onLoadError(String html, int i) {
        if (i == LoadMetadataTask.BAD_RESULT || i == LoadMetadataTask.BAD_PAGE)
            audio.lastBadStatusUrl = html;
    }

    Audio144582StreamInfoCallback(Audio144582 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }
}
