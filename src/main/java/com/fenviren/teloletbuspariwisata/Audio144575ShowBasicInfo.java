/*
 * Runnable that opens Audio144575's track-info dialog 2 in place of fetching dialog 3, using only
 * the item's title and description. Every tag field and the stream text are blanked and pending
 * state is cleared first.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144575ShowBasicInfo implements Runnable {
    final Audio144575 audio;
    final AudioItem item;

    Audio144575ShowBasicInfo(Audio144575 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio144575.clearTrackInfoItem(audio);
        Audio144575.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144575.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
